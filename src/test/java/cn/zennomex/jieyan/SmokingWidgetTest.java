/*
 * Places one widget through Robolectric's AppWidgetManager shadow before each test. Each test then
 * presses the widget's buttons or calls WidgetSync directly, and reads back the rendered TextViews
 * and the widget cache. Service calls run on worker threads, so tests wait with await and then
 * advance the main looper to end the +1 frame or fire the midnight alarm. The last test checks
 * WidgetRules' Shanghai-day arithmetic without the service.
 */
package cn.zennomex.jieyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.CookieManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class SmokingWidgetTest extends WithService {
    Context context;
    AppWidgetManager manager;
    int widget;

    @Before
    public void place() {
        context = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(context);
        widget = shadowOf(manager).createWidget(SmokingWidget.class, R.layout.smoking_widget);
    }

    View view(int id) {
        return shadowOf(manager).getViewFor(widget).findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void pressAndWait(int button) throws Exception {
        view(button).performClick();
        // The wait is on WidgetSync.busy rather than on the text, because a failed refresh may
        // leave the count unchanged.
        await(() -> !WidgetSync.busy());
    }

    @Test
    public void muyuRecordsOneCelebratesAndShowsTheNewCount() throws Exception {
        // The service renews the session in every reply; the sync follows it as the same login.
        service.renewSessions = true;
        signIn("alice-token");
        WidgetSync.fromPage(context, "alice", 0, WidgetRules.day(System.currentTimeMillis()));
        // pressAndWait is not used here, because the +1 frame lasts only 900 ms of main-looper
        // time. The test catches that frame first and then advances the clock.
        view(R.id.widget_add).performClick();
        await(() -> text(R.id.widget_count).equals("+1"));
        assertEquals(1, service.today("alice"));
        // One second passes celebrate's 900 ms delay, so the normal render replaces the +1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1", text(R.id.widget_count));
        assertEquals(View.GONE, view(R.id.widget_status).getVisibility());
        // The pending requestId is empty once the service has acknowledged the record.
        assertEquals("", SmokingWidget.prefs(context).getString("pending", ""));
    }

    @Test
    public void refreshShowsTheServiceCountAndItsFailures() throws Exception {
        signIn("alice-token");
        service.record("alice", "from-the-page-1");
        service.record("alice", "from-the-page-2");
        pressAndWait(R.id.widget_refresh);
        assertEquals("2", text(R.id.widget_count));

        // With the service down, the refresh fails: the last count stays and the status line asks
        // for a retry.
        service.stop();
        pressAndWait(R.id.widget_refresh);
        assertEquals("2", text(R.id.widget_count));
        assertEquals("刷新失败 · 点 ↻ 重试", text(R.id.widget_status));
    }

    @Test
    public void anUnknownSessionSignsOutAndNoSessionAsksToRetry() throws Exception {
        // commit is synchronous, so the user is stored before the refresh reads the cache.
        SmokingWidget.prefs(context).edit().putString("user", "alice").commit();
        signIn("expired-token");
        pressAndWait(R.id.widget_refresh);
        // expired-token is not among the sessions WithService gives the stub, so the service
        // rejects it, the sync clears the user and the count shows the dash.
        assertEquals("—", text(R.id.widget_count));
        assertEquals("", SmokingWidget.prefs(context).getString("user", ""));

        // With no cookie at all the outcome differs from an unknown session: a visible status line
        // asks for a retry.
        CookieManager.getInstance().removeAllCookies(null);
        pressAndWait(R.id.widget_refresh);
        assertEquals("登录状态暂未就绪 · 点 ↻ 重试", text(R.id.widget_status));
        assertEquals(View.VISIBLE, view(R.id.widget_status).getVisibility());
    }

    @Test
    public void recordOutcomes() throws Exception {
        List<WidgetSync.Outcome> outcomes = new ArrayList<>();
        signIn("alice-token");
        SmokingWidget.prefs(context).edit().putString("user", "alice").putString("pending", "lost-reply")
                .putString("pendingUser", "alice").commit();
        service.record("alice", "lost-reply");
        // The pending requestId is resent: the service answers 200 and keeps its one record.
        WidgetSync.requestWithResult(context, true, outcomes::add, origin);
        // The second call starts while the first is still running, so it reports BUSY at once and
        // the first reports SAVED later, which gives the order BUSY, SAVED.
        WidgetSync.requestWithResult(context, true, outcomes::add, origin);
        await(() -> !WidgetSync.busy());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(WidgetSync.Outcome.BUSY, WidgetSync.Outcome.SAVED), outcomes);
        // alice still has one record, so resending the requestId added nothing.
        assertEquals(1, service.today("alice"));
        assertEquals("1", text(R.id.widget_count));

        signIn("bob-token");
        // The widget cache still names alice while the cookie now signs in bob, so the sync
        // answers ACCOUNT_CHANGED, records nothing for bob and shows the account-switch status.
        WidgetSync.requestWithResult(context, true, outcomes::add, origin);
        await(() -> outcomes.size() == 3);
        assertEquals(WidgetSync.Outcome.ACCOUNT_CHANGED, outcomes.get(2));
        assertEquals(0, service.today("bob"));
        assertEquals("账号已切换 · 请重新点击", text(R.id.widget_status));
    }

    @Test
    public void aCountFromAnotherDayShowsZeroUntilMidnightRendersAgain() {
        long now = System.currentTimeMillis();
        SmokingWidget.prefs(context).edit().putString("user", "alice").putInt("count", 4)
                .putString("day", WidgetRules.day(now - 86400000L)).commit();
        SmokingWidget.render(context);
        assertEquals("0", text(R.id.widget_count));
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm midnight = shadowOf(alarms).peekNextScheduledAlarm();
        // render armed the MIDNIGHT alarm at the next Shanghai midnight after now.
        assertEquals(WidgetRules.nextMidnight(now), midnight.getTriggerAtMs());

        // After midnight the stored day is today's.
        SmokingWidget.prefs(context).edit().putString("day", WidgetRules.day(now)).commit();
        shadowOf(alarms).fireAlarm(midnight);
        // The fired broadcast is handled through the main looper, which must be idled before the
        // text changes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4", text(R.id.widget_count));
    }

    @Test
    public void shanghaiDayRules() {
        long utcEvening = ZonedDateTime.of(2027, 3, 1, 16, 0, 0, 0, ZoneId.of("UTC")).toInstant().toEpochMilli();
        // 16:00 UTC is 00:00 on the next day in Shanghai (UTC+8), so one millisecond earlier is
        // still March 1.
        assertEquals("2027-03-02", WidgetRules.day(utcEvening));
        assertEquals("2027-03-01", WidgetRules.day(utcEvening - 1));
        // A negative stored count for today still shows as 0.
        assertEquals(0, WidgetRules.visibleCount("2027-03-02", -3, utcEvening));
        assertTrue(!WidgetRules.canRetry("", ""));
        long half = ZonedDateTime.of(2027, 3, 1, 23, 30, 0, 0, ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli();
        // 23:30 in Shanghai is 30 minutes, or 1,800,000 ms, before midnight.
        assertEquals(half + 1800000, WidgetRules.nextMidnight(half));
    }
}
