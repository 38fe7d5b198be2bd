package net.torriria.fehtools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the tool as the program does: the launcher's Start button with the overlay permission
 * granted, then the service that it started.
 */
final class ToolHost {

    static ServiceController<FrontViewService> startFromLauncher() {
        return runStartedService(pressStart(StartActivity.class));
    }

    static Activity pressStart(Class<? extends Activity> launcher) {
        ShadowSettings.setCanDrawOverlays(true);
        Activity activity = Robolectric.buildActivity(launcher).setup().get();
        activity.findViewById(R.id.btnStartTool).performClick();
        return activity;
    }

    /** Runs the service that the launcher started, as the system would. */
    static ServiceController<FrontViewService> runStartedService(Activity launcher) {
        Intent started = shadowOf(launcher).getNextStartedService();
        ServiceController<FrontViewService> service =
                Robolectric.buildService(FrontViewService.class, started).create().startCommand(0, 1);
        idle();
        return service;
    }

    /** The floating window that FrontViewService added to the WindowManager, or null. */
    static View window() {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.getId() == R.id.mainFrame) {
                return view;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for AsyncTasks such as the version check, then runs their results on the main thread. */
    static void finishBackgroundTasks() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 10000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        idle();
    }
}
