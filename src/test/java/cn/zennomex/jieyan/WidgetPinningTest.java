/*
 * Opens the pinning guide through the page bridge and drives its dialog. With launcher support,
 * the positive button asks the launcher once and is then disabled. The launcher's confirmation
 * then changes the message and turns the button into a way back home. Without support, the manual
 * steps show at once. A custom Launcher lets the last test hold the success PendingIntent, to show
 * that a PINNED broadcast with a random token is ignored while the held one is accepted.
 */
package cn.zennomex.jieyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class WidgetPinningTest extends WithService {
    MainActivity activity;
    AppWidgetManager manager;

    @Before
    public void open() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for IDLE lets the automatic update check finish before the guide is opened.
        await(() -> activity.updates.state == UpdateInstaller.State.IDLE);
        manager = AppWidgetManager.getInstance(activity);
    }

    AlertDialog guide() {
        page(activity).pinWidget();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    Button positive(AlertDialog dialog) {
        return dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void theLauncherIsAskedOnceAndItsConfirmationReachesTheGuide() {
        shadowOf(manager).setRequestPinAppWidgetSupported(true);
        AlertDialog dialog = guide();
        positive(dialog).performClick();
        // The second click does nothing, because the button is already disabled after the first.
        positive(dialog).performClick();
        assertEquals("请求已发出", positive(dialog).getText().toString());
        assertFalse(positive(dialog).isEnabled());
        // Exactly one placed widget shows the launcher was asked only once.
        assertEquals(1, manager.getAppWidgetIds(new ComponentName(activity, SmokingWidget.class)).length);

        // The launcher's confirmation arrives through the main looper, so the message changes only
        // after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.pinning.message.getText().toString().startsWith("桌面已确认添加小卡片"));
        assertEquals("返回桌面", positive(dialog).getText().toString());
        positive(dialog).performClick();
        // The final button starts the home screen and closes the guide.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutLauncherSupportTheManualStepsShowAtOnce() {
        shadowOf(manager).setRequestPinAppWidgetSupported(false);
        AlertDialog dialog = guide();
        assertTrue(activity.pinning.message.getText().toString().startsWith("当前手机桌面不支持应用内直接添加"));
        // The manual steps include the widget's name in 「」 quotes.
        assertTrue(activity.pinning.message.getText().toString().contains("「巴一根 · 今日已巴」"));
        assertEquals("返回桌面", positive(dialog).getText().toString());
    }

    @Test
    public void aConfirmationOfAnotherRequestChangesNothing() throws Exception {
        List<PendingIntent> held = new ArrayList<>();
        WidgetPinning pinning = new WidgetPinning(activity, new WidgetPinning.Launcher() {
            public boolean supported() { return true; }
            public boolean request(PendingIntent success) { return held.add(success); }
        });
        pinning.show();
        positive(pinning.dialog).performClick();
        // The random token does not match the outstanding request, so this PINNED broadcast leaves
        // the message at the request-sent text.
        activity.sendBroadcast(new Intent(activity, WidgetPinResultReceiver.class)
                .setAction(WidgetPinResultReceiver.PINNED).putExtra("token", UUID.randomUUID().toString()));
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = pinning.message;
        assertTrue(message.getText().toString().startsWith("已向手机桌面发出请求"));

        // Sending the held success PendingIntent delivers this request's own confirmation, which
        // the guide accepts.
        held.get(0).send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(message.getText().toString().startsWith("桌面已确认添加小卡片"));
    }
}
