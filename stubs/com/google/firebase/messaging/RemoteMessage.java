/*
 * Stand-in for Firebase Cloud Messaging's received message (com.google.firebase.messaging); see
 * README.md. Its data are the string extras of the intent that delivered it.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
	private final Map<String, String> data = new HashMap<>();

	RemoteMessage(Bundle extras) {
		if (extras != null) for (String key : extras.keySet()) if (extras.get(key) instanceof String value) data.put(key, value);
	}

	public Map<String, String> getData() { return data; }
}
