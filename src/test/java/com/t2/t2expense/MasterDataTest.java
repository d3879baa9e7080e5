/*
 * Drives the master-data screens (accounts, categories, users, payment statuses and tags) through
 * their widgets, context menus, dialogs and drag gestures, then reads the database back with
 * AppTestSupport.rows. In these tests the param_list_mode extra selects the behaviour: 2 gives the
 * add, edit and delete list, 1 a picker that returns on a single tap, and 0 a multi-select picker
 * finished with btnDone. Each test starts from firstLaunch and relies on its seeded rows, such as
 * the Cash, Bank and Credit card accounts with ids 1 to 3 and the Paid and Unpaid statuses. Most
 * helpers idle the main looper after acting, so posted handlers finish before the next assertion.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsaren.DragNDrop.DragNDropAdapter;
import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import static com.t2.t2expense.AppTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts, categories, users, payment statuses and tags, through their screens (unlicensed). */
@RunWith(RobolectricTestRunner.class)
public class MasterDataTest {

    @Test
    public void accountAddEditImageAndSecondCurrency() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        AccountActivity list = AppTestSupport.start(AccountActivity.class, new Intent().putExtra("param_list_mode", 2));
        // Cash already exists from first launch, so adding it again is refused with the
        // duplicate-name message.
        add(list, "Cash");
        assertEquals(str(R.string.already_exists_name), message());
        add(list, "Wallet");
        // Adding a new name saves a row at once and opens its edit screen, which carries the new
        // row's id as param_id.
        Intent edit = shadowOf(list).getNextStartedActivity();
        String id = edit.getStringExtra("param_id");
        // The new account belongs to user 1, uses USD and gets order_no 9999, which places it
        // after every seeded row.
        assertEquals(Arrays.asList("Wallet", "1", "USD", "9999"), rows("select name, user_id, currency, order_no from account where id = ?", id).get(0));

