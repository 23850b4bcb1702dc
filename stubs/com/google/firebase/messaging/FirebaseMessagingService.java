/*
 * Stand-in for Firebase Cloud Messaging's service base class (com.google.firebase.messaging); see
 * README.md. The push service reaches the app by starting this service: an intent with the
 * NEW_TOKEN action carries a new token in its "token" extra, and any other intent carries a
 * received message, whose string extras are the message's data.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
	public static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

	@Override
	public IBinder onBind(Intent intent) { return null; }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (NEW_TOKEN.equals(intent.getAction())) onNewToken(intent.getStringExtra("token"));
			else onMessageReceived(new RemoteMessage(intent.getExtras()));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	public void onMessageReceived(RemoteMessage message) {}

	public void onNewToken(String token) {}
}
