/*
 * Receives Firebase messages and tokens for the app. Messages without the Crisp sender marker are
 * ignored, Crisp messages are posted through handleNotification with its defaults, and each new
 * token is passed to sendTokenToCrisp.
 */
package im.crisp.client.external.notification;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;

public class CrispNotificationService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        if (!CrispNotificationClient.isCrispNotification(message)) {
            return;
        }
        Crisp.log(Logger.Level.INFO, "Crisp", "Notification received from Crisp");
        CrispNotificationClient.handleNotification(this, message);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        CrispNotificationClient.sendTokenToCrisp(this, token);
    }
}
