/*
 * Receives Firebase Cloud Messaging callbacks; each override calls the base class and logs the
 * event, and only onNewToken acts, handing the fresh registration token to the shared
 * PushTokenManager so readToken returns it afterwards.
 */
package com.britezo.sdk.business.notification

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.github.aakira.napier.Napier

class Britezo_FirebaseMessageService: FirebaseMessagingService() {
    override fun onDeletedMessages() {
        Napier.i { "xxoo Britezo_FirebaseMessageService onDeletedMessages" }
        super.onDeletedMessages()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Napier.i { "xxoo Britezo_FirebaseMessageService onMessageReceived" }

        // Messages with no notification part skip this log, so body and title are printed only
        // when a notification payload is present.
        if (message.notification != null) {
            Napier.i { "xxoo onMessageReceived message:${message.notification!!.body}, title:${message.notification!!.title}" }
        }
    }

    override fun onMessageSent(msgId: String) {
        super.onMessageSent(msgId)
        Napier.i { "xxoo Britezo_FirebaseMessageService onMessageSent" }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Napier.i { "xxoo Britezo_FirebaseMessageService onNewToken" }

        // Overwrites any token stored earlier by requestToken, so the latest callback wins.
        PushTokenManager.instance.saveToken(token)
    }

    override fun onSendError(msgId: String, exception: java.lang.Exception) {
        super.onSendError(msgId, exception)
        Napier.i { "xxoo Britezo_FirebaseMessageService onSendError" }
    }
}
