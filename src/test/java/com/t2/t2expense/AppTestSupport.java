package com.t2.t2expense;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.t2.t2expense.db.DBAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the app's own first launch, and plain reads of its database. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Runs the first launch as a user does: MainActivity's setup screen, a user name, Done. Waits for the setup
     * thread and returns the activity that setup started (HomeActivity's intent is on the shadow).
     */
    public static MainActivity firstLaunch(String userName) throws InterruptedException {
        DBAdapter.mDBConnection = null;
        LockableActivity.extentLock = 0;
        LockableListActivity.extentLock = 0;
        // The update check runs at most once a day: mark it done so that no test reaches the network.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("lastUpdateChecking", System.currentTimeMillis()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) main.findViewById(R.id.txtUsername)).setText(userName);
        main.findViewById(R.id.btnDone).performClick();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        return main;
    }

    /** Runs the main looper until the condition holds, for at most 10 s, while the setup thread works. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The app's database connection, as the screens use it. */
    public static DBAdapter db() {
        DBAdapter db = DBAdapter.getDBAdapterInstance(RuntimeEnvironment.getApplication());
        db.openDataBase();
        return db;
    }

    /** Writes a transactions row of user 1; the other columns come as name, value pairs. */
    public static long addTransaction(String type, double amount, String date, Object... columnValuePairs) {
        ContentValues v = new ContentValues();
        v.put("type", type);
        v.put("amount", amount);
        v.put("date", date);
        v.put("user", 1);
        for (int i = 0; i < columnValuePairs.length; i += 2) {
            v.put((String) columnValuePairs[i], String.valueOf(columnValuePairs[i + 1]));
        }
        return db().insertRecordsInDB("transactions", null, v);
    }

    /** Rows of a query as lists of strings. */
    public static List<List<String>> rows(String sql, String... args) {
        Cursor c = db().getMyDataBase().rawQuery(sql, args);
        List<List<String>> rows = new ArrayList<List<String>>();
        while (c.moveToNext()) {
            List<String> row = new ArrayList<String>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                row.add(c.getString(i));
            }
            rows.add(row);
        }
        c.close();
        return rows;
    }

    /** Starts an activity with the given intent and returns it resumed. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
