/*
 * Tracks a time-limited premium mode by storing its expiry as ISO local date-time text in private
 * SharedPreferences. updatePremiumDatetime writes now plus 720 minutes and overwrites any earlier
 * expiry. isPremium reads that text, compares it with the current time from getNow, and clears it
 * when it lies more than 780 minutes ahead. getValidPremiumDatetime returns the stored text only
 * while isPremium holds, otherwise an empty string. All three methods share one preference group
 * and key, and empty text means no premium.
 */
package net.torriria.fehtools;

import android.content.Context;
import android.content.SharedPreferences;

import com.jakewharton.threetenabp.AndroidThreeTen;

import java.util.Calendar;
import java.util.TimeZone;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.zone.ZoneRulesException;

public class PremiumFunctionManager {
    private final String DATA_GROUP_NAME = "FEH_TOOLS_PREMIUM";
    /**
     * Empty text marks no premium, and isPremium skips parsing when it reads this value.
     */
    private final String VALUE_DEFAULT_PREMIUM_VALID_DATE_TIME = "";
    private final String KEY_PREMIUM_VALID_DATE_TIME = "KEY_PREMIUM_VALID_DATE_TIME";
    private final int MINUTES_PREMIUM_ADD_FOR_REWARD = 720; // = 12H
    /**
     * Cap on how far ahead a stored expiry may lie; it is 60 minutes above the reward length, so a
     * freshly saved expiry passes the check.
     */
    private final int MINUTES_PREMIUM_MAX_RANGE = 780; // = 13H

    private Context context;

    public PremiumFunctionManager(Context context) {
        this.context = context;
    }

    /**
     * 有効期限を取得する。
     * 無料版または有効期限切れの場合はブランク値を返します。
     */
    public String getValidPremiumDatetime() {
        String result = "";

        // isPremium runs first, so a past or out-of-range expiry yields blank; an out-of-range one
        // is also cleared there.
        if(isPremium()) {
            SharedPreferences data = context.getSharedPreferences(DATA_GROUP_NAME, Context.MODE_PRIVATE);
            result = data.getString(KEY_PREMIUM_VALID_DATE_TIME, VALUE_DEFAULT_PREMIUM_VALID_DATE_TIME);
        }

        return result;
    }

    private LocalDateTime getNow() {
        LocalDateTime nowLdt;

        try{
            nowLdt = LocalDateTime.now(); // System Default Time Zone.
        } catch (ZoneRulesException e) {
            // Time zone rules unavailable: initialize ThreeTen and retry.
            try {
                AndroidThreeTen.init(context);
                nowLdt = LocalDateTime.now(); // System Default Time Zone.
            } catch (Exception e2) {
                // Set current date time by Calendar.
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                // Calendar months run 0 to 11, hence the +1; milliseconds are dropped on this
                // path.
                nowLdt = LocalDateTime.of(
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DATE),
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        calendar.get(Calendar.SECOND)
                );
            }
        }

        return nowLdt;
    }

    /**
     * 自身プレミアム版か否か。
     */
    public boolean isPremium() {
        boolean isPremium = false;

        // Retrieve from device in-app data.
        SharedPreferences data = context.getSharedPreferences(DATA_GROUP_NAME, Context.MODE_PRIVATE);
        String validDatetime = data.getString(KEY_PREMIUM_VALID_DATE_TIME, VALUE_DEFAULT_PREMIUM_VALID_DATE_TIME);
        if(!validDatetime.equals("")) {
            // When past datetime, app version become basic-version.
            LocalDateTime validLdt = LocalDateTime.parse(validDatetime);
            LocalDateTime nowLdt = getNow();
            if(nowLdt.isBefore(validLdt)) {
                isPremium = true;

                // When stored value is too far in the future, downgrade to basic version.
                if(validLdt.isAfter(nowLdt.plusMinutes(MINUTES_PREMIUM_MAX_RANGE))) {
                    // Downgrade to basic version.
                    SharedPreferences.Editor editor = data.edit();
                    editor.putString(KEY_PREMIUM_VALID_DATE_TIME, VALUE_DEFAULT_PREMIUM_VALID_DATE_TIME);
                    editor.apply();
                    isPremium = false;
                }
            }
        }

        return isPremium;
    }

    /**
     * 現在日時から指定分有効なプレミアム期限切れ日時を、端末へ保存します。
     * ＜保存先＞
     * アプリデータ領域。
     * 他のアプリからはアクセスできない領域となります。
     */
    public void updatePremiumDatetime() {
        // Existing data will be over-written.
        LocalDateTime ldt = getNow().plusMinutes(MINUTES_PREMIUM_ADD_FOR_REWARD);

        SharedPreferences data = context.getSharedPreferences(DATA_GROUP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        // toString gives ISO text that LocalDateTime.parse in isPremium reads back.
        editor.putString(KEY_PREMIUM_VALID_DATE_TIME, ldt.toString());
        editor.apply();
    }
}
