/*
 * Drives the recurring-transaction screens through their widgets under Robolectric and checks the
 * rules and generated transactions that end up in the database. The add form, the rule list, the
 * series list and the edit screen are each started with AppTestSupport.start. The helpers fill the
 * form in a fixed order: form() enters the amount, the repeating type and the dates, and save()
 * clicks save and confirms the two dialogs that follow. Results are read back with SQL through
 * AppTestSupport.rows, and dates() flattens the generated dates of one rule. Each test relies on
 * setUp having run a first launch and put user 1 into the session.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.t2.t2expense.common.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric simulates the activities, dialogs and main looper in the JVM, so a posted UI
 * callback runs only when a test idles the looper.
 */
@RunWith(RobolectricTestRunner.class)
public class RecurringTest {

    /**
     * The application object that holds the session user the screens read.
     */
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        // Creates the first-launch data that the category ids, account ids 1 and 2, and user 1 in
        // these tests depend on.
        AppTestSupport.firstLaunch("Ann");
        // HomeActivity puts the default user into the session before any screen of this area opens.
        app = (MyApplication) RuntimeEnvironment.getApplication();
        app.setCurrentUser("Ann");
        // Id 1 matches the user column of the rule inserted directly in
        // listShowsRulesFiltersByUserAndDeletes.
        app.setCurrentUserId(1);
    }

    @Test
    public void createsDailyWeeklyAndMonthlyRulesUntilTheFreeLimit() {
        // Type 0 is daily, and a repeat number of 2 steps two days at a time. From 1 Jan the runs
        // are 1, 3, 5, 7 and 9 Jan, because 11 Jan passes the 10 Jan end date.
        AddRecurTransactionActivity form = form("12.5", 0, "2026-01-01", "2026-01-10");
        ((EditText) form.findViewById(R.id.txtDailyRepeatNumber)).setText("2");
        save(form);
        assertEquals(Arrays.asList("2026-01-01", "2026-01-03", "2026-01-05", "2026-01-07", "2026-01-09"), dates(1));
        // Amount and repeat number come back as strings, and the form's default transaction type
        // is stored as expense.
        assertEquals(Arrays.asList("0", "12.5", "2", "expense"),
                AppTestSupport.rows("select repeating_type, amount, daily_repeat_number, type from repeat_transactions").get(0));

        // Type 1 is weekly. The expected dates include Mondays (5 and 12 Jan) although only
        // Thursday is ticked here, so Monday is already ticked when the form opens. 19 Jan passes
        // the 18 Jan end date.
        form = form("3", 1, "2026-01-05", "2026-01-18");
        ((CheckBox) form.findViewById(R.id.chkThu)).setChecked(true);
        save(form);
        // This is the second saved rule, so its transactions carry repeat_id 2.
        assertEquals(Arrays.asList("2026-01-05", "2026-01-08", "2026-01-12", "2026-01-15"), dates(2));

        // Day 31 is clamped to each month's length and the end date bounds the last one.
        form = form("40", 2, "2026-01-15", "2026-06-29");
        ((Spinner) form.findViewById(R.id.spnMonthlyDay)).setSelection(31);
        // Position 31 is day 31 because position 0 is "Last day". From a 15 Jan start the first
        // run is 31 Jan, and 30 Jun would pass 29 Jun.
        save(form);
        assertEquals(Arrays.asList("2026-01-31", "2026-02-28", "2026-03-31", "2026-04-30", "2026-05-31"), dates(3));

        // The free version keeps three rules: the fourth shows the upgrade prompt and writes nothing.
        form = form("5", 0, "2026-01-01", "2026-01-10");
        // The click goes to the button directly, not through save(), because a refused save raises
        // only the upgrade dialog and no confirmations.
        form.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog text is the upgrade string formatted with the limit of 3.
        assertEquals(String.format(form.getString(R.string.ask_upgrade_recur_trans), 3), message());
        assertEquals("3", AppTestSupport.rows("select count(*) from repeat_transactions").get(0).get(0));
    }

    @Test
    public void createsLastDayAndTransferRulesAndRefusesAMissingAmount() {
        // A null amount skips the calculator, so the amount stays empty and validation must fail.
        AddRecurTransactionActivity form = form(null, 0, "2026-01-01", "2026-01-10");
        form.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();
        // The validation message ends with a newline after the single failed requirement.
        assertEquals(form.getString(R.string.required_amount) + "\n", message());
        assertEquals("0", AppTestSupport.rows("select count(*) from repeat_transactions").get(0).get(0));

        // "Last day" (position 0) includes the start month; Apr 30 lies past the end date.
        form = form("7", 2, "2026-01-10", "2026-04-29");
        ((Spinner) form.findViewById(R.id.spnMonthlyDay)).setSelection(0);
        save(form);
        // The refused save wrote nothing, so this first stored rule gets repeat_id 1.
        assertEquals(Arrays.asList("2026-01-31", "2026-02-28", "2026-03-31"), dates(1));

        // With transaction type position 2, the form takes transfer fields. Each selection is
        // followed by idling so the form's listener can update the account fields before they are
        // used.
        form = form(null, 0, "2026-02-01", "2026-02-28");
        ((Spinner) form.findViewById(R.id.spnTransactionType)).setSelection(2);
        ShadowLooper.idleMainLooper();
        ((Spinner) form.findViewById(R.id.spnToAccount)).setSelection(1);
        ShadowLooper.idleMainLooper();
        ((EditText) form.findViewById(R.id.txtFromAmount)).setText("100");
        ((EditText) form.findViewById(R.id.txtDailyRepeatNumber)).setText("7");
        save(form);
        assertEquals(Arrays.asList("2026-02-01", "2026-02-08", "2026-02-15", "2026-02-22"),
                flat(AppTestSupport.rows("select transfer_date from transfer where from_account = 1 and to_account = 2 order by id")));
        // Each transfer occurrence adds an expense row on account 1 and an income row on account
        // 2. The grouped rows flatten to (type, account, count), which gives four of each.
        assertEquals(Arrays.asList("expense", "1", "4", "income", "2", "4"), flat(AppTestSupport.rows(
                "select type, account, count(*) from transactions where repeat_id = 2 and is_repeat = 1 and transfer_id is not null group by type, account")));

        // an opened transfer keeps its stored rate and amounts, and shows both currencies
        AppTestSupport.db().getMyDataBase().execSQL("update account set currency = 'EUR' where id = 2");
        // The currency and rate are changed straight in the tables, so the edit screen can only
        // show them by reading the stored rule.
        AppTestSupport.db().getMyDataBase().execSQL("update repeat_transactions set rate = 0.8 where id = 2");
        // This screen takes param_id as a String extra.
        EditRecurrTransactionActivity edit = AppTestSupport.start(EditRecurrTransactionActivity.class,
                new Intent().putExtra("param_id", "2").putExtra("param_list_mode", "edit"));
        ShadowLooper.idleMainLooper();
        View v = edit.getWindow().getDecorView();
        // The rate, the from-amount and the EUR symbol of account 2 must all show the stored
        // values.
        assertEquals(Arrays.asList("0.8", "100", Utils.getCurrencySymbol(edit, "EUR")),
                Arrays.asList(text(v, R.id.txtRate), text(v, R.id.txtFromAmount), text(v, R.id.txtToCurrency)));
    }

    @Test
    public void listShowsRulesFiltersByUserAndDeletes() {
        // Creates rule 1 and its five transactions.
        createDailyRule();
        // A second, non-default user with no rules, used to prove the list filters by user.
        AppTestSupport.db().getMyDataBase().execSQL("insert into user (name, is_default) values (?, 0)", new Object[] {"Bob"});
        RepeatTransactionListActivity list = AppTestSupport.start(RepeatTransactionListActivity.class, new Intent());
        ListView listView = (ListView) list.findViewById(R.id.listView);
        // Builds the row from the adapter, so the checks do not need the list to be laid out.
        View row = row(listView, 0);
        assertEquals("DAILY", text(row, R.id.txtRepeatType));
        // Both dates show in dd/MM/yyyy form, joined by " ~ ".
        assertEquals("01/01/2026 ~ 10/01/2026", text(row, R.id.txtDate));
        // The symbol comes from account 1's currency, which is the account the rule was saved on.
        String symbol = Utils.getCurrencySymbol(list, AppTestSupport.rows("select currency from account where id = 1").get(0).get(0));
        assertNotNull(symbol);
        assertEquals(Utils.toDoubleWithCurrency(12.5, symbol), text(row, R.id.txtAmount));
        assertEquals("Eat out", text(row, R.id.txtCategory));

        list.findViewById(R.id.txtUser).performClick();
        // Item 2 of the user dialog is the inserted user, who owns no rules, so the list empties.
        // Picking item 0 next brings the one rule back.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Bob", text(list.getWindow().getDecorView(), R.id.txtUser));
        assertEquals(0, listView.getAdapter().getCount());
        list.findViewById(R.id.txtUser).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1, listView.getAdapter().getCount());

        // In this list, quick action 1 asks to delete the rule.
        quickAction(listView, 0, 1);
        // The confirmation counts the rule's 5 generated transactions.
        assertEquals(String.format(list.getString(R.string.delete_repeat_transaction_confirm), 5), message());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, listView.getAdapter().getCount());
        // Both tables end empty, so deleting the rule also removes every transaction it generated.
        assertEquals("0", AppTestSupport.rows("select count(*) from repeat_transactions").get(0).get(0));
        assertEquals("0", AppTestSupport.rows("select count(*) from transactions").get(0).get(0));

        // Each row shows the currency of its own account.
        createDailyRule();
        // Account 2 switches to EUR before the second rule is inserted directly on that account.
        AppTestSupport.db().getMyDataBase().execSQL("update account set currency = 'EUR' where id = 2");
        AppTestSupport.db().getMyDataBase().execSQL("insert into repeat_transactions (type, category, account, user, amount,"
                + " repeating_type, start_date, end_date) values ('expense', 1, 2, 1, 3, 0, '2026-02-01', '2026-02-02')");
        // A fresh list activity is started so it loads both rules.
        listView = (ListView) AppTestSupport.start(RepeatTransactionListActivity.class, new Intent()).findViewById(R.id.listView);
        // Row 0 is the daily rule on account 1, so it keeps the symbol captured earlier. Row 1 is
        // the inserted rule on account 2 and shows EUR.
        assertEquals(Utils.toDoubleWithCurrency(12.5, symbol), text(row(listView, 0), R.id.txtAmount));
        assertEquals(Utils.toDoubleWithCurrency(3, Utils.getCurrencySymbol(list, "EUR")), text(row(listView, 1), R.id.txtAmount));
    }

    @Test
    public void editRegeneratesTheTransactionsWithTheNewValues() {
        createDailyRule();
        Intent intent = new Intent();
        intent.putExtra("param_id", "1");
        intent.putExtra("param_list_mode", "edit");
        EditRecurrTransactionActivity edit = AppTestSupport.start(EditRecurrTransactionActivity.class, intent);
        // The pattern text is built from the stored repeat number of 2.
        assertEquals("Every 2 days", text(edit.getWindow().getDecorView(), R.id.txtRepeatingPatternDetail));
        amount(edit, "20");
        // Category 2 replaces Eat out, so the regenerated rows must all carry category 2.
        pickCategory(edit, 2, "Entertainment");
        edit.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();
        // The success message reports the 5 regenerated transactions.
        assertEquals(String.format(edit.getString(R.string.saved_success_repeat_transaction, 5L)), message());
        assertEquals(Arrays.asList("20", "2"), AppTestSupport.rows("select amount, category from repeat_transactions").get(0));
        // A single group of five means every regenerated transaction carries both the new amount
        // and the new category.
        assertEquals(Arrays.asList(Arrays.asList("5", "20", "2")), AppTestSupport.rows(
                "select count(*), amount, category from transactions where repeat_id = 1 group by amount, category"));
    }

    @Test
    public void seriesListsTheRuleTransactionsWithDetailEditAndDelete() {
        createDailyRule();
        Intent intent = new Intent();
        // The series screen takes param_id as an int extra, unlike the edit screen's String.
        intent.putExtra("param_id", 1);
        RepeatTransactionListSeriesActivity series = AppTestSupport.start(RepeatTransactionListSeriesActivity.class, intent);
        ListView listView = (ListView) series.findViewById(R.id.listView);
        assertEquals("Series - 5 items", series.getTitle().toString());
        View row = row(listView, 0);
        // 1 Jan 2026 is a Thursday, and the weekday is appended to the date.
        assertEquals("01/01/2026 (Thu)", text(row, R.id.txtDate));
        String symbol = Utils.getCurrencySymbol(series, AppTestSupport.rows("select currency from account where id = 1").get(0).get(0));
        assertEquals(Utils.toDoubleWithCurrency(12.5, symbol), text(row, R.id.txtAmount));
        assertEquals("Eat out", text(row, R.id.txtCategory));
        // The lowest id is the first generated row, which is also row 0 of the series.
        String firstId = AppTestSupport.rows("select id from transactions where repeat_id = 1 order by id").get(0).get(0);

        // Action 0 opens the detail screen with a plain start.
        quickAction(listView, 0, 0);
        Intent started = shadowOf(series).getNextStartedActivity();
        assertEquals(ViewTransactionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(firstId, started.getStringExtra("param_id"));

        // Action 1 opens the edit form for a result and passes the transaction type with the id.
        quickAction(listView, 0, 1);
        started = shadowOf(series).getNextStartedActivityForResult().intent;
        assertEquals(EditTransactionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("expense", started.getStringExtra("param_transaction"));
        assertEquals(firstId, started.getStringExtra("param_id"));

        // Action 2 deletes the single occurrence after confirmation.
        quickAction(listView, 0, 2);
        assertEquals(series.getString(R.string.really_delete), message());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(series.getString(R.string.deleted_success), ShadowToast.getTextOfLatestToast());
        // The title is recounted after the delete, while the rule itself stays.
        assertEquals("Series - 4 items", series.getTitle().toString());
        assertEquals(0, AppTestSupport.rows("select id from transactions where id = ?", firstId).size());
        assertEquals("1", AppTestSupport.rows("select count(*) from repeat_transactions").get(0).get(0));
    }

    /** A daily expense every 2 days, 1-10 Jan 2026, 12.5, category Eat out: five transactions. */
    private void createDailyRule() {
        AddRecurTransactionActivity form = form("12.5", 0, "2026-01-01", "2026-01-10");
        ((EditText) form.findViewById(R.id.txtDailyRepeatNumber)).setText("2");
        // Only this helper sets a category, so the list and series checks can expect Eat out.
        pickCategory(form, 1, "Eat out");
        save(form);
    }

    /**
     * Opens the add form, enters the amount, repeating type, start date and end date, and leaves
     * each screen-specific field to the caller. A null amount leaves the field empty.
     */
    private AddRecurTransactionActivity form(String amount, int repeatingType, String start, String end) {
        AddRecurTransactionActivity form = AppTestSupport.start(AddRecurTransactionActivity.class, new Intent());
        if (amount != null) {
            amount(form, amount);
        }
        ((Spinner) form.findViewById(R.id.spnRepeatingType)).setSelection(repeatingType);
        pickDate(form, R.id.btnStart, start);
        pickDate(form, R.id.btnEnd, end);
        return form;
    }

    /**
     * Tapping the amount field starts the calculator for a result. The test answers with the
     * amount as the data URI, for example "12.5", which the form reads back in onActivityResult.
     */
    private static void amount(Activity form, String value) {
        form.findViewById(R.id.txtAmount).performClick();
        // The calculator intent is taken off Robolectric's queue so that receiveResult can route
        // the answer to the form.
        Intent calculator = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(calculator, Activity.RESULT_OK, new Intent().setData(Uri.parse(value)));
    }

    /**
     * The category picker answers with the category id under "key" and its name under "value".
     */
    private static void pickCategory(Activity form, int id, String name) {
        form.findViewById(R.id.txtCategory).performClick();
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("key", id).putExtra("value", name));
    }

    /**
     * Picks a date through the real dialog, so the form runs its own date listener.
     */
    private static void pickDate(Activity form, int button, String sqlDate) {
        form.findViewById(button).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] ymd = sqlDate.split("-");
        // The DatePicker month is zero-based. For example, "2026-01-10" becomes updateDate(2026,
        // 0, 10).
        dialog.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the callbacks that the OK click posted before the next step reads the form.
        ShadowLooper.idleMainLooper();
    }

    /** Save, confirm the count, then OK on the result. */
    private static void save(Activity form) {
        form.findViewById(R.id.btnSave).performClick();
        // The confirmation dialog is shown through the looper, so idling must come before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        click(AlertDialog.BUTTON_POSITIVE);
        click(AlertDialog.BUTTON_POSITIVE);
    }

    private static void click(int button) {
        // Acts only on the most recently shown alert dialog, so the dialogs must be answered in
        // the order they appear.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String message() {
        // Reads the message of the most recent alert dialog. This is the upgrade, validation or
        // confirmation text, depending on the step.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void quickAction(ListView listView, int position, int action) {
        // A row tap opens the quick-action popup instead of a new screen.
        listView.performItemClick(row(listView, position), position, listView.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
        // The popup's tracks container holds its actions in order, so the action index is the
        // child position.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((ViewGroup) popup.findViewById(R.id.tracks)).getChildAt(action).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View row(ListView listView, int position) {
        // A null convertView makes the adapter inflate a fresh row on every call, so each read
        // reflects the current data.
        return listView.getAdapter().getView(position, null, listView);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static List<String> dates(int repeatId) {
        // Only rows flagged is_repeat are read. Ordering by yyyy-MM-dd text gives chronological
        // order.
        return flat(AppTestSupport.rows("select date from transactions where repeat_id = ? and is_repeat = 1 order by date",
                String.valueOf(repeatId)));
    }

    /**
     * Concatenates the rows in order. A one-column query yields its values, and a multi-column
     * query interleaves them row by row, for example type, account, count.
     */
    private static List<String> flat(List<List<String>> rows) {
        List<String> out = new ArrayList<String>();
        for (List<String> r : rows) {
            out.addAll(r);
        }
        return out;
    }
}
