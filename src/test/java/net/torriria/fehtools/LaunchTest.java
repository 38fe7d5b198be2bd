/*
 * Finds the launcher activity through the package manager instead of naming it, then presses its
 * Start button with the overlay permission granted. It checks that the launcher closes and that
 * the service it started puts up the floating window with its content showing. The launcher's
 * version and promotion texts are printed once background work has settled.
 */
package net.torriria.fehtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The app's start in its host: the activity that the manifest names as MAIN/LAUNCHER is
 * created, its Start button is pressed, and the floating window comes up.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartButtonBringsUpTheFloatingWindow() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Exactly one activity in this package may answer MAIN/LAUNCHER.
        assertEquals(1, launchers.size());
        Class<? extends Activity> launcher =
                Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);

        Activity activity = ToolHost.pressStart(launcher);
        // Starting the tool closes the launcher.
        assertTrue(activity.isFinishing());
        // The version check runs as an AsyncTask. Waiting for it lets the printed texts show its
        // result instead of the placeholder.
        ToolHost.finishBackgroundTasks();
        System.out.println(launcher.getSimpleName() + ": " + text(activity, R.id.txtInstalledVersion)
                + ", " + text(activity, R.id.txtLatestVersion) + ", " + text(activity, R.id.txtPromotionOffTimer));
        // The service is run with the very intent the launcher sent.
        ToolHost.runStartedService(activity);

        View window = ToolHost.window();
        assertTrue(window.isAttachedToWindow());
        assertEquals(View.VISIBLE, window.findViewById(R.id.contentFrame).getVisibility());
        System.out.println("The floating window is up: " + ((TextView) window.findViewById(R.id.txtTitle)).getText());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
