/*
 * Builds a GoogleLocationSubscriber for Dagger from six providers: a fused location client, a
 * Context, a PreferencesManager, a MotionPublishers, a JsonParser and an AsyncUpdateDao. create
 * wraps the providers in a factory, and get delegates to provide. provide pulls one value from
 * each provider and hands them to newInstance, which can also be called directly with ready values
 * to bypass the providers. Every get asks each provider again, so whether instances are shared
 * depends on those providers, not on this factory.
 */
package app.locus.injection;

import android.content.Context;

import app.core.JsonParser;
import app.core.PreferencesManager;

import com.google.android.gms.location.FusedLocationProviderClient;

import dagger.internal.Factory;
import dagger.internal.Provider;

import sh.locus.lotr.sdk.db.AsyncUpdateDao;
import sh.locus.lotr.sdk.location.GoogleLocationSubscriber;
import sh.locus.lotr.sdk.location.MotionPublishers;

public final class LocationTrackerFactory implements Factory<GoogleLocationSubscriber> {
  private final Provider<FusedLocationProviderClient> clientProvider;

  private final Provider<Context> contextProvider;

  private final Provider<PreferencesManager> preferencesManagerProvider;

  private final Provider<MotionPublishers> publishersProvider;

  private final Provider<JsonParser> jsonParserProvider;

  private final Provider<AsyncUpdateDao> asyncUpdateDaoProvider;

  public LocationTrackerFactory(Provider<FusedLocationProviderClient> clientProvider,
      Provider<Context> contextProvider, Provider<PreferencesManager> preferencesManagerProvider,
      Provider<MotionPublishers> publishersProvider, Provider<JsonParser> jsonParserProvider,
      Provider<AsyncUpdateDao> asyncUpdateDaoProvider) {
    this.clientProvider = clientProvider;
    this.contextProvider = contextProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.publishersProvider = publishersProvider;
    this.jsonParserProvider = jsonParserProvider;
    this.asyncUpdateDaoProvider = asyncUpdateDaoProvider;
  }

  public GoogleLocationSubscriber provide() {
    // Java evaluates arguments left to right, so the providers are queried in the same order as
    // the constructor parameters.
    return newInstance(clientProvider.get(), contextProvider.get(), preferencesManagerProvider.get(), publishersProvider.get(), jsonParserProvider.get(), asyncUpdateDaoProvider.get());
  }

  @Override
  public GoogleLocationSubscriber get() {
    return provide();
  }

  public static LocationTrackerFactory create(
      Provider<FusedLocationProviderClient> clientProvider, Provider<Context> contextProvider,
      Provider<PreferencesManager> preferencesManagerProvider, Provider<MotionPublishers> publishersProvider,
      Provider<JsonParser> jsonParserProvider, Provider<AsyncUpdateDao> asyncUpdateDaoProvider) {
    return new LocationTrackerFactory(clientProvider, contextProvider, preferencesManagerProvider, publishersProvider, jsonParserProvider, asyncUpdateDaoProvider);
  }

  public static GoogleLocationSubscriber newInstance(FusedLocationProviderClient client,
      Context context, PreferencesManager preferencesManager, MotionPublishers publishers,
      JsonParser jsonParser, AsyncUpdateDao asyncUpdateDao) {
    return new GoogleLocationSubscriber(client, context, preferencesManager, publishers, jsonParser, asyncUpdateDao);
  }
}
