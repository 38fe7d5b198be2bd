/*
 * Drives StartActivity and the screens it opens under Robolectric. It covers the overlay
 * permission round trip before the tool starts, starting and ending while the service runs, and
 * the version check against a local server. It also covers the premium timer and rewarded video,
 * the ad consent form and its stored choice, the store link, the language setting and the privacy
 * policy. The consent choice and the premium expiry live in SharedPreferences, which the tests
 * read back through PersonalizedAdManager and PremiumFunctionManager.
 */
package net.torriria.fehtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import versionserver.VersionServer;

/**
 * Jobs 1 to 8: the launcher and the screens that it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * setup takes the activity through create, start and resume. Idling the main looper then runs
     * the work it posted, such as the consent dialog that consentOnLaunchIsAskedOnceAndStored
     * expects.
     */
    private StartActivity launch() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ToolHost.idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Makes ActivityManager report FrontViewService as running. The launcher's Start and End
     * buttons react to this list, as the tests below show.
     */
    private void markToolRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, FrontViewService.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(info));
    }

    /**
     * makeAdRequest adds the AdMob extras bundle only for non-personalized ads, so a missing
     * bundle means the personalized choice is stored.
     */
    private boolean isPersonalized() {
        return new PersonalizedAdManager(app).makeAdRequest().getNetworkExtrasBundle(AdMobAdapter.class) == null;
    }

    @Test
    public void startAsksForTheOverlayPermissionAndStartsOnlyWhenGranted() {
        // Without the permission, the Start button asks for it with startActivityForResult on the
        // overlay settings screen for this package.
        ShadowSettings.setCanDrawOverlays(false);
        StartActivity activity = launch();
        activity.findViewById(R.id.btnStartTool).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertEquals("package:net.torriria.fehtools", request.getDataString());

        // The result is handled by checking the permission again, not by reading the result code.
        // While it is still denied, the result gives a toast and no service, and the launcher
        // stays open.
        shadowOf(activity).receiveResult(request, 0, null);
        assertEquals(app.getString(R.string.msg_need_permission_overlay), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());
        assertFalse(activity.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        // The same result, once the permission is granted, starts FrontViewService and closes the
        // launcher.
        shadowOf(activity).receiveResult(request, 0, null);
        assertEquals(FrontViewService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startWhileTheToolRunsOnlyToasts() {
        // A second start while the service runs only toasts and keeps the launcher open.
        markToolRunning();
        StartActivity activity = launch();
        activity.findViewById(R.id.btnStartTool).performClick();
        assertEquals(app.getString(R.string.msg_tool_running_already), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void endStopsTheRunningToolAndClosesTheLauncher() {
        // End stops the running service and closes the launcher.
        markToolRunning();
        StartActivity activity = launch();
        activity.findViewById(R.id.btnEndTool).performClick();
        assertEquals(FrontViewService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Starts VersionServer on a free port, answering one app id with one version. It routes plain
     * HTTP through that server with the http.proxyHost and http.proxyPort system properties, so
     * the launcher's request reaches it whatever host it names. Returns the latest-version text,
     * with " +update" added when the update notice is visible.
     */
    private static String latestVersionShownWith(String appId, String version) throws Exception {
        HttpServer server = VersionServer.start(0, Collections.singletonMap(appId, version));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        try {
            StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
            assertEquals("Installed version: 1.0", text(activity, R.id.txtInstalledVersion));
            // The installed version shows at once. The latest one appears only after the AsyncTask
            // finishes and its result runs on the main thread.
            ToolHost.finishBackgroundTasks();
            boolean needUpdate = activity.findViewById(R.id.txtNeedUpdate).getVisibility() == View.VISIBLE;
            return text(activity, R.id.txtLatestVersion) + (needUpdate ? " +update" : "");
        } finally {
            // The proxy properties are JVM-wide, so they are cleared and the server is stopped
            // even when an assertion fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    @Test
    public void versionInfoShowsTheServersLatestVersionAndTheUpdateNotice() throws Exception {
        // A newer version on the server shows the update notice; the same version as installed
        // shows none.
        assertEquals("Latest version: 1.1 +update", latestVersionShownWith("net.torriria.fehtools", "1.1"));
        assertEquals("Latest version: 1.0", latestVersionShownWith("net.torriria.fehtools", "1.0"));
    }

    @Test
    public void versionInfoKeepsThePlaceholderWhenTheServerDoesNotKnowTheApp() throws Exception {
        // When the server has no entry for this app id, the text keeps its placeholder.
        assertEquals("Latest version: requesting…", latestVersionShownWith("some.other.app", "9.9"));
    }

    @Test
    public void premiumTimerAndRewardedVideo() {
        StartActivity activity = launch();
        // The first deployment of the database granted 12 hours of premium.
        assertTrue(text(activity, R.id.txtPromotionOffTimer).startsWith("Ads hidden until "));

        // Clearing the premium preferences removes the grant from the deployment, so the next
        // launch shows the no-premium text.
        app.getSharedPreferences("FEH_TOOLS_PREMIUM", 0).edit().clear().commit();
        activity = launch();
        assertEquals(app.getString(R.string.txt_promotion_invisible_time_none), text(activity, R.id.txtPromotionOffTimer));

        Button reward = activity.findViewById(R.id.btnGoToRewardPromotion);
        // While the video loads, the button is disabled and relabelled. Here the load fails, which
        // re-enables the button and toasts the error.
        reward.performClick();
        assertFalse(reward.isEnabled());
        assertEquals(app.getString(R.string.txt_btn_off_promotion_loading), reward.getText().toString());
        assertEquals(app.getString(R.string.msg_reward_movie_load_start), ShadowToast.getTextOfLatestToast());
        ToolHost.idle();
        assertTrue(reward.isEnabled());
        assertEquals(app.getString(R.string.txt_btn_off_promotion), reward.getText().toString());
        assertEquals("The video could not be loaded (error 2).", ShadowToast.getTextOfLatestToast());

        // Calling the reward callback directly grants premium, shows the new expiry, and toasts it
        // after the title text.
        activity.onRewarded(null);
        assertTrue(new PremiumFunctionManager(app).isPremium());
        String timer = text(activity, R.id.txtPromotionOffTimer);
        assertTrue(timer.startsWith("Ads hidden until "));
        assertEquals(app.getString(R.string.txt_promotion_invisible_title) + timer, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consentOnLaunchIsAskedOnceAndStored() {
        launch();
        // Before any choice is made, the ad request stays non-personalized while the form is
        // shown.
        assertFalse(isPersonalized());
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // Item 0 of the form stores the personalized choice.
        shadowOf(form).clickOnItem(0);
        assertTrue(isPersonalized());

        // After the reset, a null latest dialog proves the second launch showed no form, because a
        // choice is already stored.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(isPersonalized());
    }

    @Test
    public void storeButtonOpensTheStorePage() {
        StartActivity activity = launch();
        activity.findViewById(R.id.btnGoToStore).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=net.torriria.fehtools", intent.getDataString());
    }

    @Test
    public void languageChosenInSettingsAppliesToLauncherAndToolWindow() {
        StartActivity activity = launch();
        activity.findViewById(R.id.btnGoToPreference).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), intent.getComponent().getClassName());

        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
        ListPreference language = (ListPreference) config.findPreference("KEY_LANGUAGE");
        // Three values: the device language, English and Japanese.
        assertEquals(3, language.getEntryValues().length);
        // Clicking the first preference opens its list dialog. Item 2 stores "ja" in the default
        // SharedPreferences that ConfigManager reads.
        config.getPreferenceScreen().onItemClick(null, null, 0, 0);
        ToolHost.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ToolHost.idle();
        assertEquals("ja", PreferenceManager.getDefaultSharedPreferences(app).getString("KEY_LANGUAGE", null));

        // A freshly started tool window and a fresh launcher both come up in Japanese, in
        // character names as well as button labels.
        ToolHost.startFromLauncher();
        Spinner characters = ToolHost.window().findViewById(R.id.spiCharacter);
        assertEquals("アカネ", characters.getItemAtPosition(1).toString());
        assertEquals("ヨシノ", characters.getItemAtPosition(7).toString());
        assertEquals("計算", ((TextView) ToolHost.window().findViewById(R.id.btnCalcDamage)).getText().toString());
        assertEquals("ツールを起動", text(launch(), R.id.btnStartTool));
        // The tool window fills the shared IconFilterEx singleton, so it is cleared before other
        // tests run.
        IconFilterEx.getInstance().clear();
    }

    @Test
    public void privacyPolicyShowsThePolicyAndStoresTheConsentChoice() {
        // Storing the personalized choice first lets the later pick of item 1 show a change.
        new PersonalizedAdManager(app).updatePersonalized();
        StartActivity launcher = launch();
        // Resets the dialogs so that the latest one afterwards is the dialog the policy page
        // opens.
        ShadowAlertDialog.reset();
        launcher.findViewById(R.id.txtPrivacyPolicy).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<PrivacyPolicyActivity> controller = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup();
        PrivacyPolicyActivity policy = controller.get();
        ToolHost.idle();

        View gdpr = policy.findViewById(R.id.btnForGDPR);
        assertEquals(View.VISIBLE, gdpr.getVisibility());
        gdpr.performClick();
        ToolHost.idle();
        // Item 1 of the consent dialog stores non-personalized ads.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse(isPersonalized());

        policy.findViewById(R.id.btnBack).performClick();
        assertTrue(policy.isFinishing());
    }
}
