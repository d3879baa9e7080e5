/*
 * Checks the money tools under Robolectric: the calculator, currency converter, tip, interest and
 * discount-and-tax calculators, and the tools selector. Each test starts a screen with
 * AppTestSupport.start, drives it through the small click and text helpers, and reads the shown
 * values back as numbers. When a tool is started with an "amount" extra, its select or enter
 * button returns the value as the result Intent's data. The standalone screens in these tests
 * start the add-transaction screen as an expense instead, which expenseAmount checks. The
 * converter test runs a local exchange-rate HTTP server and waits for the background update to
 * reach the preferences, the exchange table and the screen.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sun.net.httpserver.HttpServer;
import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.stub.ExchangeRateServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.firstLaunch("Ann");
    }

    /**
     * Pairs are read as key, value, key, value, so extras("amount", "0", "param_widget", "1") puts
     * two string extras.
     */
    private static Intent extras(String... pairs) {
        Bundle b = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            b.putString(pairs[i], pairs[i + 1]);
        }
        return new Intent().putExtras(b);
    }

    /**
     * Clicks each view id in the given order, as a user pressing keys one after another.
     */
    private static void press(Activity a, int... ids) {
        for (int id : ids) {
            a.findViewById(id).performClick();
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A shown amount as a number: grouping and currency symbol dropped. */
    private static double amount(Activity a, int id) {
        // Strips every character except digits, the point and the minus sign before parsing, so a
        // shown "$1,030.30" becomes 1030.30.
        return Utils.toDouble(text(a, id).replaceAll("[^0-9.-]", ""));
    }

    private static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    /** The expense form a tool started, and the amount it hands on. */
    private static double expenseAmount(Activity a) {
        // getNextStartedActivity takes the oldest started Intent off the shadow's queue, so each
        // call checks the next screen the tool opened.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AddTransactionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("expense", next.getStringExtra("param_transaction"));
        return Utils.toDouble(next.getStringExtra("param_init_data"));
    }

    @Test
    public void calculatorReturnsTheResultClearsAndGoesBack() {
        CalculatorActivity calc = AppTestSupport.start(CalculatorActivity.class, extras("amount", "0"));
        // The keys enter 12.5 + 7.5 × 2: the shown 27.5 means the multiplication is done first
        // (12.5 + 15), since left to right would give 40.
        press(calc, R.id.one, R.id.two, R.id.point, R.id.five, R.id.addition, R.id.seven, R.id.point, R.id.five,
                R.id.multiply, R.id.two, R.id.equals);
        assertEquals("27.5", text(calc, R.id.calc_dialog_display));
        // After a result, 4 and 5 start a new number "45", and back removes the last digit,
        // leaving "4".
        press(calc, R.id.four, R.id.five, R.id.back);
        assertEquals("4", text(calc, R.id.calc_dialog_display));
        press(calc, R.id.all_clear);
        assertEquals("0", text(calc, R.id.calc_dialog_display));
        // enter_total finishes the screen with RESULT_OK and puts the shown value in the result
        // Intent's data.
        press(calc, R.id.nine, R.id.enter_total);
        assertEquals(Activity.RESULT_OK, shadowOf(calc).getResultCode());
        assertEquals("9", shadowOf(calc).getResultIntent().getData().toString());
        assertTrue(calc.isFinishing());
    }

    @Test
    public void calculatorHandlesMistakesAndStandaloneStartsAnExpense() {
        CalculatorActivity calc = AppTestSupport.start(CalculatorActivity.class, extras("amount", "0"));
        // Dividing by zero shows the error toast and leaves the expression on the display, with ÷
        // as the division sign.
        press(calc, R.id.five, R.id.division, R.id.zero, R.id.equals);
        assertEquals(calc.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertEquals("5\u00F70", text(calc, R.id.calc_dialog_display));
        press(calc, R.id.all_clear, R.id.enter_total);
        assertEquals("0", shadowOf(calc).getResultIntent().getData().toString());

        // With "param_widget" set the total is not returned but starts an expense; zero2 appends
        // two zeros, so 8 then zero2 gives 800.
        CalculatorActivity widget = AppTestSupport.start(CalculatorActivity.class,
                extras("amount", "0", "param_widget", "1"));
        press(widget, R.id.eight, R.id.zero2, R.id.enter_total);
        assertEquals(800.0, expenseAmount(widget), 0);
    }

    /** Waits for the rate update thread's message to reach the screen. */
    private static void waitForRates() throws InterruptedException {
        // Polls the preference up to 400 times at 25 ms, about ten seconds, until the update
        // thread records its date; the extra sleep and the idle let the posted message update the
        // screen.
        for (int i = 0; i < 400 && PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("pref_exchange_last_update", null) == null; i++) {
            Thread.sleep(25);
        }
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void converterUpdatesRatesFromTheServerAndConvertsBothWays() throws Exception {
        // A stale EUR rate of 0.5 goes in first, so the test can see the fetched 0.92 take its
        // place.
        ContentValues stale = new ContentValues();
        stale.put("currency", "EUR");
        stale.put("rate", 0.5);
        AppTestSupport.db().insertRecordsInDB("exchange", null, stale);
        // The stub server serves rates from stubs/rates.csv on a fixed port; stopping it in
        // finally keeps a failed assertion from leaving the port bound.
        HttpServer server = ExchangeRateServer.start(ExchangeRateServer.PORT, new File("stubs/rates.csv"));
        try {
            // Never fetched and online: the screen fetches the rates itself.
            CurrencyConverterActivity conv = AppTestSupport.start(CurrencyConverterActivity.class, new Intent());
            assertTrue(text(conv, R.id.txtLastUpdate).endsWith(conv.getString(R.string.not_yet)));
            waitForRates();
            String today = Utils.formatDate(new Date(), Constant.APPLICATION_DATE_PATTERN);
            assertEquals(conv.getString(R.string.exchange_last_update) + " " + today, text(conv, R.id.txtLastUpdate));
            // After the fetch EUR holds 0.92 instead of 0.5 and USD is 1; CNY is in the query but
            // gets no row.
            assertEquals(Arrays.asList(Arrays.asList("EUR", "0.92"), Arrays.asList("JPY", "150.5"),
                    Arrays.asList("USD", "1")), AppTestSupport.rows(
                    "select currency, rate from exchange where currency in ('USD','EUR','JPY','CNY') order by currency"));
            assertEquals(7, AppTestSupport.rows("select * from exchange").size());

            // USD to EUR, then back from the second amount, then swapped.
            type(conv, R.id.txtAmount1, "100");
            assertEquals(92.0, amount(conv, R.id.txtAmount2), 0.001);
            type(conv, R.id.txtAmount2, "46");
            assertEquals(50.0, amount(conv, R.id.txtAmount1), 0.001);
            // After the swap the first field's 50 counts as EUR, so the second shows 50 / 0.92 ≈
            // 54.35 USD.
            press(conv, R.id.btnSwap);
            assertTrue(text(conv, R.id.txtCurrency1).startsWith("EUR"));
            assertEquals(50 / 0.92, amount(conv, R.id.txtAmount2), 0.01);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void converterOfflineShowsTheMessageAndSelectStartsAnExpense() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network makes the converter act offline, so the update button shows the
        // no-connection dialog instead of fetching.
        shadowOf(cm).setActiveNetworkInfo(null);
        CurrencyConverterActivity conv = AppTestSupport.start(CurrencyConverterActivity.class, new Intent());
        press(conv, R.id.btnUpdate);
        assertEquals(conv.getString(R.string.no_connection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        type(conv, R.id.txtAmount1, "10");
        // Without an "amount" extra, select starts an expense with the first field's 10.
        press(conv, R.id.btnSelect1);
        assertEquals(10.0, expenseAmount(conv), 0);

        // Started for a result with an amount, select returns the amount instead.
        CurrencyConverterActivity forResult = AppTestSupport.start(CurrencyConverterActivity.class, extras("amount", "25"));
        press(forResult, R.id.btnSelect1);
        assertEquals(Activity.RESULT_OK, shadowOf(forResult).getResultCode());
        assertEquals(25.0, Utils.toDouble(shadowOf(forResult).getResultIntent().getData().toString()), 0);
    }

    @Test
    public void tipSplitsTheBillAndUsesAnAmount() {
        TipCalculatorActivity tip = AppTestSupport.start(TipCalculatorActivity.class, new Intent());
        // A bill of 50 with a 15% tip: tip 7.5, total 57.5, and split over the default 2 people,
        // 28.75 each.
        type(tip, R.id.txtAmount, "50");
        type(tip, R.id.txtTip, "15");
        assertEquals(7.5, amount(tip, R.id.txtTotalTip), 0.001);
        assertEquals(57.5, amount(tip, R.id.txtTotalPay), 0.001);
        assertEquals(28.75, amount(tip, R.id.txtTotalPax), 0.001);
        // One more person makes 3, and five tip-minus presses take 15% down to 10%, one point
        // each: the total is 55, or 18.33 each.
        press(tip, R.id.btnPersonPlus, R.id.btnTipMinus, R.id.btnTipMinus, R.id.btnTipMinus, R.id.btnTipMinus,
                R.id.btnTipMinus);
        assertEquals("3", text(tip, R.id.txtPax));
        assertEquals(55.0 / 3, amount(tip, R.id.txtTotalPax), 0.01);
        // Reset puts amount and tip to 0 and the number of people back to the default 2.
        press(tip, R.id.btnReset);
        assertEquals(Arrays.asList("0", "0", "2"),
                Arrays.asList(text(tip, R.id.txtAmount), text(tip, R.id.txtTip), text(tip, R.id.txtPax)));
        assertEquals(0.0, amount(tip, R.id.txtTotalPay), 0);
        type(tip, R.id.txtAmount, "80");
        // 80 over the 2 people gives 40 each, which is the amount handed to the expense form; the
        // tip screen then finishes.
        press(tip, R.id.btnUseTotalPax);
        assertEquals(40.0, expenseAmount(tip), 0.001);
        assertTrue(tip.isFinishing());
    }

    @Test
    public void interestSimpleAndCompoundOverMonthsAndRequiredField() {
        InterestCalculatorActivity calc = AppTestSupport.start(InterestCalculatorActivity.class, new Intent());
        type(calc, R.id.txtAmount, "1000");
        type(calc, R.id.txtMaturity, "3");
        // The rate is left empty, so calculate shows the required-field message naming the
        // interest rate.
        press(calc, R.id.btnCalculate);
        String required = String.format(calc.getString(R.string.required), calc.getString(R.string.interest_rate));
        assertEquals(required, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        type(calc, R.id.txtRate, "12");
        // 12% a year over 3 months: simple interest is 1000 × 0.12 × 3/12 = 30; compounded monthly
        // at 1% it is 1000 × 1.01³ = 1030.301, shown as 30.30 interest.
        press(calc, R.id.btnCalculate);
        assertEquals(30.0, amount(calc, R.id.txtInterest), 0.001);
        assertEquals(1030.0, amount(calc, R.id.txtTotal), 0.001);
        ((CheckBox) calc.findViewById(R.id.chkCompound)).setChecked(true);
        press(calc, R.id.btnCalculate);
        assertEquals(30.30, amount(calc, R.id.txtInterest), 0.001);
        assertEquals(1030.30, amount(calc, R.id.txtTotal), 0.001);
        // btnUse2 hands on the unrounded total 1030.301, not the shown 1030.30.
        press(calc, R.id.btnUse2);
        assertEquals(1030.301, expenseAmount(calc), 0.0001);
    }

    @Test
    public void discountAndTaxBeforeOrAfterDiscount() {
        DiscountAndTaxCalculator calc = AppTestSupport.start(DiscountAndTaxCalculator.class, new Intent());
        type(calc, R.id.txtAmount, "100");
        ((SeekBar) calc.findViewById(R.id.sbDiscount2)).setProgress(20);
        ((SeekBar) calc.findViewById(R.id.sbDiscount3)).setProgress(50);
        type(calc, R.id.txtTax, "10");
        assertTrue(text(calc, R.id.txtDiscount3).startsWith("50%"));
        // Tax on the original price: 100 → 90 → 72 → 36, tax 10.
        assertEquals(10.0, amount(calc, R.id.txtTotalTax), 0.001);
        // The amount paid is the discounted 36 plus the tax of 10, so 46; the saving is the
        // original 100 less what is paid, so 54.
        assertEquals(46.0, amount(calc, R.id.txtTotalPay), 0.001);
        assertEquals(54.0, amount(calc, R.id.txtTotalSaving), 0.001);
        ((ToggleButton) calc.findViewById(R.id.tgTaxApplying)).setChecked(true);
        // With the toggle checked the tax is taken on the discounted price instead: 36 × 10% =
        // 3.6, so 39.6 is paid and 60.4 saved.
        assertEquals(3.6, amount(calc, R.id.txtTotalTax), 0.001);
        assertEquals(39.6, amount(calc, R.id.txtTotalPay), 0.001);
        assertEquals(60.4, amount(calc, R.id.txtTotalSaving), 0.001);
        press(calc, R.id.btnUseTotalPay);
        assertEquals(39.6, expenseAmount(calc), 0.001);
    }

    @Test
    public void toolsSelectorTilesStartTheirTools() {
        // The two arrays are parallel: tile i must start tools[i]. A fresh selector is started for
        // each tile because pressing a tile finishes it.
        int[] tiles = { R.id.layoutCurrencyConverter, R.id.layoutCalculator, R.id.layoutTipCalculator,
                R.id.layoutInterest, R.id.layoutTodo, R.id.layoutDiscountAndTaxCalculator };
        Class<?>[] tools = { CurrencyConverterActivity.class, CalculatorActivity.class, TipCalculatorActivity.class,
                InterestCalculatorActivity.class, TodoListActivity.class, DiscountAndTaxCalculator.class };
        for (int i = 0; i < tiles.length; i++) {
            ToolsSelectActivity selector = AppTestSupport.start(ToolsSelectActivity.class, new Intent());
            press(selector, tiles[i]);
            Intent next = shadowOf(selector).getNextStartedActivity();
            assertEquals(tools[i].getName(), next.getComponent().getClassName());
            assertTrue(selector.isFinishing());
            // The calculator tile (index 1) passes "param_widget" = "1", so the calculator it
            // opens starts an expense instead of returning a result.
            if (i == 1) {
                assertEquals("1", next.getStringExtra("param_widget"));
            }
        }
    }
}
