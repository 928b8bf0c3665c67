/*
 * A signed-in user's token pair, which SessionRepository stores after login.
 */
package uk.co.torvibex.bootstrap.data.network.models

interface AuthToken {
    val accessToken: String
    val refreshToken: String
}
