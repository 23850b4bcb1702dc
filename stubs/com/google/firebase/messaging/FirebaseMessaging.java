/*
 * Stand-in for Firebase Cloud Messaging's client (com.google.firebase.messaging), a push service
 * with Google's servers behind it that cannot be had here; see README.md. It hands out a random
 * token that stays until deleteToken, and carries only the members the app calls.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Base64;

public final class FirebaseMessaging {
	private static final FirebaseMessaging instance = new FirebaseMessaging();
	private String token;

	private FirebaseMessaging() {}

	public static FirebaseMessaging getInstance() { return instance; }

	public synchronized Task<String> getToken() {
		if (token == null) {
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		}
		return new Task<>(token, null);
	}

	// Tokens here are made only when getToken asks for one, so there is no start-up token for
	// auto-init to turn on or off.
	public void setAutoInitEnabled(boolean enabled) {}

	public synchronized Task<Void> deleteToken() {
		token = null;
		return new Task<>(null, null);
	}
}
