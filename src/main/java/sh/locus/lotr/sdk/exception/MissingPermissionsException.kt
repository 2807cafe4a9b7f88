/*
 * A SecurityException that lists the permission names which were not granted.
 */
package sh.locus.lotr.sdk.exception

class MissingPermissionsException(val missingPermissions: Array<String>) : SecurityException("Permissions not granted")
