/*
 * Thrown when a blocking call is made on the main thread.
 */
package sh.locus.lotr.sdk.exception

class NotAllowedOnMainThreadException : RuntimeException("Not allowed on the main thread")
