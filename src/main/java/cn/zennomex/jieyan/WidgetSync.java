/*
 * Keeps the widget's cached daily count in step with the server, using the WebView cookie (or a
 * stored session when that is empty) as the login. requestWithResult claims the shared BUSY flag,
 * then runs the dashboard and record calls on one worker thread under a single time budget,
 * writing results into SmokingWidget.prefs through save. Before each write it compares the current
 * session with the cookie last sent, and gives up when they differ. The outcome is posted to the
 * main thread, which releases BUSY, re-renders, and may play the celebration before invoking the
 * callback.
 */
package cn.zennomex.jieyan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 小组件与服务端的同步。
 * 以 WebView 的 Cookie 作为登录依据；请求结果写入小组件缓存，
 * 若请求期间会话发生变化则放弃写入。回调在主线程释放 BUSY、重绘小组件，
 * 保存成功且身份未变时播放一次庆祝动画。
 */
final class WidgetSync {
  interface Completion { void complete(Outcome outcome); }

  static class Unauthorized extends Exception {
    private static final long serialVersionUID = 1L;
  }

  enum Outcome { SAVED, REFRESHED, BUSY, SIGNED_OUT, ACCOUNT_CHANGED, RETRY }

  /**
   * A single worker thread runs queued syncs one at a time; together with BUSY, only one request
   * is in flight per process.
   */
  private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
  /**
   * Set before any work and cleared only on the early-return paths or in the main-thread post, so
   * a second tap during a sync gets BUSY immediately.
   */
  private static final AtomicBoolean BUSY = new AtomicBoolean(false);
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  static boolean busy() { return BUSY.get(); }

  static String origin() { return System.getProperty("widget.origin", "https://widget.example"); }

  /**
   * CookieManager returns null when the origin has no cookie; normalizing to an empty string lets
   * callers use isEmpty and equals directly.
   */
  static String cookie(String origin) {
    String c = CookieManager.getInstance().getCookie(origin);
    return c == null ? "" : c;
  }

  /** WebView 当前 Cookie 优先，为空时回退到已保存的会话。 */
  static String session(Context context, String origin) {
    String cookie = "";
    try { cookie = cookie(origin); } catch (RuntimeException ignored) {}
    // A RuntimeException from CookieManager is treated like an empty cookie, and the stored
    // fallback is looked up by the user currently cached in prefs.
    return cookie.isEmpty() ? WidgetSession.read(context, origin, SmokingWidget.prefs(context).getString("user", "")) : cookie;
  }

  /** 清除保存的会话与缓存状态，并重绘小组件。 */
  static void clear(Context context) {
    WidgetSession.clear(context);
    // commit is synchronous, so the render below already sees the emptied prefs.
    SmokingWidget.prefs(context).edit().clear().commit();
    SmokingWidget.render(context);
  }

  /** 页面登出后，仅当 WebView 已无 Cookie 时才清除缓存身份。 */
  static void pageSignedOut(Context context) {
    try { if (cookie(origin()).isEmpty()) clear(context); } catch (RuntimeException ignored) {}
  }

  static void fromPage(Context context, String userId, int today, String date) {
    // Rejects missing users, negative counts and dates not shaped as four, two and two digits; a
    // single-digit month fails the pattern and nothing is written.
    if (userId == null || userId.isEmpty() || today < 0 || date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) return;
    SharedPreferences prefs = SmokingWidget.prefs(context);
    SharedPreferences.Editor editor = prefs.edit();
    // Switching user wipes every key, including pending and pendingUser; SharedPreferences applies
    // clear before the puts regardless of call order.
    if (!userId.equals(prefs.getString("user", ""))) editor.clear();
    editor.putString("user", userId)
      .putInt("count", today).putString("day", date)
      .putString("status", prefs.getString("pending", "").isEmpty() || !userId.equals(prefs.getString("pendingUser", "")) ? "" : "上笔待确认 · 点按钮重试")
      .commit();
    // Stores the current WebView cookie as this user's session so session can fall back to it
    // later; flush persists the cookie store.
    WidgetSession.remember(context, origin(), userId, cookie(origin()));
    CookieManager.getInstance().flush();
    SmokingWidget.render(context);
  }

  static void request(Context context, boolean isAdd, Runnable callback) { request(context, isAdd, callback, origin()); }

  /** 忽略具体结果、只在完成时回调的入口。 */
  static void request(Context context, boolean isAdd, Runnable callback, String origin) {
    requestWithResult(context, isAdd, outcome -> callback.run(), origin);
  }

