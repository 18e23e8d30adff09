/*
 * Drives one MainActivity through its bridge against the stub service. Start-up loads the origin
 * and the automatic update check stays silent. widget() stores the user and count in the widget
 * cache. signedOut() clears the user only once the WebView cookie is gone, and a manual check
 * shows a toast.
 */
package cn.zennomex.jieyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends WithService {
    @Test
    public void startsTheWebAppAndHandsThePageStateToTheWidget() throws Exception {
        signIn("alice-token");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(origin, shadowOf(activity.web).getLastLoadedUrl());
        MainActivity.Bridge page = page(activity);
        // The automatic check finds nothing newer and stays quiet.
        await(() -> activity.updates.state == UpdateInstaller.State.IDLE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(ShadowToast.getLatestToast());

        // Today's Shanghai day is passed, so the stored count is not treated as another day's.
        page.widget("alice", 3, WidgetRules.day(System.currentTimeMillis()));
        assertEquals("alice", SmokingWidget.prefs(activity).getString("user", ""));
        assertEquals(3, SmokingWidget.prefs(activity).getInt("count", 0));

        page.signedOut();
        // While the sid cookie still exists, signedOut keeps the user; the cache is cleared only
        // when there is no cookie.
        assertEquals("alice", SmokingWidget.prefs(activity).getString("user", ""));
        CookieManager.getInstance().removeAllCookies(null);
        page.signedOut();
        assertEquals("", SmokingWidget.prefs(activity).getString("user", ""));

        page.checkUpdate();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
    }
}
