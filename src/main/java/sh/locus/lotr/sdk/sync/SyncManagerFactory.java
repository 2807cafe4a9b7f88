/*
 * Builds a SyncManager for Dagger from six providers: a Context, a PreferencesManager, an
 * AsyncUpdateDao, the LotrApi, MotionPublishers and a JsonParser. get goes through provide, which
 * reads each provider once per call and hands the values to newInstance.
 */
package sh.locus.lotr.sdk.sync;

import android.content.Context;

import app.core.JsonParser;
import app.core.PreferencesManager;
import app.locus.factories.LotrApi;

import dagger.internal.Factory;
import dagger.internal.Provider;

import sh.locus.lotr.sdk.db.AsyncUpdateDao;
import sh.locus.lotr.sdk.location.MotionPublishers;

/**
 * Each get call builds a new SyncManager; the factory keeps only the providers, not an instance.
 */
public final class SyncManagerFactory implements Factory<SyncManager> {
  private final Provider<Context> contextProvider;

  private final Provider<PreferencesManager> preferencesManagerProvider;

  private final Provider<AsyncUpdateDao> asyncUpdateDaoProvider;

  /**
   * Holds the LotrApi, which newInstance passes on as the webService argument.
   */
  private final Provider<LotrApi> webServiceProvider;

  private final Provider<MotionPublishers> publishersProvider;

  private final Provider<JsonParser> jsonParserProvider;

  public SyncManagerFactory(Provider<Context> contextProvider,
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<AsyncUpdateDao> asyncUpdateDaoProvider, Provider<LotrApi> webServiceProvider,
      Provider<MotionPublishers> publishersProvider, Provider<JsonParser> jsonParserProvider) {
    // Only stores the providers, so no dependency is obtained until provide runs.
    this.contextProvider = contextProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.asyncUpdateDaoProvider = asyncUpdateDaoProvider;
    this.webServiceProvider = webServiceProvider;
    this.publishersProvider = publishersProvider;
    this.jsonParserProvider = jsonParserProvider;
  }

  public SyncManager provide() {
    // Calls get on all six providers, in constructor-argument order, on every call. A provider
    // that creates new objects therefore gives each SyncManager its own.
    return newInstance(contextProvider.get(), preferencesManagerProvider.get(), asyncUpdateDaoProvider.get(), webServiceProvider.get(), publishersProvider.get(), jsonParserProvider.get());
  }

  @Override
  public SyncManager get() {
    // Gives the same result as provide; get is the entry point of Dagger's Factory interface.
    return provide();
  }

  /**
   * Static form of the constructor, taking the same six providers in the same order.
   */
  public static SyncManagerFactory create(Provider<Context> contextProvider,
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<AsyncUpdateDao> asyncUpdateDaoProvider, Provider<LotrApi> webServiceProvider,
      Provider<MotionPublishers> publishersProvider, Provider<JsonParser> jsonParserProvider) {
    return new SyncManagerFactory(contextProvider, preferencesManagerProvider, asyncUpdateDaoProvider, webServiceProvider, publishersProvider, jsonParserProvider);
  }

  /**
   * Takes values that were already obtained, so a SyncManager can be built without any providers.
   * The arguments go to the constructor unchanged.
   */
  public static SyncManager newInstance(Context appContext, PreferencesManager preferencesManager,
      AsyncUpdateDao asyncUpdateDao, LotrApi webService, MotionPublishers publishers,
      JsonParser jsonParser) {
    return new SyncManager(appContext, preferencesManager, asyncUpdateDao, webService, publishers, jsonParser);
  }
}
