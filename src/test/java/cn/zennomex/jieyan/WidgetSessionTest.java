/*
 * Checks the session the widget falls back on when the WebView has no cookie. fromPage, called
 * while alice's cookie is set, saves the session, and a later refresh still reaches the service
 * with it. WidgetSync.session gives the saved value only for the same origin and while the cache
 * names the same user, and an empty string otherwise.
 */
package cn.zennomex.jieyan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.security.Security;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStore;

public class WidgetSessionTest extends WithService {
    Context context;

    @Before
    public void keystore() {
        Security.addProvider(new AndroidKeyStore());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void removeKeystore() {
        // Removing the provider after each test keeps it from staying registered for other test
        // classes in the same JVM.
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void withNoWebViewCookieTheWidgetRefreshesOnTheSavedSession() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int widget = shadowOf(manager).createWidget(SmokingWidget.class, R.layout.smoking_widget);
        signIn("alice-token");
        WidgetSync.fromPage(context, "alice", 0, WidgetRules.day(System.currentTimeMillis()));
        CookieManager.getInstance().removeAllCookies(null);
        service.record("alice", "from-the-page");

        shadowOf(manager).getViewFor(widget).findViewById(R.id.widget_refresh).performClick();
        await(() -> !WidgetSync.busy());
        assertEquals("1", ((TextView) shadowOf(manager).getViewFor(widget).findViewById(R.id.widget_count)).getText());
    }

    @Test
    public void theSavedSessionServesOnlyItsUserAndOrigin() {
        signIn("alice-token");
        WidgetSync.fromPage(context, "alice", 0, WidgetRules.day(System.currentTimeMillis()));
        CookieManager.getInstance().removeAllCookies(null);
        assertEquals("sid=alice-token", WidgetSync.session(context, origin));
        assertEquals("", WidgetSync.session(context, "https://widget.example"));
        // Changing only the cached user is enough to make alice's saved session unusable.
        SmokingWidget.prefs(context).edit().putString("user", "bob").commit();
        assertEquals("", WidgetSync.session(context, origin));
    }
}
