/*
 * Builds an HttpClientFactory for Dagger from a PreferencesManager provider; get goes through
 * provide, which reads the provider once per call and passes the result to newInstance, the same
 * constructor call that is usable without a provider.
 */
package app.locus.factories;

import app.core.PreferencesManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ApiServiceFactory implements Factory<HttpClientFactory> {
  private final Provider<PreferencesManager> repositoryProvider;

  public ApiServiceFactory(Provider<PreferencesManager> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public HttpClientFactory provide() {
    return newInstance(repositoryProvider.get());
  }

  @Override
  public HttpClientFactory get() {
    return provide();
  }

  public static ApiServiceFactory create(Provider<PreferencesManager> repositoryProvider) {
    return new ApiServiceFactory(repositoryProvider);
  }

  public static HttpClientFactory newInstance(PreferencesManager repository) {
    return new HttpClientFactory(repository);
  }
}
