/*
 * Thrown when no network params were saved by an earlier init, so no request can be authorized.
 */
package sh.locus.lotr.sdk.exception

class NetworkAuthDataMissingException : RuntimeException("Network auth data missing, init() must be called")
