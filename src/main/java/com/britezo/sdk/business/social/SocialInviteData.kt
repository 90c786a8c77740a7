package com.britezo.sdk.business.social

/**
 * The socialInvite request: the invite type ("fb" binds through Facebook), its name and an extra
 * field, sent as they are to /sdk/user/inviteInfo. name and ext may be null.
 */
internal data class SocialInviteData(
    val type: String,
    val name: String?,
    val ext: String?
)
