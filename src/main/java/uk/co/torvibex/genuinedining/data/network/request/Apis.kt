/*
 * Retrofit interfaces for authentication, venues with audit upload, and question groups. Each call
 * returns the raw Response, which callers pass to bodyOrThrow.
 */
package uk.co.torvibex.genuinedining.data.network.request

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import uk.co.torvibex.bootstrap.data.network.models.SimpleAuthToken
import uk.co.torvibex.genuinedining.data.network.model.request.ForgotPasswordRequest
import uk.co.torvibex.genuinedining.data.network.model.request.LoginRequest
import uk.co.torvibex.genuinedining.data.network.model.request.ResetPasswordRequest
import uk.co.torvibex.genuinedining.data.network.model.request.StoreAuditRequest
import uk.co.torvibex.genuinedining.data.network.model.response.NetworkQuestionGroup
import uk.co.torvibex.genuinedining.data.network.model.response.NetworkVenue

/**
 * The login response parses into SimpleAuthToken.
 */
interface AuthApi {
    @POST("login")
    suspend fun login(@Body request: LoginRequest): Response<SimpleAuthToken>

    @POST("forgot-password")
    suspend fun forgotPassword(@Body request: ForgotPasswordRequest): Response<Unit>

    @POST("reset-password")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): Response<Unit>
}

/**
 * Venue listing, and the upload of one completed audit.
 */
interface VenueApi {
    /** The venues with their schedule and last audit. */
    @GET("venues")
    suspend fun index(): Response<List<NetworkVenue>>

    /**
     * The venue goes in the path; the audit goes in the body.
     */
    @POST("venues/{venueId}/audits")
    suspend fun storeAudit(@Path("venueId") venueId: Long, @Body request: StoreAuditRequest): Response<Unit>
}

interface QuestionApi {
    @GET("question-groups")
    suspend fun index(): Response<List<NetworkQuestionGroup>>
}
