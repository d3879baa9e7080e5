/*
 * Checks the HTML that ReportActivity produces for each report type against fixed transactions
 * written by seed(). Each test sets the date range on the form's buttons, picks the filters
 * through answered picker intents, and calls preview(). preview() starts ReportPreviewActivity
 * with the form's intent, checks it loads the file, and returns the file's contents. row() and
 * next() pull cell texts out of the HTML that follow a given label. The helpers are static so they
 * do not depend on the report field.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts from seed() and a report screen set to all of 2020.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    private ReportActivity report;

    /** Category id by name, from the first launch's categories. */
    static String category(String name) {
        // Returns the first matching id as a string. An unknown name throws on get(0) because the
        // result list is empty.
        return AppTestSupport.rows("select id from category where name = ?", name).get(0).get(0);
    }

    /** Adds a transaction of user 1 the way the transaction forms do. */
    static void add(String type, String category, int account, int paymentStatus, double amount, String date,
            String reason, String tags) {
        // Every seeded row is stamped 12:00:00, so ordering within a day does not depend on time.
        AppTestSupport.addTransaction(type, amount, date, "category", category, "account", account,
                "payment_status", paymentStatus, "time", "12:00:00", "reason", reason, "tags", tags);
    }

    /** Accounts 1 Cash and 2 Bank; Paid is status 1, Unpaid 2. */
    static void seed() throws Exception {
        // Setup's start of HomeActivity is taken off the list of started activities.
        shadowOf(AppTestSupport.firstLaunch("Ann")).getNextStartedActivity();
        // The 2019 expense of 3 lies before every range used here, so it sets the 2020 starting
        // balance to -3.
        add("expense", category("Vehicle"), 1, 1, 3, "2019-12-31", "Old", "");
        add("income", category("Salary"), 1, 1, 100, "2020-03-01", "Pay", "");
        add("expense", category("Eat out"), 1, 1, 10, "2020-03-05", "Lunch", "food");
        add("expense", category("Eat out"), 1, 2, 25.5, "2020-03-10", "Dinner", "food,party");
        add("expense", category("Vehicle"), 2, 1, 40, "2020-04-01", "Fuel", "");
        // The 2049 row shows up only when the range reaches it and future transactions are
        // included.
        add("expense", category("Eat out"), 1, 1, 7, "2049-01-01", "Later", "food");
    }

    /**
     * Writes the dates straight into the button labels in display form, and the report reads its
     * range from them. No date dialog is needed.
     */
    static void setDates(Activity a, String from, String to) {
        ((Button) a.findViewById(R.id.btnStart)).setText(Utils.formatDateFromSQLStyle(from));
        ((Button) a.findViewById(R.id.btnEnd)).setText(Utils.formatDateFromSQLStyle(to));
    }

    /** Answers the picker that the layout opens, as AccountActivityAllUser/CategoryActivity/PaymentStatusActivity do. */
    static void pick(Activity a, int layout, String... ids) {
        // Both extras carry the same ids. With no ids the answer holds empty arrays.
        a.findViewById(layout).performClick();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent data = new Intent().putExtra("param_checked_id", ids).putExtra("param_checked_item", ids);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, data);
    }

    /** The texts of the cells that follow the cell holding label, up to the end of its row. */
    static List<String> row(String html, String label) {
        // The assertion message names the label, so a missing label fails with that label.
        int i = html.indexOf(label);
        assertTrue(label, i >= 0);
        // The search runs from the label up to the first </tr>, so only that row's later cells
        // match, and only cells holding plain text. For example, ">TOTAL</td><td>75.50</td></tr>"
        // yields ["75.50"], because the label cell's own <td> lies before the start.
        Matcher m = Pattern.compile("<td[^>]*>([^<]*)</td>").matcher(html.substring(i, html.indexOf("</tr>", i)));
        List<String> cells = new ArrayList<String>();
        while (m.find()) {
            cells.add(m.group(1));
        }
        return cells;
    }

    static String next(String html, String label) {
        // Returns the first cell after the label, which is the value beside it.
        return row(html, label).get(0);
    }

    @Before
    public void setUp() throws Exception {
        seed();
        // The report opens on its default type, the expense detail.
        report = AppTestSupport.start(ReportActivity.class, new Intent());
        setDates(report, "2020-01-01", "2020-12-31");
    }

    private void type(int position) {
        ((Spinner) report.findViewById(R.id.spnReportType)).setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    /** Preview: the HTML file the preview screen is given, after checking that the screen loads it. */
    private String preview() throws Exception {
        // The preview writes a file and starts the preview screen with its path in param_filename.
        report.findViewById(R.id.btnPreview).performClick();
        Intent intent = shadowOf(report).getNextStartedActivity();
        String fileName = intent.getStringExtra("param_filename");
        ReportPreviewActivity screen = AppTestSupport.start(ReportPreviewActivity.class, intent);
        // The WebView must have been pointed at that exact file.
        assertEquals("file://" + fileName, shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl());
        return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
    }

    private String subTotal(String name) {
        // Sub-total labels are the sub_total string filled with the group name, for example the
        // category or tag.
        return String.format(report.getString(R.string.sub_total), name);
    }

    @Test
    public void expenseDetailGroupsByCategoryAndFollowsTheFilters() throws Exception {
        // For 2020 the expense detail holds Lunch 10 and Dinner 25.5, so Eat out totals 35.50,
        // Vehicle 40.00 and the report 75.50.
        String html = preview();
        assertTrue(html.contains("Lunch") && html.contains("Dinner") && html.contains("Fuel"));
        assertFalse(html.contains("Pay") || html.contains("Old") || html.contains("Later"));
        assertEquals("35.50", next(html, subTotal("Eat out")));
        assertEquals("40.00", next(html, subTotal("Vehicle")));
        assertEquals("75.50", next(html, ">TOTAL<"));

        setDates(report, "2020-01-01", "2049-12-31");
        ((CheckBox) report.findViewById(R.id.chkFutureTrans)).setChecked(true);
        html = preview();
        assertTrue(html.contains("Later"));
        // With the 2049 row included, the total is 75.50 + 7 = 82.50.
        assertEquals("82.50", next(html, ">TOTAL<"));

        setDates(report, "2020-01-01", "2020-12-31");
        ((CheckBox) report.findViewById(R.id.chkFutureTrans)).setChecked(false);
        pick(report, R.id.layoutAccount, "2");
        // Account 2 alone leaves only Fuel, at 40.
        assertEquals("40.00", next(preview(), ">TOTAL<"));
        pick(report, R.id.layoutAccount, "1", "2");
        pick(report, R.id.layoutCategory, category("Eat out"));
        // Eat out on both accounts gives 10 + 25.5 = 35.50.
        assertEquals("35.50", next(preview(), ">TOTAL<"));
        // Status 2 is Unpaid, so only Dinner remains.
        pick(report, R.id.layoutPaymentStatus, "2");
        html = preview();
        assertTrue(html.contains("Dinner") && !html.contains("Lunch"));

        pick(report, R.id.layoutPaymentStatus);
        LinearLayout tags = report.findViewById(R.id.layoutTags);
        // Two tag boxes are shown here, and the second is party.
        assertEquals(2, tags.getChildCount());
        ((CheckBox) tags.getChildAt(1)).setChecked(true);
        assertEquals("party", ((CheckBox) tags.getChildAt(1)).getText().toString());
        // Ticking party leaves Dinner, the only party row, so the total is 25.50.
        assertEquals("25.50", next(preview(), ">TOTAL<"));
    }

    @Test
    public void incomeDetailAndYearlySummary() throws Exception {
        type(1);
        String html = preview();
        // The income detail has one 2020 row, Salary 100, and no expenses.
        assertEquals("100.00", next(html, subTotal("Salary")));
        assertFalse(html.contains("Lunch"));

        type(2);
        ((Spinner) report.findViewById(R.id.spnYear)).setSelection(2020 - 2000);
        html = preview();
        List<String> expenses = row(html, report.getString(R.string.total_expenses));
        // The monthly columns run from Jan to Dec, with Jan 0, Feb 0, Mar 35.50 and Apr 40.00.
        // Index 12 is the year total.
        assertEquals(Arrays.asList("0.00", "0.00", "35.50", "40.00"), expenses.subList(0, 4));
        assertEquals("75.50", expenses.get(12));
        assertEquals("100.00", row(html, report.getString(R.string.total_income)).get(12));
        assertEquals("-3.00", next(html, report.getString(R.string.yearly_starting_balance).toUpperCase()));
        // Ending balance: -3 + 100 - 75.5 = 21.50.
        assertEquals("21.50", next(html, report.getString(R.string.yearly_ending_balance).toUpperCase()));

        // A year that starts in March takes each starting balance at the start of its column.
        PreferenceManager.getDefaultSharedPreferences(report).edit().putString("pref_start_month_of_year", "3").commit();
        html = preview();
        // The March column starts at -3 and gains 100 - 35.5, ending at 61.50. That is also
        // April's start, and April ends at 61.50 - 40 = 21.50.
        assertEquals(Arrays.asList("-3.00", "61.50"), row(html, report.getString(R.string.monthly_starting_balance).toUpperCase()).subList(0, 2));
        assertEquals(Arrays.asList("61.50", "21.50"), row(html, report.getString(R.string.monthly_ending_balance).toUpperCase()).subList(0, 2));
    }

    @Test
    public void tagsReportListsAMultiTagRowUnderEachTag() throws Exception {
        type(3);
        String html = preview();
        // The tags report carries a note, because a row with several tags is counted once under
        // each of them.
        assertTrue(html.contains(report.getString(R.string.tags_report_note)));
        assertEquals("35.50", next(html, subTotal("food")));
        assertEquals("25.50", next(html, subTotal("party")));
        // Dinner (25.5) counts under both food and party, so the total is 35.5 + 25.5 = 61.00,
        // more than the 2020 expenses.
        assertEquals("61.00", next(html, ">TOTAL<"));

        // The copy that a multi-tag row makes joins the rows of its tag, past a tag sorting between them.
        add("expense", category("Eat out"), 1, 1, 5, "2020-05-01", "Cake", "party");
        add("expense", category("Eat out"), 1, 1, 2, "2020-05-02", "Bus", "trip");
        html = preview();
        // Dinner 25.5 plus Cake 5 gives a party sub-total of 30.50.
        assertEquals("30.50", next(html, subTotal("party")));
        // The first and last positions being equal means the party group appears only once.
        assertEquals(html.indexOf(subTotal("party")), html.lastIndexOf(subTotal("party")));
    }

    @Test
    public void cashbookRunsTheBalanceAndEndsAtTheStartingBalanceWhenEmpty() throws Exception {
        type(4);
        String html = preview();
        // The running balance starts at -3, goes to 97 after Salary, and reaches 61.50 after Lunch
        // and Dinner.
        assertEquals("-3.00", next(html, report.getString(R.string.starting_balance)));
        assertEquals("21.50", next(html, report.getString(R.string.ending_balance)));
        assertTrue(html.contains(">97.00<") && html.contains(">61.50<"));

        setDates(report, "2021-01-01", "2021-01-31");
        html = preview();
        // January 2021 has no rows, so the ending balance equals the starting balance carried from
        // 2020.
        assertEquals("21.50", next(html, report.getString(R.string.starting_balance)));
        assertEquals("21.50", next(html, report.getString(R.string.ending_balance)));
    }

    @Test
    public void generateAsksTheUnlicensedUserToUpgradeAndWritesNoFile() throws Exception {
        // Storage is mounted so that the refusal cannot come from a storage check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        report.findViewById(R.id.btnGenerate).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(report.getString(R.string.upgrade_message), shadowOf(dialog).getMessage().toString());
        File reports = new File(Environment.getExternalStorageDirectory(), "t2expense/reports");
        // Either the reports folder was never made, or it holds no files.
        assertTrue(!reports.exists() || reports.list().length == 0);
    }
}
