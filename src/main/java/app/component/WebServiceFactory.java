/*
 * Supplies the LotrApi by handing an HttpClientFactory from its provider to
 * SdkModule.createApiService. The result is checked for null, and nothing is cached here. In the
 * component, the HttpClientFactory provider is built from the PreferencesManager provider, so the
 * first API request also builds those objects.
 */
package app.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import app.locus.factories.HttpClientFactory;
import app.locus.factories.LotrApi;

public final class WebServiceFactory implements Factory<LotrApi> {
  private final SdkModule module;

  private final Provider<HttpClientFactory> httpClientFactoryProvider;

  public WebServiceFactory(SdkModule module,
      Provider<HttpClientFactory> httpClientFactoryProvider) {
    this.module = module;
    this.httpClientFactoryProvider = httpClientFactoryProvider;
  }

  public static WebServiceFactory create(SdkModule module,
      Provider<HttpClientFactory> httpClientFactoryProvider) {
    return new WebServiceFactory(module, httpClientFactoryProvider);
  }

  public static LotrApi provideApiService(SdkModule module, HttpClientFactory httpClientFactory) {
    return Preconditions.checkNotNullFromProvides(module.createApiService(httpClientFactory));
  }

  public LotrApi provide() {
    // The HTTP client factory is read on every call.
    return provideApiService(module, httpClientFactoryProvider.get());
  }

  @Override
  public LotrApi get() {
    return provide();
  }
}
