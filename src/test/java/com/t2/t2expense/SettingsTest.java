/*
 * Checks that changes made on the Preferences screen reach the rest of the app after a fresh setup
 * and one expense dated today. The test sets five list preferences through `choose()`, then checks
 * three effects. The date-pattern summary shows the new pattern. The reminder alarm is moved to
 * 8:00. Home formats the expense with three decimals and the symbol after the amount, and reports
 * a yearly range that starts on 1 April.
 */
package com.t2.t2expense;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.widget.TextView;

import com.t2.t2expense.common.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void changedSettingsTakeEffect() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        // The date is today's in SQL style, so this expense counts toward Home's "today" expense
        // total checked below.
        AppTestSupport.addTransaction("expense", 12.5, new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "category", 1,
                "account", 1, "payment_status", 1, "time", "00:00");

        Preferences settings = AppTestSupport.start(Preferences.class, new Intent());
        // The values are the stored strings of the list entries: "3" decimals, symbol position "0"
        // (after the amount, as "12.500 $" shows), and start month "4" for April.
        choose(settings, "pref_decimal", "3");
        choose(settings, "pref_symbol_position", "0");
        choose(settings, "pref_date_pattern", "yyyy-MM-dd");
        choose(settings, "pref_start_month_of_year", "4");
        choose(settings, "pref_add_trans_reminder", "8:00");
        // The summary renders a fixed sample date in the chosen pattern, so it proves the summary
        // was refreshed.
        assertEquals("2012-12-31", settings.findPreference("pref_date_pattern").getSummary());

        // the daily reminder is rescheduled at 8:00
        AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
        // Exactly one alarm remains, so setting the reminder replaced the alarm scheduled at first
        // launch rather than adding a second one.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));

        // home formats amounts and dates anew; its year starts on 1 April
        HomeActivity home = AppTestSupport.start(HomeActivity.class, new Intent());
        assertEquals("12.500 $", ((TextView) home.findViewById(R.id.txtSumExpenseToday)).getText().toString());
        Calendar now = Calendar.getInstance();
        // If the current month is before April, the fiscal year began the previous April. In
        // February 2026 year is 2025 and the range is 2025-04-01 to 2026-03-31. In May 2026 year
        // is 2026.
        int year = now.get(Calendar.YEAR) - (now.get(Calendar.MONTH) < Calendar.APRIL ? 1 : 0);
        assertEquals(year + "-04-01-" + (year + 1) + "-03-31", ((TextView) home.findViewById(R.id.txtYearlyDateRange)).getText().toString());
        // a February day still belongs to the year that began the April before
        Date[] range = Utils.getYearlyDateRange(4, 1, new GregorianCalendar(2026, Calendar.FEBRUARY, 10).getTime());
        assertEquals("2025-04-01", Utils.formatDateToSQLStyle(range[0]));
        assertEquals("2026-03-31", Utils.formatDateToSQLStyle(range[1]));
    }

    /**
     * Sets the value, then drains the main looper, so any work posted by the change listener
     * finishes before the next assertion.
     */
    private void choose(Preferences settings, String key, String value) {
        ((ListPreference) settings.findPreference(key)).setValue(value);
        ShadowLooper.idleMainLooper();
    }
}
