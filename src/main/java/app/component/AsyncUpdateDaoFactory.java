/*
 * Supplies the AsyncUpdateDao by asking SdkModule for it, passing a LotrSdkDatabase taken from the
 * database provider. The static method wraps the module's result in a not-null check, so a module
 * that returns null throws instead of handing null to consumers.
 */
package app.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import sh.locus.lotr.sdk.db.AsyncUpdateDao;
import sh.locus.lotr.sdk.db.LotrSdkDatabase;

public final class AsyncUpdateDaoFactory implements Factory<AsyncUpdateDao> {
  private final SdkModule module;

  private final Provider<LotrSdkDatabase> databaseProvider;

  public AsyncUpdateDaoFactory(SdkModule module, Provider<LotrSdkDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  public static AsyncUpdateDaoFactory create(SdkModule module,
      Provider<LotrSdkDatabase> databaseProvider) {
    return new AsyncUpdateDaoFactory(module, databaseProvider);
  }

  public static AsyncUpdateDao provideAsyncUpdateDao(SdkModule module, LotrSdkDatabase db) {
    return Preconditions.checkNotNullFromProvides(module.provideAsyncUpdateDao(db));
  }

  /**
   * Reads the database provider on every call, so the database is shared only if that provider
   * caches.
   */
  public AsyncUpdateDao provide() {
    return provideAsyncUpdateDao(module, databaseProvider.get());
  }

  @Override
  public AsyncUpdateDao get() {
    return provide();
  }
}