        EditAccountActivity form = AppTestSupport.start(EditAccountActivity.class, edit);
        type(form, R.id.txtName, "Purse");
        type(form, R.id.txtDescription, "daily");
        type(form, R.id.txtInitBalance, "50");
        type(form, R.id.txtAccount, "123-45");
        type(form, R.id.txtPinCode, "1111");
        type(form, R.id.txtSecurityCode, "999");
        type(form, R.id.txtHolder, "ANN");
        type(form, R.id.txtExpiration, "12/30");
        type(form, R.id.txtPaymentLimitOnline, "200");
        type(form, R.id.txtPaymentLimitShop, "300");
        ((CheckBox) form.findViewById(R.id.chkDefault)).setChecked(true);
        form.findViewById(R.id.imgAccountImageWrapper).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        // The image picker must be started for a result with this request code, so the form can
        // tell its result apart.
        assertEquals(1012, pick.requestCode);
        ImageChooser chooser = AppTestSupport.start(ImageChooser.class, pick.intent);
        // The grid position is the image name's index in Constant.ACCOUNT_IMAGES, so the click
        // picks that image whatever the array order is.
        int paypal = Arrays.asList(Constant.ACCOUNT_IMAGES).indexOf("ic_account_paypal");
        ((GridView) chooser.findViewById(R.id.gridview)).performItemClick(null, paypal, paypal);
        // The chooser's own result code and intent are handed back to the form, as the system
        // would do when the chooser finishes.
        shadowOf(form).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        // Unlicensed, another currency than the default one asks to upgrade or change all; nothing is saved yet.
        ((Spinner) form.findViewById(R.id.spnCurrency)).setSelection(Arrays.asList(Utils.getCurrencyCodeResource(form)).indexOf("EUR"));
        // EUR is selected by its index in the currency code resource. Choosing a currency other
        // than the default, without a licence, leads to the upgrade dialog instead of a save.
        form.findViewById(R.id.btnSave).performClick();
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.buy_app), shadowOf(upgrade).getTitle().toString());
        // The name is still Wallet while the dialog is open, which proves the form has not written
        // anything yet.
        assertEquals("Wallet", rows("select name from account where id = ?", id).get(0).get(0));
        // The neutral button is the option that changes all accounts to the new currency, after
        // which the form saves and finishes.
        press(upgrade, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(form.isFinishing());
        assertEquals(Arrays.asList("Purse", "daily", "50", "123-45", "1111", "999", "ANN", "12/30", "200", "300", "ic_account_paypal", "EUR", "1"),
                rows("select name, description, initial_balance, account_no, pin, security_code, holder, expiration,"
                        + " payment_limit_online, payment_limit_shop, image, currency, is_default from account where id = ?", id).get(0));
        // The GROUP BY returns a single row, so every account now uses EUR. The sum of 1 means
        // exactly one account is the default.
        assertEquals(Arrays.asList(Arrays.asList("EUR", "1")), rows("select currency, sum(is_default) from account group by currency"));
    }

    @Test
    public void accountListBalanceMenuAndDrag() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        tx("income", 100, "account", 2);
        // Income of 100 and expense of 30 on account 2 give Bank the balance 100 − 30 = 70, shown
        // as "$ 70.00".
        tx("expense", 30, "account", 2);
        ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class, new Intent().putExtra("param_list_mode", 2)).setup();
        AccountActivity list = c.get();
        assertEquals("Bank", rowText(list, 1, R.id.txtTitle));
        assertEquals(str(R.string.balance) + ": $ 70.00", rowText(list, 1, R.id.txtDescription));
        // Row 0 is Cash, the default account, so its title carries the default_item suffix.
        assertEquals("Cash (" + str(R.string.default_item) + ")", rowText(list, 0, R.id.txtTitle));

        menu(list, 1, 1);
        // Menu item 1 is delete. On row 1 (Bank, which holds the two transactions above) it is
        // refused with error_delete_account_01.
        assertEquals(str(R.string.error_delete_account_01), message());
        menu(list, 2, 1);
        // Row 2, the third seeded account, has no transactions, so delete asks for confirmation
        // and the positive button removes it.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(Arrays.asList("Cash"), Arrays.asList("Bank")), rows("select name from account order by id"));

        menu(list, 1, 2);
        // Menu item 2 makes the tapped account the default, and the query shows it is then the
        // only default.
        assertEquals(Arrays.asList(Arrays.asList("Bank")), rows("select name from account where is_default = 1"));

        menu(list, 1, 3);
        Intent month = shadowOf(list).getNextStartedActivity();
        assertEquals(TransactionListActivity.class.getName(), month.getComponent().getClassName());
        assertEquals(2, month.getIntExtra("param_report_mode", 0));
        assertEquals("2", month.getStringArrayExtra("param_accounts")[0]);
        // Menu item 3 opens this month's transactions for the account. The from date ends in
        // "-01", the first day of the current month.
        assertTrue(month.getStringExtra("param_report_fromdate").endsWith("-01"));

        drag(list, 0, 1);
        // The new order is only seen in the database after pause, so the drag result is persisted
        // when the activity pauses.
        c.pause();
        // Dragging row 0 onto row 1 swaps Cash and Bank, and the order numbers are rewritten from
        // 1 upward.
        assertEquals(Arrays.asList(Arrays.asList("Bank", "1"), Arrays.asList("Cash", "2")), rows("select name, order_no from account order by order_no"));

    }

    @Test
    public void accountPickers() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        AccountActivity picker = AppTestSupport.start(AccountActivity.class, new Intent().putExtra("param_list_mode", 1).putExtra("param_user", 1));
        // In single-pick mode for user 1, tapping position 2 returns at once with the user and the
        // picked account in the result extras.
        tap(picker, 2);
        Bundle b = shadowOf(picker).getResultIntent().getExtras();
        assertEquals(Arrays.asList("1", "Ann", "3", "Credit card", "USD"),
                Arrays.asList(b.getString("userId"), b.getString("userName"), b.getString("key"), b.getString("value"), b.getString("currency")));

        ContentValues eur = new ContentValues();
        eur.put("currency", "EUR");
        DBAdapter db = AppTestSupport.db();
        // Account 3 is switched to EUR so that the all-user picker can be given a mix of
        // currencies.
        db.updateRecordInDB("account", eur, "id = ?", new String[] { "3" });
        db.close();
        // param_init_data pre-checks account 1, a USD account, before any tap.
        AccountActivityAllUser all = AppTestSupport.start(AccountActivityAllUser.class, new Intent().putExtra("param_init_data", new String[] { "1" }));
        tap(all, 2);
        all.findViewById(R.id.btnDone).performClick();
        // Checking the EUR account next to the USD one makes Done refuse with
        // error_multicurrency_selected.
        assertEquals(str(R.string.error_multicurrency_selected), message());
        // Tapping position 2 again unchecks it, so only USD accounts remain when Bank is checked
        // next.
        tap(all, 2);
        tap(all, 1);
        all.findViewById(R.id.btnDone).performClick();
        b = shadowOf(all).getResultIntent().getExtras();
        assertEquals(Arrays.asList("1", "2"), Arrays.asList(b.getStringArray("param_checked_id")));
        // The checked ids come back in list order, and each label is formatted as user:name
        // (currency).
        assertEquals(Arrays.asList("Ann:Cash (USD)", "Ann:Bank (USD)"), Arrays.asList(b.getStringArray("param_checked_item")));
    }

    @Test
    public void categoriesAddEditColourDeleteDrag() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        ActivityController<CategoryActivity> c = Robolectric.buildActivity(CategoryActivity.class,
                new Intent().putExtra("param_list_mode", 2).putExtra("param_transaction", "expense")).setup();
        CategoryActivity expense = c.get();
        add(expense, "Pets");
        add(expense, "Pets");
        // The second add of Pets in the same list is refused, because names must be unique within
        // one type.
        assertEquals(str(R.string.already_exists_name), message());
        CategoryActivity income = AppTestSupport.start(CategoryActivity.class,
                new Intent().putExtra("param_list_mode", 2).putExtra("param_transaction", "borrow"));
        // This list was opened with "borrow", yet the query shows the new row stored with type
        // income. The same name is accepted there because it is a different type.
        add(income, "Pets");
        assertEquals(Arrays.asList(Arrays.asList("expense", "-1", "9999"), Arrays.asList("income", "-1", "9999")),
                rows("select type, color, order_no from category where name = 'Pets' order by id"));
        String pets = rows("select id from category where name = 'Pets' and type = 'expense'").get(0).get(0);

        int last = listOf(expense).getCount() - 1;
        // Pets has order_no 9999 and so is the last row; menu item 0 opens its edit screen.
        menu(expense, last, 0);
        EditCategoryActivity form = AppTestSupport.start(EditCategoryActivity.class, shadowOf(expense).getNextStartedActivity());
        type(form, R.id.txtName, "Pet care");
        type(form, R.id.txtDescription, "food and vet");
        form.findViewById(R.id.btnColor).performClick();
        // The colour picker is an alert dialog. Its second child holds the swatches, and the first
        // swatch is clicked before confirming.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((ViewGroup) ((ViewGroup) shadowOf(picker).getView()).getChildAt(1)).getChildAt(0).performClick();
        press(picker, AlertDialog.BUTTON_POSITIVE);
        form.findViewById(R.id.btnSave).performClick();
        // String.valueOf on the int literal gives its signed decimal form, which is how the
        // integer colour column reads back.
        assertEquals(Arrays.asList("Pet care", "food and vet", String.valueOf(0xFFFF0000)),
                rows("select name, description, color from category where id = ?", pets).get(0));

        tx("expense", 5, "account", 1, "category", pets);
        // positionOf finds the seeded Loans row by its title. Deleting it is refused because it is
        // a system category.
        menu(expense, positionOf(expense, "Loans"), 1);
        assertEquals(str(R.string.can_not_delete_system_category), message());
        menu(expense, last, 1);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, rows("select id from category where id = ?", pets).size());
        // Deleting Pets moves its transaction to category 0, so no transaction is left pointing at
        // a deleted id.
        assertEquals(Arrays.asList(Arrays.asList("0")), rows("select category from transactions"));

        String first = rows("select id from category where type = 'expense' order by order_no").get(0).get(0);
        drag(expense, 0, 1);
        c.pause();
        // Dragging row 0 onto row 1 moves the first category by order to order_no 2, and the pause
        // persists that order.
        assertEquals(first, rows("select id from category where type = 'expense' and order_no = 2").get(0).get(0));
    }

    @Test
    public void categoryPickers() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        CategoryActivity one = AppTestSupport.start(CategoryActivity.class,
                new Intent().putExtra("param_list_mode", 1).putExtra("param_transaction", "expense"));
        // In single-pick mode the edit menu item is refused with can_not_edit.
        menu(one, 0, 0);
        assertEquals(str(R.string.can_not_edit), message());
        tap(one, 0);
        assertEquals("0", shadowOf(one).getResultIntent().getStringExtra("key"));
        // Row 0 of the picker is the "no category" entry, returned with key "0" rather than a
        // database id.
        assertEquals(str(R.string.no_category), shadowOf(one).getResultIntent().getStringExtra("value"));

        // This holds the id and name of the first income category by order_no, which sits right
        // after the "no category" row at position 1.
        List<String> salary = rows("select id, name from category where type = 'income' order by order_no").get(0);
        CategoryActivity many = AppTestSupport.start(CategoryActivity.class,
                new Intent().putExtra("param_list_mode", 0).putExtra("param_transaction", "income").putExtra("param_init_data", new String[] { "0" }));
        tap(many, 1);
        many.findViewById(R.id.btnDone).performClick();
        Bundle b = shadowOf(many).getResultIntent().getExtras();
        assertEquals(Arrays.asList("0", salary.get(0)), Arrays.asList(b.getStringArray("param_checked_id")));
        // The returned names line up with the returned ids: the no_category text for "0", then the
        // income category's name.
        assertEquals(Arrays.asList(str(R.string.no_category), salary.get(1)), Arrays.asList(b.getStringArray("param_checked_item")));
    }

    @Test
    public void usersAddLimitEditDefaultAndDelete() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        UserActivity users = AppTestSupport.start(UserActivity.class, new Intent().putExtra("param_list_mode", 2));
        add(users, "Bob");
        // A new user gets the next id, 2, and order_no 9999, placing it after the existing user.
        assertEquals(Arrays.asList("2", "Bob", "9999"), rows("select id, name, order_no from user where name = 'Bob'").get(0));
        // Adding a user also creates a cash account for that user, with the money image, USD and
        // order_no 1.
        assertEquals(Arrays.asList(Arrays.asList(str(R.string.cash), "ic_account_money", "USD", "1")),
                rows("select name, image, currency, order_no from account where user_id = 2"));
        add(users, "Carl");
        // A third user is refused, and the upgrade message is formatted with 2, the number of
        // users allowed here. The count check confirms nothing was inserted.
        assertEquals(String.format(str(R.string.ask_upgrade_user), 2), message());
        assertEquals(2, rows("select id from user").size());

        menu(users, 1, 0);
        EditUserActivity form = AppTestSupport.start(EditUserActivity.class, shadowOf(users).getNextStartedActivity());
        type(form, R.id.txtName, "Bobby");
        type(form, R.id.txtDescription, "brother");
        ((CheckBox) form.findViewById(R.id.chkDefault)).setChecked(true);
        form.findViewById(R.id.btnSave).performClick();
        // Making Bobby the default clears Ann's flag, so at most one user is default. Ann's
        // description was never set and reads back as null.
        assertEquals(Arrays.asList(Arrays.asList("Ann", null, "0"), Arrays.asList("Bobby", "brother", "1")),
                rows("select name, description, is_default from user order by id"));
        // The list is opened again before using the menu, so the rows show the edited data.
        users = AppTestSupport.start(UserActivity.class, new Intent().putExtra("param_list_mode", 2));
        menu(users, 0, 2);
        assertEquals(Arrays.asList(Arrays.asList("Ann")), rows("select name from user where is_default = 1"));

        // "This month's transactions" of Bobby's account is for Bobby, the spinner's user.
        AccountActivity accounts = AppTestSupport.start(AccountActivity.class, new Intent().putExtra("param_list_mode", 2));
        ((Spinner) accounts.findViewById(R.id.spnUser)).setSelection(1);
        // Selecting user 1 in the spinner posts work to the main looper. Idling runs it before the
        // menu is opened, so the menu acts on that user's list.
        ShadowLooper.idleMainLooper();
        menu(accounts, 0, 3);
        Intent month = shadowOf(accounts).getNextStartedActivity();
        assertEquals(2, month.getIntExtra("param_user", 0));
        // The month report started from Bobby's account carries the spinner's user id 2 and his
        // name.
        assertEquals("Bobby", month.getStringExtra("param_username"));
        menu(accounts, 0, 1);
        // Bobby has only one account, the one created with him, and deleting it is refused.
        assertEquals(str(R.string.error_delete_last_account), message());

        // Account 4 is the one the test takes to be Bobby's cash account, since the three seeded
        // accounts of Ann hold ids 1 to 3.
        tx("expense", 9, "account", 4, "user", 2);
        for (int attempt = 0; attempt < 2; attempt++) {
            menu(users, 1, 1);
            // Confirming the first dialog opens a second one, where the user must pick the word
            // named in its title.
            press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
            AlertDialog words = ShadowAlertDialog.getLatestAlertDialog();
            String title = shadowOf(words).getTitle().toString();
            List<String> items = Arrays.asList(users.getResources().getStringArray(R.array.confirmItemArray));
            // The expected word is the title minus the pick_to_confirm prefix and one separator
            // character, and its index in confirmItemArray is the right answer.
            int right = items.indexOf(title.substring(str(R.string.pick_to_confirm).length() + 1));
            // The first attempt picks the next item, wrapping with modulo. For example, with 4
            // items and the right answer at 3 it picks 0, which is always wrong when the array has
            // more than one item.
            shadowOf(words).clickOnItem(attempt == 0 ? (right + 1) % items.size() : right);
            ShadowLooper.idleMainLooper();
            if (attempt == 0) {
                assertEquals(str(R.string.wrong_selection), ShadowToast.getTextOfLatestToast());
                // A wrong pick shows the wrong_selection toast, and the user is not deleted.
                assertEquals(2, rows("select id from user").size());
            }
        }
        assertEquals(Arrays.asList(Arrays.asList("1")), rows("select id from user"));
        assertEquals(0, rows("select id from account where user_id = 2").size());
        // After the right pick the user, that user's accounts and that user's transactions are all
        // gone.
        assertEquals(0, rows("select id from transactions").size());
        menu(users, 0, 1);
        // Ann is now the last user, and deleting her is refused.
        assertEquals(str(R.string.error_delete_last_user), message());
    }

    @Test
    public void paymentStatusesAddEditDefaultDragDeleteAndPickers() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        ActivityController<PaymentStatusActivity> c = Robolectric.buildActivity(PaymentStatusActivity.class,
                new Intent().putExtra("param_list_mode", 2)).setup();
        PaymentStatusActivity list = c.get();
        add(list, "Paid");
        // Paid is a seeded status, so adding it again is refused.
        assertEquals(str(R.string.already_exists_name), message());
        add(list, "Pending");
        // Pending lands at row 2 after the two seeded statuses; menu item 0 opens its edit screen.
        menu(list, 2, 0);
        EditPaymentStatusActivity form = AppTestSupport.start(EditPaymentStatusActivity.class, shadowOf(list).getNextStartedActivity());
        type(form, R.id.txtName, "On hold");
        type(form, R.id.txtDescription, "later");
        ((CheckBox) form.findViewById(R.id.chkDefault)).setChecked(true);
        form.findViewById(R.id.btnSave).performClick();
        // Saving On hold as the default clears the flag on Paid and Unpaid.
        assertEquals(Arrays.asList(Arrays.asList("Paid", "0"), Arrays.asList("Unpaid", "0"), Arrays.asList("On hold", "1")),
                rows("select name, is_default from payment_status order by id"));
        // Pausing and resuming the activity lets the list pass through the same lifecycle it sees
        // when coming back from the edit screen, before its menu is used again.
        c.pause().resume();
        menu(list, 1, 2);
        // Menu item 2 on row 1 makes Unpaid the default again.
        assertEquals(Arrays.asList(Arrays.asList("Unpaid")), rows("select name from payment_status where is_default = 1"));

        drag(list, 2, 0);
        c.pause();
        // Dragging row 2 (On hold) onto row 0 puts it first, and the pause writes the new order_no
        // values.
        assertEquals(Arrays.asList(Arrays.asList("On hold"), Arrays.asList("Paid"), Arrays.asList("Unpaid")),
                rows("select name from payment_status order by order_no"));

        c.resume();
        tx("expense", 1, "account", 1, "payment_status", 3);
        ContentValues series = new ContentValues();
        series.put("payment_status", 3);
        // A repeat_transactions row with status 3 is added so the delete below must also update
        // recurring rows, not only transactions.
        AppTestSupport.db().insertRecordsInDB("repeat_transactions", null, series);
        menu(list, 0, 1);
        // Row 0 is now On hold, id 3, and it is deleted while both rows still point at it.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Its rows go to the default status, Unpaid (id 2).
        assertEquals(Arrays.asList(Arrays.asList("2", "2")),
                rows("select t.payment_status, r.payment_status from transactions t, repeat_transactions r"));
        // Paid is now row 0 and is deleted as well, which leaves only Unpaid.
        menu(list, 0, 1);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        menu(list, 0, 1);
        // The last remaining status can't be deleted.
        assertEquals(str(R.string.error_delete_last_payment_status), message());

        PaymentStatusActivity one = AppTestSupport.start(PaymentStatusActivity.class, new Intent().putExtra("param_list_mode", 1));
        tap(one, 0);
        // The single picker returns the name of the status it was tapped on, and only Unpaid is
        // left.
        assertEquals("Unpaid", shadowOf(one).getResultIntent().getStringExtra("value"));
        PaymentStatusActivity many = AppTestSupport.start(PaymentStatusActivity.class, new Intent().putExtra("param_list_mode", 0));
        ((CheckBox) many.findViewById(R.id.chkAll)).setChecked(true);
        many.findViewById(R.id.btnDone).performClick();
        assertEquals(Arrays.asList("2"), Arrays.asList(shadowOf(many).getResultIntent().getStringArrayExtra("param_checked_id")));
    }

    @Test
    public void tagsRenameRemoveAndDeleteTransactions() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        tx("expense", 1, "account", 1, "tags", "car,food");
        tx("expense", 2, "account", 1, "tags", "carpet");
        tx("expense", 3, "account", 1, "tags", "food,trip");
        TagsActivity tags = AppTestSupport.start(TagsActivity.class, new Intent());
        // The three transactions hold four distinct tags (car, food, carpet and trip), and the
        // title is formatted with that count.
        assertEquals(String.format(str(R.string.tags_management), 4), tags.getTitle().toString());

        // Rows appear sorted by name (car, carpet, food, trip), so row 2 is food and menu item 0
        // renames it.
        menu(tags, 2, 0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("meal");
        press(rename, AlertDialog.BUTTON_POSITIVE);
        // Renaming changes only whole tags: food becomes meal in both rows, and carpet is left
        // alone.
        assertEquals(Arrays.asList(Arrays.asList("car,meal"), Arrays.asList("carpet"), Arrays.asList("meal,trip")), rows("select tags from transactions order by id"));

        menu(tags, 2, 1);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Menu item 1 removes the tag meal from its rows but keeps the transactions themselves.
        assertEquals(Arrays.asList(Arrays.asList("car"), Arrays.asList("carpet"), Arrays.asList("trip")), rows("select tags from transactions order by id"));

        menu(tags, 0, 2);
        // Menu item 2 on row 0 (car) counts 1 transaction, because carpet does not match the whole
        // tag car.
        assertEquals(String.format(str(R.string.delete_transactions_by_tags_confirmation), 1), message());
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(Arrays.asList("carpet"), Arrays.asList("trip")), rows("select tags from transactions order by id"));
        // After deleting that transaction only carpet and trip remain, and the title count drops
        // to 2.
        assertEquals(String.format(str(R.string.tags_management), 2), tags.getTitle().toString());
    }

    @Test
    public void theSimpleDragAdapterShowsNameAndDescriptionOnNewAndRecycledRows() {
        ArrayList<HashMap<String, String>> content = new ArrayList<HashMap<String, String>>();
        for (String name : new String[] { "Cash", "Bank" }) {
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("name", name);
            item.put("description", name + " account");
            content.add(item);
        }
        DragNDropAdapter adapter = new DragNDropAdapter(RuntimeEnvironment.getApplication(), content);
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        // Passing null as the convert view makes the adapter build a new row.
        View row = adapter.getView(0, null, list);
        assertEquals("Cash", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // Passing the first row back in makes the adapter reuse it, and the reused row must show
        // the second item's name and description.
        row = adapter.getView(1, row, list);
        assertEquals(Arrays.asList("Bank", "Bank account"), Arrays.asList(((TextView) row.findViewById(android.R.id.text1)).getText().toString(),
                ((TextView) row.findViewById(android.R.id.text2)).getText().toString()));
    }

    private static String str(int id) {
        // Strings are looked up through the application context, so they match what the screens
        // read from resources.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String message() {
        // This reads the message of the most recent alert dialog, the one left by the action just
        // performed.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click runs any work the dialog handler posted, such as database writes
        // or a follow-up dialog.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Casting to TextView lets the same helper fill both EditText and plain text fields.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * The name is typed into txtName before btnAdd is clicked, and the add handler reads it from
     * there.
     */
    private static void add(Activity a, String name) {
        type(a, R.id.txtName, name);
        a.findViewById(R.id.btnAdd).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A transaction of today, written as the app writes rows. */
    private static void tx(String type, double amount, Object... pairs) {
        // The date is today in yyyy-MM-dd form, so these rows fall into the current month. The
        // pairs alternate column name and value, as in "account", 2.
        AppTestSupport.addTransaction(type, amount, Utils.formatDate(new Date(), "yyyy-MM-dd"), pairs);
    }

    private static ListView listOf(Activity a) {
        // android.R.id.list is the standard list id of these list screens.
        return (ListView) a.findViewById(android.R.id.list);
    }

    /** The row at a list position, scrolled into view. */
    private static View row(Activity a, int position) {
        ListView list = listOf(a);
        // Selecting the position scrolls it into view, and idling lays the list out. The child
        // index is then position minus first visible, so position 12 with row 10 on top gives
        // child 2.
        list.setSelection(position);
        ShadowLooper.idleMainLooper();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String rowText(Activity a, int position, int id) {
        return ((TextView) row(a, position).findViewById(id)).getText().toString();
    }

    private static int positionOf(Activity a, String title) {
        for (int i = 0; i < listOf(a).getCount(); i++) {
            // Each row is scrolled into view before its title is read, so rows beyond the screen
            // can be found too.
            if (rowText(a, i, R.id.txtTitle).equals(title)) {
                return i;
            }
        }
        // When no row carries the title, the result is -1.
        return -1;
    }

    private static void tap(Activity a, int position) {
        // The row view, position and id are passed to the click, so the list's item listener fires
        // as on a real tap.
        listOf(a).performItemClick(row(a, position), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** The long-press menu of a row. */
    private static void openMenu(Activity a, int position) {
        // The context menu is opened on the row view itself, so the menu knows which row it was
        // opened for.
        a.openContextMenu(row(a, position));
        ShadowLooper.idleMainLooper();
    }

    /** Taps a row (which opens its menu) and picks menu item n. */
    private static void menu(Activity a, int position, int item) {
        openMenu(a, position);
        // The menu shows up as the latest alert dialog, and item is used as both the clicked
        // position and id in its list.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    /** Drags a row by its grip onto another row. */
    private static void drag(Activity a, int from, int to) {
        ListView list = listOf(a);
        // Scrolling to the top makes child indices equal list positions, so from and to must both
        // be visible rows.
        list.setSelection(0);
        ShadowLooper.idleMainLooper();
        // The touch runs 4 pixels inside the list's right edge.
        float x = list.getWidth() - 4;
        float y0 = (list.getChildAt(from).getTop() + list.getChildAt(from).getBottom()) / 2f;
        // Both the start and the end point are the vertical middle of their rows.
        float y1 = (list.getChildAt(to).getTop() + list.getChildAt(to).getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one timestamp, and they are sent straight to the list to
        // simulate the drag.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y1, 0));
        // Idling lets the adapter apply the drop before the caller pauses the activity to save the
        // order.
        ShadowLooper.idleMainLooper();
    }
}
