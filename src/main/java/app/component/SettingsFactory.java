/*
 * Supplies a JsonParser by calling SdkModule.createJsonParser, which takes no inputs. The not-null
 * check throws if the module returns null. Each get calls the module again, so any sharing comes
 * from the DoubleCheck wrapper in the component.
 */
package app.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.core.JsonParser;

public final class SettingsFactory implements Factory<JsonParser> {
  private final SdkModule module;

  public SettingsFactory(SdkModule module) {
    this.module = module;
  }

  public static SettingsFactory create(SdkModule module) {
    return new SettingsFactory(module);
  }

  public static JsonParser provideSettings(SdkModule module) {
    return Preconditions.checkNotNullFromProvides(module.createJsonParser());
  }

  public JsonParser provide() {
    return provideSettings(module);
  }

  @Override
  public JsonParser get() {
    return provide();
  }
}
