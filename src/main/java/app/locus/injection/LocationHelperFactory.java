/*
 * Supplies MotionPublishers for Dagger; create always returns one shared factory held in a lazily
 * loaded holder class, while every get builds a fresh MotionPublishers.
 */
package app.locus.injection;

import dagger.internal.Factory;

import sh.locus.lotr.sdk.location.MotionPublishers;

public final class LocationHelperFactory implements Factory<MotionPublishers> {

  public MotionPublishers provide() {
    return newLocationHelper();
  }

  @Override
  public MotionPublishers get() {
    return provide();
  }

  public static LocationHelperFactory create() {
    return SingletonHolder.INSTANCE;
  }

  public static MotionPublishers newLocationHelper() {
    return new MotionPublishers();
  }

  private abstract static class SingletonHolder {
    static final LocationHelperFactory INSTANCE = new LocationHelperFactory();
  }
}
