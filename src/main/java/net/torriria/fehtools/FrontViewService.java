/*
 * Shows a floating overlay window that runs without any activity and holds a character stat viewer
 * and a damage calculator. onStartCommand builds the window once: it inflates the layout, adds it
 * through WindowManager, wires every listener, registers a receiver for
 * ACTION_CLOSE_SYSTEM_DIALOGS and moves the service to the foreground. onDestroy clears the shared
 * icon filter, unregisters that receiver and removes the window. Choosing a character, rarity or
 * level reads growth and level 1 rows from SQLite into shownStatus, and updateDisplayStatus
 * redraws five per-stat spinners and five level 40 output fields from that shared state. Dragging
 * the title bar moves the window, and the minimize button and the receiver switch it between a
 * full 320 dp width and a narrow 84 dp width.
 */
package net.torriria.fehtools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.IdRes;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A started service only, since onBind returns null. The fields below stay null until the first
 * onStartCommand, and every UI method looks up its views inside viewFront, so none of them may run
 * before that start has inflated the window.
 */
public class FrontViewService extends Service {
    /**
     * Flags for normal use. FLAG_NOT_FOCUSABLE keeps key input and the soft keyboard with the app
     * underneath. FLAG_NOT_TOUCH_MODAL passes touches outside the overlay to the windows behind
     * it, and FLAG_WATCH_OUTSIDE_TOUCH still reports them to the overlay as ACTION_OUTSIDE.
     */
    public static final int LAYOUT_PARAMS_FLAGS_DEFAULT = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    /**
     * The same flags without FLAG_NOT_FOCUSABLE, so the window can take focus and the soft
     * keyboard can type into an EditText. editText_OnTouchListener switches to these flags, and
     * editText_OnFocusChangeListener switches back to the defaults when focus leaves.
     */
    public static final int LAYOUT_PARAMS_FLAGS_EDITTEXT = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    /**
     * The channel created on Android O and later and the NotificationCompat builder both use this
     * id, so the two must stay equal or the foreground notification has no channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "front_view";

    /**
     * The window manager and the single LayoutParams object that every updateViewLayout call
     * reuses, so x, y and flags carry over from one call to the next.
     */
    private WindowManager wm = null;
    private WindowManager.LayoutParams params = null;
    /**
     * Root of the inflated overlay. It is null until the first start, and onStartCommand checks it
     * to avoid adding a second window and receiver.
     */
    private View viewFront = null;
    private HomeButtonReceive homeButtonReceiver;
    /**
     * Display size in pixels, read once in onStartCommand. The drag handler and
     * forcedMoveRightBottom compute positions from it.
     */
    private Point displaySize = null;
    /**
     * Set to true on ACTION_DOWN on the title bar and back to false on ACTION_UP. ACTION_MOVE only
     * moves the window while it is true.
     */
    private boolean isLongClick = false;
    /**
     * Screen density cast to int, which truncates it: a density of 2.75 becomes 2.
     */
    private int dpScale;
    /**
     * The status currently shown. It starts empty, updateStatus and clearStatus replace it, and
     * the per-stat listener, updateDisplayStatus and the weapon label read it.
     */
    private CharacterStatusAll shownStatus = new CharacterStatusAll();

    private Spinner characterSpinner;
    private Spinner raritySpinner;
    private Spinner levelSpinner;

    /**
     * The 23 icon filter button ids. setViewActions and clearIconFilter walk this array and cast
     * each found view to IconFilterButton, so every id here must name such a view in the layout.
     */
    private int[] iconFilterButtonIdArray = new int[]{
            R.id.ifRedMelee,
            R.id.ifBlueMelee,
            R.id.ifGreenMelee,
            R.id.ifRedBow,
            R.id.ifBlueBow,
            R.id.ifGreenBow,
            R.id.ifWhiteBow,
            R.id.ifRedDagger,
            R.id.ifBlueDagger,
            R.id.ifGreenDagger,
            R.id.ifWhiteDagger,
            R.id.ifRedMagic,
            R.id.ifBlueMagic,
            R.id.ifGreenMagic,
            R.id.ifRedDragon,
            R.id.ifBlueDragon,
            R.id.ifGreenDragon,
            R.id.ifWhiteDragon,
            R.id.ifRedBeast,
            R.id.ifBlueBeast,
            R.id.ifGreenBeast,
            R.id.ifWhiteBeast,
            R.id.ifWhiteStave
    };

    /**
     * The shared filter instance. The filter buttons add and remove icons in its iconList,
     * getSpinnerData asks it for a WHERE phrase, and onDestroy clears it.
     */
    private IconFilterEx iconFilterEx = IconFilterEx.getInstance();

