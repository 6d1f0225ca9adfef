package com.ellevik.app.sdk

/**
 * Parsed representation of an inbound URI on the `ellevik.app`
 * domain. Intentionally narrow: only known routes are represented.
 * Unknown routes make [DeepLinkHandler.parse] return `null`.
 */
sealed interface DeepLink {
    /** Invite token landing. */
    data class Invite(val token: String) : DeepLink

    /** LiveShop, optionally with a query. */
    data class Liveshop(val query: String?) : DeepLink

    /** Profile by id. */
    data class Profile(val id: String) : DeepLink

    /** Session by id. */
    data class Session(val id: String) : DeepLink
}
