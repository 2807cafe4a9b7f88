/*
 * Builds the OkHttpClient for SDK API calls, with certificate pinning, fixed timeouts and one
 * interceptor that every request passes through. The interceptor reads network params from the
 * PreferencesManager and adds identity and Authorization headers. It gzips and buffers
 * application-typed bodies, sends the request, and turns 401 responses into password-expired or
 * auth-failure events through EventLogger. Network params must be stored before the first request;
 * otherwise every call fails with a RuntimeException.
 */
package app.locus.factories

import app.core.PreferencesManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import logging.EventLogger
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.GzipSink
import okio.buffer
import org.json.JSONObject
import sh.locus.lotr.sdk.ApiConfig
import sh.locus.lotr.sdk.LotrSdkImpl
import sh.locus.lotr.sdk.network.ContextParams

class HttpClientFactory(
    private val preferencesManager: PreferencesManager,
) {
    /**
     * Pins the host taken from the API base URL to the listed SHA-256 public key hashes. A
     * connection to that host succeeds only if its certificate chain matches at least one of them.
     */
    private fun buildCertificatePinner(): CertificatePinner {
        // orEmpty turns a null host into an empty string instead of failing here.
        val hostname: String = ApiConfig.extractHost(
            ApiConfig.getApiBaseUrl(),
        ).orEmpty()
        return CertificatePinner.Builder()
            .add(hostname, "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=")
            .add(hostname, "sha256/f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE=")
            .add(hostname, "sha256/NqvDJlas/GRcYbcWE8S/IceH9cq77kg0jVhZeAPXq8k=")
            .add(hostname, "sha256/9+ze1cZgR9KO1kZrVDxA4HQ6voHRCSVNz4RdTCx4U8U=")
            .add(hostname, "sha256/KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I=")
            .build()
    }

    private fun createAuthInterceptor(preferencesManager: PreferencesManager): Interceptor =
        Interceptor { chain: Interceptor.Chain ->
            val ctxParams = preferencesManager.getNetworkParams()
                ?: throw RuntimeException("Network params not found")

            val requestBuilder =
                chain
                    .request()
                    .newBuilder()
                    .addHeader("User-Agent", ctxParams.userAgent)
                    .addHeader("Device-Id", ctxParams.deviceId)
                    .addHeader("Device-Id-Type", ctxParams.deviceIdType)
                    .addHeader("x-version-name", "1.2.2")
                    .addHeader("x-app-type", "LOCUS_LOTR_SDK")

            // Handle authentication
            addAuthHeader(requestBuilder, ctxParams)

            val original = chain.request()
            val originalBody = original.body


            // Only bodies whose main media type is application and that have no Content-Encoding
            // are compressed. For example, application/json is gzipped, while multipart/form-data
            // or text/plain pass through unchanged. A body already marked as encoded is never
            // compressed twice.
            val processedRequest =
                if (originalBody != null &&
                    originalBody.contentType()?.type == "application" &&
                    original.header("Content-Encoding") == null
                ) {
                    // header replaces Content-Encoding instead of appending it. The gzipped body
                    // is buffered in memory, so compression runs once and the request gets a known
                    // length instead of the -1 that GzipRequestBody reports.
                    requestBuilder
                        .header("Content-Encoding", "gzip")
                        .method(original.method, bufferBody(gzipBody(originalBody)))
                        .build()
                } else {
                    // No special handling needed
                    requestBuilder.build()
                }
            val response = chain.proceed(processedRequest)
            if (response.isSuccessful.not() && response.code == 401) {
                // A missing body, non-JSON text, or a JSON object without an integer errorCode all
                // fall back to 0, which is reported as an auth failure.
                val errorCode =
                    // peekBody leaves the body unread, so Retrofit still turns the 401 into an
                    // HttpException.
                    response.peekBody(Long.MAX_VALUE).string().let { value ->
                        try {
                            JSONObject(value).getInt("errorCode")
                        } catch (e: Exception) {
                            0
                        }
                    }

                // Error code 1002 signals an expired password
                if (errorCode == 1002) {
                    EventLogger.notifyPasswordExpired()
                } else {
                    EventLogger.notifyAuthFailure()
                }
            }
            response
        }

    /**
     * When credentials-provider auth is off, the stored authKey is sent unchanged. Otherwise a
     * token is fetched for every request.
     */
    private fun addAuthHeader(
        requestBuilder: Request.Builder,
        ctxParams: ContextParams,
    ) {
        if (ctxParams.isUseCredentialsProviderForAuth.not()) {
            requestBuilder.addHeader("Authorization", ctxParams.authKey)
            return
        }

        // Use CredentialsProvider for token-based auth
        runBlocking {
            // runBlocking holds the OkHttp thread until fetchToken returns. If it throws, the
            // error is logged and an empty string becomes the Authorization value, so the request
            // still goes out.
            val token =
                try {
                    LotrSdkImpl.fetchToken()
                } catch (e: Exception) {
                    EventLogger.logError(e, "${e.message} while getting token")
                    ""
                }
            requestBuilder.addHeader("Authorization", token)
        }
    }

    /**
     * Buffer body into memory
     */
    private fun bufferBody(body: RequestBody): RequestBody {
        val buffer = Buffer()
        body.writeTo(buffer)
        return BufferedRequestBody(body, buffer)
    }

    /**
     * Helper method to gzip request body
     */
    private fun gzipBody(body: RequestBody): RequestBody {
        return GzipRequestBody(body)
    }

    fun createClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(createAuthInterceptor(preferencesManager))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .certificatePinner(buildCertificatePinner())
            .build()
    }

    /**
     * Replays the captured bytes. snapshot copies the data without draining the buffer, so writeTo
     * can run again with the same content and contentLength.
     */
    class BufferedRequestBody(val body: RequestBody, val buffer: Buffer) : RequestBody() {
        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = buffer.size

        override fun writeTo(sink: BufferedSink) {
            sink.write(buffer.snapshot())
        }
    }

    class GzipRequestBody(val body: RequestBody) : RequestBody() {
        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long {
            // return -1 since we don't know the compressed length in advance!
            return -1
        }

        /**
         * Closing the buffered GzipSink flushes the remaining compressed data and writes the gzip
         * trailer; without it the output would be cut short.
         */
        override fun writeTo(sink: BufferedSink) {
            val gzipSink = GzipSink(sink).buffer()
            body.writeTo(gzipSink)
            gzipSink.close()
        }
    }
}
