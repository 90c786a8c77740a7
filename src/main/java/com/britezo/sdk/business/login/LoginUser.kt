/*
 * Read-only view of a signed-in user; FirebaseLoginUser posts fetchIdToken results through
 * EventBus.
 */
package com.britezo.sdk.business.login

interface LoginUser {

    val uid: String

    val regTime: Pair<Long, Boolean>

    val photoUrl: String

    val displayName: String

    val isNewUser: Boolean?

    fun fetchIdToken(operationId: Int)

}
