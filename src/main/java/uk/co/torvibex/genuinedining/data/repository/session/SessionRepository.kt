/*
 * Keeps the signed-in user's tokens in preferences and runs the authentication calls. Logging in
 * stores both tokens. Logging out clears the file and announces the change through userLoggedOut.
 * The network interceptor reads accessToken for every request and calls logout on a 401.
 */
package uk.co.torvibex.genuinedining.data.repository.session

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import uk.co.torvibex.bootstrap.data.network.models.bodyOrThrow
import uk.co.torvibex.genuinedining.data.network.model.request.ForgotPasswordRequest
import uk.co.torvibex.genuinedining.data.network.model.request.LoginRequest
import uk.co.torvibex.genuinedining.data.network.model.request.ResetPasswordRequest
import uk.co.torvibex.genuinedining.data.network.request.AuthApi

/**
 * Keeps the signed-in user's token.
 */
class SessionRepository(private val preferences: SharedPreferences, private val authApi: AuthApi) {
    /**
     * With no replay, a collector that subscribes after logout misses the event. The one-slot
     * buffer lets tryEmit succeed without suspending.
     */
    private val _userLoggedOut = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val userLoggedOut = _userLoggedOut.asSharedFlow()

    /**
     * Read from preferences on every access, so the interceptor always sends the latest token.
     */
    val accessToken: String? get() = preferences.getString(KEY_ACCESS_TOKEN, null)

    fun isLoggedIn() = accessToken != null

    suspend fun login(email: String, password: String) {
        // bodyOrThrow throws on failure before anything is stored.
        val token = authApi.login(LoginRequest(email, password)).bodyOrThrow()
        // apply updates memory at once and writes to disk in the background.
        preferences.edit()
            .putString(KEY_ACCESS_TOKEN, token.accessToken)
            .putString(KEY_REFRESH_TOKEN, token.refreshToken)
            .apply()
    }

    suspend fun forgotPassword(email: String) {
        authApi.forgotPassword(ForgotPasswordRequest(email)).bodyOrThrow()
    }

    suspend fun resetPassword(email: String, code: String, password: String) {
        authApi.resetPassword(ResetPasswordRequest(email, code, password)).bodyOrThrow()
    }

    fun logout() {
        // Removes both tokens and anything else in the file.
        preferences.edit().clear().apply()
        _userLoggedOut.tryEmit(Unit)
    }

    private companion object {
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
    }
}
