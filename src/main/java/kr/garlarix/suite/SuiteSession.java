/*
 * Links this app's web views to the account signed into a separately installed source app, and
 * drives the link from activity lifecycle callbacks. While any activity is resumed, sync hands
 * synchronize to a single worker thread. That worker asks the source app's content provider for
 * its account and revision, rebinds the central session cookie through a one-time ticket when the
 * stored binding no longer matches, signs this service's origin in through the SSO handoff page,
 * and then checks the source state again. The result returns to the main thread, which updates
 * state and failure counts, redraws covers, broadcasts changes and schedules the next poll.
 * WebView cookies and views are touched only on the main thread, while the worker blocks on them
 * through ui and setCookie.
 */
package kr.garlarix.suite;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SuiteSession implements Application.ActivityLifecycleCallbacks {
  static final Uri PROVIDER = Uri.parse("content://kr.obneren.app.browser-session");
  static final String SOURCE = "kr.obneren.app";
  static final String CENTRAL = "https://for.suite.example";
  /**
   * SHA-256 hex of the single certificate the source app must be signed with, compared in
   * trustedSource.
   */
  static final String SOURCE_CERT = "5946455a9b8b06a93c44970c29474db2b2e8725a4f0490468a24931bfe1a1c03";
  /**
   * Set once by install; while it is null the static accessors return their defaults.
   */
  private static SuiteSession instance;

  private final Application app;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final SharedPreferences prefs;
  private final String service;
  private final String origin;
  /**
   * Weak keys let finished activities be collected without explicit removal; each value is the
   * overlay currently attached to that activity.
   */
  private final Map<Activity, View> covers = new WeakHashMap<>();
  /**
   * Holds the activities between resume and pause; sync does nothing and polling stops while this
   * set is empty.
   */
  private final Set<Activity> resumed = Collections.newSetFromMap(new WeakHashMap<>());
  /**
   * Takes the values "checking", "connected", "signed-out" or "unavailable"; it is volatile
   * because the static accessors may read it from any thread.
   */
  private volatile String state = "checking";
  private volatile String accountKey = "";
  /**
   * These three fields are used on the main thread: the failure count is capped at 2, checkedAt of
   * 0 forces a fresh check, and running stops a second sync from starting while one is in flight.
   */
  private int consecutiveFailures;
  private long checkedAt;
  private boolean running;
  /**
   * A single Runnable instance, so removeCallbacks can cancel whichever poll is pending.
   */
  private final Runnable poll = this::sync;

  private SuiteSession(Application app, String service, String origin) {
    this.app = app;
    this.service = service;
    this.origin = origin;
    // These prefs store the account, revision and cookieHash of the last successful bind.
    prefs = app.getSharedPreferences("garlarix-suite-link-v1", Context.MODE_PRIVATE);
  }

  /**
   * A repeated call returns early even when it names a different service, and an unknown service
   * throws before any callbacks are registered.
   */
  public static synchronized void install(Application app, String service) {
    if (instance != null) return;
    String origin = "aistalk".equals(service) ? "https://talk.suite.example"
      : "plaigroup".equals(service) ? "https://group.suite.example" : "mall".equals(service) ? "https://mall.suite.example" : "plaisharing".equals(service) ? "https://sharing.suite.example" : null;
    if (origin == null) throw new IllegalArgumentException("Unknown suite service");
    instance = new SuiteSession(app, service, origin);
    app.registerActivityLifecycleCallbacks(instance);
  }

  public static boolean connected() { return instance != null && "connected".equals(instance.state); }
  public static String status() { return instance == null ? "checking" : instance.state; }
  /**
   * Masks the stored key unless connected, so a failed or checking state never exposes an account.
   */
  public static String accountKey() { return connected() ? instance.accountKey : ""; }

  /**
   * Posts to the main thread so that running and resumed are read where sync expects them.
   */
  public static void refresh() { if (instance != null) instance.main.post(() -> instance.sync()); }

  /**
   * Returns false when the package has no launch intent or the start throws.
   */
  public static boolean openPlaifor(Context context) {
    try {
      Intent intent = context.getPackageManager().getLaunchIntentForPackage(SOURCE);
      if (intent == null) return false;
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Matching is by path prefix, so both "/auth/login" and "/auth/login/x" on the central host are
   * consumed. The method returns true even if launching the source app then fails.
   */
  public static boolean handleNavigation(Context context, String url) {
    try {
      Uri uri = Uri.parse(url);
      if ("https".equals(uri.getScheme()) && "for.suite.example".equals(uri.getHost()) && uri.getPath() != null && uri.getPath().startsWith("/auth/login")) {
        openPlaifor(context);
        return true;
      }
    } catch (Exception ignored) {}
    return false;
  }

  /**
   * Accepts exactly 64 lowercase hex characters, the form hash produces; uppercase hex is
   * rejected.
   */
  static boolean hex(String value) { return value != null && value.matches("[a-f0-9]{64}"); }

  /**
   * Formats each digest byte as two lowercase hex digits, so 32 bytes give a 64-character string.
   */
  static String hash(byte[] value) throws Exception {
    StringBuilder result = new StringBuilder();
    for (byte item : MessageDigest.getInstance("SHA-256").digest(value))
      result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    return result.toString();
  }

  /**
   * Returns the single connect.sid pair from a Cookie header. A repeated pair with the same value
   * is allowed, but "connect.sid=a; connect.sid=b" gives null, as does the bare "connect.sid=" of
   * 12 characters or any pair longer than 4108.
   */
  static String sessionCookie(String header) {
    if (header == null) return null;
    String value = null;
    for (String part : header.split(";")) {
      String item = part.trim();
      if (item.startsWith("connect.sid=")) {
        if (item.length() <= 12 || item.length() > 4108 || value != null && !value.equals(item)) return null;
        value = item;
      }
    }
    return value;
  }

  // The source app must be installed with exactly one signer matching the pinned certificate hash.
  boolean trustedSource() {
    try {
      PackageInfo info = app.getPackageManager().getPackageInfo(SOURCE,
        PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES);
      // From Android P onward the current signers come from signingInfo, with a fallback to the
      // legacy signatures array. A missing package or any other exception makes the check false.
      Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null
        ? info.signingInfo.getApkContentsSigners() : info.signatures;
      return signatures != null && signatures.length == 1 && SOURCE_CERT.equals(hash(signatures[0].toByteArray()));
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * The signer is checked again before every provider call, and a null reply counts as unavailable
   * just like an untrusted source.
   */
  private Bundle source(String method, String request, Bundle extras) throws Exception {
    if (!trustedSource()) throw new IOException("PLAIFOR_UNAVAILABLE");
    Bundle result = app.getContentResolver().call(PROVIDER, method, request, extras);
    if (result == null) throw new IOException("PLAIFOR_UNAVAILABLE");
    return result;
  }

  // Runs the task on the main thread, waiting up to 8 seconds when called from elsewhere.
  private <T> T ui(Callable<T> task) throws Exception {
    // Runs inline on the main thread because posting and then waiting there would deadlock.
    // Elsewhere a timeout throws, and sync reports that as a failure.
    if (Looper.myLooper() == Looper.getMainLooper()) return task.call();
    FutureTask<T> future = new FutureTask<>(task);
    main.post(future);
    return future.get(8, TimeUnit.SECONDS);
  }

  private String cookies(String target) throws Exception {
    // Returns the Cookie header string that the WebView would send to the target, or null.
    return ui(() -> CookieManager.getInstance().getCookie(target));
  }

  private void setCookie(String target, String value) throws Exception {
    // This method must run off the main thread, because both the post and the setCookie callback
    // need the main looper and waiting there would always hit the timeout.
    CountDownLatch done = new CountDownLatch(1);
    boolean[] result = new boolean[]{false};
    main.post(() -> CookieManager.getInstance().setCookie(target, value, ok -> {
      result[0] = Boolean.TRUE.equals(ok);
      done.countDown();
    }));
    if (!done.await(8, TimeUnit.SECONDS) || !result[0]) throw new IOException("COOKIE_UNAVAILABLE");
  }

  private void clearOwned() throws Exception {
    // Covers 4 names on 2 origins, each in host-only and Domain form, for 16 expiring writes in
    // total. A cookie set with a Domain is removed only by a write with the same Domain, which is
    // why both forms are sent. The first failed write throws and stops the loop.
    for (String target : new String[]{CENTRAL, origin}) for (String name : new String[]{"connect.sid", "aistalk.sid", "plaisharing_user", "garlarix_sso_checked"}) {
      setCookie(target, name + "=; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Lax");
      setCookie(target, name + "=; Domain=.suite.example; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Lax");
    }
    // Flushing persists the deletions so they are not held only in memory.
    ui(() -> { CookieManager.getInstance().flush(); return null; });
  }

  /**
   * Holds the status, the UTF-8 decoded body and the raw Set-Cookie header values.
   */
  static final class Response {
    int status;
    String body;
    final List<String> cookies = new ArrayList<>();
  }

  // Only plain https requests to the central origin or this service's origin are allowed.
  private Response request(String value, JSONObject post, boolean saveCookies) throws Exception {
    URL url = new URL(value);
    String targetOrigin = url.getProtocol() + "://" + url.getHost();
    // The origin is built without a port, so any explicit port is rejected, even ":443". Userinfo
    // such as "user@" is rejected too.
    if (!"https".equals(url.getProtocol()) || url.getPort() != -1
      || (!CENTRAL.equals(targetOrigin) && !origin.equals(targetOrigin)) || url.getUserInfo() != null)
      throw new IOException("INVALID_ORIGIN");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(10000);
      // Redirects are returned rather than followed, so a handoff 302 keeps its Set-Cookie headers
      // and no request reaches an unchecked host.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("Accept", "application/json,text/html");
      connection.setRequestProperty("User-Agent", "GARLARIX-Suite-Android/1");
      // Sends the WebView's own cookies, so each request acts as the same session as the pages.
      String stored = cookies(targetOrigin);
      if (stored != null) connection.setRequestProperty("Cookie", stored);
      if (post != null) {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Origin", CENTRAL);
        connection.setRequestProperty("X-GARLARIX-Browser-Link", "1");
        connection.setDoOutput(true);
        byte[] bytes = post.toString().getBytes("UTF-8");
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
      }
      Response response = new Response();
      response.status = connection.getResponseCode();
      // The status line has a null header key, and equalsIgnoreCase(null) is false, so that line
      // is skipped.
      for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
        if ("Set-Cookie".equalsIgnoreCase(header.getKey())) response.cookies.addAll(header.getValue());
      // For error statuses the error stream may be null, which leaves the body empty.
      InputStream input = response.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      try (InputStream stream = input) {
        if (stream != null) {
          byte[] chunk = new byte[2048];
          for (int read; (read = stream.read(chunk)) != -1;) {
            // Caps the body at 64 KiB; for example, 64000 bytes buffered plus a 2048-byte read
            // throws.
            if (buffer.size() + read > 65536) throw new IOException("RESPONSE_TOO_LARGE");
            buffer.write(chunk, 0, read);
          }
        }
      }
      response.body = buffer.toString("UTF-8");
      // Cookies are saved only when the caller asks and the status is below 400; the handoff
      // request relies on this to store cookies from a 302.
      if (saveCookies && response.status < 400) for (String cookie : response.cookies) setCookie(targetOrigin, cookie);
      return response;
    } finally { connection.disconnect(); }
  }

  // Retries once after a short pause when the first attempt fails or hits a gateway error.
  private JSONObject status(String target, String path) throws Exception {
    Response response = null;
    // Only an IOException on the first attempt is swallowed. Any failure on the second attempt
    // propagates to the caller.
    try { response = request(target + path, null, false); } catch (IOException ignored) {}
    if (response == null || response.status == 502 || response.status == 503 || response.status == 504) {
      Thread.sleep(500);
      response = request(target + path, null, false);
    }
    if (response.status != 200) throw new IOException("STATUS_UNAVAILABLE");
    JSONObject parsed = new JSONObject(response.body);
    // The body must carry a JSON boolean named authenticated; the string "true" or a missing field
    // throws.
    if (!(parsed.opt("authenticated") instanceof Boolean)) throw new IOException("INVALID_STATUS");
    return parsed;
  }

  static boolean sameAccount(JSONObject status, String account) {
    // Requires a well-formed account key, authenticated set to true, and an accountKey field equal
    // to that key.
    return hex(account) && status.optBoolean("authenticated") && account.equals(status.optString("accountKey"));
  }

  private boolean currentBinding(String account, String revision) throws Exception {
    // The local checks are evaluated first, and the network status call is reached only when they
    // all pass.
    String cookie = sessionCookie(cookies(CENTRAL));
    return cookie != null && revision.equals(prefs.getString("revision", ""))
      && account.equals(prefs.getString("account", ""))
      && hash(cookie.getBytes("UTF-8")).equals(prefs.getString("cookieHash", ""))
      && sameAccount(status(CENTRAL, "/api/desktop/session"), account);
  }

  // Obtains a ticket from the source app for a hashed random verifier, then redeems it for a session cookie.
  private void bind(String account, String revision) throws Exception {
    // The verifier is the hex hash of 32 random bytes, and the challenge is the hash of that hex
    // string. Only the challenge goes to the source app, while the verifier goes straight to the
    // server with the ticket.
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    String verifier = hash(bytes);
    String challenge = hash(verifier.getBytes("UTF-8"));
    Bundle request = new Bundle();
    request.putString("accountKey", account);
    request.putString("revision", revision);
    Bundle issued = source("issue", challenge, request);
    if (!"issued".equals(issued.getString("status")) || !hex(issued.getString("ticket"))) throw new IOException("GRANT_UNAVAILABLE");
    Response response = request(CENTRAL + "/api/browser/login/consume", new JSONObject()
      .put("ticket", issued.getString("ticket")).put("verifier", verifier), false);
    JSONObject consumed = new JSONObject(response.body);
    if (response.status != 200 || !sameAccount(consumed, account)) throw new IOException("GRANT_REJECTED");
    String cookie = null;
    // Exactly one connect.sid must appear among the Set-Cookie headers; a second one throws.
    for (String item : response.cookies) if (item.startsWith("connect.sid=")) {
      if (cookie != null) throw new IOException("AMBIGUOUS_COOKIE");
      cookie = item;
    }
    if (cookie == null) throw new IOException("GRANT_COOKIE_MISSING");
    setCookie(CENTRAL, cookie);
    // Keeps only the name=value part, so "connect.sid=abc; Path=/" becomes "connect.sid=abc" for
    // comparison with the jar.
    String expected = cookie.split(";", 2)[0];
    String live = sessionCookie(cookies(CENTRAL));
    // When a different connect.sid is read back, both stored forms are expired, the cookie is set
    // again and the jar is re-read.
    if (!expected.equals(live)) {
      setCookie(CENTRAL, "connect.sid=; Domain=.suite.example; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Lax");
      setCookie(CENTRAL, "connect.sid=; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Lax");
      setCookie(CENTRAL, cookie);
      live = sessionCookie(cookies(CENTRAL));
    }
    if (!expected.equals(live) || !sameAccount(status(CENTRAL, "/api/desktop/session"), account)) throw new IOException("ACCOUNT_CHANGED");
    // The stored cookie hash lets currentBinding notice when the pages later replace the session
    // cookie.
    prefs.edit().putString("account", account).putString("revision", revision)
      .putString("cookieHash", hash(live.getBytes("UTF-8"))).apply();
  }

  // Extracts the redirect target from the SSO start page and checks it points at this service's consume endpoint.
  static String handoff(String html, String targetOrigin) throws Exception {
    // Finds the first location.replace call holding a quoted string with escapes. Wrapping that
    // string in a JSON array decodes the escapes.
    Matcher matcher = Pattern.compile("location\\.replace\\((\"(?:[^\"\\\\]|\\\\.)*\")\\);").matcher(html);
    if (!matcher.find()) throw new IOException("HANDOFF_MISSING");
    String value = new JSONArray("[" + matcher.group(1) + "]").getString(0);
    URL url = new URL(value);
    Uri uri = Uri.parse(value);
    // The token must be two base64url segments joined by one dot. A missing token becomes "null"
    // through String.valueOf and fails this check.
    if (!targetOrigin.equals(url.getProtocol() + "://" + url.getHost()) || url.getPort() != -1 || url.getUserInfo() != null
      || url.getRef() != null || !"/obneren/consume".equals(url.getPath()) || !String.valueOf(uri.getQueryParameter("token"))
      .matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")) throw new IOException("INVALID_HANDOFF");
    return value;
  }

  private void authenticate(String account) throws Exception {
    // Loads the service's SSO start page with the central cookies; any status other than 200 means
    // no central login.
    Response start = request(CENTRAL + "/sso/" + service + "/start", null, false);
    if (start.status != 200) throw new IOException("LOGIN_REQUIRED");
    Response result = request(handoff(start.body, origin), null, true);
    // Accepts 302 as well as 200 because redirects are not followed.
    if (result.status != 200 && result.status != 302) throw new IOException("HANDOFF_REJECTED");
    if (!sameAccount(status(origin, "/api/suite-auth/status"), account)) throw new IOException("TARGET_ACCOUNT_CHANGED");
  }

  private Bundle sourceStatus() throws Exception {
    Bundle result = source("status", null, null);
    // Retries once after 300 ms only for "unavailable"; every other status is returned as given.
    if ("unavailable".equals(result.getString("status"))) {
      Thread.sleep(300);
      result = source("status", null, null);
    }
    return result;
  }

  private String synchronize() throws Exception {
    Bundle source = sourceStatus();
    // Signing out clears both the cookies and every stored binding value.
    if ("signed-out".equals(source.getString("status"))) {
      clearOwned();
      prefs.edit().clear().apply();
      accountKey = "";
      return "signed-out";
    }
    String account = source.getString("accountKey");
    String revision = source.getString("revision");
    if (!"authenticated".equals(source.getString("status")) || !hex(account) || !hex(revision)) throw new IOException("SOURCE_UNAVAILABLE");
    boolean sameBinding = currentBinding(account, revision);
    boolean accountChanged = !account.equals(prefs.getString("account", ""));
    if (!sameBinding) {
      // Covers the resumed activities and stops their loads before any cookie changes. Zeroing
      // checkedAt keeps the 15-second shortcut on resume from skipping the cover.
      ui(() -> {
        checkedAt = 0;
        for (Activity activity : resumed) { cover(activity, "checking"); for (WebView web : webViews(activity)) web.stopLoading(); }
        return null;
      });
      // The same account with a new revision keeps the existing cookies and only rebinds.
      if (accountChanged) clearOwned();
      bind(account, revision);
    }
    boolean authenticated = sameAccount(status(origin, "/api/suite-auth/status"), account);
    if (!authenticated) authenticate(account);
    // Asking again catches a sign-out or account switch in the source app during this sync;
    // SOURCE_CHANGED clears the cookies and the next poll starts over.
    Bundle after = sourceStatus();
    if (!"authenticated".equals(after.getString("status")) && !"signed-out".equals(after.getString("status")))
      throw new IOException("SOURCE_UNAVAILABLE");
    if (!"authenticated".equals(after.getString("status")) || !account.equals(after.getString("accountKey"))
      || !revision.equals(after.getString("revision"))) {
      clearOwned();
      throw new IOException("SOURCE_CHANGED");
    }
    accountKey = account;
    // Reloads through about:blank with history cleared, so pages rendered before the binding
    // changed cannot be returned to. Paused activities hold a cover and are reloaded too, since
    // they may resume within 15 seconds without another check.
    if (!sameBinding || accountChanged || !authenticated) ui(() -> {
      Set<Activity> shown = new LinkedHashSet<>(resumed);
      shown.addAll(covers.keySet());
      for (Activity activity : shown) for (WebView web : webViews(activity)) {
        // The URL is read before stopLoading so the page is reloaded at the address it showed.
        String current = web.getUrl(); web.stopLoading(); web.clearHistory(); web.loadUrl("about:blank"); web.loadUrl(current);
      }
      return null;
    });
    return "connected";
  }

  private void sync() {
    // running is reset only in the main-thread result post, so at most one synchronize is queued
    // at a time.
    if (running || resumed.isEmpty()) return;
    running = true;
    worker.execute(() -> {
      String result;
      // Every exception, whatever its cause, becomes "unavailable".
      try { result = synchronize(); } catch (Exception ignored) { result = "unavailable"; }
      String finalResult = result;
      main.post(() -> {
        // A single failure keeps showing "checking" and retries quickly; repeated failures report "unavailable".
        consecutiveFailures = "unavailable".equals(finalResult) ? Math.min(2, consecutiveFailures + 1) : 0;
        String previous = state;
        state = consecutiveFailures == 1 ? "checking" : finalResult;
        checkedAt = SystemClock.elapsedRealtime();
        running = false;
        for (Activity activity : resumed) cover(activity, state);
        // The broadcast is sent on every state change and on every connected result, so receivers
        // get the account key after each successful poll.
        if (!previous.equals(state) || "connected".equals(state)) app.sendBroadcast(new Intent(app.getPackageName() + ".SUITE_SESSION_CHANGED")
          .setPackage(app.getPackageName()).putExtra("connected", connected()).putExtra("accountKey", accountKey()));
        // Cancelling before reposting leaves at most one poll pending.
        main.removeCallbacks(poll);
        if (!resumed.isEmpty()) main.postDelayed(poll, consecutiveFailures == 1 ? 750 : 5000);
      });
    });
  }

  private List<WebView> webViews(Activity activity) {
    List<WebView> result = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), result);
    return result;
  }

  private void collect(View view, List<WebView> result) {
    if (view instanceof WebView) {
      String current = ((WebView) view).getUrl();
      // The trailing "/" stops a host that only begins with the origin string from matching.
      if (current != null && (current.startsWith(origin + "/") || current.startsWith(CENTRAL + "/"))) result.add((WebView) view);
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      // Searches depth-first through the whole view tree under the decor view.
      for (int index = 0; index < group.getChildCount(); index += 1) collect(group.getChildAt(index), result);
    }
  }

  // Shows a blocking overlay over activities with suite web views until the session is connected.
  private void cover(Activity activity, String state) {
    View existing = covers.get(activity);
    // The same state on an attached cover is kept as it is instead of being rebuilt.
    if (existing != null && existing.getParent() != null && state.equals(existing.getTag())) return;
    covers.remove(activity);
    if (existing != null && existing.getParent() instanceof ViewGroup) ((ViewGroup) existing.getParent()).removeView(existing);
    // The cover is removed and not replaced when the state is connected, the activity is
    // finishing, or no suite web view is showing.
    if ("connected".equals(state) || activity.isFinishing() || webViews(activity).isEmpty()) return;
    LinearLayout cover = new LinearLayout(activity);
    cover.setOrientation(LinearLayout.VERTICAL);
    cover.setGravity(Gravity.CENTER);
    cover.setBackgroundColor(Color.rgb(17, 24, 39));
    cover.setPadding(32, 32, 32, 32);
    // Being clickable and focusable lets the overlay take touches and focus away from the web view
    // beneath it.
    cover.setClickable(true);
    cover.setFocusable(true);
    if ("checking".equals(state)) cover.addView(new ProgressBar(activity));
    else {
      TextView message = new TextView(activity);
      message.setTextColor(Color.WHITE);
      message.setGravity(Gravity.CENTER);
      message.setTextSize(17);
      message.setText("signed-out".equals(state) ? "PLAIFOR에서 로그인하면 자동으로 연결됩니다." : "PLAIFOR 계정 연결을 확인할 수 없습니다.\n잠시 후 다시 시도해 주세요.");
      cover.addView(message);
    }
    if (!"checking".equals(state)) {
      Button open = new Button(activity);
      open.setText("PLAIFOR 열기");
      open.setOnClickListener(value -> openPlaifor(activity));
      cover.addView(open);
      Button retry = new Button(activity);
      retry.setText("다시 확인");
      // Shows the spinner at once; sync may still do nothing if a check is already running or no
      // activity is resumed.
      retry.setOnClickListener(value -> { cover(activity, "checking"); sync(); });
      cover.addView(retry);
    }
    cover.setTag(state);
    activity.addContentView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    covers.put(activity, cover);
  }

  @Override public void onActivityCreated(Activity activity, Bundle state) { cover(activity, "checking"); }
  @Override public void onActivityStarted(Activity activity) {}
  @Override public void onActivityResumed(Activity activity) {
    resumed.add(activity);
    // Skips the spinner after a connected check within 15000 ms. For example, with a check at
    // 100000 ms, a resume at 110000 stays connected and a resume at 116000 shows checking.
    cover(activity, connected() && checkedAt > 0 && SystemClock.elapsedRealtime() - checkedAt <= 15000 ? "connected" : "checking");
    sync();
  }
  @Override public void onActivityPaused(Activity activity) {
    resumed.remove(activity);
    // Pausing hides the page again until the next resume decides, and the last pause stops
    // polling.
    cover(activity, "checking");
    if (resumed.isEmpty()) main.removeCallbacks(poll);
  }
  @Override public void onActivityStopped(Activity activity) {}
  @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
  /**
   * Dropping the activity from covers on destroy stops later redraws from reusing its overlay.
   */
  @Override public void onActivityDestroyed(Activity activity) { resumed.remove(activity); covers.remove(activity); }
}
