/*
 * Robolectric tests check ChartMakerActivity's chart generation against the data ReportTest.seed
 * writes. Each test picks a chart type and template, sets a period or tags, and presses generate.
 * It then inspects the GraphicalActivity intent that was started; its extras carry the title, the
 * series names and one "label: value" array per series. shown() starts that screen with the same
 * intent to confirm the texts reach the view. Refusals are checked as an error dialog or toast
 * with no activity started.
 */
package com.t2.t2expense;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.achartengine.GraphicalActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChartTest {

    private ChartMakerActivity chart;

    @Before
    public void setUp() throws Exception {
        // Writes the shared report data before the chart screen starts.
        ReportTest.seed();
        chart = AppTestSupport.start(ChartMakerActivity.class, new Intent());
    }

    /** Opens a picker button's list and taps an item. */
    private void choose(int button, int item) {
        chart.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem runs the dialog's item listener, so the choice takes effect at once.
        shadowOf(dialog).clickOnItem(item);
    }

    /** Generates and returns the intent that ChartFactory's stand-in gave to startActivity. */
    private Intent generate() {
        chart.findViewById(R.id.btnGenerate).performClick();
        Intent intent = shadowOf(chart).getNextStartedActivity();
        // If nothing was started, getNextStartedActivity returns null and this line throws.
        assertEquals(GraphicalActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The texts the chart screen shows. */
    private static List<String> shown(Intent intent) {
        GraphicalActivity screen = AppTestSupport.start(GraphicalActivity.class, intent);
        // Assumes the content's first child holds a group whose children are all TextViews; any
        // other layout fails the casts.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        rows = (ViewGroup) rows.getChildAt(0);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            texts.add(((TextView) row).getText().toString());
        }
        return texts;
    }

    private static List<String> values(Intent intent, int series) {
        // Series are numbered from 0 in chart_series order: here 0 Expense, 1 Income.
        return Arrays.asList(intent.getStringArrayExtra("chart_values_" + series));
    }

    @Test
    public void yearlyBarAndMonthlyLineChartsCarryEachMonthAndDay() {
        // Year items start at 2000, so item 20 is 2020, as the title check confirms.
        choose(R.id.btnYear, 2020 - 2000);
        Intent intent = generate();
        assertEquals("2020", intent.getStringExtra("chart_title"));
        assertEquals(Arrays.asList("Expense", "Income"), Arrays.asList(intent.getStringArrayExtra("chart_series")));
        List<String> expense = values(intent, 0);
        assertEquals(12, expense.size());
        // One entry per month as "label: total"; March's 35.5 is the 10.0 and 25.5 day sums in the
        // line chart below.
        assertEquals(Arrays.asList("Jan: 0.0", "Feb: 0.0", "Mar: 35.5", "Apr: 40.0", "May: 0.0"), expense.subList(0, 5));
        assertEquals("Mar: 100.0", values(intent, 1).get(2));
        List<String> shown = shown(intent);
        assertTrue(shown.containsAll(Arrays.asList("2020", "Expense", "Mar: 35.5", "Income", "Mar: 100.0")));

        chart.findViewById(R.id.layoutLineChart).performClick();
        choose(R.id.btnChartTemplate, 1);
        // Template 1 with month item 2 gives March: 31 entries, one per day from 1.
        choose(R.id.btnMonth, 2);
        intent = generate();
        expense = values(intent, 0);
        assertEquals(31, expense.size());
        assertEquals(Arrays.asList("5: 10.0", "10: 25.5"), Arrays.asList(expense.get(4), expense.get(9)));
        assertEquals("1: 100.0", values(intent, 1).get(0));
        assertEquals("1: 0.0", expense.get(0));

        // With the tag "party" ticked only its row counts.
        ViewGroup tags = (ViewGroup) chart.findViewById(R.id.layoutTags);
        // Each checkbox is set explicitly, so other tags are cleared.
        for (int i = 0; i < tags.getChildCount(); i++) {
            CheckBox tag = (CheckBox) tags.getChildAt(i);
            tag.setChecked("party".equals(tag.getText().toString()));
        }
        expense = values(generate(), 0);
        // Day 5 drops from 10.0 to 0.0 while day 10 keeps 25.5, so only the day-10 row carries the
        // tag.
        assertEquals(Arrays.asList("5: 0.0", "10: 25.5"), Arrays.asList(expense.get(4), expense.get(9)));
    }

    @Test
    public void categoryChartsShowPercentagesOnPiesAndTotalsOnBars() {
        chart.findViewById(R.id.layoutPieChart).performClick();
        choose(R.id.btnChartTemplate, 2);
        ReportTest.setDates(chart, "2020-03-01", "2020-04-30");
        Intent intent = generate();
        assertEquals("Expense (2020-03-01-2020-04-30)", intent.getStringExtra("chart_title"));
        List<String> slices = values(intent, 0);
        assertEquals(2, slices.size());
        // The label rounds the share to two decimals, 35.5 / 75.5 = 47.02%, while the value is the
        // unrounded percentage as Java prints a double.
        assertEquals("Eat out (47.02%): " + (35.5 / 75.5 * 100), slices.get(0));
        assertEquals("Vehicle (52.98%): " + (40 / 75.5 * 100), slices.get(1));
        assertTrue(shown(intent).contains(slices.get(0)));

        chart.findViewById(R.id.layoutBarChart).performClick();
        choose(R.id.btnChartTemplate, 3);
        ReportTest.setDates(chart, "2020-03-01", "2020-04-30");
        intent = generate();
        assertEquals("Income", intent.getStringExtra("chart_title"));
        // Template 3 gives income by category for the same dates: only Salary, 100.0.
        assertEquals(Arrays.asList("Salary: 100.0"), values(intent, 0));
    }

    @Test
    public void pieIsRefusedForTheYearlyTemplateAndNoRowsGivesNoData() {
        // Drains any earlier start so the assertNull checks below see only this test's starts.
        shadowOf(chart).getNextStartedActivity();
        chart.findViewById(R.id.layoutPieChart).performClick();
        chart.findViewById(R.id.btnGenerate).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The default yearly template refuses a pie with an error dialog and starts no chart.
        assertEquals(chart.getString(R.string.error_pie_chart_not_applicable), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(chart).getNextStartedActivity());

        choose(R.id.btnChartTemplate, 2);
        ReportTest.setDates(chart, "2021-01-01", "2021-01-31");
        chart.findViewById(R.id.btnGenerate).performClick();
        // An empty period shows a no-data toast instead of a chart.
        assertEquals(chart.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(chart).getNextStartedActivity());
    }
}
