/*
 * Holds the shared subjects that connect location components; being PublishSubjects, they give
 * subscribers only items emitted after subscribing.
 */
package sh.locus.lotr.sdk.location

import io.reactivex.subjects.PublishSubject
import sh.locus.lotr.model.Location
import sh.locus.lotr.sdk.exception.LotrSdkError

/**
 * Collection of publisher/observable subjects
 */
class MotionPublishers {
    val locationUpdates = PublishSubject.create<Location>()

    val errors = PublishSubject.create<LotrSdkError>()

    val uploadedLocations = PublishSubject.create<Location>()

    /**
     * GoogleLocationSubscriber re-requests location updates for each state received here.
     */
    val activityEvents = PublishSubject.create<MotionStateHolder.MotionState>()
}
