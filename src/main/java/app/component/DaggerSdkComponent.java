/*
 * Wires the SDK object graph. A builder takes the application Context, and the component creates
 * one provider per dependency, each cached with DoubleCheck so that one instance is shared for the
 * life of the component. Providers are created in dependency order during construction, but no
 * object is built until something calls get, which first happens inside one of the four inject
 * methods. Each inject method fills its target's fields through static injector helpers that read
 * the same shared providers, so all four targets see the same PreferencesManager, DAO and sync
 * manager.
 */
package app.component;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import app.core.JsonParser;
import app.core.PreferencesManager;
import app.core.PreferencesManagerFactory;
import app.core.SdkMembersInjector;
import app.locus.factories.HttpClientFactory;
import app.locus.factories.HttpClientFactoryFactory;
import app.locus.factories.LotrApi;
import app.locus.injection.ActivityTransitionReceiverMembersInjector;
import app.locus.injection.MotionPublishersFactory;
import app.locus.injection.LocationSubscriberServiceMembersInjector;
import app.locus.injection.LocationTrackerFactory;
import app.locus.injection.SettingsLogger;
import sh.locus.lotr.sdk.LotrSdkImpl;
import sh.locus.lotr.sdk.db.AsyncUpdateDao;
import sh.locus.lotr.sdk.db.LotrSdkDatabase;
import sh.locus.lotr.sdk.location.ActivityTransitionReceiver;
import sh.locus.lotr.sdk.location.LocationSubscriberService;
import sh.locus.lotr.sdk.location.MotionPublishers;
import sh.locus.lotr.sdk.sync.SyncManager;
import sh.locus.lotr.sdk.sync.SyncManagerFactory;
import sh.locus.lotr.sdk.sync.SyncWorker;
import sh.locus.lotr.sdk.sync.SyncWorkerInjector;

public abstract class DaggerSdkComponent {
  /**
   * Returns a new builder on each call, and each component built from it holds its own set of
   * singletons.
   */
  public static SdkComponent.Builder builder() {
    return new DaggerSdkComponentBuilder();
  }

  private static final class DaggerSdkComponentBuilder implements SdkComponent.Builder {
    private Context context;

    @Override
    public DaggerSdkComponentBuilder context(Context context) {
      // A null Context is rejected here at once rather than at build time.
      this.context = Preconditions.checkNotNull(context);
      return this;
    }

    @Override
    public SdkComponent build() {
      // Fails if context was never called, since every Context-dependent provider needs it.
      Preconditions.checkBuilderRequirement(context, Context.class);
      return new SdkComponentImpl(new SdkModule(), context);
    }
  }

  private static final class SdkComponentImpl implements SdkComponent {
    private final Context appContext;

    private Provider<Context> contextProvider;

    private Provider<JsonParser> jsonParserProvider;

    private Provider<PreferencesManager> preferencesManagerProvider;

    private Provider<HttpClientFactory> httpClientFactoryProvider;

    private Provider<LotrApi> webServiceProvider;

    private Provider<MotionPublishers> motionPublishersProvider;

    private Provider<LotrSdkDatabase> lotrSdkDatabaseProvider;

    private Provider<AsyncUpdateDao> asyncUpdateDaoProvider;

    private Provider<SyncManager> syncManagerProvider;

    private Provider<FusedLocationProviderClient> fusedLocationProviderClientProvider;

    /**
     * Kept as a raw Provider; the service receives it only wrapped in a Lazy.
     */
    private Provider locationTrackerProvider;

    private SdkComponentImpl(SdkModule sdkModule, Context appContextParam) {
      this.appContext = appContextParam;

      // initialize must finish before any inject method runs, because the provider fields stay
      // null until it assigns them.
      initialize(sdkModule, appContextParam);
    }

    /**
     * Builds a new SettingsLogger on every call rather than a shared one, though its DAO,
     * preferences and parser come from the shared providers.
     */
    private SettingsLogger getSettingsLogger() {
      return new SettingsLogger(appContext, asyncUpdateDaoProvider.get(),
          preferencesManagerProvider.get(), jsonParserProvider.get());
    }

