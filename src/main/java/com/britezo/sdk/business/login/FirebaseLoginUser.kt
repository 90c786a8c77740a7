/*
 * Adapts a Firebase user to LoginUser, passing registration time and the new-user flag through
 * unchanged and turning a missing photo URL or display name into an empty string.
 */
package com.britezo.sdk.business.login

import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.event.EventBus
import com.google.firebase.auth.FirebaseUser

internal class FirebaseLoginUser(
    private val user: FirebaseUser,
    override val regTime: Pair<Long, Boolean>,
    override val isNewUser: Boolean?
) : LoginUser {
    override val uid: String get() {
        return user.uid
    }

    override val photoUrl: String get() {
        return (user.photoUrl?.toString()) ?: ""
    }

    override val displayName: String get() {
        return user.displayName ?: ""
    }

    override fun fetchIdToken(operationId: Int) {
        // Asks for the cached ID token without forcing a refresh; the token, or null after the
        // error is reported, is posted to EventBus under the caller's operationId.
        user.getIdToken(false).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                EventBus.post(operationId, task.result.token, true)
            } else {
                ErrorReporter.reportException(task.exception ?: Exception("get token error but no exception"))
                EventBus.post(operationId, null, true)
            }
        }
    }
}
