/*
 * Static setters that write each dependency straight into a field of a LotrSdkImpl instance, one
 * field per method. The component calls all six in a row when it injects the SDK object. A field
 * added here is only filled if that sequence also calls the new method.
 */
package app.core;

import app.locus.factories.LotrApi;

import dagger.MembersInjector;

import sh.locus.lotr.sdk.LotrSdkImpl;
import sh.locus.lotr.sdk.db.AsyncUpdateDao;
import sh.locus.lotr.sdk.location.MotionPublishers;
import sh.locus.lotr.sdk.sync.SyncManager;

public abstract class SdkMembersInjector implements MembersInjector<LotrSdkImpl> {
    public static void injectWebService(LotrSdkImpl lotrSdk, LotrApi webService) {
        lotrSdk.webService = webService;
    }

    public static void injectPreferencesManager(LotrSdkImpl lotrSdk, PreferencesManager preferencesManager) {
        lotrSdk.preferencesManager = preferencesManager;
    }

    public static void injectPublishers(LotrSdkImpl lotrSdk, MotionPublishers publishers) {
        lotrSdk.publishers = publishers;
    }

    public static void injectSyncManager(LotrSdkImpl lotrSdk, SyncManager syncWorkManager) {
        lotrSdk.syncWorkManager = syncWorkManager;
    }

    public static void injectAsyncUpdateDao(LotrSdkImpl lotrSdk, AsyncUpdateDao asyncUpdateDao) {
        lotrSdk.asyncUpdateDao = asyncUpdateDao;
    }

    /**
     * Each method overwrites its field, so calling one twice keeps only the last value.
     */
    public static void injectJsonParser(LotrSdkImpl lotrSdk, JsonParser jsonParser) {
        lotrSdk.jsonParser = jsonParser;
    }
}
