/*
 * Wraps FirebaseAuth. readLoginUser builds the current user at once, while sign-in and name
 * changes run as Firebase tasks whose listeners post the outcome to EventBus under operationId.
 * Both sign-in paths turn the result into a FirebaseLoginUser with a registration-time pair: the
 * time, and whether it came from the local clock. They store that time under "regtime_<uid>",
 * which readLoginUser reads back when Firebase metadata is absent. Sign-in failures are reported
 * to ErrorReporter before the exception is posted.
 */
package com.britezo.sdk.business.login

import com.britezo.sdk.common.AppState
import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.storage.Britezo_KVHelper
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.britezo.sdk.common.util.currentTimeMillis

/**
 * Sign-in and profile calls for the Firebase user; every result goes to EventBus under the
 * caller's operationId.
 */
internal class FirebaseAuthHelper(
    val manager: LoginManager
) {
    /**
     * Returns null when no user is signed in. Unlike the sign-in paths, it does not store the
     * clock time it falls back to, so each such call gives a new time.
     */
    fun readLoginUser(): LoginUser? {
        val user = FirebaseAuth.getInstance().currentUser ?: return null
        // Prefers Firebase's creation timestamp and falls back to the value saved under
        // "regtime_<uid>" at sign-in.
        val regTime = user.metadata?.creationTimestamp ?: Britezo_KVHelper.dft().getLong("regtime_${user.uid}")
        // A stored 0 counts as no known registration time.
        return if (regTime != 0L) {
            // isNewUser is null here because only a sign-in result carries it.
            FirebaseLoginUser(user, regTime to false, null)
        } else {
            // The flag is true when the time comes from the local clock and not from a recorded
            // value.
            FirebaseLoginUser(user, currentTimeMillis() to true, null)
        }
    }

    fun signInAnonymously(operationId: Int) {
        // AppState.activity must be non-null or this throws. The listener is scoped to that
        // activity, so a result arriving after it stops is not delivered.
        FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(AppState.activity!!) { task ->
            if (task.isSuccessful && task.result.user != null) {
                val user = task.result.user!!
                // Plain let, not ?.let, so the block also runs when the timestamp is null.
                val regTime = user.metadata?.creationTimestamp.let {
                    if (it == null) {
                        currentTimeMillis() to true
                    } else {
                        it to false
                    }
                }
                // Null when Firebase gives no additional user info. It is passed on as is.
                val newUser = task.result.additionalUserInfo?.isNewUser
                // Saved even when it is the local-clock time, so readLoginUser can fall back to it
                // later.
                Britezo_KVHelper.dft().setLong("regtime_${user.uid}", regTime.first)
                EventBus.post(operationId, FirebaseLoginUser(user, regTime, newUser), true)
            } else {
                task.exception?.let {
                    ErrorReporter.reportException(it)
                }
                // Something is always posted, so a waiter on operationId gets either a user or an
                // exception.
                EventBus.post(operationId, task.exception ?: Exception("login error but no exception"), true)
            }
        }
    }

    /**
     * Posts 1 on success, or the task's exception on failure, through onNameUpdated. With no
     * signed-in user, nothing is sent to Firebase and 0x1 is posted at once.
     */
    fun updateDisplayName(name: String, operationId: Int) {
        val update = UserProfileChangeRequest.Builder().setDisplayName(name).build()
        // Unlike sign-in, this listener is not tied to an activity.
        FirebaseAuth.getInstance().currentUser?.updateProfile(update)?.addOnCompleteListener { task ->
            onNameUpdated(operationId, task)
        } ?: EventBus.post(operationId, 0x1, true)
    }

    /**
     * Needs AppState.activity, like anonymous sign-in, and posts a FirebaseLoginUser or an
     * exception through onCustomTokenSignIn.
     */
    fun signInWithToken(token: String, operationId: Int) {
        // Custom-token results are handled the same way as anonymous sign-in.
        FirebaseAuth.getInstance().signInWithCustomToken(token).addOnCompleteListener(AppState.activity!!) { task ->
            onCustomTokenSignIn(operationId, task)
        }
    }

    private fun onNameUpdated(
        operationId: Int,
        task: Task<Void>
    ) {
        if (task.isSuccessful) {
            EventBus.post(operationId, 1, true)
        } else {
            EventBus.post(operationId, task.exception ?: Exception("update name error but no exception"), true)
        }
    }

    /**
     * Follows the same steps as the anonymous listener. A null creation time falls back to the
     * local clock with the flag true, and the time is saved under "regtime_<uid>". A failure is
     * reported before the exception is posted.
     */
    private fun onCustomTokenSignIn(
        operationId: Int,
        task: Task<AuthResult>
    ) {
        if (task.isSuccessful && task.result.user != null) {
            val user = task.result.user!!
            val regTime = user.metadata?.creationTimestamp.let {
                if (it == null) {
                    currentTimeMillis() to true
                } else {
                    it to false
                }
            }
            val newUser = task.result.additionalUserInfo?.isNewUser
            Britezo_KVHelper.dft().setLong("regtime_${user.uid}", regTime.first)
            EventBus.post(operationId, FirebaseLoginUser(user, regTime, newUser), true)
        } else {
            task.exception?.let {
                ErrorReporter.reportException(it)
            }
            EventBus.post(operationId, task.exception ?: Exception("login error but no exception"), true)
        }
    }

}
