/*
 * Serializable token pair that maps the JSON keys token and refresh_token onto the AuthToken
 * properties.
 */
package uk.co.torvibex.bootstrap.data.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SimpleAuthToken(
    @SerialName("token") override val accessToken: String,
    @SerialName("refresh_token") override val refreshToken: String,
) : AuthToken
