/*
 * Builds an HttpClientFactory for Dagger from a PreferencesManager provider; get goes through
 * provide, which reads the provider once per call and passes the result to newInstance, the same
 * constructor call that is usable without a provider.
 */
package app.locus.factories;

import app.core.PreferencesManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HttpClientFactoryFactory implements Factory<HttpClientFactory> {
  private final Provider<PreferencesManager> preferencesManagerProvider;

  public HttpClientFactoryFactory(Provider<PreferencesManager> preferencesManagerProvider) {
    this.preferencesManagerProvider = preferencesManagerProvider;
  }

  public HttpClientFactory provide() {
    return newInstance(preferencesManagerProvider.get());
  }

  @Override
  public HttpClientFactory get() {
    return provide();
  }

  public static HttpClientFactoryFactory create(Provider<PreferencesManager> preferencesManagerProvider) {
    return new HttpClientFactoryFactory(preferencesManagerProvider);
  }

  public static HttpClientFactory newInstance(PreferencesManager preferencesManager) {
    return new HttpClientFactory(preferencesManager);
  }
}