  static void requestWithResult(Context context, boolean isAdd, Completion callback, String origin) {
    Context app = context.getApplicationContext();
    // compareAndSet lets one caller proceed; the others are answered synchronously with BUSY
    // without touching prefs.
    if (!BUSY.compareAndSet(false, true)) { callback.complete(Outcome.BUSY); return; }
    String requestCookie;
    // Each early return below must reset BUSY itself, because the main-thread post that normally
    // clears it is never scheduled on these paths.
    try { requestCookie = session(app, origin); } catch (RuntimeException ignored) {
      BUSY.set(false);
      SmokingWidget.prefs(app).edit().putString("status", "登录状态读取失败 · 点按钮重试").apply();
      SmokingWidget.render(app); callback.complete(Outcome.RETRY); return;
    }
    // Captured before the worker runs; it decides whether an add goes ahead and whether the
    // celebration plays.
    String cachedUser = SmokingWidget.prefs(app).getString("user", "");
    if (requestCookie.isEmpty()) {
      SmokingWidget.prefs(app).edit().putString("status", "登录状态暂未就绪 · 点 ↻ 重试").commit();
      BUSY.set(false); SmokingWidget.render(app); callback.complete(Outcome.RETRY); return;
    }
    SmokingWidget.prefs(app).edit().putString("status", isAdd ? "正在保存" : "正在刷新").apply();
    SmokingWidget.render(app);
    WORK.execute(() -> {
      String cookie = requestCookie;
      Outcome result = Outcome.RETRY;
      // 整个同步共用的固定时间预算（毫秒）。
      long deadline = SystemClock.elapsedRealtime() + 7500;
      try {
        Reply dashboard = call("/api/smoking/dashboard", "GET", null, cookie, deadline, origin);
        cookie = dashboard.cookie;
        String dashboardUser = dashboard.json.getJSONObject("owner").getString("id");
        // The login may have changed while the call was out; comparing with the cookie the call
        // returned, possibly renewed, aborts before anything is saved.
        if (!session(app, origin).equals(cookie)) { result = Outcome.ACCOUNT_CHANGED; return; }
        SharedPreferences prefs = SmokingWidget.prefs(app);
        if (!isAdd) {
          save(app, dashboard.json, "");
          WidgetSession.remember(app, origin, dashboardUser, cookie);
          result = Outcome.REFRESHED;
        } else {
          // An add for a different account than the widget showed is not sent; the new account's
          // data is saved with a prompt to tap again.
          if (!dashboardUser.equals(cachedUser)) {
            save(app, dashboard.json, "账号已切换 · 请重新点击"); WidgetSession.remember(app, origin, dashboardUser, cookie); result = Outcome.ACCOUNT_CHANGED; return;
          }
          save(app, dashboard.json, ""); WidgetSession.remember(app, origin, dashboardUser, cookie);
          // 同一用户的未确认记录沿用原 requestId 重试，否则生成新的。
          String requestId = prefs.getString("pending", "");
          if (requestId.isEmpty() || !WidgetRules.canRetry(prefs.getString("pendingUser", ""), dashboardUser)) {
            requestId = UUID.randomUUID().toString();
          }
          // The id is committed before the POST, so if the call fails the next add for the same
          // user can resend the same id, subject to WidgetRules.canRetry.
          prefs.edit().putString("pending", requestId).putString("pendingUser", dashboardUser).commit();
          if (!session(app, origin).equals(cookie)) { result = Outcome.ACCOUNT_CHANGED; return; }
          Reply response = call("/api/smoking/records", "POST", new JSONObject().put("requestId", requestId),
            cookie, deadline, origin);
          cookie = response.cookie;
          if (!session(app, origin).equals(cookie)) {
            result = Outcome.ACCOUNT_CHANGED; return;
          }
          // Pending is cleared only after a 2xx reply under an unchanged session; on any exception
          // it stays and the status shows the retry hint.
          prefs.edit().remove("pending").remove("pendingUser").commit();
          JSONObject record = response.json.getJSONObject("record");
          JSONObject stats = dashboard.json.getJSONObject("stats");
          // Only a 201 whose record falls on the dashboard's today bumps the count locally, so 3
          // becomes 4; any other 2xx leaves the fetched count.
          if (response.status == 201 && WidgetRules.day(record.getLong("at")).equals(stats.getString("todayDate"))) {
            stats.put("today", stats.getInt("today") + 1);
          }
          save(app, dashboard.json, ""); result = Outcome.SAVED;
          // result is already SAVED here, so a failure of this refresh only changes the status
          // text, and a 401 clears the cache but keeps SAVED.
          Reply latest = call("/api/smoking/dashboard", "GET", null, cookie, deadline, origin);
          cookie = latest.cookie;
          if (session(app, origin).equals(cookie)) save(app, latest.json, "");
        }
      } catch (Unauthorized ignored) {
        // Clears the cached identity only if the session that got 401 is still current, so a newer
        // login made meanwhile is left intact.
        if (session(app, origin).equals(cookie)) {
          clear(app);
          if (!result.equals(Outcome.SAVED)) {
            result = Outcome.SIGNED_OUT;
          }
        }
      } catch (Exception ignored) {
        if (session(app, origin).equals(cookie)) {
          SharedPreferences prefs = SmokingWidget.prefs(app);
          prefs.edit().putString("status", prefs.getString("pending", "").isEmpty() ? "刷新失败 · 点 ↻ 重试" : "上笔待确认 · 点按钮重试").commit();
        }
      } finally {
        Outcome outcome = result; String current = cookie;
        MAIN.post(() -> {
          // BUSY is released and the widget rendered in the same main-thread task that decides on
          // the celebration.
          BUSY.set(false); SmokingWidget.render(app);
          // Celebration needs SAVED, the session last sent (as the service renewed it) and the same
          // cached user as when the request began. The callback waits until the animation ends.
          if (outcome.equals(Outcome.SAVED) && session(app, origin).equals(current) && cachedUser.equals(SmokingWidget.prefs(app).getString("user", ""))) SmokingWidget.celebrate(app, () -> callback.complete(outcome));
          else callback.complete(outcome);
        });
      }
    });
  }

