/*
 * Callbacks that receive each obtained location, any location error, and each uploaded location.
 */
package sh.locus.lotr.sdk

import sh.locus.lotr.sdk.exception.LotrSdkError

interface TrackingListener {
  fun onLocationUpdated(location: LocusLocation)

  fun onLocationError(lotrSdkError: LotrSdkError)

  fun onLocationUploaded(location: LocusLocation)
}
