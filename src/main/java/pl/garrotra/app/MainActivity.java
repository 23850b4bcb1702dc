/*
 * Runs the game site full-screen in a WebView and connects it to native features: push
 * notifications, Google sign-in, the back gesture, bundled assets and a one-time data migration.
 * onCreate reads the bundled catalog, builds the header, the tab bar and the WebView, and installs
 * a client that does four things: it serves local assets, turns custom-scheme links into native
 * actions, sends other links out of the app, and adjusts pages after they load. User navigation
 * goes through requestNavigate, which may first ask the page whether an attempt is running. It
 * then calls navigate, which sets selected, gamePath and the chrome before loading a site URL.
 * WebView callbacks on the UI thread share pageGeneration, practiceImport and
 * pendingNotificationPath, and migration from the legacy host runs before any normal loading.
 */
package pl.garrotra.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * ORIGIN is the prefix for every site load. HOST is the only host whose GET requests are
     * intercepted and whose pages count as trusted. LEGACY_HOST is honoured only for the
     * /garrotra-migrate path.
     */
    private static final String ORIGIN = "https://games.example", HOST = "games.example",
            LEGACY_HOST = "legacy-games.example";
    private LinearLayout root, header, navigation; private TextView title, brand, back, rules; private WebView web;
    private GarrotraGoogleSignIn googleSignIn;
    /**
     * practiceImport holds the JSON read from legacy storage until importPractice confirms it was
     * written. pendingNotificationPath holds the launch intent's target until the first site page
     * finishes.
     */
    private String practiceImport = null, pendingNotificationPath = null;
    /**
     * dailyHomeScript caches the asset text after the first successful read. pageGeneration goes
     * up on every page start and every main-frame error, so async callbacks can tell when they
     * belong to an older page.
     */
    private String dailyHomeScript; private long pageGeneration;

    /**
     * Returns true only for https on HOST with no port or port 443, and a path of exactly "/",
     * "/gry" or "/gry/". Query and fragment are ignored, so "/?a#b" counts as home and "/gry/x"
     * does not. Uri.getPort returns -1 when the URL has no port.
     */
    private boolean isHome(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) &&
                (uri.getPort() == -1 || uri.getPort() == 443) &&
                Arrays.asList("/", "/gry", "/gry/").contains(uri.getPath());
    }

    private String nativeVersionAgent() {
        try {
            android.content.pm.PackageInfo info = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            // The long version code exists only from API 28. Older devices fall back to the int
            // versionCode field.
            long build = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            return " GARROTRAAndroid/" + info.versionName + " versionCode/" + build;
        } catch (PackageManager.NameNotFoundException exception) {
            // If the package's own info is missing, zeros are still appended so the user agent
            // keeps the same shape.
            return " GARROTRAAndroid/0 versionCode/0";
        }
    }
    /**
     * Maps each catalog url path to its title. A key here marks a loaded page as a game (gamePath)
     * and as an accepted notification target.
     */
    private final Map<String, String> games = new HashMap<>();
    private final Set<String> logicGames = new HashSet<>();
    /**
     * tabs and labels are parallel arrays. The index also picks the NavIcon drawing and the
     * tabViews slot.
     */
    private final String[] tabs = {"today", "training", "ranking", "more"}, labels = {"Dzisiaj", "Arena", "Ranking", "Więcej"};
    /**
     * restoring becomes true only when saved WebView state was restored, and then the initial load
     * in onCreate is skipped.
     */
    private final LinearLayout[] tabViews = new LinearLayout[tabs.length]; private String selected = "today", gamePath = null; private boolean restoring = false;
    private final int ink = Color.rgb(245, 245, 243), lime = Color.rgb(213, 255, 63), paper = Color.rgb(6, 9, 10);

    /**
     * Converts dp to pixels with rounding. At density 2.625, dp(18) is 47.25 and becomes 47.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int size, int color, boolean bold) { TextView t = new TextView(this); t.setText(value); t.setTextSize(size); t.setTextColor(color); t.setGravity(Gravity.CENTER_VERTICAL); if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t; }
    private GradientDrawable shape(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // The notification target is read and then removed from the intent, so a later getIntent,
        // after recreation, does not act on it a second time.
        GarrotraPush.channels(this);
        pendingNotificationPath = getIntent().getStringExtra("notificationPath");
        getIntent().removeExtra("notificationPath");
        // Any read or parse failure throws IllegalStateException, so the activity never starts
        // without a valid catalog. The stream is copied in 4096-byte chunks until read returns -1.
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = getAssets().open("catalog.json")) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = input.read(chunk)) != -1) output.write(chunk, 0, read);
            }
            JSONArray array = new JSONArray(output.toString("UTF-8"));
            for (int itemIndex = 0; itemIndex < array.length(); itemIndex++) {
                JSONObject item = array.getJSONObject(itemIndex);
                String url = item.getString("url");
                // If two entries share a url, the later title overwrites the earlier one.
                games.put(url, item.getString("title"));
                // optString returns an empty string for a missing key, so an entry without an id
                // or category never matches these tests.
                if ("stone".equals(item.optString("id")) ||
                        "balance".equals(item.optString("id")) ||
                        "cut".equals(item.optString("id")) ||
                        "puck".equals(item.optString("id")) ||
                        "logic".equals(item.optString("category")) ||
                        "operations".equals(item.optString("category"))) logicGames.add(url);
            }
        } catch (Exception exception) { throw new IllegalStateException("Nie można wczytać katalogu O!GRAJ", exception); }

        // Lets content draw behind the system bars. The insets listener below then adds the
        // padding back by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(paper); setContentView(root);
        // Posted so it runs after the content view is set. Clearing both light-appearance flags
        // keeps the system bar icons light against the dark paper background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) root.post(() -> {
            android.view.WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) controller.setSystemBarsAppearance(0, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS |
                    android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets system = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
            // Bottom padding is the larger of the bar inset and the keyboard inset. With a 48px
            // bar and an 800px keyboard it becomes 800px, which keeps the WebView above the
            // keyboard. The tab bar is hidden while the keyboard is open.
            root.setPadding(system.left, system.top, system.right, Math.max(system.bottom, keyboard.bottom));
            navigation.setVisibility(keyboard.bottom > 0 ? View.GONE : View.VISIBLE); return insets;
        });

        header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(18), 0, dp(16), 0);
        root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(62)));
        // Back goes through requestNavigate, so leaving a running attempt still asks for
        // confirmation.
        back = text("‹", 36, ink, false); back.setContentDescription("Wróć do wyboru gier"); header.addView(back, new LinearLayout.LayoutParams(dp(44), LinearLayout.LayoutParams.MATCH_PARENT)); back.setOnClickListener(view -> requestNavigate("training"));
        brand = text("O!GRAJ.", 29, ink, true);
        SpannableString brandName = new SpannableString("O!GRAJ.");
        // Spans cover index 1 ("!") and index 6 (".") of the brand string; all other characters
        // keep the ink colour.
        brandName.setSpan(new ForegroundColorSpan(Color.rgb(157, 194, 18)), 1, 2, 0);
        brandName.setSpan(new ForegroundColorSpan(Color.rgb(157, 194, 18)), 6, 7, 0);
        brand.setText(brandName); brand.setLetterSpacing(-.06f);
        header.addView(brand, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)); brand.setOnClickListener(view -> requestNavigate("today"));
        title = text("", 16, ink, true); title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END); header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        rules = text("?", 19, ink, true); rules.setGravity(Gravity.CENTER); rules.setContentDescription("Zasady i pomoc"); rules.setBackground(shape(Color.rgb(236, 241, 226), 24));
        header.addView(rules, new LinearLayout.LayoutParams(dp(44), dp(44))); rules.setOnClickListener(view -> {
            // In a game, this clicks the page's rulesTop element. Optional chaining makes it do
            // nothing when the element is absent. Outside a game, the button opens the "more" tab.
            if (gamePath != null) web.evaluateJavascript("document.getElementById('rulesTop')?.click()", null);
            else requestNavigate("more");
        });

        web = new WebView(this); root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)); web.setBackgroundColor(paper); web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // JavaScript and DOM storage are needed for the site and for the localStorage migration.
        // File and content URL access are turned off.
        WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setSupportZoom(false); settings.setBuiltInZoomControls(false); settings.setDisplayZoomControls(false);
        // Appends the app version and a sign-in marker to the default user agent, so the site can
        // recognise the native shell.
        settings.setMediaPlaybackRequiresUserGesture(true); settings.setUserAgentString(settings.getUserAgentString() + nativeVersionAgent() + " GarrotraGoogleAndroid/1");
        // First-party cookies are kept, so sign-in sessions persist. Third-party cookies are
        // refused for this WebView.
        android.webkit.CookieManager.getInstance().setAcceptCookie(true); android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Remote WebView debugging is on only when the installed build is flagged debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0); web.setWebChromeClient(new WebChromeClient());
        // The sign-in helper gets the final user agent, the page check that gates starting, and a
        // callback that loads a site path in the WebView.
        googleSignIn = new GarrotraGoogleSignIn(this, settings.getUserAgentString(), this::trustedGoogleAuthPage,
                path -> web.loadUrl(ORIGIN + path));
        // Must run after the WebView exists and before its first load, so the document-start
        // script covers every page.
        installDailyHomeScript();

        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri requested = request.getUrl();
                // The legacy migration page is served locally so only its local storage is needed.
                if ("https".equals(requested.getScheme()) && LEGACY_HOST.equals(requested.getHost()) &&
                        "/garrotra-migrate".equals(requested.getPath()) && "GET".equals(request.getMethod())) {
                    // A GET to the legacy /garrotra-migrate path gets a minimal local page with no
                    // network request. The document still has the legacy origin, so onPageFinished
                    // can read that origin's localStorage.
                    String html = "<!doctype html><meta charset=utf-8><title>Aktualizacja O!GRAJ</title>";
                    return new WebResourceResponse("text/html", "UTF-8",
                            new java.io.ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
                }
                // Returning null lets the WebView fetch normally. That covers everything not on
                // https, not on HOST, or not a GET.
                if (!"https".equals(requested.getScheme()) || !HOST.equals(requested.getHost()) || !"GET".equals(request.getMethod())) return null;
                String path = requested.getPath();
                if (path == null) return null;
                String asset = null;
                // The regex allows a single path segment of letters, digits, underscore, dot and
                // hyphen. A name with a slash or any other character is not served from assets.
                if (path.startsWith("/garrotra-assets/") && path.matches("/garrotra-assets/[a-zA-Z0-9_.-]+")) asset = path.substring("/garrotra-assets/".length());
                if (asset == null) return null;
                try {
                    // The MIME type comes from the extension, and unknown extensions default to
                    // text/html. For example, fit-board.css is served as text/css.
                    String mime = "text/html"; if (asset.endsWith(".css")) mime = "text/css"; else if (asset.endsWith(".js")) mime = "application/javascript";
                    else if (asset.endsWith(".jpg")) mime = "image/jpeg"; else if (asset.endsWith(".webp")) mime = "image/webp"; else if (asset.endsWith(".json")) mime = "application/json";
                    Map<String, String> headers = new HashMap<>(); headers.put("Cache-Control", "no-cache"); headers.put("X-Content-Type-Options", "nosniff");
                    // An asset that fails to open throws into the catch below and becomes a
                    // plain-text 404.
                    return new WebResourceResponse(mime, "UTF-8", 200, "OK", headers, openAsset(asset));
                } catch (Exception exception) { return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", java.util.Collections.emptyMap(), new java.io.ByteArrayInputStream("Nie znaleziono zasobu aplikacji.".getBytes(StandardCharsets.UTF_8))); }
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // The sign-in link is always consumed. It starts sign-in only for a main-frame
                // load triggered by a user gesture while the current page is the login or
                // registration page.
                if ("garrotra".equals(uri.getScheme()) && "google-sign-in".equals(uri.getHost())) {
                    if (request.isForMainFrame() && request.hasGesture() && trustedGoogleAuthPage())
                        googleSignIn.start(uri.getQueryParameter("next"));
                    return true;
                }
                if ("garrotra-push".equals(uri.getScheme())) {
                    // Push links are always consumed but act only when the current page is the
                    // settings page. An unknown host is ignored.
                    if (request.isForMainFrame() && trustedSettingsPage()) {
                        if ("enable".equals(uri.getHost())) requestPushEnable();
                        else if ("disable".equals(uri.getHost())) disablePush();
                        else if ("system-settings".equals(uri.getHost())) startActivity(new Intent(
                                Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                                Settings.EXTRA_APP_PACKAGE, getPackageName()));
                    }
                    return true;
                }
                if ("garrotra-update".equals(uri.getScheme()) && "download".equals(uri.getHost())) {
                    // Opens ORIGIN/android in another app. If no app can handle it, the exception
                    // is swallowed.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + "/android"))); } catch (Exception ignored) {}
                    return true;
                }
                // Any other garrotra: link becomes a tab request. An unknown host falls back to
                // "today" inside requestNavigate.
                if ("garrotra".equals(uri.getScheme())) { requestNavigate(uri.getHost() == null ? "today" : uri.getHost()); return true; }
                // Returning false keeps the load in the WebView. Only same-site pages and the
                // legacy migration path qualify here.
                if ("https".equals(uri.getScheme()) && (HOST.equals(uri.getHost()) ||
                        (LEGACY_HOST.equals(uri.getHost()) && "/garrotra-migrate".equals(uri.getPath())))) return false;
                String host = uri.getHost();
                // Two external authentication hosts, and any subdomain of the second, also stay in
                // the WebView.
                if ("https".equals(uri.getScheme()) && host != null && (host.equals("chatgpt.com") ||
                        host.equals("auth.openai.com") || host.endsWith(".auth.openai.com"))) return false;
                // Any other https link is handed to an external app. Non-https links are consumed
                // and dropped.
                if ("https".equals(uri.getScheme())) try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) {}
                return true;
            }
            // Every page start invalidates earlier callbacks. Home pages start fully transparent
            // until applyDailyHome reveals them.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) { pageGeneration++; view.setAlpha(isHome(url) ? 0f : 1f); }
            @Override public void onPageFinished(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (ORIGIN.equals(uri.getScheme()+"://"+uri.getHost())) {
                    // Both the finished url and the WebView's current url must be home, so a late
                    // finish for a page already replaced does not restyle the new one.
                    if (isHome(url) && isHome(view.getUrl())) applyDailyHome(view);
                    if ("/wpasuj".equals(uri.getPath())) applyFitBoardStyle(view);
                    // Reaching the login page turns push off: the flag, auto-init and GarrotraPush's
                    // stored state are all cleared.
                    if ("/logowanie".equals(uri.getPath())) {
                        GarrotraPush.preferences(MainActivity.this).edit().putBoolean("enabled", false).apply();
                        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
                        GarrotraPush.clear(MainActivity.this);
                    }
                    // On the settings page the push status is sent to the page. Anywhere else,
                    // when push is enabled and permitted, the current token is fetched and synced.
                    if ("/ustawienia".equals(uri.getPath())) pushState("status");
                    else if (GarrotraPush.enabled(MainActivity.this) && GarrotraPush.permitted(MainActivity.this))
                        FirebaseMessaging.getInstance().getToken()
                                .addOnSuccessListener(token -> GarrotraPush.syncToken(MainActivity.this, token));
                }
                // Read the player name and practice records from the legacy origin, then move on.
                if (LEGACY_HOST.equals(uri.getHost()) && "/garrotra-migrate".equals(uri.getPath())) {
                    // Collects wp-name and every garrotra-android-practice- key from the legacy
                    // origin's storage. A parse failure leaves practiceImport null. The flow moves
                    // to "today" either way, and the return skips the HOST handling below.
                    web.evaluateJavascript("(function(){const d={};try{for(let i=0;i<localStorage.length;i++){const k=localStorage.key(i);if(k==='wp-name'||k.startsWith('garrotra-android-practice-'))d[k]=localStorage.getItem(k)}}catch(e){}return d})()", value -> {
                        try { practiceImport = new JSONObject(value).toString(); } catch (Exception exception) { practiceImport = null; }
                        navigate("today");
                    }); return;
                }
                if (HOST.equals(uri.getHost())) {
                    // Runs on every finished HOST page until one import succeeds and clears
                    // practiceImport.
                    importPractice(view);
                    // The launch notification target is used once, after the first HOST page
                    // finishes. It calls navigate directly, without the attempt confirmation.
                    if (pendingNotificationPath != null && knownNotificationPath(pendingNotificationPath)) {
                        String path = pendingNotificationPath;
                        pendingNotificationPath = null;
                        navigate(path);
                        return;
                    }
                    // gamePath is set only when the finished path is a catalog url, then the
                    // header is refreshed to match.
                    gamePath = games.containsKey(uri.getPath()) ? uri.getPath() : null; updateChrome();
                    // The /android-app page with no fragment, or with a tab name as its fragment,
                    // is told the selected tab through window.garrotraTab if that function is
                    // defined. JSONObject.quote produces a valid JS string literal.
                    if (gamePath == null && "/android-app".equals(uri.getPath()) && (uri.getFragment() == null ||
                            Arrays.asList(tabs).contains(uri.getFragment())))
                        web.evaluateJavascript("window.garrotraTab&&window.garrotraTab(" + JSONObject.quote(selected)+")", null);
                    // Flushes cookies after each site page, so the session survives the process
                    // being killed.
                    android.webkit.CookieManager.getInstance().flush();
                }
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame errors count. Bumping the generation cancels a pending home
                // reveal, and alpha 1 keeps the error state visible behind the dialog.
                if (request.isForMainFrame()) {
                    pageGeneration++;
                    view.setAlpha(1f);
                    showNetworkError();
                }
            }
            // Returning true tells the WebView that the app handled the renderer crash. The
            // dialog's only button closes the activity.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                new AlertDialog.Builder(MainActivity.this).setTitle("Wznów O!GRAJ")
                        .setMessage("Zamknij i otwórz aplikację ponownie. Niedokończona próba nie została zapisana.")
                        .setPositiveButton("Zamknij", (dialog, which) -> finish()).show();
                return true;
            }
        });

        navigation = new LinearLayout(this); navigation.setGravity(Gravity.CENTER); navigation.setPadding(dp(10), dp(7), dp(10), dp(7)); navigation.setBackgroundColor(paper);
        root.addView(navigation, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(76)));
        // Builds one tab per tabs entry. The tab's index selects its NavIcon drawing and its
        // tabViews slot.
        for (int index = 0; index < tabs.length; index++) {
            final String path = tabs[index]; LinearLayout tab = new LinearLayout(this); tab.setOrientation(LinearLayout.VERTICAL); tab.setGravity(Gravity.CENTER);
            tab.setContentDescription(labels[index]); tab.setMinimumHeight(dp(56)); tab.addView(new NavIcon(index), new LinearLayout.LayoutParams(dp(24), dp(24)));
            TextView label = text(labels[index], 11, ink, true); label.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(22)); textParams.topMargin = dp(3); tab.addView(label, textParams);
            navigation.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)); tabViews[index] = tab;
            // Tab clicks go through requestNavigate, so leaving a game can still ask for
            // confirmation.
            tab.setOnClickListener(view -> { view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); requestNavigate(path); });
        }
        // Runs again now that tabViews is filled, because updateChrome skips null tab entries.
        updateChrome();
        // Saved state is restored only after migration has already succeeded. restoreState returns
        // null on failure, and in that case the normal first load runs.
        if (state != null && getPreferences(Context.MODE_PRIVATE).getBoolean("practice-origin-garrotra-pl", false)) {
            selected = state.getString("tab", "today"); restoring = web.restoreState(state) != null;
        }
        if (!restoring) {
            // Until the migration flag is set, the first load is the legacy migration page. After
            // that, the app opens on "today".
            if (!getPreferences(Context.MODE_PRIVATE).getBoolean("practice-origin-garrotra-pl", false))
                web.loadUrl("https://"+LEGACY_HOST+"/garrotra-migrate");
            else navigate("today");
        }
        // From API 33, back comes through the dispatcher. Older versions reach backPressed through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::backPressed);
        // Runs last, when the WebView and its client are ready for the sign-in helper's load
        // callback.
        googleSignIn.handleReturn(getIntent());
    }

    private void applyFitBoardStyle(WebView view) {
        // Idempotent: it adds the stylesheet only on the ORIGIN /wpasuj page, and only if no
        // element with that id exists yet.
        view.evaluateJavascript("(function(){if(location.origin!==" +
                JSONObject.quote(ORIGIN) +
                "||location.pathname!=='/wpasuj'||document.getElementById('garrotra-fit-board-style'))return;" +
                "const link=document.createElement('link');link.id='garrotra-fit-board-style';link.rel='stylesheet';" +
                "link.href='/garrotra-assets/fit-board.css';document.head.append(link)})()", null);
    }

    private String readDailyHomeScript() {
        // A cached value is returned as is. After an IOException the cache stays null, so the next
        // call tries the asset again.
        if (dailyHomeScript != null) return dailyHomeScript;
        try (InputStream input = getAssets().open("daily-home.js");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096]; int read;
            while ((read = input.read(chunk)) != -1) output.write(chunk, 0, read);
            dailyHomeScript = output.toString(StandardCharsets.UTF_8.name());
        } catch (IOException exception) { Log.w("Garrotra", "Android daily home asset unavailable", exception); }
        return dailyHomeScript;
    }

    private void installDailyHomeScript() {
        // Needs document-start script support. Without it, home styling relies only on
        // applyDailyHome after each load.
        if (!androidx.webkit.WebViewFeature.isFeatureSupported(
                androidx.webkit.WebViewFeature.DOCUMENT_START_SCRIPT)) return;
        String script = readDailyHomeScript();
        if (script == null) return;
        // The asset must be a single JS expression, since it is spliced after "=>" here and after
        // "return" in applyDailyHome. It runs only in the top frame, once on DOMContentLoaded and
        // again on every pageshow, and only for documents from ORIGIN.
        androidx.webkit.WebViewCompat.addDocumentStartJavaScript(web,
                "(function(){if(window!==window.top)return;const apply=()=>" + script +
                        ";document.addEventListener('DOMContentLoaded',apply,{once:true});window.addEventListener('pageshow',apply);})()",
                java.util.Collections.singleton(ORIGIN));
    }

    // The home page stays transparent until the daily layout is applied and actually drawn.
    private void applyDailyHome(WebView view) {
        // Captures the current page's generation, so later callbacks can tell whether a newer page
        // has started.
        long generation = pageGeneration;
        // Without the script there is nothing to wait for, so the page is shown immediately.
        if (readDailyHomeScript() == null) { view.setAlpha(1f); return; }
        view.evaluateJavascript("(function(){if(location.origin!==" + JSONObject.quote(ORIGIN) +
                ")return false;return " + dailyHomeScript + "})()", value -> {
            // The reveal is skipped if a newer page started, the page is no longer home, or the
            // script returned anything but true. Example: page A starts at generation 5, then page
            // B starts at 6 before A's result arrives; 5 is not 6, so A's result is ignored.
            if (generation != pageGeneration || !isHome(view.getUrl()) ||
                    !"true".equals(value)) return;
            // The generation doubles as the request id. onComplete fires once the content current
            // at this call has been drawn, and checking it again avoids revealing a page that was
            // replaced meanwhile.
            view.postVisualStateCallback(generation, new WebView.VisualStateCallback() {
                @Override public void onComplete(long requestId) {
                    if (requestId == pageGeneration && isHome(view.getUrl())) view.setAlpha(1f);
                }
            });
        });
    }

    private InputStream openAsset(String name) throws IOException { return getAssets().open(name); }
    private void importPractice(WebView view) {
        if (practiceImport == null) return;
        // The JSON text is quoted into a JS string literal and then JSON.parse'd inside the page,
        // so the data never runs as code.
        String value = JSONObject.quote(practiceImport);
        // wp-name is written only if absent, and cut to 20 characters. A practice value is written
        // only if it is a safe non-negative integer greater than the stored one: "12" over a
        // stored "9" becomes 12, while "abc" gives NaN and is skipped.
        view.evaluateJavascript("(function(){if(location.origin!==" + JSONObject.quote(ORIGIN) +
                ")return false;try{const d=JSON.parse(" + value + ");for(const k of Object.keys(d)){if(k==='wp-name'&&!localStorage.getItem(k)&&typeof d[k]==='string')localStorage.setItem(k,d[k].slice(0,20));if(k.startsWith('garrotra-android-practice-')){const n=Number(d[k]),old=Number(localStorage.getItem(k)||0);if(Number.isSafeInteger(n)&&n>=0&&n>old)localStorage.setItem(k,String(n));}}return true}catch(e){return false}})()", result -> {
            // Only a literal true marks the migration done and drops the pending data. Any other
            // result leaves it for the next HOST page.
            if ("true".equals(result)) {
                getPreferences(Context.MODE_PRIVATE).edit().putBoolean("practice-origin-garrotra-pl", true).apply();
                practiceImport = null;
            }
        });
    }
    private void updateChrome() {
        // In a game, the brand is swapped for the catalog title and the back arrow.
        boolean game = gamePath != null; brand.setVisibility(game ? View.GONE : View.VISIBLE);
        title.setVisibility(game ? View.VISIBLE : View.GONE); back.setVisibility(game ? View.VISIBLE : View.GONE);
        title.setText(game ? games.get(gamePath) : ""); header.setVisibility(View.VISIBLE);
        navigation.setVisibility(View.VISIBLE);
        // The selected tab gets a lime rounded background and the others get a transparent one.
        // Each call creates new drawables.
        for (int index = 0; index < tabs.length; index++) if (tabViews[index] != null) tabViews[index].setBackground(shape(tabs[index].equals(selected) ? lime : Color.TRANSPARENT, 18));
    }

    private void requestNavigate(String path) {
        if (!Arrays.asList(tabs).contains(path) && !knownNotificationPath(path)) path = "today";
        // Outside a game, navigation happens at once with no page query.
        if (gamePath == null) { navigate(path); return; }
        String target = path;
        // A page hook garrotraAttemptNeedsConfirmation wins through ??. Without it, the script checks
        // playing(), a set of phase values, body classes and a visible logic play control.
        web.evaluateJavascript("(function(){return globalThis.garrotraAttemptNeedsConfirmation?.()??((typeof playing==='function'&&playing())||(typeof phase==='string'&&['preparing','playing','memorizing','recall','countdown','running','ready','saving','retry'].includes(phase))||document.body.matches('.memory-active,.pilot-point-active,.center-active,[data-garrotra-pilot-screen=pending],[data-catalog-playing=\"1\"]')||!!(globalThis.garrotraLogicControls?.play&&!globalThis.garrotraLogicControls.play.hidden))})()", value -> {
            // Only the literal result "true" shows the dialog. A null, false or error result
            // navigates straight away.
            if ("true".equals(value)) new AlertDialog.Builder(this).setTitle("Przerwać próbę?").setMessage("Niedokończony wynik nie zostanie zapisany.").setNegativeButton("Gram dalej", null).setPositiveButton("Wyjdź", (dialog, which) -> navigate(target)).show();
            else navigate(target);
        });
    }
    private void navigate(String path) {
        // A known site path maps to a tab: /ranking to ranking, /ustawienia, /powiadomienia and
        // /profil to more, and catalog games and /android to today.
        if (path.startsWith("/") && knownNotificationPath(path)) {
            selected = path.equals("/ranking") ? "ranking" :
                    path.equals("/ustawienia") || path.equals("/powiadomienia") ||
                            path.equals("/profil") ? "more" : "today";
            gamePath = games.containsKey(path) ? path : null; updateChrome();
            web.loadUrl(ORIGIN + path); return;
        }
        // Tab names map to URLs: training to "/#games", ranking to "/ranking", more to
        // "/ustawienia", and anything else to "/". selected keeps the raw name as given.
        selected = path; gamePath = null; updateChrome(); String value = "/"; if ("training".equals(path)) value = "/#games"; else if ("ranking".equals(path)) value = "/ranking"; else if ("more".equals(path)) value = "/ustawienia"; web.loadUrl(ORIGIN + value);
    }
    /**
     * The dialog's only button reloads the current page.
     */
    private void showNetworkError() { new AlertDialog.Builder(this).setTitle("Brak połączenia").setMessage("Arena i Wyzwanie Dnia wymagają internetu.").setNegativeButton("Ponów", (dialog, which) -> web.reload()).show(); }

    private boolean trustedGoogleAuthPage() {
        String current = web.getUrl();
        // With no page loaded, sign-in cannot start.
        if (current == null) return false;
        Uri uri = Uri.parse(current);
        return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) &&
                (uri.getPort() == -1 || uri.getPort() == 443) &&
                Arrays.asList("/logowanie", "/rejestracja").contains(uri.getPath());
    }

    private boolean trustedSettingsPage() {
        try {
            // Any exception while parsing the current URL yields false, so push actions and status
            // are never sent off the settings page.
            Uri uri = Uri.parse(web.getUrl());
            return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) &&
                    (uri.getPort() == -1 || uri.getPort() == 443) &&
                    "/ustawienia".equals(uri.getPath());
        } catch (Exception exception) { return false; }
    }

    private boolean knownNotificationPath(String path) {
        // Accepts catalog game urls plus five fixed site paths, compared exactly, including case
        // and trailing slash.
        return games.containsKey(path) || Arrays.asList("/ranking", "/profil",
                "/ustawienia", "/powiadomienia", "/android").contains(path);
    }

    private void pushState(String action) {
        if (!trustedSettingsPage()) return;
        // When push is off or not permitted, the state is reported without a token or an error.
        if (!GarrotraPush.enabled(this) || !GarrotraPush.permitted(this)) {
            emitPushState(action, null, null);
            return;
        }
        // Binding the listener to the activity ties it to the activity's lifecycle. A successful
        // token is stored before the state is sent.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this, task -> {
            String token = task.isSuccessful() ? task.getResult() : null;
            if (token != null) GarrotraPush.preferences(this).edit().putString("token", token).apply();
            emitPushState(action, token, task.isSuccessful() ? null :
                    "Nie udało się uzyskać połączenia z usługą powiadomień. Spróbuj ponownie.");
        });
    }

    private void emitPushState(String action, String token, String error) {
        // Checked again because the token callback can arrive after the user has left the settings
        // page.
        if (!trustedSettingsPage()) return;
        try {
            // permission is "granted" when GarrotraPush allows it. It is "default" only on API 33+
            // when not granted and never asked, and "denied" otherwise. On API 32 without
            // permission, for example, it is "denied".
            JSONObject state = new JSONObject()
                    .put("supported", true).put("permission", GarrotraPush.permitted(this) ?
                            "granted" : Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                                    PackageManager.PERMISSION_GRANTED &&
                            !GarrotraPush.preferences(this).getBoolean("asked", false) ?
                            "default" : "denied")
                    .put("enabled", GarrotraPush.enabled(this))
                    .put("installation", GarrotraPush.installation(this))
                    .put("name", GarrotraPush.deviceName()).put("action", action);
            if (token != null) state.put("token", token);
            if (error != null) state.put("error", error);
            // The state reaches the page as an garrotraNativePush CustomEvent. A JSON error drops the
            // event silently.
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('garrotraNativePush',{detail:" +
                    state.toString() + "}))", null);
        } catch (Exception ignored) {}
    }

    private void requestPushEnable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED) {
            // "asked" is saved before the prompt, so later status reports say "denied" rather than
            // "default". The request code is matched in onRequestPermissionsResult.
            GarrotraPush.preferences(this).edit().putBoolean("asked", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 441);
        } else activatePush();
    }

    private void activatePush() {
        // Without permission, push is not enabled and the page gets an error in the state.
        if (!GarrotraPush.permitted(this)) {
            emitPushState("enable", null, "Powiadomienia są zablokowane w ustawieniach Androida.");
            return;
        }
        // Enabling turns on Firebase auto-init, then pushState fetches the token and reports it.
        GarrotraPush.preferences(this).edit().putBoolean("enabled", true).apply();
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        pushState("enable");
    }

    private void disablePush() {
        // Disabling also deletes the Firebase token and clears GarrotraPush's stored state before
        // reporting.
        GarrotraPush.preferences(this).edit().putBoolean("enabled", false).apply();
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        FirebaseMessaging.getInstance().deleteToken();
        GarrotraPush.clear(this);
        emitPushState("disabled", null, null);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Only the notification request is handled here. An empty results array, as from a
        // cancelled prompt, counts as refusal.
        if (requestCode != 441) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) activatePush();
        else emitPushState("enable", null,
                "Nie udzielono zgody na powiadomienia. Możesz ją zmienić w ustawieniach Androida.");
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent.
        setIntent(intent);
        // A sign-in return takes precedence over a notification. A notification target uses
        // requestNavigate, so a running attempt still asks for confirmation, unlike at launch.
        if (!googleSignIn.handleReturn(intent)) {
            String path = intent.getStringExtra("notificationPath");
            intent.removeExtra("notificationPath");
            if (path != null && knownNotificationPath(path)) requestNavigate(path);
        }
    }

    private void backPressed() {
        try {
            Uri uri = Uri.parse(web.getUrl());
            if ("https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443)) {
                // On a HOST page, back first closes an open dialog or any open game header menus,
                // and then moves focus to the first menu's summary. backNavigate runs only when
                // the script does not return true.
                web.evaluateJavascript("(()=>{const dialog=document.querySelector('dialog[open]');if(dialog){dialog.close();return true;}const menus=[...document.querySelectorAll('#garrotraGameHeader details[open]')];if(menus.length){menus.forEach(menu=>menu.open=false);menus[0].querySelector('summary')?.focus({preventScroll:true});return true;}return false;})()", value -> { if (!"true".equals(value)) backNavigate(); });
                return;
            }
        } catch (Exception ignored) {}
        backNavigate();
    }
    private void backNavigate() {
        // The order is: leave a game for training, leave another tab for today, return to the
        // exact root URL, and finally ask to close. Home at "/gry" with today selected loads "/"
        // first.
        if (gamePath != null) { requestNavigate("training"); return; }
        if (!"today".equals(selected)) { navigate("today"); return; }
        if (web.getUrl() != null && !web.getUrl().equals(ORIGIN + "/")) { web.loadUrl(ORIGIN + "/"); return; }
        new AlertDialog.Builder(this).setTitle("Do zobaczenia w O!GRAJ!").setMessage("Zamknąć aplikację?").setNegativeButton("Zostaję", null).setPositiveButton("Zamknij", (dialog, which) -> finish()).show();
    }
    @Override public void onBackPressed() { backPressed(); }
    /**
     * The tab and WebView state saved here are restored in onCreate only after migration has
     * finished.
     */
    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putString("tab", selected); web.saveState(state); }
    /**
     * The page gets garrotraPause before the WebView pauses, and cookies are flushed before the
     * process can be killed.
     */
    @Override protected void onPause() { web.evaluateJavascript("document.dispatchEvent(new Event('garrotraPause'))", null); web.onPause(); android.webkit.CookieManager.getInstance().flush(); super.onPause(); }
    @Override protected void onResume() {
        super.onResume();
        if (web != null) {
            web.onResume();
            // Refreshes the push status when returning to settings, for example from the system
            // notification settings screen.
            if (trustedSettingsPage()) pushState("status");
        }
    }
    /**
     * The sign-in helper is closed before the WebView is destroyed. Null checks cover an onCreate
     * that failed early.
     */
    @Override protected void onDestroy() { if (googleSignIn != null) googleSignIn.close(); if (web != null) { web.stopLoading(); web.destroy(); } super.onDestroy(); }

    /**
     * Draws the tab icons on a 24x24 unit grid scaled to the view. type is the tab index: 0 is a
     * house, 1 is four squares, 2 is a cup on a stem with side arcs, and anything else is a circle
     * with a dot and a line.
     */
    private final class NavIcon extends View {
        private final int type; private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        NavIcon(int type) { super(MainActivity.this); this.type = type; }
        @Override protected void onDraw(Canvas canvas) {
            // At 63px the scale is 2.625, so the 1.8-unit stroke is about 4.7px wide.
            super.onDraw(canvas); canvas.save(); canvas.scale(getWidth() / 24f, getHeight() / 24f); p.setColor(ink); p.setStrokeWidth(1.8f); p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
            if (type == 0) { Path path = new Path(); path.moveTo(3, 10); path.lineTo(12, 3); path.lineTo(21, 10); path.lineTo(21, 21); path.lineTo(15, 21); path.lineTo(15, 14); path.lineTo(9, 14); path.lineTo(9, 21); path.lineTo(3, 21); path.close(); canvas.drawPath(path, p); }
            else if (type == 1) { canvas.drawRoundRect(3, 4, 10, 11, 2, 2, p); canvas.drawRoundRect(14, 4, 21, 11, 2, 2, p); canvas.drawRoundRect(3, 15, 10, 22, 2, 2, p); canvas.drawRoundRect(14, 15, 21, 22, 2, 2, p); }
            else if (type == 2) { canvas.drawRoundRect(7, 3, 17, 13, 2, 2, p); canvas.drawLine(12, 13, 12, 20, p); canvas.drawLine(7, 21, 17, 21, p); canvas.drawArc(3, 5, 10, 13, 90, 180, false, p); canvas.drawArc(14, 5, 21, 13, -90, 180, false, p); }
            else { canvas.drawCircle(12, 12, 9, p); canvas.drawCircle(12, 8, .6f, p); canvas.drawLine(12, 12, 12, 17, p); }
            // Undoes the scaling, so later drawing on this canvas uses normal pixels.
            canvas.restore();
        }
    }
}
