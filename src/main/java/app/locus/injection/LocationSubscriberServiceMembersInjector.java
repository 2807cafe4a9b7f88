/*
 * Static Dagger members-injection helpers that write dependencies straight into the fields of a
 * LocationSubscriberService: a lazy Google subscriber, a PreferencesManager, MotionPublishers, a
 * SyncManager and a SettingsLogger. Each method sets one field and does nothing else, so the
 * caller decides the order and whether every field gets set.
 */
package app.locus.injection;

import app.core.PreferencesManager;

import dagger.Lazy;
import dagger.MembersInjector;

import sh.locus.lotr.sdk.location.LocationSubscriberService;
import sh.locus.lotr.sdk.location.MotionPublishers;
import sh.locus.lotr.sdk.sync.SyncManager;

public abstract class LocationSubscriberServiceMembersInjector implements MembersInjector<LocationSubscriberService> {
  public static void injectGoogleSubscriber(LocationSubscriberService instance,
      Lazy googleSubscriber) {
    instance.googleSubscriber = googleSubscriber;
  }

  public static void injectPreferencesManager(LocationSubscriberService instance,
      PreferencesManager preferencesManager) {
    instance.preferencesManager = preferencesManager;
  }

  public static void injectPublishers(LocationSubscriberService instance,
      MotionPublishers publishers) {
    instance.publishers = publishers;
  }

  public static void injectSyncWorkManager(LocationSubscriberService instance,
      SyncManager syncWorkManager) {
    instance.syncWorkManager = syncWorkManager;
  }

  public static void injectSettingsLogger(LocationSubscriberService instance,
      SettingsLogger settingsLogger) {
    instance.settingsLogger = settingsLogger;
  }
}
