/*
 * Tests first-launch setup in `MainActivity` and the lifecycle of the database behind it.
 * Completed setup creates the user, the seeded categories, accounts and payment statuses, the
 * default preferences and one reminder alarm, then opens Home. The tests also cover: a blank name,
 * a language change that restarts setup, later launches that skip setup, a failed setup that can
 * be retried, and a failed upgrade step. Several tests set `DBAdapter.mDBConnection` to null so
 * the next database access opens the file anew instead of reusing the shared connection.
 */
package com.t2.t2expense;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.t2.t2expense.db.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchBuildsTheDatabaseAndOpensHome() throws Exception {
        MainActivity main = AppTestSupport.firstLaunch("Ann");
        // English is the preselected language after setup.
        assertEquals("English", ((Spinner) main.findViewById(R.id.spnLanguage)).getSelectedItem());
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ann", AppTestSupport.rows("select name from user where id = 1 and is_default = 1").get(0).get(0));
        // category 0, then the seeded categories, accounts (in the chosen currency) and payment statuses
        int categories = main.getResources().getStringArray(R.array.initCategories).length;
        // The count is one more than the seeded names because an extra category with id 0 exists.
        // With 10 names the table holds 11 rows, and `min(id)` is "0".
        assertEquals(String.valueOf(categories + 1), AppTestSupport.rows("select count(*) from category").get(0).get(0));
        assertEquals("0", AppTestSupport.rows("select min(id) from category").get(0).get(0));
        // `rows().toString()` prints nested lists. All three accounts take the chosen currency,
        // and only Cash is the default.
        assertEquals("[[Cash, USD, 1], [Bank, USD, 0], [Credit card, USD, 0]]",
                AppTestSupport.rows("select name, currency, is_default from account order by id").toString());
        assertEquals("[[Paid, 1], [Unpaid, 0]]", AppTestSupport.rows("select name, is_default from payment_status order by id").toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertFalse(prefs.getBoolean("isFirstLaunch", true));
        assertEquals("en", prefs.getString("pref_language", null));
        assertEquals("USD", prefs.getString("pref_currency", null));
        assertEquals("2", prefs.getString("pref_decimal", null));
        assertEquals("1", prefs.getString("pref_symbol_position", null));
        // The default reminder is 21:00, and the assertion below expects exactly one alarm for it.
        assertEquals("21:00", prefs.getString("pref_add_trans_reminder", null));
        assertEquals("dd/MM/yyyy", prefs.getString("pref_date_pattern", null));
        assertEquals(1, shadowOf((android.app.AlarmManager) main.getSystemService(android.content.Context.ALARM_SERVICE))
                .getScheduledAlarms().size());
    }

    @Test
    public void anEmptyNameBecomesTheDefaultUserName() throws Exception {
        MainActivity main = AppTestSupport.firstLaunch("");
        assertEquals(main.getString(R.string.default_username), AppTestSupport.rows("select name from user where id = 1").get(0).get(0));
    }

    @Test
    public void choosingALanguageRestartsSetupKeepingTheName() throws Exception {
        // The activity is built directly instead of through `firstLaunch`, so the setup screen
        // stays open for typing and picking a language.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) main.findViewById(R.id.txtUsername)).setText("Ann");
        ((Spinner) main.findViewById(R.id.spnLanguage)).setSelection(1);
        // The spinner's selection listener runs only once the main looper is drained.
        ShadowLooper.idleMainLooper();
        assertEquals("vi", PreferenceManager.getDefaultSharedPreferences(main).getString("pref_language", null));
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The typed name travels in the "defaultUserName" extra, so the restarted setup screen
        // keeps it.
        assertEquals("Ann", restart.getStringExtra("defaultUserName"));

        // Set up in Vietnamese: Home's amounts have no decimals in the same session.
        AppTestSupport.firstLaunch("Ann");
        AppTestSupport.addTransaction("income", 25000, "2024-01-01", "category", 1, "account", 1, "payment_status", 1);
        HomeActivity home = AppTestSupport.start(HomeActivity.class, new Intent());
        assertEquals("VND", PreferenceManager.getDefaultSharedPreferences(main).getString("pref_currency", null));
        // VND amounts show no decimals: 25000 becomes "25,000 ₫".
        assertEquals("25,000 \u20ab", ((TextView) home.findViewById(R.id.txtSumIncomeAll)).getText().toString());
        // Its labels and seeded names are Vietnamese.
        assertEquals("H\u00f4m nay c\u00f3 0 giao d\u1ecbch", ((TextView) home.findViewById(R.id.txtTodayNotice)).getText().toString());
        assertEquals("\u0102n u\u1ed1ng", AppTestSupport.rows("select name from category where id = 1").get(0).get(0));
    }

    @Test
    public void laterLaunchesGoStraightHomeAndRecordTheVersion() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        // Setup already completed, so a new `MainActivity` goes straight to Home without showing
        // the form.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Each later launch stores the app's version code under "pref_version_code".
        assertEquals(74, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("pref_version_code", 0));
        // Skipping setup adds no second user row.
        assertEquals("1", AppTestSupport.rows("select count(*) from user").get(0).get(0));
    }

    @Test
    public void aFailedSetupStaysOnSetupAndCanRunAgain() throws Exception {
        // A database file left from an earlier install already holds a category table.
        SQLiteDatabase leftover = RuntimeEnvironment.getApplication().openOrCreateDatabase(DBAdapter.DB_NAME, 0, null);
        // A leftover category table is enough to make setup's table creation fail.
        leftover.execSQL("create table category (id integer)");
        // Dropping the cached connection makes setup open the file that holds the leftover table.
        DBAdapter.mDBConnection = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnDone).performClick();
        // Setup runs behind `processDialog`, so the test waits until the dialog closes before
        // checking the outcome.
        AppTestSupport.await(() -> !main.processDialog.isShowing());
        assertEquals(main.getString(R.string.can_not_access_database_file),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // On failure, nothing moves to Home, the first-launch flag stays true and no user table
        // exists. Setup can therefore start over cleanly.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("isFirstLaunch", false));
        assertEquals(0, AppTestSupport.rows("select name from sqlite_master where name = 'user'").size());

        // With the leftover gone, a second press of Done on the same activity completes setup.
        leftover.execSQL("drop table category");
        main.findViewById(R.id.btnDone).performClick();
        // Setup finishes asynchronously, so the test waits for Home to be started before reading
        // it.
        AppTestSupport.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedUpgradeStepKeepsTheOldVersionForTheNextOpen() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        SQLiteDatabase db = AppTestSupport.db().getMyDataBase();
        // The user rows are removed and the stored version is set back to 4. The version 5 upgrade
        // step then runs on the next open and finds no user row.
        db.execSQL("delete from user");
        db.setVersion(4);
        AppTestSupport.db().close();
        // Closing the database and clearing the cached connection force `getDBAdapterInstance` to
        // reopen the file and run the upgrade.
        DBAdapter.mDBConnection = null;
        try {
            DBAdapter.getDBAdapterInstance(RuntimeEnvironment.getApplication());
            fail("the version 5 step needs a user row");
        } catch (RuntimeException expected) {
        }
        // The file is opened directly and read-only, which reads its stored version without going
        // through `DBAdapter` and its upgrade.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath(DBAdapter.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The version is still 4, so the failed step did not commit a version bump, and the next
        // open retries the upgrade.
        assertEquals(4, file.getVersion());
        file.close();
    }
}
