/*
 * Checks the tiles of the management panel. Each launcher tile must start its expected activity,
 * and the share, feature-request and help tiles must build intents with the right subject or data.
 * The language tile must store the chosen language, translate the seeded rows the user has not
 * renamed and start MainActivity. Each check clicks a view and then pops the next started intent
 * from the Robolectric shadow, so no intent is left over for the following check.
 */
package com.t2.t2expense;

import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.t2.t2expense.db.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManagementTest {

    @Test
    public void eachTileStartsItsScreen() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        ManagementActivity panel = AppTestSupport.start(ManagementActivity.class, new Intent());
        // Each row pairs a clickable layout id with the activity class it must start. The expense
        // and income category tiles both map to CategoryActivity, and they are told apart further
        // down.
        Object[][] tiles = {
                { R.id.layoutAddTransaction, AddTransactionActivity.class },
                { R.id.layoutExpenseBook, TransactionListActivity.class },
                { R.id.layoutExpenseCategories, CategoryActivity.class },
                { R.id.layoutIncomeCategories, CategoryActivity.class },
                { R.id.layoutRecur, RepeatTransactionListActivity.class },
                { R.id.layoutUser, UserActivity.class },
                { R.id.layoutAccount, AccountActivity.class },
                { R.id.layoutPaymentStatus, PaymentStatusActivity.class },
                { R.id.layoutBudget, BudgetActivity.class },
                { R.id.layoutCurrencyConverter, CurrencyConverterActivity.class },
                { R.id.layoutCalculator, CalculatorActivity.class },
                { R.id.layoutTipCalculator, TipCalculatorActivity.class },
                { R.id.layoutDiscountAndTaxCalculator, DiscountAndTaxCalculator.class },
                { R.id.layoutInterest, InterestCalculatorActivity.class },
                { R.id.layoutBackup, BackupDataActivity.class },
                { R.id.layoutChart, ChartMakerActivity.class },
                { R.id.layoutSearch, SearchActivity.class },
                { R.id.layoutSettings, Preferences.class },
                { R.id.layoutReport, ReportActivity.class },
                { R.id.layoutTags, TagsActivity.class },
                { R.id.layoutAbout, AboutActivity.class },
                { R.id.layoutLicense, LicenseActivity.class },
                { R.id.layoutTodo, TodoListActivity.class } };
        for (Object[] tile : tiles) {
            panel.findViewById((Integer) tile[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the start caused by its own click.
            assertEquals(((Class<?>) tile[1]).getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
        }
        panel.findViewById(R.id.layoutIncomeCategories).performClick();
        // Only the income category tile is clicked again, because it differs from the expense tile
        // just by the param_transaction extra.
        assertEquals("income", shadowOf(panel).getNextStartedActivity().getStringExtra("param_transaction"));

        panel.findViewById(R.id.layoutShare).performClick();
        Intent share = shadowOf(panel).getNextStartedActivity();
        // Sharing builds an ACTION_SEND intent rather than starting an app screen, so its action
        // and subject are checked instead of a class name.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(panel.getString(R.string.share_friends_email_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));

        panel.findViewById(R.id.layoutFeatureRequest).performClick();
        // The feature-request tile first opens a purpose dialog. Choosing item 1 must put entry 1
        // of contactPurposeValues into the mail subject.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent mail = shadowOf(panel).getNextStartedActivity();
        assertEquals(panel.getResources().getStringArray(R.array.contactPurposeValues)[1], mail.getStringExtra(Intent.EXTRA_SUBJECT));

        panel.findViewById(R.id.layoutHelp).performClick();
        // The help tile's intent carries the manual link as its data string.
        assertEquals(panel.getString(R.string.user_manual_link), shadowOf(panel).getNextStartedActivity().getDataString());
    }

    @Test
    public void theLanguageTileSwitchesLanguageAndRenamesTheSeededRows() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        // a row the user renamed keeps its name
        ContentValues values = new ContentValues();
        // Account 1 is renamed before switching language, to check that a name changed by the user
        // is not translated.
        values.put("name", "Wallet");
        DBAdapter db = AppTestSupport.db();
        db.updateRecordInDB("account", values, "id = ?", new String[] { "1" });
        // The adapter is closed before the panel starts, so the rename has been written when the
        // language switch reads the rows.
        db.close();
        ManagementActivity panel = AppTestSupport.start(ManagementActivity.class, new Intent());
        panel.findViewById(R.id.layoutLanguage).performClick();
        // Item 1 in the language dialog is the one this test expects to store "vi" in
        // pref_language.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        assertEquals("vi", PreferenceManager.getDefaultSharedPreferences(panel).getString("pref_language", null));
        assertEquals("Ăn uống", AppTestSupport.rows("select name from category where id = 1").get(0).get(0));
        // Only account 1 keeps its custom name Wallet; the other seeded accounts and the payment
        // statuses below get translated names, so renaming is limited to rows still holding their
        // seeded name.
        assertEquals("[[Wallet], [Ngân hàng], [Thẻ tín dụng]]", AppTestSupport.rows("select name from account order by id").toString());
        assertEquals("[[Đã thanh toán], [Chưa thanh toán]]", AppTestSupport.rows("select name from payment_status order by id").toString());
        // the app restarts from its launcher
        assertEquals(MainActivity.class.getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
    }
}