    @SuppressWarnings("unchecked")
    private void initialize(final SdkModule sdkModule, final Context appContextParam) {
      // The builder's Context is wrapped as it is, so every consumer gets that same object.
      this.contextProvider = InstanceFactory.create(appContextParam);
      // Order matters: each create call captures the provider fields assigned above it, and a
      // field read before its assignment would leave that factory holding null. DoubleCheck builds
      // each object once, on its first get, and returns that instance afterwards.
      this.jsonParserProvider = DoubleCheck.provider(JsonParserFactory.create(sdkModule));
      this.preferencesManagerProvider = DoubleCheck.provider(PreferencesManagerFactory.create(contextProvider, jsonParserProvider));
      this.httpClientFactoryProvider = DoubleCheck.provider(HttpClientFactoryFactory.create(preferencesManagerProvider));
      this.webServiceProvider = DoubleCheck.provider(WebServiceFactory.create(sdkModule, httpClientFactoryProvider));
      this.motionPublishersProvider = DoubleCheck.provider(MotionPublishersFactory.create());
      this.lotrSdkDatabaseProvider = DoubleCheck.provider(LotrSdkDatabaseFactory.create(sdkModule, contextProvider, preferencesManagerProvider));
      this.asyncUpdateDaoProvider = DoubleCheck.provider(AsyncUpdateDaoFactory.create(sdkModule, lotrSdkDatabaseProvider));
      // The sync manager pulls in six shared dependencies, so the first get on it also builds the
      // database, DAO, HTTP client factory and API service if they do not exist yet.
      this.syncManagerProvider = DoubleCheck.provider(SyncManagerFactory.create(contextProvider, preferencesManagerProvider, asyncUpdateDaoProvider, webServiceProvider, motionPublishersProvider, jsonParserProvider));
      this.fusedLocationProviderClientProvider = DoubleCheck.provider(LocationClientFactory.create(sdkModule, contextProvider));
      this.locationTrackerProvider = DoubleCheck.provider(LocationTrackerFactory.create(fusedLocationProviderClientProvider, contextProvider, preferencesManagerProvider, motionPublishersProvider, jsonParserProvider, asyncUpdateDaoProvider));
    }

    @Override
    public void injectSdk(LotrSdkImpl lotrSdkImpl) {
      injectSdk2(lotrSdkImpl);
    }

    @Override
    public void injectLocationService(LocationSubscriberService locationSubscriberService) {
      injectLocationService2(locationSubscriberService);
    }

    @Override
    public void injectSyncWorker(SyncWorker syncWorker) {
      injectSyncWorker2(syncWorker);
    }

    @Override
    public void injectActivityReceiver(ActivityTransitionReceiver activityTransitionReceiver) {
      injectActivityReceiver2(activityTransitionReceiver);
    }

    private LotrSdkImpl injectSdk2(LotrSdkImpl instance) {
      // Each get returns the component-wide singleton; the first injectSdk call builds most of the
      // graph, starting with the API service.
      SdkMembersInjector.injectWebService(instance, webServiceProvider.get());
      SdkMembersInjector.injectPreferencesManager(instance, preferencesManagerProvider.get());
      SdkMembersInjector.injectPublishers(instance, motionPublishersProvider.get());
      SdkMembersInjector.injectSyncManager(instance, syncManagerProvider.get());
      SdkMembersInjector.injectAsyncUpdateDao(instance, asyncUpdateDaoProvider.get());
      SdkMembersInjector.injectJsonParser(instance, jsonParserProvider.get());
      return instance;
    }

    private LocationSubscriberService injectLocationService2(
        LocationSubscriberService instance) {
      // DoubleCheck.lazy defers building the location tracker until the service first asks for it;
      // because it is backed by the cached provider, it yields the shared tracker.
      LocationSubscriberServiceMembersInjector.injectGoogleSubscriber(instance, DoubleCheck.lazy(locationTrackerProvider));
      LocationSubscriberServiceMembersInjector.injectPreferencesManager(instance, preferencesManagerProvider.get());
      LocationSubscriberServiceMembersInjector.injectPublishers(instance, motionPublishersProvider.get());
      LocationSubscriberServiceMembersInjector.injectSyncWorkManager(instance, syncManagerProvider.get());
      // The service gets its own SettingsLogger from getSettingsLogger.
      LocationSubscriberServiceMembersInjector.injectSettingsLogger(instance, getSettingsLogger());
      return instance;
    }

    private SyncWorker injectSyncWorker2(SyncWorker instance) {
      SyncWorkerInjector.injectSyncManager(instance, syncManagerProvider.get());
      SyncWorkerInjector.injectPreferencesManager(instance, preferencesManagerProvider.get());
      return instance;
    }

    private ActivityTransitionReceiver injectActivityReceiver2(
        ActivityTransitionReceiver instance) {
      ActivityTransitionReceiverMembersInjector.injectPublishers(instance, motionPublishersProvider.get());
      return instance;
    }
  }
}
