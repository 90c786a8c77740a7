/*
 * Links the signed-in Firebase user to a Facebook or Google credential. Both bind methods build
 * the credential and share bind. bind posts 0 at once when no user is signed in, and otherwise
 * posts 1 or 0 from linkWithCredential's listener. A failed link is reported first.
 */
package com.britezo.sdk.business.social

import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.logger.TaggedLogger
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider

/**
 * Account binding for socialInvite: links the signed-in Firebase user to the social account named
 * by the invite info. The result goes to EventBus under the caller's operationId: 1 when bound,
 * 0 when not.
 */
internal class SocialLogin(
    val module: SocialModule
) {
    /**
     * userId is only logged. The credential comes from accessToken alone.
     */
    fun bindFacebook(userId: String, accessToken: String, operationId: Int) {
        logger.debug { "bindFacebook,userId=$userId" }
        bind(FacebookAuthProvider.getCredential(accessToken), operationId)
    }

    fun bindOther(idToken: String, accessToken: String, operationId: Int) {
        bind(GoogleAuthProvider.getCredential(idToken, accessToken), operationId)
    }

    /**
     * With no user, 0 is posted without a report. Unlike sign-in, the listener is not tied to an
     * activity.
     */
    private fun bind(credential: AuthCredential, operationId: Int) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            EventBus.post(operationId, 0, true)
            return
        }
        user.linkWithCredential(credential).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                EventBus.post(operationId, 1, true)
            } else {
                ErrorReporter.reportException(task.exception ?: Exception("bind error but no exception"))
                EventBus.post(operationId, 0, true)
            }
        }
    }

    companion object {
        private val logger = TaggedLogger(SocialLogin::class)
    }
}
