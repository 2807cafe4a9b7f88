/*
 * Supplies the FusedLocationProviderClient from SdkModule, using the Context that the context
 * provider yields at call time. The not-null check turns a null module result into an exception.
 * Nothing is cached here, so every get asks the module again unless the caller wraps this factory.
 */
package app.component;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class LocationClientFactory implements Factory<FusedLocationProviderClient> {
  private final SdkModule module;

  private final Provider<Context> contextProvider;

  public LocationClientFactory(SdkModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  public static LocationClientFactory create(SdkModule module, Provider<Context> contextProvider) {
    return new LocationClientFactory(module, contextProvider);
  }

  public static FusedLocationProviderClient provideLocationClient(SdkModule module,
      Context context) {
    return Preconditions.checkNotNullFromProvides(module.provideLocationClient(context));
  }

  /**
   * The context provider is read again on every call.
   */
  public FusedLocationProviderClient provide() {
    return provideLocationClient(module, contextProvider.get());
  }

  @Override
  public FusedLocationProviderClient get() {
    return provide();
  }
}
