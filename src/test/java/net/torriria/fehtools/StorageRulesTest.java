/*
 * Checks PremiumFunctionManager's expiry, stored as text in the FEH_TOOLS_PREMIUM preferences, and
 * DbHelper's deployment of the bundled fehdata.db. A premium grant is tied to deployment. The
 * first deployment grants it, and so does replacing an outdated or broken file, while reopening an
 * intact current file does not.
 */
package net.torriria.fehtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jakewharton.threetenabp.AndroidThreeTen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.temporal.ChronoUnit;

/**
 * The premium period and the bundled database's deployment.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {
    private Application app;
    private SharedPreferences premium;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // threetenabp must load its time-zone data before LocalDateTime.now is used.
        AndroidThreeTen.init(app);
        premium = app.getSharedPreferences("FEH_TOOLS_PREMIUM", 0);
    }

    private void storeExpiry(LocalDateTime expiry) {
        // Writes the expiry in the LocalDateTime text form that LocalDateTime.parse reads back.
        premium.edit().putString("KEY_PREMIUM_VALID_DATE_TIME", expiry.toString()).commit();
    }

    @Test
    public void rewardGrantsTwelveHoursAndExpiryEndsIt() {
        PremiumFunctionManager pfm = new PremiumFunctionManager(app);
        assertFalse(pfm.isPremium());
        // With no stored expiry, the text is empty, not null.
        assertEquals("", pfm.getValidPremiumDatetime());

        pfm.updatePremiumDatetime();
        assertTrue(pfm.isPremium());
        // Twelve hours is 720 minutes. until truncates, so the moment between the grant and the
        // check can give 719.
        long minutes = LocalDateTime.now().until(LocalDateTime.parse(pfm.getValidPremiumDatetime()), ChronoUnit.MINUTES);
        assertTrue(minutes >= 719 && minutes <= 720);

        // An expiry one second in the past already ends premium and empties the text.
        storeExpiry(LocalDateTime.now().minusSeconds(1));
        assertFalse(pfm.isPremium());
        assertEquals("", pfm.getValidPremiumDatetime());
    }

    @Test
    public void expiryBeyondThirteenHoursIsCleared() {
        PremiumFunctionManager pfm = new PremiumFunctionManager(app);
        // 770 minutes (12 h 50) is still accepted. 790 minutes (13 h 10) is past the thirteen-hour
        // limit, so it is refused and the stored value is overwritten with an empty string.
        storeExpiry(LocalDateTime.now().plusMinutes(770));
        assertTrue(pfm.isPremium());

        storeExpiry(LocalDateTime.now().plusMinutes(790));
        assertFalse(pfm.isPremium());
        assertEquals("", premium.getString("KEY_PREMIUM_VALID_DATE_TIME", null));
    }

    private static int characterCount(SQLiteDatabase db) {
        // COUNT(*) returns exactly one row, so moveToFirst lands on it.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM character", null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    @Test
    public void firstOpenDeploysTheBundledDatabaseAndGrantsThePromotionOnce() {
        SQLiteDatabase db = new DbHelper(app).getWritableDatabase();
        // The bundled file holds 7 characters at schema version 124: the same 7 that the window's
        // character spinner lists after its blank entry.
        assertEquals(7, characterCount(db));
        assertEquals(124, db.getVersion());
        db.close();
        assertTrue(new PremiumFunctionManager(app).isPremium());

        // A later open keeps the file as it is, changes included.
        premium.edit().clear().commit();
        db = new DbHelper(app).getWritableDatabase();
        // Deleting a row and reopening gives 6, so opening a current file keeps it as it is. With
        // the premium preferences cleared beforehand, no new grant appears.
        db.delete("character", "rowid = 1", null);
        db.close();
        db = new DbHelper(app).getWritableDatabase();
        assertEquals(6, characterCount(db));
        db.close();
        assertFalse(new PremiumFunctionManager(app).isPremium());
    }

    @Test
    public void olderDatabaseIsReplacedByTheBundledOneWithThePromotion() {
        // An older file at version 123, with an empty character table.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("fehdata.db"), null);
        old.execSQL("CREATE TABLE character (id INTEGER)");
        old.setVersion(123);
        old.close();

        // Opening replaces it with the bundled version-124 file and grants premium again.
        SQLiteDatabase db = new DbHelper(app).getWritableDatabase();
        assertEquals(7, characterCount(db));
        assertEquals(124, db.getVersion());
        // A current file without the character table is replaced too.
        db.execSQL("DROP TABLE character");
        db.close();
        assertTrue(new PremiumFunctionManager(app).isPremium());
        // After the table is dropped, the file is still at version 124, yet the next open restores
        // the 7 characters. So a missing character table also causes a replacement.
        db = new DbHelper(app).getWritableDatabase();
        assertEquals(7, characterCount(db));
        db.close();
    }
}
