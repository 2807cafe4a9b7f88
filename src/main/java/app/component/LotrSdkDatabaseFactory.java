/*
 * Supplies the LotrSdkDatabase by passing the application Context and the PreferencesManager to
 * SdkModule.provideDatabase. Both inputs are read from their providers on every get. The result
 * passes a not-null check, so a module that returns null fails here with an exception rather than
 * later when the DAO is built.
 */
package app.component;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import app.core.PreferencesManager;
import sh.locus.lotr.sdk.db.LotrSdkDatabase;

public final class LotrSdkDatabaseFactory implements Factory<LotrSdkDatabase> {
  private final SdkModule module;

  private final Provider<Context> contextProvider;

  private final Provider<PreferencesManager> preferencesManagerProvider;

  public LotrSdkDatabaseFactory(SdkModule module, Provider<Context> contextProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
  }

  public static LotrSdkDatabaseFactory create(SdkModule module, Provider<Context> contextProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    return new LotrSdkDatabaseFactory(module, contextProvider, preferencesManagerProvider);
  }

  /**
   * The Context argument is whatever contextProvider yields; in the component that is the Context
   * given to the builder.
   */
  public static LotrSdkDatabase provideLotrSdkDatabase(SdkModule module, Context applicationContext,
      PreferencesManager preferencesManager) {
    return Preconditions.checkNotNullFromProvides(module.provideDatabase(applicationContext, preferencesManager));
  }

  public LotrSdkDatabase provide() {
    return provideLotrSdkDatabase(module, contextProvider.get(), preferencesManagerProvider.get());
  }

  @Override
  public LotrSdkDatabase get() {
    return provide();
  }
}
