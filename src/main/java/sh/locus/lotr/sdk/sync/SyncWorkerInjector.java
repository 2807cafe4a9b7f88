/*
 * Static Dagger members-injection helpers that write the SyncManager and the PreferencesManager
 * straight into the fields of a SyncWorker, one field per method.
 */
package sh.locus.lotr.sdk.sync;

import app.core.PreferencesManager;

import dagger.MembersInjector;

public abstract class SyncWorkerInjector implements MembersInjector<SyncWorker> {
  public static void injectSyncManager(SyncWorker instance, SyncManager syncWorkManager) {
    instance.syncWorkManager = syncWorkManager;
  }

  public static void injectPreferencesManager(SyncWorker instance,
      PreferencesManager preferencesManager) {
    instance.preferencesManager = preferencesManager;
  }
}
