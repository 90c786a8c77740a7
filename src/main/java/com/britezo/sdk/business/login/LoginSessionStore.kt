/*
 * Holds the current login session in atomic slots so each field can be read and written from any
 * thread; a non-null uid alone means logged in, and clear resets every slot and the registration
 * pair to (0, true).
 */
package com.britezo.sdk.business.login

import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.atomicArrayOfNulls

internal class LoginSessionStore {

    /**
     * Slot 0 is uid, 1 token, 2 nickname, 3 region, 4 country, 5 headUrl; the size must cover the
     * highest index used below.
     */
    private val slots = atomicArrayOfNulls<String?>(6)

    private val state = atomic(0L to true)

    var uid: String?
        get() = slots[0].value
        set(value) { slots[0].value = value; }

    val isLoggedIn get() = slots[0].value != null

    var token: String?
        get() = slots[1].value
        set(value) { slots[1].value = value; }

    var nickname: String?
        get() = slots[2].value
        set(value) { slots[2].value = value; }

    var region: String?
        get() = slots[3].value
        set(value) { slots[3].value = value; }

    var country: String?
        get() = slots[4].value
        set(value) { slots[4].value = value; }

    var headUrl: String?
        get() = slots[5].value
        set(value) { slots[5].value = value; }

    var regTime: Pair<Long, Boolean>
        get() = state.value
        set(value) { state.value = value; }

    fun clear() {
        for (i in 0 until slots.size) {
            slots[i].value = null
        }
        state.value = 0L to true
    }

    companion object LoginUidFormatter
    {
        // Uids already carrying a "d:" or "u:" prefix are kept, all others get "f:"
        fun formatUid(platformUid: String): String
        {
            // For example "u:42" is kept as is, while "x:42", "d" and "abc" become "f:x:42", "f:d"
            // and "f:abc".
            return if (platformUid.length < 2 || (platformUid[0] != 'd' && platformUid[0] != 'u') || platformUid[1] != ':')
            {
                "f:" + platformUid
            } else platformUid
        }
    }
}
