/*
 * Supplies a JsonParser by calling SdkModule.createJsonParser, which takes no inputs. The not-null
 * check throws if the module returns null. Each get calls the module again, so any sharing comes
 * from the DoubleCheck wrapper in the component.
 */
package app.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.core.JsonParser;

public final class JsonParserFactory implements Factory<JsonParser> {
  private final SdkModule module;

  public JsonParserFactory(SdkModule module) {
    this.module = module;
  }

  public static JsonParserFactory create(SdkModule module) {
    return new JsonParserFactory(module);
  }

  public static JsonParser provideJsonParser(SdkModule module) {
    return Preconditions.checkNotNullFromProvides(module.createJsonParser());
  }

  public JsonParser provide() {
    return provideJsonParser(module);
  }

  @Override
  public JsonParser get() {
    return provide();
  }
}
