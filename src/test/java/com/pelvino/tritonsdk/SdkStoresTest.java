package com.pelvino.tritonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's stores on net.sqlcipher, here Android's SQLite: the opener and the rules the stores'
 * rows rest on. What needs SqlStatements' table names (hidden, so empty) is left out.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkStoresTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // SdkPreferences is initialised before anything else because the cipher-hook test reads
        // back what createCipherHook stored in it.
        SdkPreferences.init(context);
        // CallRegistry.DB_NAME is made from the signed-in user when the class loads.
        MocaImpl.account.userId = "Alice";
    }

    @Test
    public void openerCreatesEveryStoresTableInTheUsersFile() {
        CallRegistry registry = new CallRegistry();
        assertTrue(registry.open(context, "key", DbUtils.createDefaultHook()));
        registry.migrate();
        MocaCommon.UserProfile user = new MocaCommon.UserProfile();
        user.userId = "Alice";
        try {
            registry.switchUser(user);
        } catch (SQLiteException hiddenTableName) {
            // The passes after the stores' CREATE statements query SqlStatements' empty names.
        }

        // Opened read-only because the test only looks at the file; with a real cipher this plain
        // open could not read it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("alice_db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // In LIKE, '_' matches any single character, so any name starting with "tbl" plus one
        // character would be listed too.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'tbl_%'", null);
        // A TreeSet makes the comparison below ignore the order in which the query returns names.
        TreeSet<String> tables = new TreeSet<>();
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        assertEquals(2, db.getVersion());
        db.close();
        assertEquals(new TreeSet<>(Arrays.asList("tbl_address_book", "tbl_moca_account", "tbl_moca_group",
                "tbl_moca_group_contact", "tbl_moca_im", "tbl_moca_im_more_info", "tbl_moca_media",
                "tbl_moca_mystatus", "tbl_moca_mystatus_more_info", "tbl_moca_notification", "tbl_moca_purchase",
                "tbl_moca_recent_im")), tables);
    }

    @Test
    public void onlyADatabaseMadeBeforeMarch2021GetsTheSqlCipher3Hook() {
        // A new database (-1) needs no hook; the cipher version in use is remembered for later.
        assertNull(DbUtils.createCipherHook(context, -1, "key"));
        assertEquals("4.4.2 community", SdkPreferences.getString("scdbver", ""));

        // set() changes only the date and keeps the current time of day; any instant on that day
        // is before the March 2021 cutoff the test name gives.
        Calendar made = Calendar.getInstance();
        made.set(2020, Calendar.JUNE, 1);
        assertNotNull(DbUtils.createCipherHook(context, made.getTimeInMillis(), "key"));
        // The current time is after the cutoff, so no hook is returned.
        assertNull(DbUtils.createCipherHook(context, System.currentTimeMillis(), "key"));
    }

    @Test
    public void timeColumnsRoundTripToTheSecondAndFallBackOnBadText() {
        // 1700000000000 ends in 000, so it is a whole second; a value carrying milliseconds would
        // come back without them.
        long t = 1700000000000L;
        assertEquals(t, DbUtils.parseTimestamp(DbUtils.formatTimestamp(t), -1));
        // Text that does not parse as a date gives the fallback passed in, whether it is "-1",
        // empty or a word.
        assertEquals(-1, DbUtils.parseTimestamp("-1", -1));
        assertEquals(-1, DbUtils.parseTimestamp("", -1));
        assertEquals(-1, DbUtils.parseTimestamp("yesterday", -1));
        // No time (0 or 1) is stored as the default text, not as a date.
        assertEquals("", DbUtils.formatTimestampOrDefault(1, ""));
    }
}
