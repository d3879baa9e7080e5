/*
 * Robolectric tests of BackupDataActivity on mounted external storage after a fresh first launch,
 * covering backup and restore, archiving, sending, folder choice, reset, repair and scheduled auto
 * backup. Small helpers press dialog buttons and items and idle the main looper after each one, so
 * that posted dialogs and toasts can be read. Other helpers answer the pick-the-named-word
 * confirmation and count users through plain SQL. Each test prepares rows or files directly,
 * drives the screen by clicks, then checks backup files, database rows, started intents, toasts,
 * alarms or notifications.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;

import net.cylabex.DirectoryPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        // External storage is marked mounted before the app's setup runs, since the backup tests
        // need it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppTestSupport.firstLaunch("Ann");
        app = RuntimeEnvironment.getApplication();
    }

    private static BackupDataActivity open() {
        return AppTestSupport.start(BackupDataActivity.class, new Intent());
    }

    private static AlertDialog latest() {
        // Idling first lets dialogs posted to the main looper open before the latest one is read.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void pick(AlertDialog dialog, int item) {
        shadowOf(dialog).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /** Picks the word the pick-to-confirm title names, or another one. */
    private void confirm(boolean right) {
        AlertDialog dialog = latest();
        String title = shadowOf(dialog).getTitle().toString();
        List<String> words = Arrays.asList(app.getResources().getStringArray(R.array.confirmItemArray));
        // The expected word is the title's last word, found in confirmItemArray. A wrong answer
        // takes the next index and wraps, so with four words a correct index of 3 gives 0.
        int correct = words.indexOf(title.substring(title.lastIndexOf(' ') + 1));
        pick(dialog, right ? correct : (correct + 1) % words.size());
    }

    private static void backup(BackupDataActivity screen, String name) {
        screen.findViewById(R.id.btnBackup).performClick();
        AlertDialog dialog = latest();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        // The typed name becomes the file name plus .bak, as the tests below expect.
        ok(dialog);
    }

    private File backupDir() {
        return new File(Utils.getBackupDir(PreferenceManager.getDefaultSharedPreferences(app)));
    }

    private static int users() {
        return AppTestSupport.rows("select id from user").size();
    }

    @Test
    public void backupCopiesTheDatabaseAndRestoreNeedsTheRightWord() throws Exception {
        BackupDataActivity screen = open();
        backup(screen, "before");
        File bak = new File(backupDir(), "before.bak");
        // The backup is expected to be a byte-for-byte copy of the live database file.
        assertArrayEquals(Files.readAllBytes(new File(DBAdapter.DB_PATH, DBAdapter.DB_NAME).toPath()),
                Files.readAllBytes(bak.toPath()));

        // A second user added after the backup makes a restore show up as a drop from 2 users to
        // 1.
        ContentValues bob = new ContentValues();
        bob.put("name", "Bob");
        AppTestSupport.db().insertRecordsInDB("user", null, bob);
        assertEquals(2, users());

        // Each pass picks the first backup, accepts the prompt, then answers the word: a wrong
        // word keeps 2 users, and the right one restores the copy with 1 user.
        for (boolean right : new boolean[] { false, true }) {
            screen.findViewById(R.id.btnRestore).performClick();
            pick(latest(), 0);
            ok(latest());
            confirm(right);
            assertEquals(right ? 1 : 2, users());
        }
        // After a restore the screen is expected to restart MainActivity.
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void archiveZipsBackupsAndUnarchiveBringsThemBack() {
        BackupDataActivity screen = open();
        backup(screen, "a");
        backup(screen, "b");
        screen.findViewById(R.id.btnArchives).performClick();
        AlertDialog dialog = latest();
        // Both backups are checked before OK; the toast count of 2 and the missing .bak files show
        // that both went into the archive.
        dialog.getListView().setItemChecked(0, true);
        dialog.getListView().setItemChecked(1, true);
        ok(dialog);
        assertEquals(String.format(app.getString(R.string.archive_successed), 2), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(backupDir(), "a.bak").exists() || new File(backupDir(), "b.bak").exists());

        screen = open();
        // The unarchive button label ends with the archive count in parentheses.
        assertTrue(((Button) screen.findViewById(R.id.btnUnArchives)).getText().toString().endsWith(" (1)"));
        screen.findViewById(R.id.btnUnArchives).performClick();
        pick(latest(), 0);
        assertEquals(String.format(app.getString(R.string.unarchive_successed), 2), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(backupDir(), "a.bak").exists() && new File(backupDir(), "b.bak").exists());
    }

    @Test
    public void sendCarriesTheBackupFile() {
        BackupDataActivity screen = open();
        backup(screen, "mail");
        screen.findViewById(R.id.btnSend).performClick();
        pick(latest(), 0);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The attachment is expected as a file URI to the backup's absolute path.
        assertEquals("file://" + new File(backupDir(), "mail.bak").getAbsolutePath(),
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void browsedFolderTakesTheNextBackup() {
        BackupDataActivity screen = open();
        screen.findViewById(R.id.btnBrowse).performClick();
        Intent browse = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DirectoryPicker.class.getName(), browse.getComponent().getClassName());

        File folder = new File(Environment.getExternalStorageDirectory(), "mine");
        folder.mkdirs();
        DirectoryPicker picker = AppTestSupport.start(DirectoryPicker.class,
                new Intent(browse).putExtra("startDir", folder.getAbsolutePath()));
        picker.findViewById(R.id.btnChoose).performClick();
        // The picker's result intent is handed back to the screen, which should then show the
        // folder on the browse button and write the next backup into it.
        shadowOf(screen).receiveResult(browse, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        assertEquals(folder.getAbsolutePath(), ((Button) screen.findViewById(R.id.btnBrowse)).getText().toString());
        backup(screen, "here");
        assertTrue(new File(folder, "here.bak").exists());
    }

    @Test
    public void resetDropsTablesAndSetupBuildsAFreshDatabase() throws Exception {
        BackupDataActivity screen = open();
        screen.findViewById(R.id.btnReset).performClick();
        // Reset asks for the confirmation word first, and it is answered correctly here.
        confirm(true);
        assertEquals(app.getString(R.string.reset_database_success_exit_required),
                shadowOf(latest()).getMessage().toString());
        ok(latest());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).peekNextStartedActivity().getComponent().getClassName());
        // After reset the first-launch flag is set again and the user table is gone; the
        // firstLaunch call that follows then builds a database holding only Bob.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isFirstLaunch", false));
        assertEquals(0, AppTestSupport.rows("select name from sqlite_master where type = 'table' and name = 'user'").size());

        // The started-activity record is shared: clear it so that the next launch waits for its own setup.
        while (shadowOf(screen).getNextStartedActivity() != null) {
        }
        AppTestSupport.firstLaunch("Bob");
        assertEquals(Arrays.asList(Arrays.asList("Bob")), AppTestSupport.rows("select name from user"));
    }

    @Test
    public void repairRecreatesLoanCategoriesAndACashAccount() {
        // Removes the loan categories (return_type 12) and adds a user Bob with no account. It
        // also adds a transaction and a repeat rule that point at account id 999, which the test
        // never creates.
        AppTestSupport.db().deleteRecordInDB("category", "return_type = ?", new String[] { "12" });
        ContentValues bob = new ContentValues();
        bob.put("name", "Bob");
        long bobId = AppTestSupport.db().insertRecordsInDB("user", null, bob);
        long kept = AppTestSupport.addTransaction("expense", 5, "2024-03-01", "account", 1);
        long moved = AppTestSupport.addTransaction("expense", 6, "2024-03-01", "account", 999);
        ContentValues rule = new ContentValues();
        rule.put("user", 1);
        rule.put("account", 999);
        AppTestSupport.db().insertRecordsInDB("repeat_transactions", null, rule);

        BackupDataActivity screen = open();
        // The first repair reports errors fixed, and running it again on the repaired data reports
        // none found.
        for (String message : new String[] { app.getString(R.string.db_error_fixed), app.getString(R.string.db_error_not_found) }) {
            screen.findViewById(R.id.btnRepairDB).performClick();
            ok(latest());
            assertEquals(message, shadowOf(latest()).getMessage().toString());
        }
        assertEquals(Arrays.asList(Arrays.asList("Loans", "expense")),
                AppTestSupport.rows("select name, type from category where return_type = 12"));
        assertEquals(Arrays.asList(Arrays.asList(app.getString(R.string.cash))),
                AppTestSupport.rows("select name from account where user_id = ?", String.valueOf(bobId)));
        // Both transactions, the one on account 1 and the one on 999, are expected on account 1,
        // which is owned by user 1.
        assertEquals(Arrays.asList(Arrays.asList("1", "1"), Arrays.asList("1", "1")), AppTestSupport.rows("select t.account, a.user_id"
                + " from transactions t left join account a on a.id = t.account where t.id in (?, ?) order by t.id", "" + kept, "" + moved));
    }

    @Test
    public void autoBackupSchedulesTheAlarmThatWritesABackup() {
        // A controller is kept so the screen can be paused, which is when the test expects the
        // setting to be saved and the alarm to be set.
        ActivityController<BackupDataActivity> controller = Robolectric.buildActivity(BackupDataActivity.class).setup();
        BackupDataActivity screen = controller.get();
        ((CheckBox) screen.findViewById(R.id.chkAutoBackup)).setChecked(true);
        ((Spinner) screen.findViewById(R.id.spnMode)).setSelection(1);
        screen.findViewById(R.id.btnTime).performClick();
        TimePickerDialog time = (TimePickerDialog) latest();
        time.updateTime(7, 30);
        ok(time);
        controller.pause();

        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("auto_backup_mode", 0));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Request code 102 picks the backup alarm out of any other scheduled alarms.
            if (shadowOf(a.operation).getSavedIntent().getIntExtra(MyAlarmReceiver.PARAM_REQUEST_CODE, 0) == 102) {
                alarm = a;
            }
        }
        // A weekly repeat: 7 × 86,400,000 = 604,800,000 ms.
        assertEquals(7L * 24 * 60 * 60 * 1000, alarm.interval);
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(Arrays.asList(7, 30), Arrays.asList(first.get(Calendar.HOUR_OF_DAY), first.get(Calendar.MINUTE)));
        Calendar now = Calendar.getInstance();
        boolean passedToday = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) >= 7 * 60 + 30;
        // Whole days until the first trigger are floored. At 09:00, a 07:30 trigger five days on
        // is 5 days 22.5 hours away, so 5; at 06:00, a trigger seven days on is 7 days 1.5 hours
        // away, so 7.
        long days = (alarm.triggerAtTime - now.getTimeInMillis()) / (24L * 60 * 60 * 1000);
        assertEquals(passedToday ? 5 : 7, days);

        // The receiver is called directly with the alarm's saved intent instead of waiting for the
        // alarm to fire.
        new MyAlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        String[] auto = backupDir().list();
        // The backup directory is expected to hold only this auto backup, whose name ends in
        // _auto.bak, and the notification ticker names that file.
        assertEquals(1, auto.length);
        assertTrue(auto[0].endsWith("_auto.bak"));
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(String.format(app.getString(R.string.db_backup_success), auto[0]), posted.get(0).tickerText.toString());
    }
}
