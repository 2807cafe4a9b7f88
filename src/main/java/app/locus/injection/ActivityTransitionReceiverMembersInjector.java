/*
 * Sets the publishers field of an ActivityTransitionReceiver from a supplied MotionPublishers, as
 * a static Dagger members-injection helper.
 */
package app.locus.injection;

import dagger.MembersInjector;

import sh.locus.lotr.sdk.location.ActivityTransitionReceiver;
import sh.locus.lotr.sdk.location.MotionPublishers;

public abstract class ActivityTransitionReceiverMembersInjector implements MembersInjector<ActivityTransitionReceiver> {
  public static void injectPublishers(ActivityTransitionReceiver instance,
      MotionPublishers publishers) {
    instance.publishers = publishers;
  }
}
