/*
 * Exercises the transaction list screen: its period modes, filters, sort, category view,
 * multi-select delete, quick actions on a row, export and import, and lunar dates. Rows are
 * written straight to the database with tx or through the add-form helpers in TransactionTest. The
 * list is then started with a report mode plus a date or a range, and its totals panel is compared
 * with a string that expect builds from the same formatter. The periods are pages in a
 * ViewFlipper, so the helpers read the current T2ListView. Dialogs are answered through the
 * latest-dialog shadows, and the main looper is idled after each action so posted work has
 * finished before any assertion.
 */
package com.t2.t2expense;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ToggleButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.t2.t2expense.common.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransactionListTest {

    /** Writes a transaction row as the add screen does. */
    static void tx(String date, String type, double amount, int category, int account) {
        // Every row gets time 10:00:00, payment status 1 and a reason made of type and amount,
        // such as "expense 20.0", which the export test later finds in the CSV.
        AppTestSupport.addTransaction(type, amount, date, "time", "10:00:00", "category", category, "account", account,
                "payment_status", 1, "reason", type + " " + amount);
    }

    static TransactionListActivity list(int mode, String date, String from, String to) {
        // In these tests mode 0 is given a date and modes 2 and 3 a from/to range; "both" asks for
        // income and expense together.
        Intent i = new Intent().putExtra("param_report_mode", mode).putExtra("param_report_date", date)
                .putExtra("param_report_fromdate", from).putExtra("param_report_todate", to)
                .putExtra("param_transaction", "both");
        TransactionListActivity l = AppTestSupport.start(TransactionListActivity.class, i);
        // Idling the looper lets the loading work posted during start fill the page before it is
        // read.
        ShadowLooper.idleMainLooper();
        return l;
    }

    static String text(TransactionListActivity l, int id) {
        return ((TextView) l.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String money(double amount) {
        // Money strings come from the app's own formatter with the USD symbol, so they match the
        // panel text character for character.
        return Utils.toDoubleWithCurrency(amount, Utils.getCurrencySymbol(RuntimeEnvironment.getApplication(), "USD"));
    }

    /** Count; starting balance, income, expense, ending balance as the totals panel shows them. */
    static String totals(TransactionListActivity l) {
        return text(l, R.id.txtCount) + "; " + text(l, R.id.txtStartingBalance) + " " + text(l, R.id.txtTotalIncome)
                + " " + text(l, R.id.txtTotalExpense) + " " + text(l, R.id.txtEndingBalance);
    }

    static String expect(TransactionListActivity l, int count, double start, double income, double expense) {
        // The ending balance is derived as start + income − expense: for 5 March below, 50 + 100 −
        // 20 = 130.
        return String.format(l.getString(R.string.item_count), count) + "; " + money(start) + " " + money(income) + " "
                + money(expense) + " " + money(start + income - expense);
    }

    static T2ListView page(TransactionListActivity l) {
        // Only the flipper's current child is the visible period; after a fling it is a different
        // T2ListView.
        return (T2ListView) ((ViewFlipper) l.findViewById(R.id.viewFlipper)).getCurrentView();
    }

    static void chooseMode(TransactionListActivity l, int item) {
        l.findViewById(R.id.btnDisplayMode).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the period title and picks a day, as the user moves to another period. */
    static void pickDate(TransactionListActivity l, int year, int month, int day) {
        // Months are 0-based as in DatePicker, so (2024, 2, 5) is 5 March 2024.
        l.findViewById(R.id.txtReportTitle).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void fling(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Sends down, move and up over 40 ms at y = 100; running the looper a second ahead lets
        // the gesture's delayed handling and the page change finish.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }


    /** Taps a row as a user does (item click, then the confirmed single tap) and picks a quick action item. */
    static void quickAction(TransactionListActivity l, int row, int item) {
        T2ListView list = page(l);
        // getChildAt counts from the first visible row, so the position is shifted by
        // getFirstVisiblePosition.
        View v = list.getChildAt(row - list.getFirstVisiblePosition());
        list.performItemClick(v, row, list.getItemIdAtPosition(row));
        long t = SystemClock.uptimeMillis();
        float y = v.getTop() + 5;
        // The touch lands at x = 5, 5 px below the row's top, so it hits that row; after the
        // looper passes the single-tap delay the quick-action popup is open.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, y, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView().findViewById(R.id.tracks)).getChildAt(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The position of the first row whose key holds the value. */
    @SuppressWarnings("unchecked")
    static int row(TransactionListActivity l, String key, Object value) {
        ListAdapter a = page(l).getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Both sides go through String.valueOf, so 100.0 matches a stored Double of 100.0; −1
            // is returned when no row matches.
            if (String.valueOf(value).equals(String.valueOf(((HashMap<String, Object>) a.getItem(i)).get(key)))) {
                return i;
            }
        }
        return -1;
    }

    static void filter(TransactionListActivity l, int item) {
        l.findViewById(R.id.btnFilter).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /** Ticks the entries with these labels in the latest multi-choice dialog and presses OK. */
    static void tick(String... labels) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = d.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Every entry is set, not only the named ones, so entries ticked earlier are unticked.
            list.setItemChecked(i, Arrays.asList(labels).contains(String.valueOf(list.getItemAtPosition(i))));
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void periodsShowTheirRowsAndTotalsAndFlingPages() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        // February's income of 50 sets March's starting balance; March has two rows on the 5th and
        // one on the 12th, and May has one expense.
        tx("2024-02-10", "income", 50, 27, 1);
        tx("2024-03-05", "expense", 20, 1, 1);
        tx("2024-03-05", "income", 100, 27, 1);
        tx("2024-03-12", "expense", 30, 3, 2);
        tx("2024-05-01", "expense", 5, 1, 1);

        // Daily view of 5 March: start 50, income 100, expense 20, 2 rows.
        TransactionListActivity l = list(0, "2024-03-05", null, null);
        assertEquals(expect(l, 2, 50, 100, 20), totals(l));
        // A swipe from right to left moves to 6 March: no rows, and the start is 50 + 100 − 20 =
        // 130.
        fling(page(l), 400, 50);
        assertEquals(expect(l, 0, 130, 0, 0), totals(l));

        chooseMode(l, 1);
        pickDate(l, 2024, 2, 5);
        assertEquals(expect(l, 2, 50, 100, 20), totals(l));
        // Mode 2 on the same day takes in the 12 March row too, so the expense is 20 + 30 = 50.
        chooseMode(l, 2);
        pickDate(l, 2024, 2, 5);
        assertEquals(expect(l, 3, 50, 100, 50), totals(l));
        // Yearly: the picked day gives its whole year, one summary row per month.
        chooseMode(l, 4);
        pickDate(l, 2024, 2, 5);
        // Income 50 + 100 and expense 20 + 30 + 5 = 55 over the year, with a start of 0.
        assertEquals(expect(l, 12, 0, 150, 55), totals(l));

        chooseMode(l, 5);
        // Mode 5 asks for two days in turn: 1 February to 31 March gives 4 rows, income 150 and
        // expense 50, leaving out May's 5.
        for (int[] day : new int[][] { { 2024, 1, 1 }, { 2024, 2, 31 } }) {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((DatePicker) shadowOf(d).getView()).updateDate(day[0], day[1], day[2]);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(expect(l, 4, 0, 150, 50), totals(l));

        TransactionListActivity q = list(3, null, "2024-01-01", "2024-03-31");
        assertEquals(expect(q, 3, 0, 150, 50), totals(q));
    }

    @Test
    public void filterSortCategoryViewAndMultiSelectDelete() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        tx("2024-03-05", "expense", 20, 1, 1);
        tx("2024-03-06", "income", 100, 27, 1);
        tx("2024-03-07", "expense", 30, 3, 2);
        tx("2024-03-08", "expense", 10, 1, 2);

        TransactionListActivity l = list(2, null, "2024-03-01", "2024-03-31");
        // Filter item 1 is by type; ticking the second type label leaves only the income of 100,
        // and adding the category filter with only "Eat out" ticked then leaves nothing.
        filter(l, 1);
        tick(l.getResources().getStringArray(R.array.transactionTypeArray)[1]);
        assertEquals(expect(l, 1, 0, 100, 0), totals(l));
        filter(l, 0);
        tick("Eat out");
        assertEquals(expect(l, 0, 0, 0, 0), totals(l));

        // A fresh list starts unfiltered; ticking only the bank account leaves the two account-2
        // expenses, 30 + 10.
        l = list(2, null, "2024-03-01", "2024-03-31");
        filter(l, 3);
        tick("Ann:Bank (USD)");
        assertEquals(expect(l, 2, 0, 0, 40), totals(l));

        l = list(2, null, "2024-03-01", "2024-03-31");
        shadowOf(l).clickMenuItem(R.id.sort);
        // Sort item 2 puts the largest amount first: 100 is row 0 and 10 is last at row 3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(0, row(l, "amount", 100.0));
        assertEquals(3, row(l, "amount", 10.0));

        // Category view: one row per category and type with its share of the type's total.
        shadowOf(l).clickMenuItem(R.id.view_mode);
        ShadowLooper.idleMainLooper();
        // Expenses total 60: the category-1 rows (20 + 10) and the category-3 row (30) are half
        // each, and the single income is all of the income.
        T2ListView page = page(l);
        List<String> shares = new ArrayList<String>();
        for (int i = 0; i < page.getAdapter().getCount(); i++) {
            View v = page.getAdapter().getView(i, null, page);
            shares.add(((TextView) v.findViewById(R.id.txtCategory)).getText() + " "
                    + ((TextView) v.findViewById(R.id.txtPercent)).getText());
        }
        // Sorted so the check does not depend on the adapter's row order.
        Collections.sort(shares);
        assertEquals(Arrays.asList("Eat out 50%", "Salary 100%", "Vehicle 50%"), shares);

        // The second view_mode click goes back to the row list before multi-select starts.
        shadowOf(l).clickMenuItem(R.id.view_mode);
        shadowOf(l).clickMenuItem(R.id.multiselect);
        ShadowLooper.idleMainLooper();
        l.findViewById(R.id.btnSelectAll).performClick();
        l.findViewById(R.id.btnDelete).performClick();
        // The confirm message carries the number of selected rows, 4 here.
        assertEquals(String.format(l.getString(R.string.confirm_batch_delete), 4),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        yes();
        assertEquals("0", AppTestSupport.rows("select count(*) from transactions").get(0).get(0));
    }

    @Test
    public void loanAndBorrowThenReturnMoneyFromTheQuickAction() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        AddTransactionActivity add = TransactionTest.add();
        TransactionTest.select(add, R.id.spnTransactionType, 2);
        TransactionTest.amount(add, "100");
        TransactionTest.type(add, R.id.txtContact, "Bob");
        // The transaction date is 5 March, and the return date below is 1 April.
        TransactionTest.date(add, R.id.txtDate, 2024, 2, 5);
        // The return date fills in the time of now on the 24-hour clock: tried where it is afternoon now.
        TimeZone zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks a GMT offset that makes the local hour 15: for a UTC hour of 9, (15 − 9 + 36) % 24
        // − 12 = 6, so GMT+6 gives 15:00; the +36 keeps the operand of % positive.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (15 - utcHour + 36) % 24 - 12)));
        TransactionTest.date(add, R.id.btnReturnDate, 2024, 3, 1);
        // The hour is read while the shifted zone is in force, and the default zone is restored
        // before the assertion.
        String hour = new SimpleDateFormat("HH").format(new Date());
        TimeZone.setDefault(zone);
        assertTrue(TransactionTest.shown(add, R.id.btnReturnTime).startsWith(hour + ":"));
        // Save, unlike save-and-back, keeps the form open for the second entry.
        add.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();
        TransactionTest.select(add, R.id.spnTransactionType, 3);
        TransactionTest.amount(add, "40");
        TransactionTest.type(add, R.id.txtContact, "Carl");
        add.findViewById(R.id.btnReturnDateClear).performClick();
        add.findViewById(R.id.btnSaveAndBack).performClick();
        ShadowLooper.idleMainLooper();
        // No return date: the code warns and asks before saving.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(add.getString(R.string.warning_no_return_date)));
        yes();
        // The first save stored an expense of 100 returning on 2024-04-01, the second an income of
        // 40 with no return date; both are flagged as loans.
        assertEquals(Arrays.asList(Arrays.asList("expense", "100", "12", "Bob", "2024-04-01", "1"),
                Arrays.asList("income", "40", "35", "Carl", null, "1")),
                AppTestSupport.rows("select type, amount, category, contact, return_date, is_loans from transactions order by id"));
        String loanId = AppTestSupport.rows("select id from transactions where contact = 'Bob'").get(0).get(0);

        TransactionListActivity l = list(2, null, "2024-03-01", "2024-03-31");
        quickAction(l, row(l, "contact", "Bob"), 0);
        Intent intent = shadowOf(l).getNextStartedActivity();
        ReturnMoneyActivity ret = AppTestSupport.start(ReturnMoneyActivity.class, intent);
        TransactionTest.type(ret, R.id.txtAmount, "30");
        ret.findViewById(R.id.btnSave).performClick();
        assertTrue(ret.isFinishing());
        // The 30 returned is stored as a new income row that points at the loan through loans_id.
        assertEquals(Arrays.asList("income", "30", "36", "1", "0"), AppTestSupport.rows(
                "select type, amount, category, account, is_loans from transactions where loans_id = ?", loanId).get(0));

        ViewTransactionActivity view = AppTestSupport.start(ViewTransactionActivity.class,
                new Intent().putExtra("param_id", loanId));
        ViewGroup history = (ViewGroup) view.findViewById(R.id.layoutReturnHistory);
        // The last child of the return history layout holds the remaining amount, 100 − 30 = 70.
        ViewGroup remaining = (ViewGroup) history.getChildAt(history.getChildCount() - 1);
        assertEquals(money(70), ((TextView) remaining.getChildAt(1)).getText().toString());

        quickAction(l, row(l, "contact", "Bob"), 1);
        ReturnHistoryActivity returns = AppTestSupport.start(ReturnHistoryActivity.class, shadowOf(l).getNextStartedActivity());
        // The return history lists the one return made above.
        assertEquals(1, ((ListView) returns.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void draftIsStatusZeroAndTheStatusFilterShowsIt() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        tx("2024-03-05", "expense", 20, 1, 1);
        AddTransactionActivity add = TransactionTest.add();
        TransactionTest.type(add, R.id.txtReason, "Maybe");
        TransactionTest.date(add, R.id.txtDate, 2024, 2, 6);
        ((ToggleButton) add.findViewById(R.id.chkStatus)).setChecked(false);
        add.findViewById(R.id.btnSaveAndBack).performClick();
        ShadowLooper.idleMainLooper();
        // With the status toggle off, the row is stored with status 0 and category 0.
        assertEquals(Arrays.asList("0", "0"),
                AppTestSupport.rows("select status, category from transactions where reason = 'Maybe'").get(0));

        TransactionListActivity l = list(2, null, "2024-03-01", "2024-03-31");
        // The list shows both the draft and the normal row; filter item 6 narrows it to the draft,
        // at row 0.
        assertEquals(2, page(l).getAdapter().getCount());
        filter(l, 6);
        assertEquals(1, page(l).getAdapter().getCount());
        assertEquals(0, row(l, "reason", "Maybe"));
    }

    @Test
    public void quickActionDeletesATransferWithBothLegs() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        AddTransactionActivity add = TransactionTest.add();
        TransactionTest.select(add, R.id.spnTransactionType, 4);
        TransactionTest.select(add, R.id.spnToAccount, 1);
        TransactionTest.date(add, R.id.txtDate, 2024, 2, 5);
        TransactionTest.type(add, R.id.txtFromAmount, "40");
        add.findViewById(R.id.btnSaveAndBack).performClick();
        tx("2024-03-06", "expense", 20, 1, 1);

        TransactionListActivity l = list(2, null, "2024-03-01", "2024-03-31");
        // Deleting from the transfer's expense leg and confirming removes the transfer row and
        // both of its legs, leaving only the separate expense of 20.
        quickAction(l, row(l, "type", "expense"), 4);
        yes();
        assertEquals("0", AppTestSupport.rows("select count(*) from transfer").get(0).get(0));
        assertEquals(Arrays.asList(Arrays.asList("20")), AppTestSupport.rows("select amount from transactions"));
    }

    @Test
    public void exportWritesTheListAsCsvAndImportAsksTheUnlicensedToUpgrade() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        // Export needs external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tx("2024-03-05", "expense", 20, 1, 1);
        tx("2024-03-06", "income", 100, 27, 1);
        TransactionListActivity l = list(2, null, "2024-03-01", "2024-03-31");
        shadowOf(l).clickMenuItem(R.id.export_import);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Export item 0 writes one file: a first line plus the two rows, with dates as dd/MM/yyyy
        // and amounts as stored.
        File[] files = new File(Utils.getExportDir(l)).listFiles();
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
        assertEquals(3, lines.size());
        assertTrue(lines.get(1).startsWith("\"05/03/2024\",\"10:00:00\",\"20.0\",\"expense 20.0\",\"Eat out\",\"Cash\""));
        assertTrue(lines.get(2).startsWith("\"06/03/2024\",\"10:00:00\",\"100.0\",\"income 100.0\",\"Salary\",\"Cash\""));

        shadowOf(l).clickMenuItem(R.id.export_import);
        // Import, item 1, shows the free-version limit message on this install.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(l.getString(R.string.free_version_limit_info),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void lunarDateShowsUnderTheSolarDate() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_show_lunar_date", true).commit();
        tx("2024-04-08", "expense", 20, 1, 1);
        TransactionListActivity l = list(0, "2024-04-08", null, null);
        View row = page(l).getAdapter().getView(0, null, page(l));
        assertTrue(text(row, R.id.txtDate).startsWith("08/04/2024"));
        // 8 April 2024 is day 30 of the second lunar month (which began on 10 March).
        assertEquals("30/02/2024", text(row, R.id.txtDateLunar));
    }
}
