/*
 * Declares the Retrofit endpoint that POSTs a log file body to a path built from its file name.
 */
package com.telraren.dramax.infrastructure.vuploader.api

import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface UploadApi {
    @POST("/rest/v1/logger/upload/{filename}")
    suspend fun upload(
        @Path("filename") fileName: String,
        @Body file: RequestBody,
    ): Response<Void>
}
