package pl.garrotra.app;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView drops visual state callbacks; this keeps the last one for a run to fire. */
@Implements(WebView.class)
public class VisualStateShadow extends ShadowWebView {
	long requestId;
	WebView.VisualStateCallback callback;

	@Implementation
	protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
		this.requestId = requestId;
		this.callback = callback;
	}
}
