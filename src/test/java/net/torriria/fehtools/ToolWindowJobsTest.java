/*
 * Exercises the floating window that FrontViewService adds once the launcher's Start button runs
 * it. It covers the overlay and its foreground notification, the status calculator and the icon
 * filter. It also covers the damage calculator's forward and reverse modes, minimize, drag, the
 * home key and Clear, the more menu, and the exit dialog. Each test starts a fresh tool through
 * ToolHost and looks up views in the window root that carries the mainFrame id. IconFilterEx keeps
 * its icons in a singleton that outlives the service, so it is cleared after each test.
 */
package net.torriria.fehtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 9 to 15: the floating window, started from the launcher's Start button.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolWindowJobsTest {
    private Application app;
    private ServiceController<FrontViewService> service;
    private View window;

    @Before
    public void startTool() {
        app = RuntimeEnvironment.getApplication();
        // Runs the launcher with the overlay permission granted, then the service it started, so
        // the window exists before each test.
        service = ToolHost.startFromLauncher();
        window = ToolHost.window();
    }

    @After
    public void clearSharedFilter() {
        IconFilterEx.getInstance().clear();
    }

    private String text(int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    /**
     * Clicks can post work to the main looper, which idle runs before the next assertion.
     */
    private void click(int id) {
        window.findViewById(id).performClick();
        ToolHost.idle();
    }

    /**
     * A spinner selection reaches its listener through a posted callback, so the looper is idled.
     */
    private void select(int spinnerId, int position) {
        ((Spinner) window.findViewById(spinnerId)).setSelection(position);
        ToolHost.idle();
    }

    /**
     * Only sets the text. The damage page reads its fields when its button is pressed.
     */
    private void type(int id, String value) {
        ((EditText) window.findViewById(id)).setText(value);
    }

    private List<String> characters() {
        Spinner spinner = window.findViewById(R.id.spiCharacter);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add(spinner.getItemAtPosition(i).toString());
        }
        return names;
    }

    /**
     * Converts the window's width from pixels back to dp using the display density, so 320 dp
     * reads as 320 on any test screen.
     */
    private int widthDp() {
        return Math.round(window.getLayoutParams().width / app.getResources().getDisplayMetrics().density);
    }

    @Test
    public void overlayWindowRunsInTheForegroundAtFullWidthUntilTheServiceStops() {
        assertTrue(window.isAttachedToWindow());
        // The full window is 320 dp wide.
        assertEquals(320, widthDp());
        assertEquals("FEH Tools", text(R.id.txtTitle));
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification's channel must be registered with NotificationManager, and
        // the notification must carry a small icon.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        assertNotNull(notification.getSmallIcon());
        // Opening the tool again keeps the one window and receiver.
        service.startCommand(0, 2);
        // The first deployment of the database granted premium: no promotion frame.
        assertEquals(View.GONE, window.findViewById(R.id.framePromotion).getVisibility());

        // Destroying the service removes the window from the WindowManager and unregisters the
        // receiver for ACTION_CLOSE_SYSTEM_DIALOGS.
        service.destroy();
        ToolHost.idle();
        assertFalse(window.isAttachedToWindow());
        assertNull(ToolHost.window());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)).isEmpty());

        // Without premium, a new window shows the promotion frame.
        app.getSharedPreferences("FEH_TOOLS_PREMIUM", 0).edit().clear().commit();
        service = ToolHost.startFromLauncher();
        assertEquals(View.VISIBLE, ToolHost.window().findViewById(R.id.framePromotion).getVisibility());
    }

    @Test
    public void statusCalculatorShowsLevel40StatsOfTheChosenCharacter() {
        // A blank first entry plus the 7 characters of the bundled database.
        assertEquals(8, characters().size());
        assertEquals("", characters().get(0));
        assertEquals("Alder", characters().get(1));
        select(R.id.spiCharacter, 1);

        Spinner rarity = window.findViewById(R.id.spiRarity);
        assertEquals(3, rarity.getCount());
        // The defaults are five stars and level 40.
        assertEquals("☆5", rarity.getSelectedItem().toString());
        assertEquals("40", ((Spinner) window.findViewById(R.id.spiLevel)).getSelectedItem());

        // Alder 5*: level 1 HP 19, growth 6 (bad) -> 41; Atk 8, growth 5 (good) -> 27.
        Spinner atk = window.findViewById(R.id.etInputAtk);
        // Alder's level-1 attack of 8 is preselected.
        assertEquals(8, atk.getSelectedItem());
        assertEquals("41", text(R.id.etOutputHp));
        assertEquals("27", text(R.id.etOutputAtk));
        // Red marks the bad hp growth and green the good atk growth.
        int red = app.getColor(R.color.fehTypeRed);
        int green = app.getColor(R.color.fehTypeGreen);
        assertEquals(red, ((TextView) window.findViewById(R.id.tvStatusHp)).getCurrentTextColor());
        assertEquals(green, ((TextView) window.findViewById(R.id.tvStatusAtk)).getCurrentTextColor());

        // The three positions of the attack spinner give 24, 27 and 31. That is the -3 and +4
        // spread a good growth gets at five stars in CalculatorRulesTest.
        select(R.id.etInputAtk, 2);
        assertEquals("31", text(R.id.etOutputAtk));
        select(R.id.etInputAtk, 0);
        assertEquals("24", text(R.id.etOutputAtk));

        ((CheckBox) window.findViewById(R.id.cbIsWeapon)).setChecked(true);
        ToolHost.idle();
        // Checking Weapon refills the spinner with the middle value preselected, so the earlier
        // low pick is dropped. The weapon's A+16 then gives 8 + 16 = 24 and 27 + 16 = 43.
        assertEquals(24, ((Spinner) window.findViewById(R.id.etInputAtk)).getSelectedItem());
        assertEquals("43", text(R.id.etOutputAtk));
        assertEquals("Weapon (A+16)", text(R.id.cbIsWeapon));

        // Changing the rarity refills the level-1 spinners; for Alder the hp value becomes 17.
        select(R.id.spiRarity, 2);
        assertEquals(17, ((Spinner) window.findViewById(R.id.etInputHp)).getSelectedItem());
    }

    @Test
    public void weaponLabelAndBaseOnlyCharacters() {
        // Fern's weapon carries several modifiers, each shown with its sign.
        select(R.id.spiCharacter, characters().indexOf("Fern"));
        assertEquals("Weapon (A+14 S-3 R+2)", text(R.id.cbIsWeapon));
        assertTrue(window.findViewById(R.id.etInputSpd).isEnabled());

        select(R.id.spiCharacter, characters().indexOf("Elm"));
        // Elm's speed spinner is disabled, and the label lists attack alone.
        assertFalse(window.findViewById(R.id.etInputSpd).isEnabled());
        assertEquals("Weapon (A+16)", text(R.id.cbIsWeapon));
    }

    @Test
    public void iconFilterShowsCharactersOfAnySelectedIcon() {
        // This button shows and hides the filter frame.
        click(R.id.ibtnSwitchIconFilter);
        assertEquals(View.VISIBLE, window.findViewById(R.id.frameIconFilter).getVisibility());

        IconFilterButton redMelee = window.findViewById(R.id.ifRedMelee);
        click(R.id.ifRedMelee);
        assertTrue(redMelee.isChecked);
        // Only Alder matches the red melee icon.
        assertEquals("[, Alder]", characters().toString());

        click(R.id.ifWhiteStave);
        // Icons combine with OR, so a second icon adds its characters.
        assertEquals("[, Alder, Dahlia]", characters().toString());

        // A second click unchecks the button and drops its icon from the filter.
        click(R.id.ifRedMelee);
        assertFalse(redMelee.isChecked);
        assertEquals("[, Dahlia]", characters().toString());

        click(R.id.ibtnSwitchIconFilter);
        assertEquals(View.GONE, window.findViewById(R.id.frameIconFilter).getVisibility());
    }

    @Test
    public void damageCalculatorForwardReverseAndClear() {
        click(R.id.btnMoveDamageCalculator);
        assertEquals(View.VISIBLE, window.findViewById(R.id.damageCalculatePage).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.statusCalculatePage).getVisibility());

        // 30 attack, 10 defence, Good advantage and critical give 45 after the critical, 54 after
        // advantage and 44 after defence, as in CalculatorRulesTest.
        type(R.id.etInputDamageAtk, "30");
        type(R.id.etInputDamageDefence, "10");
        select(R.id.spiAdvantage, 1);
        ((CheckBox) window.findViewById(R.id.cbIsCritical)).setChecked(true);
        click(R.id.btnCalcDamage);
        assertEquals("44", text(R.id.txtCalculatedDamage));

        ((CheckBox) window.findViewById(R.id.cbIsReverseCalc)).setChecked(true);
        // Reverse mode swaps the attack field for a damage field.
        assertEquals(View.VISIBLE, window.findViewById(R.id.edInputDamage).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.etInputDamageAtk).getVisibility());
        type(R.id.edInputDamage, "44");
        click(R.id.btnCalcDamage);
        // The reverse search returns 30 for 44 damage, undoing the forward case.
        assertEquals("30", text(R.id.txtCalculatedAttack));

        // Clear empties the fields, unchecks critical and puts the advantage spinner back at
        // position 0.
        click(R.id.btnClearDamage);
        assertEquals("", text(R.id.edInputDamage));
        assertEquals("", text(R.id.etInputDamageDefence));
        assertFalse(((CheckBox) window.findViewById(R.id.cbIsCritical)).isChecked());
        assertEquals(0, ((Spinner) window.findViewById(R.id.spiAdvantage)).getSelectedItemPosition());

        click(R.id.btnMoveStatusCalculator);
        assertEquals(View.VISIBLE, window.findViewById(R.id.statusCalculatePage).getVisibility());
    }

    @Test
    public void damageCalculatorShowsTheErrorTextOnBadInput() {
        String error = app.getString(R.string.txt_calc_damage_error);
        click(R.id.btnMoveDamageCalculator);
        type(R.id.etInputDamageDefence, "10");
        // The attack field is empty and cannot be read as a number, so the result shows the error
        // text.
        click(R.id.btnCalcDamage);
        assertEquals(error, text(R.id.txtCalculatedDamage));

        ((CheckBox) window.findViewById(R.id.cbIsReverseCalc)).setChecked(true);
        type(R.id.edInputDamage, "500");
        // 500 damage against defence 10 needs more than 200 attack, which the reverse search
        // refuses, so the error text shows again.
        click(R.id.btnCalcDamage);
        assertEquals(error, text(R.id.txtCalculatedAttack));
    }

    @Test
    public void windowControlsMinimizeDragHomeKeyAndClear() {
        // Minimize hides the content and the tab row, breaks the title over two lines and narrows
        // the window to 84 dp. A second click restores all of it.
        click(R.id.ibtnMinimize);
        assertEquals(View.GONE, window.findViewById(R.id.contentFrame).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.frameTabBtn).getVisibility());
        assertEquals(" FEH\nTools", text(R.id.txtTitle));
        assertEquals(84, widthDp());
        click(R.id.ibtnMinimize);
        assertEquals(View.VISIBLE, window.findViewById(R.id.contentFrame).getVisibility());
        assertEquals("FEH Tools", text(R.id.txtTitle));
        assertEquals(320, widthDp());

        View titleBar = window.findViewById(R.id.titleBar);
        long now = SystemClock.uptimeMillis();
        // A down and then a move on the title bar drag the window; the test only requires its
        // position to leave 0, 0.
        titleBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        titleBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 10, 0));
        ToolHost.idle();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertTrue(params.x != 0 || params.y != 0);

        // ACTION_CLOSE_SYSTEM_DIALOGS, the broadcast for the home key, minimizes the window.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        ToolHost.idle();
        assertEquals(View.GONE, window.findViewById(R.id.contentFrame).getVisibility());

        // Clear unchecks filter buttons and empties IconFilterEx. It refills the character list to
        // all 8 entries, selects the blank one and empties the outputs.
        click(R.id.ifGreenBow);
        select(R.id.spiCharacter, 1);
        click(R.id.ibtnClear);
        assertFalse(((IconFilterButton) window.findViewById(R.id.ifGreenBow)).isChecked);
        assertEquals(0, IconFilterEx.getInstance().count());
        assertEquals(8, characters().size());
        assertEquals(0, ((Spinner) window.findViewById(R.id.spiCharacter)).getSelectedItemPosition());
        assertEquals("", text(R.id.etOutputHp));
    }

    /**
     * Opens the more menu, checks that it has four items, and calls the menu's click listener
     * directly with the chosen item.
     */
    private void chooseMenuItem(int itemId) {
        click(R.id.ibtnMoreMenu);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        assertEquals(4, menu.size());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(itemId));
    }

    @Test
    public void moreMenuBugReportUpdateInfoAndExit() {
        // Bug report opens a mail intent to the developer address and keeps the tool running.
        chooseMenuItem(R.id.menu_bug_report);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + app.getString(R.string.bugreport_developer_mail_address), mail.getDataString());
        assertEquals(app.getString(R.string.bugreport_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // Update info opens the store page and stops the service.
        chooseMenuItem(R.id.menu_update_info);
        assertEquals("market://details?id=net.torriria.fehtools", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void moreMenuExitStopsTheTool() {
        // Exit stops the service and ends its foreground state.
        chooseMenuItem(R.id.menu_exit);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    /**
     * showExitDialog starts CallExitDialogActivity, which is built by hand here. The window stays
     * minimized while the dialog is open.
     */
    private ActivityController<CallExitDialogActivity> openExitDialog() {
        service.get().showExitDialog();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<CallExitDialogActivity> dialog =
                Robolectric.buildActivity(CallExitDialogActivity.class, intent).setup();
        assertEquals(View.GONE, window.findViewById(R.id.contentFrame).getVisibility());
        return dialog;
    }

    private void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ToolHost.idle();
    }

    @Test
    public void exitDialogExitReviewAndCancel() {
        ActivityController<CallExitDialogActivity> dialog = openExitDialog();
        // Negative closes the dialog and keeps the tool running.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(dialog.get().isFinishing());
        assertNull(shadowOf(app).getNextStoppedService());

        dialog = openExitDialog();
        // Neutral opens the store page and stops the service.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("market://details?id=net.torriria.fehtools", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(FrontViewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        dialog = openExitDialog();
        // Positive closes the dialog and stops the service.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialog.get().isFinishing());
        assertEquals(FrontViewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