  private static void save(Context context, JSONObject data, String status) throws Exception {
    SharedPreferences prefs = SmokingWidget.prefs(context);
    String user = data.getJSONObject("owner").getString("id");
    JSONObject stats = data.getJSONObject("stats");
    SharedPreferences.Editor editor = prefs.edit();
    // The pending check below reads the values from before this edit, because the editor's clear
    // has not been committed yet.
    if (!user.equals(prefs.getString("user", ""))) editor.clear();
    if (status.isEmpty() && !prefs.getString("pending", "").isEmpty()
      && user.equals(prefs.getString("pendingUser", ""))) status = "上笔待确认 · 点按钮重试";
    editor.putString("user", user)
      .putInt("count", stats.getInt("today")).putString("day", stats.getString("todayDate"))
      .putString("status", status).commit();
  }

  private static class Reply {
    final int status; final JSONObject json; final String cookie;
    Reply(int status, JSONObject json, String cookie) { this.status = status; this.json = json; this.cookie = cookie; }
  }

  private static Reply call(String path, String method, JSONObject body,
      String cookie, long deadline, String origin) throws Exception {
    // Each call gets what is left of the shared budget and fails fast below 300 ms; 3000 ms left
    // gives 1500 ms timeouts, while 6000 ms is capped at 2000.
    int remaining = (int) (deadline - SystemClock.elapsedRealtime());
    if (remaining < 300) throw new IOException("Deadline");
    HttpURLConnection con = (HttpURLConnection) new URL(origin + path).openConnection();
    // Redirects are not followed, so a 3xx reaches the non-2xx check and becomes an IOException.
    con.setInstanceFollowRedirects(false);
    con.setConnectTimeout(Math.min(2000, remaining / 2));
    con.setReadTimeout(Math.min(2000, remaining / 2));
    con.setRequestMethod(method);
    con.setRequestProperty("Cookie", cookie);
    con.setRequestProperty("Origin", origin);
    con.setRequestProperty("X-Qingji-Client", "1");
    try {
      if (body != null) {
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json");
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        con.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = con.getOutputStream()) { out.write(bytes); }
      }
      int status = con.getResponseCode();
      // 401 is separated so the worker can clear the cached login instead of only showing a retry
      // status.
      if (status == 401) throw new Unauthorized();
      if (status < 200 || status >= 300) throw new IOException("HTTP " + status);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = con.getInputStream()) {
        byte[] buffer = new byte[4096]; int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1) {
          // Each chunk rechecks the overall deadline and a 1 MiB cap on the body; exceeding either
          // aborts with an IOException.
          if (SystemClock.elapsedRealtime() > deadline || bytes.size() + bytesRead > 1048576) throw new IOException("Response limit");
          bytes.write(buffer, 0, bytesRead);
        }
      }
      // getHeaderField yields a single value even when several Set-Cookie headers arrive.
      String renewed = con.getHeaderField("Set-Cookie");
      // The renewed cookie is applied only while the WebView still holds the cookie that was sent,
      // so a newer login is not overwritten. The reply carries the session that later calls send
      // and compare against.
      if (renewed != null && cookie(origin).equals(cookie)) { CookieManager.getInstance().setCookie(origin, renewed); CookieManager.getInstance().flush(); cookie = cookie(origin); }
      // The body must decode as a UTF-8 JSON object; otherwise the JSONException reaches the
      // worker's generic catch.
      return new Reply(status, new JSONObject(bytes.toString("UTF-8")), cookie);
    } finally { con.disconnect(); }
  }
}
