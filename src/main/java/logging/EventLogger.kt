/*
 * Broadcasts SDK events to subscribers. Each method wraps its arguments in a LotrSdkEvent with a
 * fixed or given type and pushes it through one shared PublishSubject. A PublishSubject keeps no
 * history, so subscribers see only events emitted after they subscribe, and events sent with no
 * subscriber are dropped.
 */
package logging

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import sh.locus.lotr.sdk.logging.LotrSdkEvent
import sh.locus.lotr.sdk.logging.LotrSdkEventType

object EventLogger {
    private val subject = PublishSubject.create<LotrSdkEvent>()

    /**
     * Exposed as a plain Observable, so listeners can subscribe but cannot push events themselves.
     */
    @JvmStatic
    val observable: Observable<LotrSdkEvent>
        get() = subject

    fun log(message: String, level: LotrSdkEventType = LotrSdkEventType.VERBOSE) {
        subject.onNext(LotrSdkEvent(level, message))
    }

    fun logError(throwable: Throwable, message: String = "") {
        subject.onNext(LotrSdkEvent(LotrSdkEventType.ERROR, message, throwable))
    }

    fun notifyPasswordExpired() {
        subject.onNext(
            LotrSdkEvent(
                LotrSdkEventType.PASSWORD_EXPIRED,
                "Change password and provide the new password to the SDK",
            ),
        )
    }

    fun notifyAuthFailure() {
        subject.onNext(
            LotrSdkEvent(
                LotrSdkEventType.AUTH_FAILURE,
                "Provide the correct password to the SDK",
            ),
        )
    }
}
