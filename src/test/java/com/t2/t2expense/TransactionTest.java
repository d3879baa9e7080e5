/*
 * Drives the add, edit and view transaction screens under Robolectric as a user would, then checks
 * the rows they wrote with SQL through AppTestSupport.rows. Small static helpers click a view,
 * take the activity it started for a result and hand a result back, idling the main looper so
 * posted work has run before anything is asserted. The amount helper runs the real
 * CalculatorActivity and relays its result to the form. Two nested content providers answer for a
 * gallery app and for the device calendar, so receipt pictures and calendar sync can be exercised.
 * Each test starts from firstLaunch for Ann, and its later checks depend on the order of its
 * earlier steps.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest {

    /**
     * Runs the tasks queued on the main looper; the helpers call it after each click so handlers
     * and result callbacks have finished before a test reads views or the database.
     */
    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        // Spinner selection listeners are delivered through the looper, so the form only switches
        // type or account after this idle.
        idle();
    }

    /** Taps the view and answers the picker it starts with the given result extras. */
    static void pick(Activity a, int id, Intent result) {
        a.findViewById(id).performClick();
        // Takes the intent the click started for a result; receiveResult matches it to the request
        // code the activity used, so the extras reach the right branch of onActivityResult.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle();
    }

    /** Keys an amount on the calculator that the amount field opens and returns it. */
    static void amount(Activity a, String keys) {
        a.findViewById(R.id.txtAmount).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // Guards that the amount field really opened the calculator before its buttons are
        // pressed.
        assertEquals(CalculatorActivity.class.getName(), started.intent.getComponent().getClassName());
        CalculatorActivity calc = AppTestSupport.start(CalculatorActivity.class, started.intent);
        for (char c : keys.toCharArray()) {
            // Maps each key to a calculator button: '.' to point, '+' to addition, a digit indexes
            // the array by c - '0'. For example, "12.5+10" presses one, two, point, five,
            // addition, one, zero. Any other character falls outside 0..9 and throws.
            int key = c == '.' ? R.id.point : c == '+' ? R.id.addition
                    : new int[] { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
                            R.id.seven, R.id.eight, R.id.nine }[c - '0'];
            calc.findViewById(key).performClick();
        }
        calc.findViewById(R.id.enter_total).performClick();
        // Relays whatever result code and intent the calculator set on enter_total, just as the
        // framework would on return.
        shadowOf(a).receiveResult(started.intent, shadowOf(calc).getResultCode(), shadowOf(calc).getResultIntent());
        idle();
    }

    static void date(Activity a, int id, int year, int month, int day) {
        a.findViewById(id).performClick();
        // The click opens a DatePickerDialog; its month is zero-based, so 2024, 2, 5 is 5 March
        // 2024, stored as "2024-03-05" in the first test.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static Intent keyValue(int key, String value) {
        // The picker screens answer with "key" as the picked row id and "value" as the text the
        // form shows.
        return new Intent().putExtra("key", key).putExtra("value", value);
    }

    static void fill(Activity a, String keys, int category, String categoryName, String reason) {
        amount(a, keys);
        pick(a, R.id.txtCategory, keyValue(category, categoryName));
        type(a, R.id.txtReason, reason);
    }

    static AddTransactionActivity add() {
        // Opens the form in expense mode; most tests switch type afterwards through the spinner.
        AddTransactionActivity add = AppTestSupport.start(AddTransactionActivity.class,
                new Intent().putExtra("param_transaction", "expense"));
        idle();
        return add;
    }

    static List<List<String>> rows(String sql, String... args) {
        return AppTestSupport.rows(sql, args);
    }

    @Test
    public void addExpenseAndIncomeAndRefuseALoanWithoutContact() throws Exception {
        // The user, account and category ids asserted below rely on the data this first launch
        // creates.
        AppTestSupport.firstLaunch("Ann");
        AddTransactionActivity add = add();
        // The calculator sums "12.5+10", so the stored amount is 22.5.
        fill(add, "12.5+10", 1, "Eat out", "Lunch");
        pick(add, R.id.txtAccount, keyValue(2, "Bank").putExtra("currency", "USD").putExtra("userName", "Ann")
                .putExtra("userId", 1));
        pick(add, R.id.txtPaymentStatus, keyValue(2, "Unpaid"));
        date(add, R.id.txtDate, 2024, 2, 5);
        type(add, R.id.txtTags, "food, work");
        type(add, R.id.txtDescription, "with Bob");
        // btnSave stores the row but keeps the form open, hence isFinishing is false;
        // btnSaveAndBack finishes instead.
        add.findViewById(R.id.btnSave).performClick();
        idle();
        assertFalse(add.isFinishing());
        // The tags "food, work" are stored as "food,work", and the picked date in yyyy-MM-dd form.
        assertEquals(Arrays.asList("22.5", "expense", "1", "2", "2", "1", "Lunch", "food,work", "with Bob", "2024-03-05", "1"),
                rows("select amount, type, category, account, payment_status, user, reason, tags, description, date,"
                        + " status from transactions").get(0));

        // Spinner position 1 is income and retitles the form; the account column of the next row
        // is still 2, kept from the earlier pick because the form stayed open.
        select(add, R.id.spnTransactionType, 1);
        assertEquals(add.getString(R.string.add_income), add.getTitle());
        fill(add, "3000", 27, "Salary", "March pay");
        add.findViewById(R.id.btnSaveAndBack).performClick();
        idle();
        assertTrue(add.isFinishing());
        assertEquals(Arrays.asList("3000", "income", "27", "2"),
                rows("select amount, type, category, account from transactions where reason = 'March pay'").get(0));

        AddTransactionActivity loan = add();
        // Position 2 is a loan; saving it without a contact shows the "required" alert and writes
        // nothing, so the count stays at 2.
        select(loan, R.id.spnTransactionType, 2);
        amount(loan, "50");
        loan.findViewById(R.id.btnSave).performClick();
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(loan.getString(R.string.error_require), loan.getString(R.string.contact)),
                shadowOf(alert).getMessage());
        assertEquals("2", rows("select count(*) from transactions").get(0).get(0));

        AddTransactionActivity income = AppTestSupport.start(AddTransactionActivity.class,
                new Intent().putExtra("param_transaction", "income"));
        idle();
        assertEquals(income.getString(R.string.add_income), income.getTitle());
    }

    @Test
    public void transferWritesOneTransferAndTwoLegs() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        AddTransactionActivity add = add();
        // Position 4 is a transfer; with to-account position 1 the rate field shows 1, so a
        // from-amount of 40 gives a to-amount of 40.
        select(add, R.id.spnTransactionType, 4);
        select(add, R.id.spnToAccount, 1);
        assertEquals("1", ((TextView) add.findViewById(R.id.txtRate)).getText().toString());
        type(add, R.id.txtFromAmount, "40");
        add.findViewById(R.id.btnSaveAndBack).performClick();
        idle();
        assertTrue(add.isFinishing());
        assertEquals(Arrays.asList("1", "2", "40", "40", "1"),
                rows("select from_account, to_account, from_amount, to_amount, rate from transfer").get(0));
        // One transfer row yields two legs linked by transfer_id: an expense on the source account
        // and an income on the target, both with category 0; ordering by type puts expense first.
        assertEquals(Arrays.asList(Arrays.asList("1", "expense", "40", "0"), Arrays.asList("2", "income", "40", "0")),
                rows("select account, type, amount, category from transactions where transfer_id = "
                        + "(select id from transfer) order by type"));
    }

    static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String id(String reason) {
        // Id of the first transaction with this reason, as a string ready for an intent extra or
        // SQL argument.
        return rows("select id from transactions where reason = ?", reason).get(0).get(0);
    }

    static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theUserButtonTakesThePickedUserAndTheirDefaultAccount() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        UserActivity users = AppTestSupport.start(UserActivity.class, new Intent().putExtra("param_list_mode", 2));
        type(users, R.id.txtName, "Bob");
        // Adds user Bob through the user screen; the rows checked below give him id 2.
        users.findViewById(R.id.btnAdd).performClick();
        AddTransactionActivity add = add();
        fill(add, "20", 1, "Eat out", "Taxi");
        // Picking Bob also moves the form to his cash account, saved as account 4, and the account
        // label names him with the USD currency.
        pick(add, R.id.btnUser, keyValue(2, "Bob"));
        assertEquals("Bob:" + add.getString(R.string.cash) + " (USD)", shown(add, R.id.txtAccount));
        add.findViewById(R.id.btnSaveAndBack).performClick();
        idle();
        assertEquals(Arrays.asList("2", "4"), rows("select user, account from transactions").get(0));

        EditTransactionActivity edit = AppTestSupport.start(EditTransactionActivity.class,
                new Intent().putExtra("param_id", id("Taxi")).putExtra("param_transaction", "expense"));
        idle();
        // On the edit form, picking Ann again switches back to her account 1 along with the user.
        pick(edit, R.id.btnUser, keyValue(1, "Ann"));
        edit.findViewById(R.id.btnSaveAndBack).performClick();
        idle();
        assertEquals(Arrays.asList("1", "1"), rows("select user, account from transactions").get(0));
    }

    @Test
    public void editViewAndDeleteATransaction() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        AddTransactionActivity add = add();
        fill(add, "20", 1, "Eat out", "Pizza");
        add.findViewById(R.id.btnSaveAndBack).performClick();
        idle();
        String id = id("Pizza");

        EditTransactionActivity edit = AppTestSupport.start(EditTransactionActivity.class,
                new Intent().putExtra("param_id", id).putExtra("param_transaction", "expense"));
        idle();
        assertEquals("Pizza", shown(edit, R.id.txtReason));
        // Same reason "Pizza" is kept so the id lookup still matches; only amount and category
        // change, to 25 and 3.
        fill(edit, "25", 3, "Vehicle", "Pizza");
        edit.findViewById(R.id.btnSaveAndBack).performClick();
        idle();
        assertTrue(edit.isFinishing());
        // The edit screen reports RESULT_OK on finishing so the screen that opened it can refresh.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(Arrays.asList("25", "3"), rows("select amount, category from transactions where id = ?", id).get(0));

        ViewTransactionActivity view = AppTestSupport.start(ViewTransactionActivity.class, new Intent().putExtra("param_id", id));
        assertEquals(view.getString(R.string.detail_expense_upcase), shown(view, R.id.txtFormTitle));
        assertEquals("Pizza", shown(view, R.id.txtReason));
        assertEquals("Vehicle", shown(view, R.id.txtCategory));
        assertEquals("Ann:Cash", shown(view, R.id.txtAccount));
        // The return-history section only applies to loans and stays hidden for this plain
        // expense.
        assertEquals(android.view.View.GONE, view.findViewById(R.id.layoutReturnHistoryWrapper).getVisibility());
        view.findViewById(R.id.Delete).performClick();
        // Delete asks for confirmation first; yes presses its positive button.
        yes();
        assertTrue(view.isFinishing());
        assertEquals("0", rows("select count(*) from transactions").get(0).get(0));
    }

    @Test
    public void viewShowsATransferAsSenderAndReceiverAndDeletesAllOfIt() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        AddTransactionActivity add = add();
        select(add, R.id.spnTransactionType, 4);
        select(add, R.id.spnToAccount, 1);
        type(add, R.id.txtFromAmount, "40");
        add.findViewById(R.id.btnSaveAndBack).performClick();
        idle();
        // The income leg is the receiving side of the transfer, so the view shows the receiver
        // title.
        String id = rows("select id from transactions where type = 'income'").get(0).get(0);
        ViewTransactionActivity view = AppTestSupport.start(ViewTransactionActivity.class, new Intent().putExtra("param_id", id));
        // receiver_title is filled with user, account and an empty third value; startsWith is used
        // because more text may follow.
        assertTrue(shown(view, R.id.txtReason).startsWith(String.format(view.getString(R.string.receiver_title), "Ann", "Cash", "")));
        assertEquals(android.view.View.GONE, view.findViewById(R.id.layoutCategory).getVisibility());
        view.findViewById(R.id.Delete).performClick();
        yes();
        // Deleting one leg removes the whole transfer: its row and both transactions.
        assertEquals(Arrays.asList("0", "0"), rows("select (select count(*) from transfer), count(*) from transactions").get(0));
    }

    /** A gallery app's provider: its pictures are image/jpeg. */
    public static class GalleryProvider extends ContentProvider {

        public boolean onCreate() {
            return true;
        }

        public String getType(Uri uri) {
            // Reporting image/jpeg lets a picked content URI be treated as a JPEG; the other
            // operations do nothing.
            return "image/jpeg";
        }

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void receiptPhotoFromTheGalleryIsShownSavedAndDeleted() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        AddTransactionActivity add = add();
        // With storage unmounted the camera button only shows the no-memory-card alert and starts
        // no picker.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        add.findViewById(R.id.btnCamera).performClick();
        assertEquals(add.getString(R.string.no_memory_card), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        fill(add, "20", 1, "Eat out", "Taxi");
        add.findViewById(R.id.btnSaveAndBack).performClick();
        idle();
        EditTransactionActivity edit = AppTestSupport.start(EditTransactionActivity.class,
                new Intent().putExtra("param_id", id("Taxi")).putExtra("param_transaction", "expense"));
        idle();
        // A real 4x4 JPEG is written to a temp file so the picked image can be decoded and copied
        // by the screen.
        File picture = File.createTempFile("bill", ".jpg");
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90,
                new FileOutputStream(picture));
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery");
        shadowOf(edit.getContentResolver()).registerInputStream(Uri.parse("content://gallery/1"), new FileInputStream(picture));
        edit.findViewById(R.id.btnCamera).performClick();
        // Item 1 of the camera chooser is the gallery choice, which starts ACTION_GET_CONTENT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
        idle();
        GridView grid = (GridView) edit.findViewById(R.id.imageGridView);
        assertEquals(1, grid.getAdapter().getCount());
        // The grid adapter's item is the path of the copy the screen saved.
        File saved = new File((String) grid.getAdapter().getItem(0));
        assertTrue(saved.exists());

        // Save keeps the form open; the thumbnail is still there to be tapped and deleted.
        edit.findViewById(R.id.btnSave).performClick();
        idle();
        // Only the file name is stored in receipt_img, not the full path.
        assertEquals(saved.getName(), rows("select receipt_img from transactions").get(0).get(0));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Tapping the thumbnail opens an options list; item 1 deletes the file, empties the grid
        // and sets receipt_img to an empty string.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals(0, grid.getAdapter().getCount());
        assertFalse(saved.exists());
        assertEquals("", rows("select receipt_img from transactions").get(0).get(0));
    }

    @Test
    public void barcodeAndSpeechResultsPasteIntoReasonAndAmount() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        AddTransactionActivity add = add();
        // Calls onActivityResult with the extras the ZXing scanner returns, so no scan is needed;
        // the scanned text becomes the title of a paste dialog.
        add.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "Total 1,042.75 USD").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        AlertDialog paste = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Total 1,042.75 USD", shadowOf(paste).getTitle());
        // Item 1 pastes the number found in the text into the amount, shown with the currency
        // symbol: "1,042.75" becomes "$ 1,042.75".
        shadowOf(paste).clickOnItem(1);
        assertEquals("$ 1,042.75", shown(add, R.id.txtAmount));

        // Two recognised phrases arrive under request code 1005; yes accepts the first dialog and
        // item 0 of the next one puts the text into the reason field.
        add.onActivityResult(1005, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<String>(Arrays.asList("coffee with Ann", "toffee"))));
        yes();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("coffee with Ann", shown(add, R.id.txtReason));

        // On the transfer form the amount goes to the from-amount, and the rate gives the to-amount.
        select(add, R.id.spnTransactionType, 4);
        select(add, R.id.spnToAccount, 1);
        add.onActivityResult(1005, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<String>(Arrays.asList("send 42.75 to the bank"))));
        yes();
        // Item 1 sends the number 42.75 to the from-amount, and the rate of 1 copies it to the
        // to-amount.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(Arrays.asList("42.75", "42.75"), Arrays.asList(shown(add, R.id.txtFromAmount), shown(add, R.id.txtToAmount)));
    }

    /** The device's calendar provider: one calendar, events kept by id. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * Static so a test can read what the app inserted; lastId is never reset in onCreate, so
         * ids keep rising across tests.
         */
        static Map<Long, ContentValues> events = new LinkedHashMap<Long, ContentValues>();
        static long lastId;

        public boolean onCreate() {
            events.clear();
            return true;
        }

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Every query answers with the same single calendar, id 1, whatever the URI.
            MatrixCursor c = new MatrixCursor(new String[] { "_id", "calendar_displayName" });
            c.addRow(new Object[] { 1, "Ann" });
            return c;
        }

        public Uri insert(Uri uri, ContentValues v) {
            // Only inserts whose path ends in "events" are kept; any other insert gets back a URI
            // carrying the current lastId.
            if (uri.getPath().endsWith("events")) {
                events.put(++lastId, v);
            }
            return ContentUris.withAppendedId(uri, lastId);
        }

        public int delete(Uri uri, String s, String[] a) {
            // Returns the number of rows removed, 0 or 1, for the id at the end of the URI.
            return events.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }

        public String getType(Uri uri) {
            return null;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void calendarSyncAddsReplacesAndRemovesTheEventOfAFutureTransaction() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        // Calendar sync is switched on before the form opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_calendar_sync", true).commit();
        // The authority "com.android.calendar" makes the app's CalendarContract URIs resolve to
        // this provider.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        AddTransactionActivity add = add();
        fill(add, "20", 1, "Eat out", "Dentist");
        // Month 0 is January, so this is 10 January 2030, a future date that gets a calendar
        // event.
        date(add, R.id.txtDate, 2030, 0, 10);
        add.findViewById(R.id.btnSaveAndBack).performClick();
        idle();
        // Saving raises a dialog; yes accepts it, after which exactly one event exists.
        yes();
        String id = id("Dentist");
        assertEquals(1, CalendarProvider.events.size());
        long first = CalendarProvider.lastId;
        assertEquals("Dentist", CalendarProvider.events.get(first).getAsString("title"));
        // The calendar_event table maps the provider's event id to the transaction id.
        assertEquals(Arrays.asList(String.valueOf(first), id), rows("select event_id, transaction_id from calendar_event").get(0));

        EditTransactionActivity edit = AppTestSupport.start(EditTransactionActivity.class,
                new Intent().putExtra("param_id", id).putExtra("param_transaction", "expense"));
        idle();
        amount(edit, "30");
        edit.findViewById(R.id.btnSaveAndBack).performClick();
        idle();
        yes();
        // Editing replaces the event: the old one is deleted and a new one is inserted under a new
        // id, which the mapping row now holds.
        assertEquals(Arrays.asList(CalendarProvider.lastId), new ArrayList<Long>(CalendarProvider.events.keySet()));
        assertTrue(CalendarProvider.lastId != first);
        assertEquals(Arrays.asList(String.valueOf(CalendarProvider.lastId), id), rows("select event_id, transaction_id from calendar_event").get(0));
        // The new event's description lists the category and the account with its currency on
        // their own lines.
        assertTrue(CalendarProvider.events.get(CalendarProvider.lastId).getAsString("description").contains(
                add.getString(R.string.category) + ": Eat out\n" + add.getString(R.string.account) + ": Ann:Cash (USD)\n"));

        ViewTransactionActivity view = AppTestSupport.start(ViewTransactionActivity.class, new Intent().putExtra("param_id", id));
        view.findViewById(R.id.Delete).performClick();
        yes();
        // Deleting the transaction also deletes its event and its mapping row.
        assertEquals(0, CalendarProvider.events.size());
        assertEquals("0", rows("select count(*) from calendar_event").get(0).get(0));
    }
}
