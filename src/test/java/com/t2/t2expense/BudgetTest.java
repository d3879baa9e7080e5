/*
 * Robolectric tests drive the budget screens through the app's database. Each test signs in as Ann
 * after a first launch, fills AddBudgetActivity's fields and feeds picker results back through
 * receiveResult. It then checks the budget table with raw queries, and checks the BudgetActivity
 * list, its notification and its row popup. Transactions are written straight into the database,
 * so the list's percentage traces to exact sums. The helpers that open dialogs or popups idle the
 * main looper before the latest one is read.
 */
package com.t2.t2expense;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.t2.t2expense.common.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BudgetTest {

    /**
     * Ids of the first three expense categories and the first two accounts, in id order. They
     * place budgets and transactions inside or outside a budget's filter.
     */
    private String c1, c2, c3, a1, a2;

    @Before
    public void setUp() throws Exception {
        // Fills the category and account tables before the queries below read them; the current
        // user is then set by hand as Ann with id 1.
        AppTestSupport.firstLaunch("Ann");
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.setCurrentUser("Ann");
        app.setCurrentUserId(1);
        List<List<String>> cats = AppTestSupport.rows("select id from category where type = 'expense' order by id");
        c1 = cats.get(0).get(0);
        c2 = cats.get(1).get(0);
        // At least three expense categories and two accounts must exist, or get() throws and every
        // test fails in setUp.
        c3 = cats.get(2).get(0);
        List<List<String>> accounts = AppTestSupport.rows("select id from account order by id");
        a1 = accounts.get(0).get(0);
        a2 = accounts.get(1).get(0);
    }

    @Test
    public void monthlyBudgetCountsItsExpensesNotifiesAndStopsAtTheFreeLimit() {
        // A missing name is refused with the code's message and writes nothing.
        AddBudgetActivity form = form(null, "100");
        form.findViewById(R.id.btnSave).performClick();
        // The refusal is an alert dialog; idling lets it appear before message() reads the latest
        // one.
        ShadowLooper.idleMainLooper();
        // The text is the app's formatted required-field message for the title field, plus one
        // trailing newline.
        assertEquals(Utils.getMessage(form, form.getString(R.string.required), form.getString(R.string.title)) + "\n",
                message());
        assertEquals("0", AppTestSupport.rows("select count(*) from budget").get(0).get(0));

        form = form("Food", "100");
        // With two categories ticked, the category column holds both ids joined by a comma, as the
        // row check below expects.
        pick(form, R.id.layoutCategory, CategoryActivity.class, new String[]{c1, c2});
        pick(form, R.id.layoutAccount, AccountActivityAllUser.class, new String[]{a1});
        form.findViewById(R.id.btnSave).performClick();
        assertTrue(form.isFinishing());
        // Period 2 and status 1 are stored although this test sets neither.
        assertEquals(Arrays.asList("Food", "100", "2", c1 + "," + c2, a1, "1"),
                AppTestSupport.rows("select name, amount, period, category, account, status from budget").get(0));

        String today = Utils.formatDate(Calendar.getInstance().getTime(), "yyyy-MM-dd");
        // Only the first two rows match the budget (category c1 or c2, account a1, type expense,
        // this month): 30 + 55 = 85. The others differ in category, account, type or year and add
        // nothing.
        expense(c1, a1, 30, today, "expense");
        expense(c2, a1, 55, today, "expense");
        expense(c3, a1, 500, today, "expense");
        expense(c1, a2, 500, today, "expense");
        expense(c1, a1, 500, today, "income");
        expense(c1, a1, 500, (Calendar.getInstance().get(Calendar.YEAR) - 1) + "-06-15", "expense");

        BudgetActivity list = AppTestSupport.start(BudgetActivity.class, new Intent());
        assertEquals("ALL", text(list, R.id.txtTitle));
        View row = row(list, 0);
        assertEquals("Food", text(row, R.id.txtName));
        // 85 spent of 100 gives 85.00%, with two decimals.
        assertEquals("85.00%", text(row, R.id.txtPercentage));
        // \D* around each figure allows a currency sign or spacing without fixing which; the first
        // argument is the failure message.
        assertTrue(text(row, R.id.txtAmount), text(row, R.id.txtAmount).matches("\\D*85\\.00\\D* / \\D*100\\.00\\D*"));

        // 85% is over the first launch's 80% alert: the status bar tells of it once.
        NotificationManager nm = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("85.00% " + list.getString(R.string.exceeded),
                posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        displayMode(list, 0);
        assertEquals("DAILY", text(list, R.id.txtTitle));
        // In daily mode the list is empty, so the monthly budget is filtered out; mode 2 brings it
        // back.
        assertEquals(0, ((ListView) list.findViewById(R.id.list)).getAdapter().getCount());
        displayMode(list, 2);
        assertEquals("MONTHLY", text(list, R.id.txtTitle));
        assertEquals("Food", text(row(list, 0), R.id.txtName));

        // The free version keeps three budgets: the fourth shows the upgrade prompt.
        save(form("Car", "50"));
        save(form("Fun", "20"));
        // Food, Car and Fun fill the three slots even without categories picked. Gifts then gets
        // the prompt with the limit 3 and is not stored.
        save(form("Gifts", "10"));
        assertEquals(String.format(list.getString(R.string.ask_upgrade_budget), 3), message());
        assertEquals("3", AppTestSupport.rows("select count(*) from budget").get(0).get(0));
    }

    @Test
    public void editsDeletesAndViewsTheSeriesOfABudget() {
        AddBudgetActivity form = form("Food", "100");
        pick(form, R.id.layoutCategory, CategoryActivity.class, new String[]{c1});
        // One category and no account are picked, so the series intent below carries no account
        // array.
        save(form);
        String id = AppTestSupport.rows("select id from budget").get(0).get(0);
        BudgetActivity list = AppTestSupport.start(BudgetActivity.class, new Intent());

        quickAction(list, 0);
        Intent edit = shadowOf(list).getNextStartedActivity();
        // Popup action 0 opens the editor for the row's budget, with its id as an int extra.
        assertEquals(Integer.parseInt(id), edit.getIntExtra("param_id", 0));
        EditBudgetActivity editor = AppTestSupport.start(EditBudgetActivity.class, edit);
        assertEquals("Food", text(editor, R.id.txtName));
        ((EditText) editor.findViewById(R.id.txtAmount)).setText("250");
        editor.findViewById(R.id.btnSave).performClick();
        assertEquals(editor.getString(R.string.saved_success), ShadowToast.getTextOfLatestToast());
        // Only the amount changed; name and category keep their values.
        assertEquals(Arrays.asList("Food", "250", c1),
                AppTestSupport.rows("select name, amount, category from budget").get(0));

        quickAction(list, 2);
        Intent series = shadowOf(list).getNextStartedActivity();
        assertEquals(TransactionListActivity.class.getName(), series.getComponent().getClassName());
        // Action 2 lists the budget's transactions in report mode 5: its categories, only the
        // expense type, and the current month from day 1 to today.
        assertEquals(5, series.getIntExtra("param_report_mode", 0));
        assertArrayEquals(new String[]{c1}, series.getStringArrayExtra("param_categories"));
        assertEquals(null, series.getStringArrayExtra("param_accounts"));
        assertArrayEquals(new String[]{"expense"}, series.getStringArrayExtra("param_transaction"));
        Calendar c = Calendar.getInstance();
        assertEquals(Utils.formatDate(c.getTime(), "yyyy-MM-dd"), series.getStringExtra("param_report_todate"));
        c.set(Calendar.DAY_OF_MONTH, 1);
        // Setting DAY_OF_MONTH to 1 on today's calendar gives the first of the month, e.g. the
        // 17th becomes the 1st.
        assertEquals(Utils.formatDate(c.getTime(), "yyyy-MM-dd"), series.getStringExtra("param_report_fromdate"));

        // Delete runs last, since edit and series need the row; the confirmation's positive button
        // does the delete.
        quickAction(list, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(list.getString(R.string.deleted_success), ShadowToast.getTextOfLatestToast());
        assertEquals("0", AppTestSupport.rows("select count(*) from budget").get(0).get(0));
    }

    private static AddBudgetActivity form(String name, String amount) {
        // Each call starts a fresh form; a null name is set as empty text.
        AddBudgetActivity form = AppTestSupport.start(AddBudgetActivity.class, new Intent());
        ((EditText) form.findViewById(R.id.txtName)).setText(name);
        ((EditText) form.findViewById(R.id.txtAmount)).setText(amount);
        return form;
    }

    private static void save(AddBudgetActivity form) {
        form.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens a picker from the form and feeds back what the master-data picker returns. */
    private static void pick(AddBudgetActivity form, int layout, Class<?> picker, String[] ids) {
        form.findViewById(layout).performClick();
        Intent request = shadowOf(form).getNextStartedActivity();
        assertEquals(picker.getName(), request.getComponent().getClassName());
        // The same id array goes back under both result keys with RESULT_OK, delivered to the
        // form's pending request.
        Intent result = new Intent().putExtra("param_checked_id", ids).putExtra("param_checked_item", ids);
        shadowOf(form).receiveResult(request, android.app.Activity.RESULT_OK, result);
    }

    private static void expense(String category, String account, double amount, String date, String type) {
        // The remaining columns go as name/value pairs, with a fixed midnight time.
        AppTestSupport.addTransaction(type, amount, date, "category", category, "account", account, "time", "00:00:00");
    }

    private static void displayMode(BudgetActivity list, int item) {
        list.findViewById(R.id.btnDisplayMode).performClick();
        // Item 0 is daily and item 2 monthly, as the title checks show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    private static void quickAction(BudgetActivity activity, int action) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Clicking row 0 opens a popup whose tracks container holds the actions by index: 0 edit,
        // 1 delete, 2 series.
        list.performItemClick(row(activity, 0), 0, list.getItemIdAtPosition(0));
        ShadowLooper.idleMainLooper();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((ViewGroup) popup.findViewById(R.id.tracks)).getChildAt(action).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View row(BudgetActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Builds a new view from the adapter with nothing to recycle, so it reflects the adapter's
        // current data whether or not the ListView has laid out rows.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(Object parent, int id) {
        // Accepts either a row view or an activity and looks the id up under it.
        View v = parent instanceof View ? ((View) parent).findViewById(id) : ((android.app.Activity) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static String message() {
        // Reads the latest alert dialog shown anywhere, so call it only after the dialog in
        // question appears.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
