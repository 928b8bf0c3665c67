/*
 * JSON bodies for the login, forgot-password and reset-password calls.
 */
package uk.co.torvibex.genuinedining.data.network.model.request

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String)

@Serializable
data class ForgotPasswordRequest(val email: String)

@Serializable
data class ResetPasswordRequest(val email: String, val code: String, val password: String)
