/*
 * Runs the app once on Robolectric with the AndroidKeyStore provider registered, places one
 * widget, waits for the start-up update check to settle, and prints the loaded URL and the
 * widget's two texts. Unlike the WithService tests it starts no service itself; it relies on the
 * widget.origin property given on the command line.
 */
package cn.zennomex.jieyan;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidKeyStore;

/**
 * The start: the host's part (Robolectric as the device, the Keystore stand-in, a launcher placing
 * one widget) around MainActivity. Run with the stub web service up:
 * mvn -B test -Dtest=Start -Dwidget.origin=http://127.0.0.1:PORT
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Security.addProvider(new AndroidKeyStore());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            int widget = shadowOf(AppWidgetManager.getInstance(activity)).createWidget(SmokingWidget.class, R.layout.smoking_widget);
            WithService.await(() -> activity.updates.state == UpdateInstaller.State.IDLE);
            View view = shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(widget);
            System.out.println("WebView loaded: " + shadowOf(activity.web).getLastLoadedUrl());
            System.out.println("Widget count: " + ((TextView) view.findViewById(R.id.widget_count)).getText());
            System.out.println("Widget status: " + ((TextView) view.findViewById(R.id.widget_status)).getText());
        } finally {
            // The provider is removed in finally so it does not stay registered for later tests in
            // the same JVM.
            Security.removeProvider("AndroidKeyStore");
        }
    }
}
