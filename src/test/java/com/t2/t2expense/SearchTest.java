/*
 * Exercises the search form, saved searches, the result list with its quick actions and
 * multi-select, and mass update, over rows seeded in setUp. setUp keeps each seeded row's id in a
 * field so results can be compared by id. The helpers answer pickers by taking the next started
 * intent and handing a result back. The result screen is started with the exact intent the search
 * form sent. ids() reads the result adapter, and tap() locates a row by id and opens its
 * quick-action popup. Mass-update tests call MassUpdateActivity's save handlers directly and then
 * check the changed columns in SQL.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search, saved searches, the result list and mass update. Seeded user 1 "Ann": USD accounts 1 Cash, 2 Bank. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Ids of seeded rows, each returned by add(), used to match result rows and to check updates.
     */
    private long lunch, party, bank, unpaid, refund, cheap, loan, repay;

    @Before
    public void setUp() throws Exception {
        // Returns the launch screen, whose next started intent opens the home screen.
        MainActivity main = AppTestSupport.firstLaunch("Ann");
        // Home picks the session's user, as on every launch
        AppTestSupport.start(HomeActivity.class, shadowOf(main).getNextStartedActivity());
        // Arguments run type, amount, category, account, payment status, reason, tags, date.
        // Category 1 is Eat out and 27 is Salary, as the pickers below show.
        lunch = add("expense", 12.5, 1, 1, 1, "Lunch at cafe", "food,work", "2024-03-05");
        party = add("expense", 40, 1, 1, 1, "Lunch party", "food", "2024-03-10");
        // Differs from lunch-like rows only by account 2.
        bank = add("expense", 15, 1, 2, 1, "Lunch", "food", "2024-03-06");
        // Differs only by payment status 2.
        unpaid = add("expense", 20, 1, 1, 2, "Lunch", "food", "2024-03-07");
        refund = add("income", 30, 27, 1, 1, "Lunch refund", "food", "2024-03-08");
        add("income", 500, 27, 1, 1, "Salary", "", "2024-02-01");
        add("expense", 30, 1, 1, 1, "Lunch", "food", "2024-04-01");
        // Amount 5 and tags without food, so the first search drops it.
        cheap = add("expense", 5, 1, 1, 1, "Lunch", "trip,gift", "2024-03-09");
        // A loan with a contact; the repayment below points back to it through loans_id.
        loan = add("expense", 100, 12, 1, 1, "Lent", "", "2024-03-02", "is_loans", 1, "contact", "Bob");
        repay = add("income", 40, 36, 1, 1, "Bob paid back", "", "2024-03-03", "loans_id", loan);
        // a transfer as AddTransactionActivity writes it: a transfer row and one transactions row per side
        ContentValues t = new ContentValues();
        t.put("from_user", 1);
        t.put("to_user", 1);
        t.put("from_account", 1);
        t.put("to_account", 2);
        t.put("from_amount", 60);
        t.put("to_amount", 60);
        t.put("rate", 1);
        t.put("transfer_date", "2024-03-04 09:00:00");
        t.put("status", 1);
        // The transfer row's id links both transactions rows below. Category 0 keeps them outside
        // category filters.
        long transferId = AppTestSupport.db().insertRecordsInDB("transfer", null, t);
        add("expense", 60, 0, 1, 1, "Move", "", "2024-03-04", "transfer_id", transferId);
        add("income", 60, 0, 2, 1, "Move", "", "2024-03-04", "transfer_id", transferId);
    }

    /** The columns AddTransactionActivity.doSave writes. */
    private static long add(String type, double amount, int category, int account, int paymentStatus,
                            String reason, String tags, String date, Object... more) {
        // Default columns as name/value pairs. Pairs passed in more are appended after them.
        Object[] pairs = { "category", category, "account", account, "payment_status", paymentStatus, "reason", reason,
                "description", "", "tags", tags, "ref", "", "time", "12:00:00", "last_update", date + " 12:00:00",
                "status", 1 };
        List<Object> all = new ArrayList<Object>(Arrays.asList(pairs));
        all.addAll(Arrays.asList(more));
        return AppTestSupport.addTransaction(type, amount, date, all.toArray());
    }

    /** Taps a view that opens a picker, then hands the picker's answer back. */
    private static void pick(Activity a, int viewId, Intent data) {
        a.findViewById(viewId).performClick();
        // The picker's intent is answered with RESULT_OK and the given data.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, data);
    }

    private static Intent checked(String id, String item) {
        // Builds a one-item answer in the multi-choice pickers' shape: parallel id and label
        // arrays.
        return new Intent().putExtra("param_checked_id", new String[]{id}).putExtra("param_checked_item", new String[]{item});
    }

    private static Intent picked(long key, String value) {
        // Builds the single-choice pickers' answer: the id under "key" and the label under
        // "value".
        return new Intent().putExtra("key", key).putExtra("value", value);
    }

    /**
     * Returns the tag checkbox with that label, or null if the form shows no such tag.
     */
    private static CheckBox tag(SearchActivity s, String name) {
        LinearLayout tags = (LinearLayout) s.findViewById(R.id.layoutTags);
        for (int i = 0; i < tags.getChildCount(); i++) {
            if (name.equals(((CheckBox) tags.getChildAt(i)).getText().toString())) {
                return (CheckBox) tags.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Sets the text straight on the view. Dates are written as dd/MM/yyyy.
     */
    private static void text(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static SearchActivity searchForm() {
        return AppTestSupport.start(SearchActivity.class, new Intent());
    }

    private static SearchResultActivity runSearch(SearchActivity s) {
        s.findViewById(R.id.btnSearch).performClick();
        // The result screen is started from the intent the search button produced, so it runs the
        // search the form built.
        return AppTestSupport.start(SearchResultActivity.class, shadowOf(s).getNextStartedActivity());
    }

    private static ListView list(SearchResultActivity r) {
        // The result list is the first child of its container.
        return (ListView) ((ViewGroup) r.findViewById(R.id.layoutList)).getChildAt(0);
    }

    private static List<Long> ids(SearchResultActivity r) {
        TransactionListAdapter adapter = (TransactionListAdapter) list(r).getAdapter();
        List<Long> ids = new ArrayList<Long>();
        // A missing adapter gives an empty list instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ids.add(Long.valueOf(adapter.getItem(i).get("id").toString()));
        }
        return ids;
    }

    private static String money(double amount) {
        // Formats an amount with the USD symbol, as the result totals show it.
        return com.t2.t2expense.common.Utils.toDoubleWithCurrency(amount,
                com.t2.t2expense.common.Utils.getCurrencySymbol(RuntimeEnvironment.getApplication(), "USD"));
    }

    private static SearchResultActivity marchResults() {
        SearchActivity s = searchForm();
        // Only the March dates are set, so every type, account and category matches.
        text(s, R.id.txtDateFrom, "01/03/2024");
        text(s, R.id.txtDateTo, "31/03/2024");
        return runSearch(s);
    }

    /** Taps the row of the given id (or, with id 0, the transfer row); returns the quick action's item row. */
    private static ViewGroup tap(SearchResultActivity r, long id) {
        ListView list = list(r);
        TransactionListAdapter adapter = (TransactionListAdapter) list.getAdapter();
        int pos = 0;
        // With an id, the loop stops at that row. With 0, it stops at the first row whose
        // transfer_id is not zero. A missing row runs past the adapter's end.
        while (id > 0 ? id != Long.parseLong(adapter.getItem(pos).get("id").toString())
                : Integer.parseInt(adapter.getItem(pos).get("transfer_id").toString()) == 0) {
            pos++;
        }
        click(list, pos);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Null when the tap opened no popup.
        return popup == null ? null : (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
    }

    /** Lays the rows out, as the screen would, and taps one. */
    private static void click(ListView list, int pos) {
        // Lays out the rows first so the item click has views to act on.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(pos);
    }

    /** The quick action's item with the given title, on the tapped row. */
    private static View item(SearchResultActivity r, long id, int title) {
        ViewGroup items = tap(r, id);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (r.getString(title).equals(((TextView) items.getChildAt(i).findViewById(R.id.tv_title)).getText().toString())) {
                return items.getChildAt(i);
            }
        }
        return null;
    }

    private static Intent quickAction(SearchResultActivity r, long id, int title) {
        View item = item(r, id, title);
        // Some actions are hidden per row, so the test first requires the item to be visible.
        assertEquals(View.VISIBLE, item.getVisibility());
        item.performClick();
        return shadowOf(r).getNextStartedActivity();
    }

    private static AlertDialog dialog() {
        // Idles first so a dialog shown through the looper is already showing.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void searchByEveryFieldListsExactlyTheMatchingRows() {
        SearchActivity s = searchForm();
        text(s, R.id.txtTransactionName, "Lunch");
        text(s, R.id.txtAmountFrom, "10");
        text(s, R.id.txtAmountTo, "50");
        text(s, R.id.txtDateFrom, "01/03/2024");
        text(s, R.id.txtDateTo, "31/03/2024");
        ((Spinner) s.findViewById(R.id.spnTransaction)).setSelection(1);
        pick(s, R.id.layoutCategory, checked("1", "Eat out"));
        pick(s, R.id.layoutAccount, checked("1", "Ann:Cash"));
        pick(s, R.id.layoutPaymentStatus, checked("1", "Paid"));
        assertEquals("Eat out", shown(s, R.id.txtCategory));
        tag(s, "food").setChecked(true);
        SearchResultActivity r = runSearch(s);

        // Of the March rows, only lunch and party pass every filter. bank, unpaid, refund, cheap
        // and loan each fail one filter, and the April row is out of range. party (10 Mar) comes
        // before lunch (5 Mar).
        assertEquals(Arrays.asList(party, lunch), ids(r));
        assertEquals(r.getString(R.string.item_count, 2), shown(r, R.id.txtHeader));
        assertEquals(View.VISIBLE, r.findViewById(R.id.layoutTotal).getVisibility());
        // 12.5 + 40 = 52.5.
        assertEquals(money(52.5), shown(r, R.id.txtTotalExpense));
        // before 05/03/2024 the Cash account holds the salary, the loan and its repayment, and the transfer out
        assertEquals(money(500 - 100 + 40 - 60), shown(r, R.id.txtStartingBalance));
        // 380 - 52.5 = 327.5 after the two matches.
        assertEquals(money(380 - 52.5), shown(r, R.id.txtEndingBalance));

        // the income type and its category
        ((Spinner) s.findViewById(R.id.spnTransaction)).setSelection(2);
        pick(s, R.id.layoutCategory, checked("27", "Salary"));
        assertEquals(Arrays.asList(refund), ids(runSearch(s)));
    }

    @Test
    public void searchRefusesReversedRangesAndMoreThanThreeTagsWhenUnlicensed() {
        SearchActivity s = searchForm();
        text(s, R.id.txtAmountFrom, "50");
        text(s, R.id.txtAmountTo, "10");
        s.findViewById(R.id.btnSearch).performClick();
        // Reversed amounts show a toast ending in a newline, and no result screen starts.
        assertEquals(s.getString(R.string.amount_range_invalid) + "\n", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(s).getNextStartedActivity());

        text(s, R.id.txtAmountTo, "");
        text(s, R.id.txtDateFrom, "10/03/2024");
        text(s, R.id.txtDateTo, "01/03/2024");
        s.findViewById(R.id.btnSearch).performClick();
        // Reversed dates show the date toast, without a trailing newline, and again start nothing.
        assertEquals(s.getString(R.string.date_range_invalid), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(s).getNextStartedActivity());

        text(s, R.id.txtDateTo, "");
        ((CheckBox) s.findViewById(R.id.chkToggleTags)).setChecked(true);
        s.findViewById(R.id.btnSearch).performClick();
        assertEquals(String.format(s.getString(R.string.ask_upgrade_tags), 3),
                shadowOf(dialog()).getMessage().toString());
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void savedSearchIsSavedLoadedRunAndDeleted() {
        SearchActivity s = searchForm();
        text(s, R.id.txtTransactionName, "refund");
        text(s, R.id.txtAmountFrom, "1");
        text(s, R.id.txtDateFrom, "01/03/2024");
        ((Spinner) s.findViewById(R.id.spnTransaction)).setSelection(2);
        pick(s, R.id.layoutCategory, checked("27", "Salary"));
        pick(s, R.id.layoutAccount, checked("1", "Ann:Cash"));
        pick(s, R.id.layoutPaymentStatus, checked("1", "Paid"));
        tag(s, "food").setChecked(true);
        s.findViewById(R.id.btnSave).performClick();
        AlertDialog d = dialog();
        ((EditText) shadowOf(d).getView()).setText("My refunds");
        press(d, DialogInterface.BUTTON_POSITIVE);
        // Dates are kept as shown on the form. Category, account and status are stored as ids, and
        // the type is stored as its name.
        assertEquals(Arrays.asList(Arrays.asList("My refunds", "refund", "1", "01/03/2024", "27", "1", "1", "food", "income")),
                AppTestSupport.rows("select search_name, transaction_name, amount_from, date_from, categories, account,"
                        + " payment_status, tags, transaction_type from saved_search"));

        SearchActivity other = searchForm();
        other.findViewById(R.id.btnLoad).performClick();
        // In the load dialog, neutral fills the form, positive runs the search, and negative
        // deletes the saved search.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("refund", shown(other, R.id.txtTransactionName));
        assertEquals("1", shown(other, R.id.txtAmountFrom));
        assertEquals("01/03/2024", shown(other, R.id.txtDateFrom));
        // Position 2 is the income type.
        assertEquals(2, ((Spinner) other.findViewById(R.id.spnTransaction)).getSelectedItemPosition());
        assertEquals("Salary", shown(other, R.id.txtCategory));
        assertEquals("Ann:Cash", shown(other, R.id.txtAccount));
        assertEquals("Paid", shown(other, R.id.txtPaymentStatus));
        assertTrue(tag(other, "food").isChecked());
        // Only tags that were saved come back ticked.
        assertTrue(!tag(other, "work").isChecked());

        other.findViewById(R.id.btnLoad).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent run = shadowOf(other).getNextStartedActivity();
        // Running the saved search needs no form fill and yields only refund.
        assertEquals(Arrays.asList(refund), ids(AppTestSupport.start(SearchResultActivity.class, run)));

        other.findViewById(R.id.btnLoad).performClick();
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("0", AppTestSupport.rows("select count(*) from saved_search").get(0).get(0));
    }

    @Test
    public void resultListSortsRunsQuickActionsAndDeletesSelectedRows() {
        SearchResultActivity r = marchResults();
        // Nine rows are the eight March transactions plus one row for the transfer.
        assertEquals(r.getString(R.string.item_count, 9), shown(r, R.id.txtHeader));
        r.findViewById(R.id.btnSort).performClick();
        shadowOf(dialog()).clickOnItem(3);
        // Sort item 3 puts cheap, the smallest March amount, first.
        assertEquals(Long.valueOf(cheap), ids(r).get(0));

        Intent i = quickAction(r, lunch, R.string.detail);
        assertEquals(ViewTransactionActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(String.valueOf(lunch), i.getStringExtra("param_id"));
        i = quickAction(r, lunch, R.string.edit);
        assertEquals(EditTransactionActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("expense", i.getStringExtra("param_transaction"));
        // Return money is hidden on a row that is not a loan.
        assertEquals(View.GONE, item(r, lunch, R.string.return_money).getVisibility());
        i = quickAction(r, loan, R.string.return_money);
        assertEquals(ReturnMoneyActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(String.valueOf(loan), i.getStringExtra("param_id"));
        i = quickAction(r, loan, R.string.history);
        assertEquals(ReturnHistoryActivity.class.getName(), i.getComponent().getClassName());
        // The history screen takes the loan id as an int extra.
        assertEquals((int) loan, i.getIntExtra("param_id", 0));
        // the repayment's "loans" item opens its loan
        i = quickAction(r, repay, R.string.loans);
        assertEquals(ViewTransactionActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(String.valueOf(loan), i.getStringExtra("param_id"));

        item(r, lunch, R.string.delete).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", AppTestSupport.rows("select count(*) from transactions where id = ?", "" + lunch).get(0).get(0));
        // The list reloads after the single delete, leaving 8 rows.
        assertEquals(8, ids(r).size());

        // In multi-select mode a row tap toggles selection instead of opening the popup.
        shadowOf(r).clickMenuItem(R.id.multiselect);
        // Positions are looked up afresh from the current list before each tap.
        click(list(r), ids(r).indexOf(bank));
        click(list(r), ids(r).indexOf(unpaid));
        r.findViewById(R.id.btnDelete).performClick();
        AlertDialog d = dialog();
        // The confirmation states the number of selected rows.
        assertEquals(r.getString(R.string.confirm_batch_delete, 2), shadowOf(d).getMessage().toString());
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", AppTestSupport.rows("select count(*) from transactions where id in (?, ?)", "" + bank, "" + unpaid).get(0).get(0));
        // Two more rows go, leaving 6.
        assertEquals(6, ids(r).size());
    }

    @Test
    public void massUpdateChangesTheSelectedRowsButLeavesTransfersAndLoans() {
        SearchResultActivity r = marchResults();
        shadowOf(r).clickMenuItem(R.id.multiselect);
        for (long id : new long[]{lunch, party, loan}) {
            click(list(r), ids(r).indexOf(id));
        }
        ListView list = list(r);
        // A row with a non-empty fromUser is the transfer, which is selected as well.
        for (int pos = 0; pos < list.getCount(); pos++) {
            if (!"".equals(String.valueOf(((HashMap<?, ?>) list.getItemAtPosition(pos)).get("fromUser")))) {
                click(list, pos);
            }
        }
        r.findViewById(R.id.btnUpdate).performClick();
        Intent update = shadowOf(r).getNextStartedActivity();
        // Lunch, party, loan and the transfer row make four ids.
        assertEquals(4, update.getIntegerArrayListExtra("param_id").size());

        MassUpdateActivity m = AppTestSupport.start(MassUpdateActivity.class, update);
        ((CheckBox) m.findViewById(R.id.chkTransactionTitle)).setChecked(true);
        text(m, R.id.txtReason, "Team lunch");
        ((CheckBox) m.findViewById(R.id.chkAmount)).setChecked(true);
        pick(m, R.id.txtAmount, new Intent().setData(Uri.parse("77.5")));
        ((CheckBox) m.findViewById(R.id.chkTransactionType)).setChecked(true);
        // With the type box ticked, the toggle switches the type, and the rows become income.
        m.findViewById(R.id.btnToggle).performClick();
        pick(m, R.id.txtCategory, picked(27, "Salary"));
        ((CheckBox) m.findViewById(R.id.chkAccount)).setChecked(true);
        pick(m, R.id.txtAccount, picked(2, "Bank").putExtra("userName", "Ann").putExtra("userId", 1));
        ((CheckBox) m.findViewById(R.id.chkPaymentStatus)).setChecked(true);
        pick(m, R.id.txtPaymentStatus, picked(2, "Unpaid"));
        ((CheckBox) m.findViewById(R.id.chkTransactionDate)).setChecked(true);
        text(m, R.id.txtDate, "01/02/2024");
        text(m, R.id.txtTime, "08:30");
        ((CheckBox) m.findViewById(R.id.chkDescription)).setChecked(true);
        text(m, R.id.txtDescription, "team");
        ((CheckBox) m.findViewById(R.id.chkRemoveTags)).setChecked(true);
        // A successful save-and-back finishes the screen.
        m.onClick_btnSaveAndBack(null);
        assertTrue(m.isFinishing());

        String cols = "select reason, amount, type, category, account, user, payment_status, date, time, description, tags"
                + " from transactions where id in (?, ?) order by id";
        // The time keyed as 08:30 is stored as 08:30:00, and the remove-tags box empties the tags.
        List<String> changed = Arrays.asList("Team lunch", "77.5", "income", "27", "2", "1", "2", "2024-02-01", "08:30:00", "team", "");
        assertEquals(Arrays.asList(changed, changed), AppTestSupport.rows(cols, "" + lunch, "" + party));
        // The selected loan keeps every column.
        assertEquals(Arrays.asList(Arrays.asList("Lent", "100", "expense", "12", "1", "1", "1", "2024-03-02", "12:00:00", "", "")),
                AppTestSupport.rows(cols.replace("in (?, ?)", "= ?"), "" + loan));
        // No transfer row's amount or reason changed.
        assertEquals("0", AppTestSupport.rows("select count(*) from transactions where transfer_id > 0 and (amount <> 60 or reason <> 'Move')").get(0).get(0));

        // amount by an operator
        m = AppTestSupport.start(MassUpdateActivity.class, update);
        ((CheckBox) m.findViewById(R.id.chkDynamicAmount)).setChecked(true);
        ((Spinner) m.findViewById(R.id.spnOperator)).setSelection(2);
        text(m, R.id.txtAmountDivisor, "2");
        m.onClick_btnSave(null);
        // Operator position 2 with value 2 turns the 77.5 amounts into 155, while the loan stays
        // 100.
        assertEquals(Arrays.asList(Arrays.asList("155"), Arrays.asList("155"), Arrays.asList("100")),
                AppTestSupport.rows("select amount from transactions where id in (?, ?, ?) order by id", "" + lunch, "" + party, "" + loan));

        // nothing ticked keeps the screen open; a ticked amount with none keyed keeps the amounts
        m = AppTestSupport.start(MassUpdateActivity.class, update);
        m.onClick_btnSaveAndBack(null);
        // With nothing ticked, save-and-back does not finish.
        assertFalse(m.isFinishing());
        ((CheckBox) m.findViewById(R.id.chkAmount)).setChecked(true);
        ((CheckBox) m.findViewById(R.id.chkTransactionTitle)).setChecked(true);
        m.onClick_btnSave(null);
        // The amount box is ticked but no amount is keyed, so the amounts stay at 155.
        assertEquals(Arrays.asList(Arrays.asList("155"), Arrays.asList("155")),
                AppTestSupport.rows("select amount from transactions where id in (?, ?) order by id", "" + lunch, "" + party));
    }
}
