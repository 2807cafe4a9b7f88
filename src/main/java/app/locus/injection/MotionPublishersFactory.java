/*
 * Supplies MotionPublishers for Dagger; create always returns one shared factory held in a lazily
 * loaded holder class, while every get builds a fresh MotionPublishers.
 */
package app.locus.injection;

import dagger.internal.Factory;

import sh.locus.lotr.sdk.location.MotionPublishers;

public final class MotionPublishersFactory implements Factory<MotionPublishers> {

  public MotionPublishers provide() {
    return newInstance();
  }

  @Override
  public MotionPublishers get() {
    return provide();
  }

  public static MotionPublishersFactory create() {
    return SingletonHolder.INSTANCE;
  }

  public static MotionPublishers newInstance() {
    return new MotionPublishers();
  }

  private abstract static class SingletonHolder {
    static final MotionPublishersFactory INSTANCE = new MotionPublishersFactory();
  }
}
