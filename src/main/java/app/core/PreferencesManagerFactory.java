/*
 * Builds a PreferencesManager from a Context and a JsonParser, both read from their providers at
 * the moment get is called. get delegates to provide, which delegates to newInstance, so every
 * call constructs a fresh instance. The component wraps this factory in DoubleCheck when it needs
 * one shared instance.
 */
package app.core;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PreferencesManagerFactory implements Factory<PreferencesManager> {
  private final Provider<Context> contextProvider;

  private final Provider<JsonParser> jsonParserProvider;

  public PreferencesManagerFactory(Provider<Context> contextProvider, Provider<JsonParser> jsonParserProvider) {
    this.contextProvider = contextProvider;
    this.jsonParserProvider = jsonParserProvider;
  }

  public static PreferencesManagerFactory create(Provider<Context> contextProvider, Provider<JsonParser> jsonParserProvider) {
    return new PreferencesManagerFactory(contextProvider, jsonParserProvider);
  }

  public static PreferencesManager newInstance(Context context, JsonParser jsonParser) {
    return new PreferencesManager(context, jsonParser);
  }

  public PreferencesManager provide() {
    return newInstance(contextProvider.get(), jsonParserProvider.get());
  }

  @Override
  public PreferencesManager get() {
    return provide();
  }
}
