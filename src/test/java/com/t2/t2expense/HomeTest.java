/*
 * Robolectric tests of HomeActivity against three known transactions on account 1. They check the
 * balance list, the day, week, month and year blocks and the all-time totals. They also check what
 * tapping a block, the user picker and an account's long-click menu do. Rows are found by walking
 * the view tree for a TextView with the account's name and taking its parent. Menu items are
 * picked by index in the latest alert dialog. The activity starts in setUp only after the
 * transactions are written, so every figure comes from them.
 */
package com.t2.t2expense;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.t2.t2expense.db.DBAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Uses the default locale and time zone; the app's dates must agree for the today and month
     * checks.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        // 200 earned before every period, then 30 spent and 50 earned today, all on Cash (account 1)
        addTransaction("income", 200, (Calendar.getInstance().get(Calendar.YEAR) - 2) + "-01-01");
        addTransaction("expense", 30, today);
        addTransaction("income", 50, today);
        home = AppTestSupport.start(HomeActivity.class, new Intent());
    }

    private void addTransaction(String type, double amount, String date) {
        // Column/value pairs follow the date; every row uses category 1, account 1 and status 1.
        AppTestSupport.addTransaction(type, amount, date, "category", 1, "account", 1, "payment_status", 1, "time", "00:00",
                "status", 1);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** The row of the account balance list whose first text is the given name. */
    private View accountRow(String name) {
        return findRow(home.findViewById(R.id.layoutGroupAccountBalance), name);
    }

    /**
     * Depth-first search returning the parent of the first TextView whose text equals name, or
     * null if none does; the parent is the whole row.
     */
    private View findRow(View view, String name) {
        if (view instanceof TextView && name.equals(((TextView) view).getText().toString())) {
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = findRow(((ViewGroup) view).getChildAt(i), name);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    private AlertDialog accountMenu(String account, int item) {
        accountRow(account).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The latest dialog after the item click, which is the confirmation or error when the item
        // opens one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void showsTheUserBalancesAndPeriodBlocks() {
        assertEquals("Ann", text(R.id.txtUser));
        assertNotNull(findRow(home.findViewById(R.id.layoutGroupAccountBalance), "Balance USD"));
        // Cash: 200 - 30 + 50 = 220, shown as the row's third child.
        assertEquals("$ 220.00", ((TextView) ((ViewGroup) accountRow("Cash")).getChildAt(2)).getText().toString());
        assertEquals("$ 0.00", ((TextView) ((ViewGroup) accountRow("Bank")).getChildAt(2)).getText().toString());
        for (int[] block : new int[][] {
                { R.id.txtStartingBalanceDay, R.id.txtSumExpenseToday, R.id.txtSumIncomeToday, R.id.txtSumBalanceToday },
                { R.id.txtStartingBalanceWeek, R.id.txtSumExpenseWeek, R.id.txtSumIncomeWeek, R.id.txtSumBalanceWeek },
                { R.id.txtStartingBalanceMonth, R.id.txtSumExpenseMonth, R.id.txtSumIncomeMonth, R.id.txtSumBalanceMonth },
                { R.id.txtStartingBalanceYear, R.id.txtSumExpenseYear, R.id.txtSumIncomeYear, R.id.txtSumBalanceYear } }) {
            // Every period gives starting 200 from the old income, 30 out, 50 in, and 200 - 30 +
            // 50 = 220 at the end.
            assertArrayEquals(new String[] { "$ 200.00", "$ 30.00", "$ 50.00", "$ 220.00" },
                    new String[] { text(block[0]), text(block[1]), text(block[2]), text(block[3]) });
        }
        assertEquals("$ 30.00", text(R.id.txtSumExpenseAll));
        // All-time: 30 spent, 200 + 50 = 250 earned.
        assertEquals("$ 250.00", text(R.id.txtSumIncomeAll));
        // Two transactions are dated today.
        assertEquals(String.format(home.getString(R.string.today_trans), 2), text(R.id.txtTodayNotice));
    }

    @Test
    public void tappingABlockListsThatPeriod() {
        ((View) home.findViewById(R.id.txtSumBalanceToday).getParent()).performClick();
        // Tapping a block's container opens the list in that period's mode: 0 day, 1 week, 2
        // month, 4 year.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(TransactionListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("param_report_mode", -1));
        assertEquals(today, intent.getStringExtra("param_report_date"));
        assertEquals("USD", intent.getStringExtra("param_currency_code"));

        ((View) home.findViewById(R.id.txtSumBalanceMonth).getParent()).performClick();
        intent = shadowOf(home).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("param_report_mode", -1));
        // substring(0, 8) keeps "yyyy-MM-", so the period starts at day 01.
        assertEquals(today.substring(0, 8) + "01", intent.getStringExtra("param_report_fromdate"));

        ((View) home.findViewById(R.id.txtSumBalanceWeek).getParent()).performClick();
        assertEquals(1, shadowOf(home).getNextStartedActivity().getIntExtra("param_report_mode", -1));

        ((View) home.findViewById(R.id.txtSumBalanceYear).getParent()).performClick();
        intent = shadowOf(home).getNextStartedActivity();
        assertEquals(4, intent.getIntExtra("param_report_mode", -1));
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), intent.getIntExtra("param_report_year", 0));
    }

    @Test
    public void theUserPickerSwitchesUser() {
        // a new user comes with a cash account, as the user screen adds it
        DBAdapter db = AppTestSupport.db();
        ContentValues values = new ContentValues();
        values.put("name", "Bob");
        values.put("order_no", 9999);
        // Bob's new id goes into his account's user_id; as the second user it is 2, which the
        // current-user check relies on.
        long bob = db.insertRecordsInDB("user", null, values);
        values = new ContentValues();
        values.put("name", "Cash");
        values.put("user_id", bob);
        values.put("order_no", 1);
        values.put("image", "ic_account_money");
        values.put("currency", "USD");
        db.insertRecordsInDB("account", null, values);
        db.close();

        home.findViewById(R.id.txtUser).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The all-users entry comes first, then both users; item 2 picks Bob, as the name check
        // confirms.
        assertEquals(3, picker.getListView().getCount());
        assertEquals(home.getString(R.string.all_user), picker.getListView().getItemAtPosition(0));
        shadowOf(picker).clickOnItem(2);
        assertEquals("Bob", text(R.id.txtUser));
        assertEquals(2, ((MyApplication) home.getApplication()).getCurrentUserId());
        // Bob's own cash account, without Ann's transactions
        assertEquals("$ 0.00", ((TextView) ((ViewGroup) accountRow("Cash")).getChildAt(2)).getText().toString());
        // Bob sees 0 because every transaction is on Ann's account 1.
        assertEquals("$ 0.00", text(R.id.txtSumBalanceToday));
    }

    @Test
    public void theAccountMenuEditsDeletesSetsDefaultAndListsTheMonth() {
        accountMenu("Cash", 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(EditAccountActivity.class.getName(), intent.getComponent().getClassName());
        // Item 0 opens the editor with the account id as a string extra.
        assertEquals("1", intent.getStringExtra("param_id"));

        accountMenu("Cash", 3);
        intent = shadowOf(home).getNextStartedActivity();
        assertEquals(TransactionListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("param_report_mode", -1));
        // Item 3 lists this month for that one account.
        assertArrayEquals(new String[] { "1" }, intent.getStringArrayExtra("param_accounts"));

        accountMenu("Bank", 2);
        // Item 2 makes Bank the only account flagged default.
        assertEquals("[[Bank]]", AppTestSupport.rows("select name from account where is_default = 1").toString());

        // Cash has transactions: refused
        assertEquals(home.getString(R.string.error_delete_account_01),
                shadowOf(accountMenu("Cash", 1)).getMessage().toString());
        // Bank and Credit card have none: deleted after the confirmation
        accountMenu("Bank", 1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        accountMenu("Credit card", 1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Relies on the first launch creating exactly Cash, Bank and Credit card.
        assertEquals("[[Cash]]", AppTestSupport.rows("select name from account").toString());
        // the last account: refused
        assertEquals(home.getString(R.string.error_delete_last_account),
                shadowOf(accountMenu("Cash", 1)).getMessage().toString());
        // With one account left the delete is refused and one row remains.
        assertEquals("1", AppTestSupport.rows("select count(*) from account").get(0).get(0));
    }
}
