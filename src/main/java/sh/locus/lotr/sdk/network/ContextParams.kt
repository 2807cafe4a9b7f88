/*
 * Network parameters saved at init and read by the HTTP interceptor for every request: the
 * Authorization value for basic auth (or the flag that a CredentialsProvider gives the token), the
 * combined `{clientId}/{userId}` id and the device info behind the identity headers.
 */
package sh.locus.lotr.sdk.network

import sh.locus.lotr.model.DeviceInfo

class ContextParams() {
    var authKey: String = ""
    var combinedUserId: String = ""
    var deviceInfo: DeviceInfo? = null
    var isUseCredentialsProviderForAuth: Boolean = false

    /**
     * Basic auth: the Authorization header value is stored and sent as it is.
     */
    constructor(authKey: String, combinedUserId: String) : this() {
        this.authKey = authKey
        this.combinedUserId = combinedUserId
    }

    /**
     * Token auth: every request takes its Authorization header from the CredentialsProvider.
     */
    constructor(combinedUserId: String) : this() {
        this.combinedUserId = combinedUserId
        isUseCredentialsProviderForAuth = true
    }

    val userAgent: String
        get() = "${deviceInfo?.osName.orEmpty()} ${deviceInfo?.osVersion.orEmpty()} ${deviceInfo?.deviceType.orEmpty()}".trim()

    val deviceId: String
        get() = deviceInfo?.deviceId.orEmpty()

    val deviceIdType: String
        get() = deviceInfo?.deviceIdType.orEmpty()
}