    /**
     * Runs on the first touch of a damage page field, before the EditText handles that touch.
     */
    private View.OnTouchListener editText_OnTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            // Switches the window to focusable flags so the soft keyboard can open for the field.
            params.flags = LAYOUT_PARAMS_FLAGS_EDITTEXT;
            wm.updateViewLayout(viewFront, params);
            // Returning false leaves the touch unconsumed, so the EditText still takes focus and
            // places the cursor.
            return  false;
        }
    };

    /**
     * Gives key input back to the app underneath once a field loses focus. Without this the
     * overlay would stay focusable after editing ends.
     */
    private View.OnFocusChangeListener editText_OnFocusChangeListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View view, boolean hasFocus) {
            if(!hasFocus) {
                params.flags = LAYOUT_PARAMS_FLAGS_DEFAULT;
                wm.updateViewLayout(viewFront, params);
            }
        }
    };

    /**
     * On a character change, updateStatusTitle colors the five labels from growth data first.
     * updateStatus then reloads shownStatus using the rarity spinner's current selection, and only
     * after that does updateRaritySpinner rebuild the rarity list for the new character.
     */
    private AdapterView.OnItemSelectedListener characterSpinner_OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            updateStatusTitle();
            updateStatus();
            updateRaritySpinner();
        }
        // Nothing selected resets the whole viewer through clearStatus, which also rebuilds the
        // character list.
        public void onNothingSelected(AdapterView<?> parent) {
            clearStatus();
        }
    };

    /**
     * Shared by the rarity and level spinners. Either change reloads the status for the current
     * character, rarity and level.
     */
    private AdapterView.OnItemSelectedListener spinner_OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            updateStatus();
        }
        public void onNothingSelected(AdapterView<?> parent) {
            clearStatus();
        }
    };

    /**
     * Redraws from the shownStatus already loaded, with no database read. updateDisplayStatus
     * reads the checkbox state itself.
     */
    private CompoundButton.OnCheckedChangeListener cbIsWeapon_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
            updateDisplayStatus(isChecked);
        }
    };

    /**
     * Attached by setSpinner to each of the five per-stat spinners. Positions 0, 1 and 2 match the
     * min, base and max items that setSpinner adds, and each picks the matching level 40 Status, a
     * trend icon and a tint: red and down for min, black and flat for base, green and up for max.
     * parent.getId() tells which stat fired, so only that stat's icon and output change.
     */
    private AdapterView.OnItemSelectedListener level1Spinner_OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // These defaults of 0 and null stay only for a position outside 0 to 2. setSpinner
            // always adds exactly three items.
            int imageId = 0;
            Status selectStatus = null;
            int color = 0;
            if(position == 0 )
            {
                imageId = R.drawable.ic_trending_down_black_24dp;
                selectStatus = shownStatus.level40.min;
                color = Color.RED;
            }
            else if(position == 1)
            {
                imageId = R.drawable.ic_trending_flat_black_24dp;
                selectStatus = shownStatus.level40.base;
                color = Color.BLACK;
            }
            else if(position == 2)
            {
                imageId = R.drawable.ic_trending_up_black_24dp;
                selectStatus = shownStatus.level40.max;
                color = Color.GREEN;
            }
            // Example: the attack spinner moved to position 2, with level40.max.atk at 35,
            // weaponAtk at 16 and the weapon box checked, shows 51 in etOutputAtk.
            switch(parent.getId())
            {
                case R.id.etInputAtk:
                {
                    ImageView imgPersonalityAtk = (ImageView) viewFront.findViewById(R.id.imgPersonalityAtk);
                    imgPersonalityAtk.setImageResource(imageId);
                    imgPersonalityAtk.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                    CheckBox cbIsWeapon = (CheckBox) viewFront.findViewById(R.id.cbIsWeapon);
                    boolean isWeapon = cbIsWeapon.isChecked();

                    // The weapon bonus counts only when the box is checked and the level 1 row
                    // supplied a value. Otherwise it adds 0.
                    Integer weaponAtk = 0;
                    if(isWeapon && shownStatus.weaponAtk != null)
                    {
                        weaponAtk = shownStatus.weaponAtk;
                    }

                    TextView etOutputAtk = (TextView) viewFront.findViewById(R.id.etOutputAtk);
                    // Adding an int to the Integer unboxes it, and %s prints the sum as plain
                    // digits.
                    etOutputAtk.setText(String.format("%s", selectStatus.atk + weaponAtk));
                    break;
                }
                case R.id.etInputSpd:
                {
                    ImageView imgPersonalitySpd = (ImageView) viewFront.findViewById(R.id.imgPersonalitySpd);
                    imgPersonalitySpd.setImageResource(imageId);
                    imgPersonalitySpd.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                    CheckBox cbIsWeapon = (CheckBox) viewFront.findViewById(R.id.cbIsWeapon);
                    boolean isWeapon = cbIsWeapon.isChecked();

                    Integer weaponSpd = 0;
                    if(isWeapon && shownStatus.weaponSpd != null)
                    {
                        weaponSpd = shownStatus.weaponSpd;
                    }

                    TextView etOutputSpd = (TextView) viewFront.findViewById(R.id.etOutputSpd);
                    etOutputSpd.setText(String.format("%s", selectStatus.spd + weaponSpd));
                    break;
                }
                // HP takes no weapon bonus, which matches the plusValue of 0 that
                // updateDisplayStatus passes for the HP spinner.
                case R.id.etInputHp:
                {
                    ImageView imgPersonalityHp = (ImageView) viewFront.findViewById(R.id.imgPersonalityHp);
                    imgPersonalityHp.setImageResource(imageId);
                    imgPersonalityHp.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    TextView etOutputHp = (TextView) viewFront.findViewById(R.id.etOutputHp);
                    etOutputHp.setText(String.format("%s", selectStatus.hp));
                    break;
                }
                // Defense follows the same pattern as attack and speed, using weaponDef.
                case R.id.etInputDef:
                {
                    ImageView imgPersonalityDef = (ImageView) viewFront.findViewById(R.id.imgPersonalityDef);
                    imgPersonalityDef.setImageResource(imageId);
                    imgPersonalityDef.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                    CheckBox cbIsWeapon = (CheckBox) viewFront.findViewById(R.id.cbIsWeapon);
                    boolean isWeapon = cbIsWeapon.isChecked();

                    Integer weaponDef = 0;
                    if(isWeapon && shownStatus.weaponDef != null)
                    {
                        weaponDef = shownStatus.weaponDef;
                    }

                    TextView etOutputDef = (TextView) viewFront.findViewById(R.id.etOutputDef);
                    etOutputDef.setText(String.format("%s", selectStatus.def + weaponDef));
                    break;
                }
                // Resistance likewise uses weaponRes.
                case R.id.etInputRes:
                {
                    ImageView imgPersonalityRes = (ImageView) viewFront.findViewById(R.id.imgPersonalityRes);
                    imgPersonalityRes.setImageResource(imageId);
                    imgPersonalityRes.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                    CheckBox cbIsWeapon = (CheckBox) viewFront.findViewById(R.id.cbIsWeapon);
                    boolean isWeapon = cbIsWeapon.isChecked();

                    Integer weaponRes = 0;
                    if(isWeapon && shownStatus.weaponRes != null)
                    {
                        weaponRes = shownStatus.weaponRes;
                    }

                    TextView etOutputRes = (TextView) viewFront.findViewById(R.id.etOutputRes);
                    etOutputRes.setText(String.format("%s", selectStatus.res + weaponRes));
                    break;
                }
            }
        }
        // The selection of these spinners is only set by setSpinner, so nothing needs to happen
        // here.
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Wraps the base context with the language stored by ConfigManager before the service uses it.
     * getString and the inflated layout then use that language, not the device locale.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        String language = new ConfigManager(newBase).getLanguage();
        super.attachBaseContext(SelectLocaleContextWrapper.wrap(newBase, language));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Taken before any window exists, because onCreate runs before the first onStartCommand.
        dpScale = (int)getResources().getDisplayMetrics().density;

        // The Mobile Ads SDK is initialized once per service instance. loadAdmob only sends
        // requests.
        initAdmob();
    }

    /**
     * Uses the application context and the app id from string resources.
     */
    private void initAdmob(){
        MobileAds.initialize(getApplicationContext(), getString(R.string.admob_app_id));
    }

    /**
     * Shows the promotion frame only for non-premium users and returns the premium flag so callers
     * can branch on it. viewFront must already be inflated.
     */
    private boolean isPremiumAndUpdateVisibility(){
        PremiumFunctionManager pfm = new PremiumFunctionManager(this);
        boolean result = pfm.isPremium();

        LinearLayout framePromotion = viewFront.findViewById(R.id.framePromotion);

        if (result == true) {
            framePromotion.setVisibility(View.GONE);
        } else {
            framePromotion.setVisibility(View.VISIBLE);
        }

        return result;
    }

    /**
     * Requests an ad into adView only for non-premium users, with the request built by
     * PersonalizedAdManager. It runs at start and on each return to full width through
     * updateWindowWidth, so every restore asks for a fresh ad.
     */
    private void loadAdmob(){
        PremiumFunctionManager pfm = new PremiumFunctionManager(this);
        if(pfm.isPremium() == true) {
            return;
        }

        AdView mAdView = viewFront.findViewById(R.id.adView);
        PersonalizedAdManager adManager = new PersonalizedAdManager(this);
        AdRequest adRequest = adManager.makeAdRequest();
        mAdView.loadAd(adRequest);
    }

    /**
     * Builds the overlay on the first start only. Its steps run in order: window parameters,
     * inflation, listeners, addView, width, spinners, receiver, damage page, and then foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while the window is up keeps that window, so no second view or receiver is added.
        if(viewFront != null) {
            return super.onStartCommand(intent, flags, startId);
        }
        super.onCreate();
        // The display size is captured once here. The drag and move calculations use this value
        // and never read the display again.
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        displaySize = new Point();
        wm.getDefaultDisplay().getSize(displaySize);

        // Apps on Android O and later must use TYPE_APPLICATION_OVERLAY. Older releases use
        // TYPE_SYSTEM_ALERT. Both use WRAP_CONTENT, so the window takes the width that
        // updateWindowWidth gives mainFrame, and TRANSLUCENT allows transparent areas.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    LAYOUT_PARAMS_FLAGS_DEFAULT,
                    PixelFormat.TRANSLUCENT);
        }else{
            //noinspection deprecation
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    LAYOUT_PARAMS_FLAGS_DEFAULT,
                    PixelFormat.TRANSLUCENT);
        }

        // カスタムビューの指定
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflated with no parent, so the root gets its window layout from params when it is
        // added.
        viewFront = layoutInflater.inflate(R.layout.activity_main, null);

        // Both calls look up views inside viewFront, so they must follow inflation. They run
        // before the window is shown.
        isPremiumAndUpdateVisibility();
        loadAdmob();

        // The two page buttons make exactly one of the status page and the damage page visible
        // after each click.
        Button btnMoveStatusCalculator = (Button)viewFront.findViewById(R.id.btnMoveStatusCalculator);
        btnMoveStatusCalculator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout statusCalculatePage = (LinearLayout)viewFront.findViewById(R.id.statusCalculatePage);
                LinearLayout damageCalculatePage = (LinearLayout)viewFront.findViewById(R.id.damageCalculatePage);

                damageCalculatePage.setVisibility(LinearLayout.GONE);
                statusCalculatePage.setVisibility(LinearLayout.VISIBLE);
            }
        });

        Button btnMoveDamageCalculator = (Button)viewFront.findViewById(R.id.btnMoveDamageCalculator);
        btnMoveDamageCalculator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout statusCalculatePage = (LinearLayout)viewFront.findViewById(R.id.statusCalculatePage);
                LinearLayout damageCalculatePage = (LinearLayout)viewFront.findViewById(R.id.damageCalculatePage);

                statusCalculatePage.setVisibility(LinearLayout.GONE);
                damageCalculatePage.setVisibility(LinearLayout.VISIBLE);
            }
        });

        // The title bar serves as the drag handle for the whole window.
        LinearLayout titleBar = (LinearLayout)viewFront.findViewById(R.id.titleBar);
        // The empty click listener makes the title bar clickable. A clickable view consumes
        // ACTION_DOWN in onTouchEvent, so the MOVE and UP events keep reaching the touch listener
        // below even though that listener returns false.
        titleBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });
        // Raw coordinates are screen-absolute, so the window moves to wherever the finger is, not
        // by how far it moved.
        titleBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                int x = (int) motionEvent.getRawX();
                int y = (int) motionEvent.getRawY();

                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    isLongClick = true;
                }
                else if(motionEvent.getAction() == MotionEvent.ACTION_MOVE){
                    if(isLongClick) {
                        // Subtracting half the display size measures the position from the screen
                        // center. Example: on a 1080 by 1920 display, a finger at raw (900, 400)
                        // gives params (360, -560), and a finger at the exact center gives (0, 0).
                        x -= displaySize.x / 2;
                        y -= displaySize.y / 2;
                        params.x = x;
                        params.y = y;
                        wm.updateViewLayout(viewFront, params);
                    }
                }
                else if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                    if(isLongClick) {

                    }

                    isLongClick = false;
                }
                // Returning false lets the title bar's own touch handling run as well.
                return false;
            }
        });

        // viewの追加
        wm.addView(viewFront, params);

        // viewの更新
        updateWindowWidth(true);

        // ImageButtonの設定
        setViewActions();

        // The field must be set before updateRaritySpinner, which reads its selected item. The
        // listener is attached before the adapter is set so the first selection is handled.
        characterSpinner = (Spinner)viewFront.findViewById(R.id.spiCharacter);
        characterSpinner.setOnItemSelectedListener(characterSpinner_OnItemSelectedListener);
        // The new list starts with the empty entry whose key is 0, so no character is chosen at
        // start.
        updateCharacterSpinner();

        raritySpinner = (Spinner)viewFront.findViewById(R.id.spiRarity);
        raritySpinner.setOnItemSelectedListener(spinner_OnItemSelectedListener);
        // With the key 0 entry selected, this produces an empty rarity list.
        updateRaritySpinner();

        // The level spinner keeps the entries from the layout. updateStatus reads the selected
        // entry as a String and parses it as an integer.
        levelSpinner = (Spinner)viewFront.findViewById(R.id.spiLevel);
        levelSpinner.setOnItemSelectedListener(spinner_OnItemSelectedListener);

        CheckBox cbIsWeapon = (CheckBox)viewFront.findViewById(R.id.cbIsWeapon);
        cbIsWeapon.setOnCheckedChangeListener(cbIsWeapon_OnCheckedChangeListener);

        // Both title bar icons are tinted white with SRC_IN, which keeps their shape and replaces
        // their color.
        ImageButton ibtnMoreMenu = (ImageButton)viewFront.findViewById(R.id.ibtnMoreMenu);
        ibtnMoreMenu.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        ImageButton ibtnMinimize = (ImageButton)viewFront.findViewById(R.id.ibtnMinimize);
        ibtnMinimize.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // ホームキーを受信するレシーバーを登録する
        homeButtonReceiver = new HomeButtonReceive();
        // ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when, among other cases, the user presses Home.
        // The receiver then shrinks the overlay. It is registered only on this first pass, because
        // later starts return early, and onDestroy unregisters it.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeButtonReceiver, iFilter);

        // Wires the damage page. The window has already been added, but these listeners only look
        // up views inside viewFront.
        initCalculateDamagePage();

        // Keeps the service in the foreground for as long as the overlay is shown. startId is at
        // least 1, and startForeground needs a non-zero id. From Android O onward the
        // notification needs a channel, and on every release a small icon.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW posts the ongoing notification without sound.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_minimize)
                .setContentTitle(getString(R.string.app_name))
                .build();
        startForeground(startId, notification);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Gives all three number fields the focus-flag listeners, fills the advantage spinner and
     * wires the mode checkbox and the calculate and clear buttons.
     */
    private void initCalculateDamagePage(){
        EditText etInputDamageAtk = (EditText)viewFront.findViewById(R.id.etInputDamageAtk);
        etInputDamageAtk.setOnTouchListener(editText_OnTouchListener);
        etInputDamageAtk.setOnFocusChangeListener(editText_OnFocusChangeListener);

        EditText etInputDamageDefence = (EditText)viewFront.findViewById(R.id.etInputDamageDefence);
        etInputDamageDefence.setOnTouchListener(editText_OnTouchListener);
        etInputDamageDefence.setOnFocusChangeListener(editText_OnFocusChangeListener);

    	EditText edInputDamage = (EditText)viewFront.findViewById(R.id.edInputDamage);
        edInputDamage.setOnTouchListener(editText_OnTouchListener);
        edInputDamage.setOnFocusChangeListener(editText_OnFocusChangeListener);

        Spinner advantageSpinner = (Spinner)viewFront.findViewById(R.id.spiAdvantage);
        List<KeyValuePair> list = new ArrayList<>();
        // Each key is the enum ordinal, and the calculate handlers turn it back with
        // values()[key]. The display order can change freely as long as each key stays the ordinal
        // of its own constant.
        list.add(new KeyValuePair(DamageCalculator.Advantage.Normal.ordinal(),
                getString(R.string.txt_calc_damage_advantage_normal)));
	    list.add(new KeyValuePair(DamageCalculator.Advantage.Good.ordinal(), 
	    		getString(R.string.txt_calc_damage_advantage_good)));
	    list.add(new KeyValuePair(DamageCalculator.Advantage.Bad.ordinal(), 
	    		getString(R.string.txt_calc_damage_advantage_bad)));
        KeyValuePairArrayAdapter adapter = 
        		new KeyValuePairArrayAdapter(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        advantageSpinner.setAdapter(adapter);

        // Switches between forward mode, with attack in and damage out, and reverse mode, with
        // damage in and attack out. It then empties all four of those fields so a result from one
        // mode never shows in the other. Defense and the modifier checkboxes keep their values.
        CheckBox cbReverseCalc = (CheckBox)viewFront.findViewById(R.id.cbIsReverseCalc);
        cbReverseCalc.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked){
                            EditText edInputDamage = (EditText)viewFront.findViewById(R.id.edInputDamage);
                            edInputDamage.setVisibility(EditText.VISIBLE);

                            TextView txtCalculatedAttack = (TextView)viewFront.findViewById(R.id.txtCalculatedAttack);
                            txtCalculatedAttack.setVisibility(TextView.VISIBLE);

                            EditText etInputDamageAtk = (EditText)viewFront.findViewById(R.id.etInputDamageAtk);
                            etInputDamageAtk.setVisibility(EditText.GONE);

                            TextView txtCalculatedDamage = (TextView)viewFront.findViewById(R.id.txtCalculatedDamage);
                            txtCalculatedDamage.setVisibility(TextView.GONE);
                        }
                        else{
                            EditText edInputDamage = (EditText)viewFront.findViewById(R.id.edInputDamage);
                            edInputDamage.setVisibility(EditText.GONE);

                            TextView txtCalculatedAttack = (TextView)viewFront.findViewById(R.id.txtCalculatedAttack);
                            txtCalculatedAttack.setVisibility(TextView.GONE);

                            EditText etInputDamageAtk = (EditText)viewFront.findViewById(R.id.etInputDamageAtk);
                            etInputDamageAtk.setVisibility(EditText.VISIBLE);

                            TextView txtCalculatedDamage = (TextView)viewFront.findViewById(R.id.txtCalculatedDamage);
                            txtCalculatedDamage.setVisibility(TextView.VISIBLE);
                        }

                        EditText edInputDamage = (EditText)viewFront.findViewById(R.id.edInputDamage);
                        edInputDamage.setText(null);
                        TextView txtCalculatedAttack = (TextView)viewFront.findViewById(R.id.txtCalculatedAttack);
                        txtCalculatedAttack.setText(null);
                        EditText etInputDamageAtk = (EditText)viewFront.findViewById(R.id.etInputDamageAtk);
                        etInputDamageAtk.setText(null);
                        TextView txtCalculatedDamage = (TextView)viewFront.findViewById(R.id.txtCalculatedDamage);
                        txtCalculatedDamage.setText(null);
                    }
                }
        );

        // Uses the reverse checkbox at click time to choose the calculation.
        Button btnCalcDamage = (Button)viewFront.findViewById(R.id.btnCalcDamage);
        btnCalcDamage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cbReverseCalc = (CheckBox)viewFront.findViewById(R.id.cbIsReverseCalc);
                if(cbReverseCalc.isChecked()){
                    btnCalcForReverseCalc();
                }
                else{
                    // Any exception in reading, converting or calculating, such as one from
                    // NUtil.toInt_notNull, ends in the catch below, which shows the error string
                    // in place of a damage value.
                    try {
                        EditText etInputDamageAtk = (EditText) viewFront.findViewById(R.id.etInputDamageAtk);
                        int atk = NUtil.toInt_notNull(etInputDamageAtk.getText());

                        EditText etInputDamageDefence = (EditText) viewFront.findViewById(R.id.etInputDamageDefence);
                        int defence = NUtil.toInt_notNull(etInputDamageDefence.getText());

                        CheckBox cbIsCritical = (CheckBox) viewFront.findViewById(R.id.cbIsCritical);
                        boolean isCritical = cbIsCritical.isChecked();

                        CheckBox cbIsStaff = (CheckBox) viewFront.findViewById(R.id.cbIsStaff);
                        boolean isStaff = cbIsStaff.isChecked();

                        CheckBox cbIsTriangleAdept = (CheckBox) viewFront.findViewById(R.id.cbIsTriangleAdept);
                        boolean isTriangleAdept = cbIsTriangleAdept.isChecked();

                        CheckBox cbIsDefensiveTerrain = (CheckBox) viewFront.findViewById(R.id.cbIsDefensiveTerrain);
                        boolean isDefensiveTerrain = cbIsDefensiveTerrain.isChecked();

                        Spinner advantageSpinner = (Spinner) viewFront.findViewById(R.id.spiAdvantage);
                        KeyValuePair selectedAdvantage = (KeyValuePair) advantageSpinner.getSelectedItem();
                        int advantageOrdinal = selectedAdvantage.getKey();
                        DamageCalculator.Advantage[] values = DamageCalculator.Advantage.values();
                        // The key stored in initCalculateDamagePage is the ordinal, so indexing
                        // values() gives back the chosen Advantage.
                        DamageCalculator.Advantage advantage = values[advantageOrdinal];

                        // The argument order is atk, defence, advantage, isTriangleAdept, isStaff,
                        // isCritical, isDefensiveTerrain, and calculateAttack in
                        // btnCalcForReverseCalc takes the same order.
                        int damage = DamageCalculator.calculateDamage(atk, defence, advantage, isTriangleAdept, isStaff, isCritical, isDefensiveTerrain);
                        TextView txtCalculatedDamage = (TextView) viewFront.findViewById(R.id.txtCalculatedDamage);
                        txtCalculatedDamage.setText(Integer.toString(damage));
                    } catch (Exception e) {
                        TextView txtCalculatedDamage = (TextView) viewFront.findViewById(R.id.txtCalculatedDamage);
                        txtCalculatedDamage.setText(getString(R.string.txt_calc_damage_error));
                    }
                }
            }
        });

        // Resets every input, output and modifier. The advantage spinner goes back to position 0,
        // the first item added, which is Normal. The reverse checkbox is left alone, so the
        // current mode stays.
        Button btnClearDamage = (Button)viewFront.findViewById(R.id.btnClearDamage);
        btnClearDamage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edInputDamage = (EditText)viewFront.findViewById(R.id.edInputDamage);
                edInputDamage.setText(null);
                TextView txtCalculatedAttack = (TextView)viewFront.findViewById(R.id.txtCalculatedAttack);
                txtCalculatedAttack.setText(null);
                EditText etInputDamageAtk = (EditText)viewFront.findViewById(R.id.etInputDamageAtk);
                etInputDamageAtk.setText(null);
                EditText etInputDamageDefence = (EditText)viewFront.findViewById(R.id.etInputDamageDefence);
                etInputDamageDefence.setText(null);
                TextView txtCalculatedDamage = (TextView)viewFront.findViewById(R.id.txtCalculatedDamage);
                txtCalculatedDamage.setText(null);
                CheckBox cbIsCritical = (CheckBox) viewFront.findViewById(R.id.cbIsCritical);
                cbIsCritical.setChecked(false);
                CheckBox cbIsStaff = (CheckBox) viewFront.findViewById(R.id.cbIsStaff);
                cbIsStaff.setChecked(false);
                CheckBox cbIsTriangleAdept = (CheckBox) viewFront.findViewById(R.id.cbIsTriangleAdept);
                cbIsTriangleAdept.setChecked(false);
                CheckBox cbIsDefensiveTerrain = (CheckBox) viewFront.findViewById(R.id.cbIsDefensiveTerrain);
                cbIsDefensiveTerrain.setChecked(false);
                Spinner advantageSpinner = (Spinner)viewFront.findViewById(R.id.spiAdvantage);
                advantageSpinner.setSelection(0);
            }
        });
    }
    
    /**
     * Reverse of the forward path: it reads the required damage in place of attack, calls
     * DamageCalculator.calculateAttack with the same modifiers, and writes either the attack or
     * the error string to txtCalculatedAttack.
     */
    public void btnCalcForReverseCalc(){
        try{
            EditText edInputDamage = (EditText)viewFront.findViewById(R.id.edInputDamage);
            // A conversion failure here, like any later one, goes to the catch at the end.
            int requireDamage = NUtil.toInt_notNull(edInputDamage.getText());

            EditText etInputDamageDefence = (EditText)viewFront.findViewById(R.id.etInputDamageDefence);
            int defence = NUtil.toInt_notNull(etInputDamageDefence.getText());

            CheckBox cbIsCritical = (CheckBox) viewFront.findViewById(R.id.cbIsCritical);
            boolean isCritical = cbIsCritical.isChecked();

            CheckBox cbIsStaff = (CheckBox) viewFront.findViewById(R.id.cbIsStaff);
            boolean isStaff = cbIsStaff.isChecked();

            CheckBox cbIsTriangleAdept = (CheckBox) viewFront.findViewById(R.id.cbIsTriangleAdept);
            boolean isTriangleAdept = cbIsTriangleAdept.isChecked();

            CheckBox cbIsDefensiveTerrain = (CheckBox) viewFront.findViewById(R.id.cbIsDefensiveTerrain);
            boolean isDefensiveTerrain = cbIsDefensiveTerrain.isChecked();

            Spinner advantageSpinner = (Spinner) viewFront.findViewById(R.id.spiAdvantage);
            KeyValuePair selectedAdvantage = (KeyValuePair)advantageSpinner.getSelectedItem();
            int advantageOrdinal = selectedAdvantage.getKey();
            DamageCalculator.Advantage[] values = DamageCalculator.Advantage.values();
            DamageCalculator.Advantage advantage = values[advantageOrdinal];

            int atk = DamageCalculator.calculateAttack(requireDamage, defence, advantage, isTriangleAdept, isStaff, isCritical, isDefensiveTerrain);
            TextView txtCalculatedAttack = (TextView)viewFront.findViewById(R.id.txtCalculatedAttack);
            txtCalculatedAttack.setText(Integer.toString(atk));

        }catch(Exception e){
            TextView txtCalculatedAttack = (TextView)viewFront.findViewById(R.id.txtCalculatedAttack);
            txtCalculatedAttack.setText(getString(R.string.txt_calc_damage_error));
        }
    }

    /**
     * 指定した表示モードのウィンドウ幅に更新する。
     * <br />mainFrameの幅とtxtTitleの表示を変更する。
     * @param isShowMainContents trueは不透過モードが表示中。falseは透過モードが表示中
     */
    private void updateWindowWidth(boolean isShowMainContents) {
        // Sets the width of mainFrame to the chosen mode's width in pixels, which the WRAP_CONTENT
        // window then follows.
        LinearLayout mainFrame = (LinearLayout)viewFront.findViewById(R.id.mainFrame);
        ViewGroup.LayoutParams mainFrameLayoutParams = mainFrame.getLayoutParams();

        final int mainContentsModeWidthDp = 320;
        final int mainContentsModeTitleSp = 18;
        final int transparentModeWidthDp = 84;
        final int transparentModeTitleSp = 12;

        // NUtil.dpToPx converts the 320 dp and 84 dp widths for the current display.
        final int mainContentsModeWindowWidthPx = NUtil.dpToPx(getApplicationContext(), mainContentsModeWidthDp);
        final int transparentModeWindowWidthPx = NUtil.dpToPx(getApplicationContext(), transparentModeWidthDp);

        if (isShowMainContents) {
            mainFrameLayoutParams.width = mainContentsModeWindowWidthPx;
            TextView txtTitle = (TextView)viewFront.findViewById(R.id.txtTitle);
            // テキストのサイズはDIPで設定する
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mainContentsModeTitleSp);
            // Full mode shows the title on one line at 18 and asks for a new ad.
            txtTitle.setText("FEH Tools");
            loadAdmob();
        } else {
            mainFrameLayoutParams.width = transparentModeWindowWidthPx;
            TextView txtTitle = (TextView)viewFront.findViewById(R.id.txtTitle);
            // テキストのサイズはDIPで設定する
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, transparentModeTitleSp);
            // The narrow 84 dp mode splits the title over two lines at 12 so it fits.
            txtTitle.setText(" FEH\nTools");
        }

        mainFrame.setLayoutParams(mainFrameLayoutParams);
        wm.updateViewLayout(mainFrame, params);
    }

    /**
     * Shows or hides the row of page tab buttons. Only the minimize paths call it.
     */
    private void updateTabButtonVisible(int visibility) {
        LinearLayout frameTabBtn = (LinearLayout)viewFront.findViewById(R.id.frameTabBtn);
        frameTabBtn.setVisibility(visibility);
    }
    
    /**
     * Rebuilds the character list from the database with the current icon filter. It runs at
     * start, on each filter button click and from clearStatus, and the new adapter replaces the
     * previous selection.
     */
    private void updateCharacterSpinner(){
    	List<KeyValuePair> list = getSpinnerData();
        KeyValuePairArrayAdapter adapter = 
        		new KeyValuePairArrayAdapter(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        characterSpinner.setAdapter(adapter);
    }

    /**
     * Reads the display names in the configured language, always with an empty entry at the front.
     */
    private List<KeyValuePair> getSpinnerData(){

        // 言語判定
        boolean isLangJp = false;
        String language = new ConfigManager(getApplicationContext()).getLanguage();
        // new Locale(language) holds only a language code. Example: "ja" equals Locale.JAPANESE
        // and picks the name_short_jp column, while "en" picks name_short_en.
        Locale locale = new Locale(language);
        if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
            isLangJp = true;
        }

        // Shape of the query: SELECT id and a name column FROM character JOIN icon, then any
        // filter phrase, then ORDER BY that name column. The filter phrase is appended as is, so
        // it must carry its own leading space and keyword.
        StringBuilder sql = new StringBuilder();
        if(isLangJp) {
            sql.append(" SELECT id, name_short_jp");
        }else{
            sql.append(" SELECT id, name_short_en");
        }
        sql.append(" FROM character");
        sql.append(" JOIN icon ON character.icon_id = icon.icon_id");
        // With no icon selected no phrase is added, and every character joined to an icon is
        // listed.
        if(iconFilterEx.count() > 0){
            String where = iconFilterEx.createSqlWherePhrase();
            if(where != null && !where.equals("")){
                sql.append(where);
            }
        }
        if(isLangJp) {
            sql.append(" ORDER BY name_short_jp");
        }else{
            sql.append(" ORDER BY name_short_en");
        }

        List<KeyValuePair> list = new ArrayList<KeyValuePair>();
        // 空のやつを先頭に追加
        list.add(new KeyValuePair(0, ""));
        DbHelper helper = new DbHelper(this);
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            Cursor cursor = db.rawQuery(sql.toString(), null);
            // getCount gives the row count, and moveToPosition steps through each row, reading
            // column 0 as the id and column 1 as the name.
            cursor.moveToFirst();
            try {
                int cnt = cursor.getCount();
                if(cnt == 0){
                    showEmptyCharacterMessage();
                }

                for (int i = 0; i < cnt; i++) {
                    cursor.moveToPosition(i);
                    list.add(new KeyValuePair(cursor.getInt(0), cursor.getString(1)));
                }
            } finally {
                // The cursor and then the database are closed in finally blocks, so both close
                // even when the query or a read throws.
                cursor.close();
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return list;
    }

    /**
     * Example: with the empty entry selected the key is 0, the list stays empty, and
     * raritySpinner.getSelectedItem() later returns null. updateStatus turns that into a null
     * rarity, and getStatus then returns an empty status.
     */
    private void updateRaritySpinner(){
        KeyValuePair selectObj = (KeyValuePair)characterSpinner.getSelectedItem();
        int characterId = selectObj.getKey();

        List<KeyValuePair> list = new ArrayList<>();
        if(characterId != 0) {
            list = getRaritySpinnerList(characterId);
        }

        KeyValuePairArrayAdapter adapter =
                new KeyValuePairArrayAdapter(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        raritySpinner.setAdapter(adapter);
    }

    /**
     * Lists each rarity that has a level 1 row for the character, highest first. A row with rarity
     * 5 becomes key 5 with the label ☆5.
     */
    private List<KeyValuePair> getRaritySpinnerList(Integer characterId) {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT rarity");
        sql.append(" FROM lv1_base_status");
        sql.append(" WHERE id = " + characterId.toString());
        sql.append(" ORDER BY rarity DESC");

        List<KeyValuePair> list = new ArrayList<>();
        DbHelper helper = new DbHelper(this);
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            Cursor cursor = db.rawQuery(sql.toString(), null);
            cursor.moveToFirst();
            try {
                int cnt = cursor.getCount();
                for (int i = 0; i < cnt; i++) {
                    cursor.moveToPosition(i);
                    int rarity = cursor.getInt(0);
                    // The key carries the number itself, which updateStatus passes on to
                    // getStatus.
                    list.add(new KeyValuePair(rarity, "☆" + Integer.toString(rarity)));
                }
            } finally {
                cursor.close();
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return list;
    }

    /**
     * Writes the level 40 base values to the five outputs with no weapon bonus. A null Status
     * blanks all five instead.
     */
    private void updateLevel40Status(Status selectStatus){

        if(selectStatus != null)
        {
            TextView etOutputHp = (TextView)viewFront.findViewById(R.id.etOutputHp);
            etOutputHp.setText(String.format("%s", selectStatus.hp));

            TextView etOutputAtk = (TextView)viewFront.findViewById(R.id.etOutputAtk);
            etOutputAtk.setText(String.format("%s", selectStatus.atk));

            TextView etOutputSpd = (TextView)viewFront.findViewById(R.id.etOutputSpd);
            etOutputSpd.setText(String.format("%s", selectStatus.spd));

            TextView etOutputDef = (TextView)viewFront.findViewById(R.id.etOutputDef);
            etOutputDef.setText(String.format("%s", selectStatus.def));

            TextView etOutputRes = (TextView)viewFront.findViewById(R.id.etOutputRes);
            etOutputRes.setText(String.format("%s", selectStatus.res));
        }
        else
        {
            ((TextView)viewFront.findViewById(R.id.etOutputHp)).setText("");
            ((TextView)viewFront.findViewById(R.id.etOutputAtk)).setText("");
            ((TextView)viewFront.findViewById(R.id.etOutputSpd)).setText("");
            ((TextView)viewFront.findViewById(R.id.etOutputDef)).setText("");
            ((TextView)viewFront.findViewById(R.id.etOutputRes)).setText("");
        }
    }

    /**
     * The checks for null cover a service destroyed before any start built the window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(iconFilterEx != null) {
            // The filter instance is shared, so clearing it makes the next start list every
            // character.
            iconFilterEx.clear();
        }

        if(homeButtonReceiver != null) {
            // レシーバの削除
            unregisterReceiver(homeButtonReceiver);
        }

        if(wm != null) {
            // windowから削除
            wm.removeView(viewFront);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    /**
     * スピナーとステータスをクリアする
     */
    public void clearStatus()
    {
        // Rebuilds the character list with the current filter, selects the empty entry and resets
        // shownStatus, then redraws through updateDisplayStatus.
        updateCharacterSpinner();
        characterSpinner.setSelection(0);
        shownStatus = new CharacterStatusAll();
        CheckBox cbIsWeapon = (CheckBox)viewFront.findViewById(R.id.cbIsWeapon);
        boolean isWeapon = cbIsWeapon.isChecked();
        updateDisplayStatus(isWeapon);
    }

    /**
     * Resource id 0 removes the image from each of the five trend icons.
     */
    private void clearPersonalityImage() {
        int imageId = 0;

        ImageView imgPersonalityHp = (ImageView) viewFront.findViewById(R.id.imgPersonalityHp);
        imgPersonalityHp.setImageResource(imageId);

        ImageView imgPersonalityAtk = (ImageView) viewFront.findViewById(R.id.imgPersonalityAtk);
        imgPersonalityAtk.setImageResource(imageId);

        ImageView imgPersonalitySpd = (ImageView) viewFront.findViewById(R.id.imgPersonalitySpd);
        imgPersonalitySpd.setImageResource(imageId);

        ImageView imgPersonalityDef = (ImageView) viewFront.findViewById(R.id.imgPersonalityDef);
        imgPersonalityDef.setImageResource(imageId);

        ImageView imgPersonalityRes = (ImageView) viewFront.findViewById(R.id.imgPersonalityRes);
        imgPersonalityRes.setImageResource(imageId);
    }

    private void showEmptyCharacterMessage(){
    }

    private void showEmptyStatusMessage(){
    }
    /**
     * Puts an empty adapter on a stat spinner so it shows no value.
     */
    private void clearSpinner(int id){
        // スピナーの初期化
        Spinner spinner = (Spinner)viewFront.findViewById(id);
        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }
    /**
     * Adds three items: min, base and max, each plus the bonus, then selects the middle one.
     * Example: min 15, base 17, max 19 with a plusValue of 16 gives 31, 33 and 35 with 33
     * selected. The order must match the position mapping in level1Spinner_OnItemSelectedListener.
     */
    private void setSpinner(int id, int min, int base, int max, int plusValue){
        // スピナーの初期化
        Spinner spinner = (Spinner)viewFront.findViewById(id);
        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, R.layout.status);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.add(min + plusValue);
        adapter.add(base + plusValue);
        adapter.add(max + plusValue);

        spinner.setAdapter(adapter);
        spinner.setSelection(1);

        // スピナーの選択変更イベント
        spinner.setOnItemSelectedListener(level1Spinner_OnItemSelectedListener);
    }

    /**
     * Builds the weapon checkbox label from shownStatus and feeds it into the format string from
     * resources. Attack is always shown, and speed, defense and resistance only when they are
     * non-zero.
     */
    private void updateCheckboxIsWeaponMsg() {
        CheckBox cbIsWeapon = (CheckBox)viewFront.findViewById(R.id.cbIsWeapon);

        String format = getString(R.string.txt_is_weapon_str_format);

        // A missing attack value shows as A+0.
        String weaponAtkStr = "0";
        if(shownStatus != null && shownStatus.weaponAtk != null)
        {
            weaponAtkStr = shownStatus.weaponAtk.toString();
        }

        String weaponSpdStr = "";
        if(shownStatus != null && shownStatus.weaponSpd != null && shownStatus.weaponSpd != 0)
        {
            if(shownStatus.weaponSpd > 0) {
                weaponSpdStr = " S+" + shownStatus.weaponSpd.toString();
            } else {
                // A negative value already carries its minus sign from toString, so only the
                // letter goes in front. Example: a weaponSpd of -3 gives " S-3", and a weaponRes
                // of 2 gives " R+2".
                weaponSpdStr = " S" + shownStatus.weaponSpd.toString();
            }
        }

        String weaponDefStr = "";
        if(shownStatus != null && shownStatus.weaponDef != null && shownStatus.weaponDef != 0)
        {
            if(shownStatus.weaponDef > 0) {
                weaponDefStr = " D+" + shownStatus.weaponDef.toString();
            } else {
                weaponDefStr = " D" + shownStatus.weaponDef.toString();
            }
        }

        String weaponResStr = "";
        if(shownStatus != null && shownStatus.weaponRes != null && shownStatus.weaponRes != 0)
        {
            if(shownStatus.weaponRes > 0) {
                weaponResStr = " R+" + shownStatus.weaponRes.toString();
            } else {
                weaponResStr = " R" + shownStatus.weaponRes.toString();
            }
        }

        // Example: attack 14, speed -3, no defense and resistance 2 give "A+14 S-3 R+2" as the
        // argument to the format.
        String weapon = String.format(format, "A+" + weaponAtkStr + weaponSpdStr + weaponDefStr + weaponResStr);
        cbIsWeapon.setText(weapon);
    }

    /**
     * ステータス選択表示を更新
     */
    public void updateDisplayStatus(boolean isWeapon){
        // Clears every part of the display only when neither the level 1 base nor the level 40
        // base was loaded. Otherwise it rebuilds from whatever shownStatus holds.
        if(shownStatus.level1.base == null && shownStatus.level40.base == null)
        {
            clearSpinner(R.id.etInputHp);
            clearSpinner(R.id.etInputAtk);
            clearSpinner(R.id.etInputSpd);
            clearSpinner(R.id.etInputDef);
            clearSpinner(R.id.etInputRes);

            ((TextView)viewFront.findViewById(R.id.etOutputHp)).setText("");
            ((TextView)viewFront.findViewById(R.id.etOutputAtk)).setText("");
            ((TextView)viewFront.findViewById(R.id.etOutputSpd)).setText("");
            ((TextView)viewFront.findViewById(R.id.etOutputDef)).setText("");
            ((TextView)viewFront.findViewById(R.id.etOutputRes)).setText("");

            clearPersonalityImage();

            updateCheckboxIsWeaponMsg();
        }
        else{
            // The five stat spinners are rebuilt only when level 1 data exists. The bonuses come
            // from the checkbox read here, and HP always gets 0.
            if (shownStatus.level1.base != null) {
                StatusContainerEx level1 = shownStatus.level1;
                CheckBox cbIsWeapon = (CheckBox) viewFront.findViewById(R.id.cbIsWeapon);
                boolean isWeaponChecked = cbIsWeapon.isChecked();
                int atk = 0;
                int spd = 0;
                int def = 0;
                int res = 0;
                if (isWeaponChecked && shownStatus.weaponAtk != null) {
                    atk = shownStatus.weaponAtk;
                }
                if (isWeaponChecked && shownStatus.weaponSpd != null) {
                    spd = shownStatus.weaponSpd;
                }
                if (isWeaponChecked && shownStatus.weaponDef != null) {
                    def = shownStatus.weaponDef;
                }
                if (isWeaponChecked && shownStatus.weaponRes != null) {
                    res = shownStatus.weaponRes;
                }
                setSpinner(R.id.etInputHp, level1.min.hp, level1.base.hp, level1.max.hp, 0);
                setSpinner(R.id.etInputAtk, level1.min.atk, level1.base.atk, level1.max.atk, atk);
                setSpinner(R.id.etInputSpd, level1.min.spd, level1.base.spd, level1.max.spd, spd);
                setSpinner(R.id.etInputDef, level1.min.def, level1.base.def, level1.max.def, def);
                setSpinner(R.id.etInputRes, level1.min.res, level1.base.res, level1.max.res, res);
            }
            // The level 40 base may still be null here, and updateLevel40Status then blanks the
            // outputs.
            updateLevel40Status(shownStatus.level40.base);
            updateCheckboxIsWeaponMsg();
        }
    }
    
    /**
     * True only when a row exists and is_only_base_status is 1. No row, or any other value, gives
     * false.
     */
    private boolean getIsBaseOnly(Integer characterId){
        boolean isBaseOnly = false;

        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT is_only_base_status");
        sql.append(" FROM character");
        sql.append(" WHERE id = " + characterId.toString());
        DbHelper helper = new DbHelper(this);
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            Cursor cursor = db.rawQuery(sql.toString(), null);
            cursor.moveToFirst();
            try {
                int cnt = cursor.getCount();
                if(cnt > 0) {
                    // moveToFirst has already placed the cursor on the only row read, so column 0
                    // can be read without another move.
                    if (cursor.getInt(0) == 1) {
                        isBaseOnly = true;
                    }
                }
            } finally {
                cursor.close();
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return isBaseOnly;
    }
    
    /**
     * Characters with base status only get all five stat spinners disabled, so min and max can't
     * be picked. Their items and selection stay as they are.
     */
    private void updateLevel1StatusEnabled(boolean isBaseOnly){
        boolean isEnabled = true;
        if(isBaseOnly){
            isEnabled = false;
        }
        Spinner etInputHp = (Spinner)viewFront.findViewById(R.id.etInputHp);
        etInputHp.setEnabled(isEnabled);
        Spinner etInputAtk = (Spinner)viewFront.findViewById(R.id.etInputAtk);
        etInputAtk.setEnabled(isEnabled);
        Spinner etInputSpd = (Spinner)viewFront.findViewById(R.id.etInputSpd);
        etInputSpd.setEnabled(isEnabled);
        Spinner etInputDef = (Spinner)viewFront.findViewById(R.id.etInputDef);
        etInputDef.setEnabled(isEnabled);
        Spinner etInputRes = (Spinner)viewFront.findViewById(R.id.etInputRes);
        etInputRes.setEnabled(isEnabled);
    }

    /**
     * Taken from the first label this method colors, before any color change, and then used to
     * restore every label. This assumes the five labels share one default color.
     */
    private ColorStateList defaultTextColor = null;

    /**
     * A null growth restores the default color. GrowthCalculator.isGood with 5 gives green, isBad
     * with 5 gives red, and any other value restores the default.
     */
    public void updateStatusTitleColor(@IdRes int id, Integer growth){
        TextView tv = (TextView)viewFront.findViewById(id);

        if(defaultTextColor == null){
            defaultTextColor = tv.getTextColors();
        }

        if(growth == null){
            tv.setTextColor(defaultTextColor);
        }
        else if(GrowthCalculator.isGood(growth, 5)) {
            tv.setTextColor(ContextCompat.getColor(this, R.color.fehTypeGreen));
        } else if(GrowthCalculator.isBad(growth, 5)) {
            tv.setTextColor(ContextCompat.getColor(this, R.color.fehTypeRed));
        } else {
            tv.setTextColor(defaultTextColor);
        }
    }

    /**
     * Runs even for the empty entry, key 0. selectGrowth never returns null, so the five calls
     * below always have a Status to read.
     */
    public void updateStatusTitle(){
        KeyValuePair selectedCharacterItem = (KeyValuePair) characterSpinner.getSelectedItem();
        Integer characterId = selectedCharacterItem.getKey();

        Status growthStatus = selectGrowth(characterId);

        updateStatusTitleColor(R.id.tvStatusHp, growthStatus.hp);
        updateStatusTitleColor(R.id.tvStatusAtk, growthStatus.atk);
        updateStatusTitleColor(R.id.tvStatusSpd, growthStatus.spd);
        updateStatusTitleColor(R.id.tvStatusDef, growthStatus.def);
        updateStatusTitleColor(R.id.tvStatusRes, growthStatus.res);
    }

    /**
     * 出力ステータスを更新
     */
    public void updateStatus(){
        // Works in this order: base-only state, level, skill flag, a reload into shownStatus, then
        // a redraw. A null rarity selection passes null on, and getStatus returns an empty status
        // for it.
        KeyValuePair selectedCharacterItem = (KeyValuePair)characterSpinner.getSelectedItem();
        Integer characterId = selectedCharacterItem.getKey();

        KeyValuePair selectedRarityItem = (KeyValuePair)raritySpinner.getSelectedItem();
        Integer rarity = null;
        if(selectedRarityItem != null) {
            rarity = selectedRarityItem.getKey();
        }

        boolean isBaseOnly = getIsBaseOnly(characterId);
        updateLevel1StatusEnabled(isBaseOnly);

        Spinner spiLevel = (Spinner)viewFront.findViewById(R.id.spiLevel);
        String levelStr = (String) spiLevel.getSelectedItem();
        // The selected level entry must be a String of digits. Otherwise the cast or parseInt
        // throws here.
        Integer level = Integer.parseInt(levelStr);

        CheckBox cbIsSkill = (CheckBox)viewFront.findViewById(R.id.cbIsSkill);
        boolean isSkill = cbIsSkill.isChecked();

        shownStatus = getStatus(characterId, rarity, level, isSkill);

        // ステータス表示更新
        CheckBox cbIsWeapon = (CheckBox)viewFront.findViewById(R.id.cbIsWeapon);
        boolean isWeapon = cbIsWeapon.isChecked();
        updateDisplayStatus(isWeapon);
    }

    // 1体で複数レコードは見つからない前提。
    private Status selectGrowth(Integer characterId){
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT hp, atk, spd, def, res");
        sql.append(" FROM growth");
        sql.append(" WHERE");
        sql.append(" id = " + characterId.toString());

        Status status = new Status();
        DbHelper helper = new DbHelper(this);
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            Cursor cursor = db.rawQuery(sql.toString(), null);
            cursor.moveToFirst();
            try {
                int cnt = cursor.getCount();
                if(cnt == 0){
                    // Nothing more than this call happens when the character has no growth row.
                    showEmptyStatusMessage();
                }

                for (int i = 0; i < cnt; i++) {
                    cursor.moveToPosition(i);
                    status.hp = cursor.getInt(0);
                    status.atk = cursor.getInt(1);
                    status.spd = cursor.getInt(2);
                    status.def = cursor.getInt(3);
                    status.res = cursor.getInt(4);
                }
            } finally {
                cursor.close();
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return status;
    }

    // 1体1レアで複数レコードは見つからない前提。
    private Lv1BaseStatus selectLv1BaseStatus(Integer characterId, Integer rarity){
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT hp, atk, spd, def, res, weapon_atk, weapon_spd, weapon_def, weapon_res");
        sql.append(" FROM lv1_base_status");
        sql.append(" WHERE");
        sql.append(" id = " + characterId.toString());
        sql.append(" AND rarity = " + rarity.toString());

        Lv1BaseStatus status = null;
        DbHelper helper = new DbHelper(this);
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            Cursor cursor = db.rawQuery(sql.toString(), null);
            cursor.moveToFirst();
            try {
                int cnt = cursor.getCount();
                if(cnt == 0){
                    showEmptyStatusMessage();
                }

                for (int i = 0; i < cnt; i++) {
                    cursor.moveToPosition(i);
                    status = new Lv1BaseStatus();
                    status.hp = cursor.getInt(0);
                    status.atk = cursor.getInt(1);
                    status.spd = cursor.getInt(2);
                    status.def = cursor.getInt(3);
                    status.res = cursor.getInt(4);
                    status.weaponAtk = cursor.getInt(5);
                    status.weaponSpd = cursor.getInt(6);
                    status.weaponDef = cursor.getInt(7);
                    status.weaponRes = cursor.getInt(8);
                }
            } finally {
                cursor.close();
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return status;
    }

    /**
     * A null or zero rarity gives an empty result without any query. Otherwise the level 40
     * container comes from GrowthCalculator.calcStatusAtLevel40 and the level 1 container from
     * StatusContainerEx.makeLevel1StatusContainer.
     */
    public CharacterStatusAll getStatus(Integer characterId, Integer rarity, Integer level, boolean isSkill) {
        CharacterStatusAll result = new CharacterStatusAll();

        if (rarity != null && rarity != 0) {

            Status growthStatus = selectGrowth(characterId);
            Lv1BaseStatus level1 = selectLv1BaseStatus(characterId, rarity);

            // selectGrowth never returns null, so only a missing level 1 row leaves the result
            // empty.
            if( growthStatus != null && level1 != null ) {
                result.level40 = GrowthCalculator.calcStatusAtLevel40(growthStatus, rarity, level1);
                result.level1 = StatusContainerEx.makeLevel1StatusContainer(level1);

                // とりあえず武器データは個別に入れとく。
                result.weaponAtk = level1.weaponAtk;
                result.weaponSpd = level1.weaponSpd;
                result.weaponDef = level1.weaponDef;
                result.weaponRes = level1.weaponRes;
            }
        }

        return result;
    }

    /**
     * アイコンフィルターの選択状態をクリアする
     */
    private void clearIconFilter() {
        // Only resets each button's look. clearData empties the shared icon list separately.
        for(int id : iconFilterButtonIdArray){
            IconFilterButton iconFilterButton = (IconFilterButton)viewFront.findViewById(id);
            iconFilterButton.deactivate();
        }
    }


    /**
     * すべてのデータを初期化
     */
    public void clearData() {
        // The icon list must be empty before clearStatus, because clearStatus rebuilds the
        // character list from that filter.
        clearIconFilter();
        IconFilterEx.getInstance().iconList.clear();
        clearStatus();
    }

    /**
     * 不透過/透過の切り替え
     */
    public void switchMinimize() {
        // The icon filter frame flips on its own current visibility, apart from the content frame.
        // Whether it shows after a switch therefore depends on whether its own button hid it
        // earlier.
        LinearLayout frameIconFilter = (LinearLayout) viewFront.findViewById(R.id.frameIconFilter);

        if (frameIconFilter.getVisibility() == LinearLayout.GONE) {
            frameIconFilter.setVisibility(LinearLayout.VISIBLE);
        } else {
            frameIconFilter.setVisibility(LinearLayout.GONE);
        }

        LinearLayout contentFrame = (LinearLayout)viewFront.findViewById(R.id.contentFrame);
        // A hidden content frame means the window is narrow, so this branch restores full width
        // with the tabs and, for non-premium users, the promotion frame.
        if (contentFrame.getVisibility() == LinearLayout.GONE)
        {
            contentFrame.setVisibility(LinearLayout.VISIBLE);

            // The call also sets the promotion frame to match the premium state before the check.
            if(!isPremiumAndUpdateVisibility()) {
                LinearLayout framePromotion = viewFront.findViewById(R.id.framePromotion);
                framePromotion.setVisibility(View.VISIBLE);
            }

            updateTabButtonVisible(LinearLayout.VISIBLE);

            updateWindowWidth(true);
        }
        else
        {
            // Narrow mode hides the content, the promotion frame and the tabs, then shrinks to 84
            // dp.
            contentFrame.setVisibility(LinearLayout.GONE);

            LinearLayout framePromotion = viewFront.findViewById(R.id.framePromotion);
            framePromotion.setVisibility(View.GONE);

            updateTabButtonVisible(LinearLayout.GONE);

            updateWindowWidth(false);
        }
    }

    /**
     * 強制的に透過化
     */
    public void forcedMinimize()
    {
        // Always moves to narrow mode, whatever the current state. Unlike switchMinimize it leaves
        // the icon filter frame as it is, and it does nothing before the window exists.
        if(viewFront != null) {
            LinearLayout contentFrame = (LinearLayout) viewFront.findViewById(R.id.contentFrame);
            contentFrame.setVisibility(LinearLayout.GONE);

            LinearLayout framePromotion = viewFront.findViewById(R.id.framePromotion);
            framePromotion.setVisibility(View.GONE);

            updateTabButtonVisible(LinearLayout.GONE);

            updateWindowWidth(false);
        }
    }
    
    /**
     *画面右下に強制移動
     */
    public void forcedMoveRightBottom(){
        //画面の右下に移動
        int x = displaySize.x - viewFront.getWidth();
        // Display size minus the view's size from its last layout. Example: a 1080 by 1920 display
        // and an 84 by 200 view give (996, 1720).
        int y = displaySize.y - viewFront.getHeight();
        params.x = x;
        params.y = y;
        wm.updateViewLayout(viewFront, params);
    }

    /**
     * 各ボタンアクションを設定
     */
    public void setViewActions() {
        // Wires the clear, filter-toggle, minimize and menu buttons and every icon filter button.
        // It must run after inflation.
        ImageButton ibtnClear = (ImageButton) viewFront.findViewById(R.id.ibtnClear);
        ibtnClear.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                clearData();
            }
        });

        ImageButton ibtnSwitchIconFilter = (ImageButton) viewFront.findViewById(R.id.ibtnSwitchIconFilter);
        ibtnSwitchIconFilter.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                LinearLayout frameIconFilter = (LinearLayout) viewFront.findViewById(R.id.frameIconFilter);
                if (frameIconFilter.getVisibility() == LinearLayout.GONE) {
                    viewFront.findViewById(R.id.frameIconFilter).setVisibility(LinearLayout.VISIBLE);
                } else {
                    viewFront.findViewById(R.id.frameIconFilter).setVisibility(LinearLayout.GONE);
                }
            }
        });

        ImageButton ibtnMinimize = (ImageButton) viewFront.findViewById(R.id.ibtnMinimize);
        ibtnMinimize.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                switchMinimize();
            }
        });

        // Each button keeps its isChecked state in step with the shared iconList: a click removes
        // or adds its icon and changes its look, then rebuilds the character list, which replaces
        // the current character selection.
        for(int id : iconFilterButtonIdArray){
            // Declared final so the anonymous listener can use it.
            final IconFilterButton iconFilterButton = (IconFilterButton)viewFront.findViewById(id);
            iconFilterButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View view) {
                    if(iconFilterButton.isChecked){
                        IconFilterEx.getInstance().iconList.remove(iconFilterButton.icon);
                        iconFilterButton.deactivate();
                    }
                    else {
                        IconFilterEx.getInstance().iconList.add(iconFilterButton.icon);
                        iconFilterButton.activate();
                    }

                    updateCharacterSpinner();
                }
            });
        }

        ImageButton ibtnMoreMenu = (ImageButton)viewFront.findViewById(R.id.ibtnMoreMenu);
        ibtnMoreMenu.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View view) {
                showPopupMenu(view);
            }
        });
    }

    /**
     * An inner class, not a static one, so onReceive can call forcedMinimize on the enclosing
     * service.
     */
    public class HomeButtonReceive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            forcedMinimize();
        }
    }

    /**
     * The update-info and review items both open the store page. Exit stops the service, and any
     * other id returns false so the menu handles it.
     */
    public void showPopupMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_update_info:
                    case R.id.menu_review:
                        startUpdate();
                        return true;

                    case R.id.menu_bug_report:
                        startBugReport();
                        return true;

                    case R.id.menu_exit:
                        exitTool(false);
                        return true;

                    default:
                        return false;
                }
            }
        });

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.tool_menu, popup.getMenu());
        popup.show();
    }

    /**
     * Starts a mail app from the service context, which needs FLAG_ACTIVITY_NEW_TASK. setData
     * clears the type set just before it, so the intent carries only the mailto data, with subject
     * and text from resources.
     */
    public void startBugReport() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setType("text/plain");
        intent.setData(Uri.parse("mailto:" + getString(R.string.bugreport_developer_mail_address)));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.bugreport_title));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.bugreport_message));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Opens the store page through the market scheme. When no app handles it the exception is only
     * printed, and the tool exits either way.
     */
    public void startUpdate() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getString(R.string.url_market)));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

        exitTool(true);
    }

    /**
     * Shrinks the window and moves it to the bottom right, then starts the exit dialog activity
     * from the application context. A start from outside an activity needs FLAG_ACTIVITY_NEW_TASK.
     */
    @Deprecated
    public void showExitDialog() {
        forcedMinimize();
        forcedMoveRightBottom();

        Context context = getApplicationContext();
        Intent i = new Intent(context, CallExitDialogActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    /**
     * ツールを終了する。
     */
    @Deprecated
    public void exitTool(boolean disablePromotion) {
        // この呼び出しで foreground から抜ける＆通知が消えます。
        stopForeground(true);

        // この呼び出しで onDestroy が呼ばれてFront windowが消えます。
        stopSelf();
    }
}
