/*
 * Declares the Retrofit endpoints the SDK calls, with each path placeholder filled from the
 * matching @Path argument. Observable results emit the decoded response body. The bulk upload
 * returns a Completable, which signals only success or failure.
 */
package app.locus.factories

import io.reactivex.Completable
import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import sh.locus.lotr.model.BulkUpdates
import sh.locus.lotr.model.FileUploadResponse
import sh.locus.lotr.model.SdkInitRequest
import sh.locus.lotr.model.SdkInitializationResponse
import sh.locus.lotr.model.User
import sh.locus.lotr.model.UserStatus

interface LotrApi {
    @POST("client/{clientId}/user/{userId}/sdkInitData")
    fun fetchSdkInitData(
        @Path("clientId") clientId: String,
        @Path("userId") userId: String,
        @Body requestBody: SdkInitRequest,
    ): Observable<SdkInitializationResponse>

    @POST("client/{clientId}/user/{userId}/bulk")
    fun uploadBulkUpdates(
        @Path("clientId") clientId: String,
        @Path("userId") userId: String,
        @Body bulkUpdates: BulkUpdates,
    ): Completable

    /**
     * Multipart calls send the file as a single form part. Their content type is multipart rather
     * than application, so a gzip interceptor that checks for application bodies leaves them
     * uncompressed.
     */
    @Multipart
    @POST("client/{clientId}/task/{taskId}/file/{fileName}")
    fun uploadTaskFile(
        @Path("clientId") clientId: String,
        @Path("taskId") taskId: String,
        @Path("fileName") fileName: String,
        @Part file: MultipartBody.Part,
    ): Observable<FileUploadResponse>

    @Multipart
    @POST("client/{clientId}/tour/{tourId}/file/{fileName}")
    fun uploadTourFile(
        @Path("clientId") clientId: String,
        @Path("tourId") tourId: String,
        @Path("fileName") fileName: String,
        @Part file: MultipartBody.Part,
    ): Observable<FileUploadResponse>

    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path in
     * the base URL, unlike the relative paths of the other endpoints.
     */
    @POST("/v1/client/{clientId}/user/{userId}/status")
    fun postUserStatus(
        @Path("clientId") clientId: String,
        @Path("userId") userId: String,
        @Body userStatus: UserStatus,
    ): Observable<User>
}
