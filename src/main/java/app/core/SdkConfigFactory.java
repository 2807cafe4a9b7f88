/*
 * Builds a PreferencesManager from a Context and a JsonParser, both read from their providers at
 * the moment get is called. get delegates to provideConfig, which delegates to newConfig, so every
 * call constructs a fresh instance. The component wraps this factory in DoubleCheck when it needs
 * one shared instance.
 */
package app.core;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SdkConfigFactory implements Factory<PreferencesManager> {
  private final Provider<Context> contextProvider;

  private final Provider<JsonParser> jsonParserProvider;

  public SdkConfigFactory(Provider<Context> contextProvider, Provider<JsonParser> jsonParserProvider) {
    this.contextProvider = contextProvider;
    this.jsonParserProvider = jsonParserProvider;
  }

  public static SdkConfigFactory create(Provider<Context> contextProvider, Provider<JsonParser> jsonParserProvider) {
    return new SdkConfigFactory(contextProvider, jsonParserProvider);
  }

  public static PreferencesManager newConfig(Context context, JsonParser jsonParser) {
    return new PreferencesManager(context, jsonParser);
  }

  public PreferencesManager provideConfig() {
    return newConfig(contextProvider.get(), jsonParserProvider.get());
  }

  @Override
  public PreferencesManager get() {
    return provideConfig();
  }
}
