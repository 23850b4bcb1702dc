/*
 * Bridges Firebase messaging to GarrotraPush: the "payload" data entry of each message is shown as
 * a notification, and each new token is stored, then synced to the server.
 */
package pl.garrotra.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class GarrotraMessagingService extends FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage message) {
		GarrotraPush.show(this, message.getData().get("payload"));
	}

	@Override
	public void onNewToken(String token) {
		GarrotraPush.preferences(this).edit().putString("token", token).apply();
		GarrotraPush.syncToken(this, token);
	}
}
