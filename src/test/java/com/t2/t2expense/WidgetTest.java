/*
 * Exercises the home-screen widget, the daily reminder and the alarms set on boot under
 * Robolectric. Rows are inserted directly through AppTestSupport.addTransaction; a widget is
 * created in ShadowAppWidgetManager, saved through WidgetConfigActivity, and checked through the
 * views the manager holds for its id. The alarm tests fire scheduled PendingIntents and read the
 * notifications that follow. setUp runs firstLaunch for Ann before each test.
 */
package com.t2.t2expense;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.t2.t2expense.common.Utils;
import com.t2.t2expense.widget.T2WidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * The application context, set in setUp for each test.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.firstLaunch("Ann");
    }

    private long addTransaction(String type, double amount, Date date) {
        // Inserts a row for today's date or the given date with user-fixed category, account and
        // payment status 1; the reason such as "expense 12.5" tells rows apart. Returns the new
        // row id.
        return AppTestSupport.addTransaction(type, amount, Utils.formatDate(date, "yyyy-MM-dd"), "time", "00:00",
                "category", 1, "account", 1, "payment_status", 1, "reason", type + " " + amount);
    }

    private String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** A widget placed and saved on its configuration screen with the given period. */
    private int configuredWidget(ShadowAppWidgetManager widgets, int period) {
        // As a launcher does, each update replaces the widget's views with the new RemoteViews.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // Creates the widget, then saves its configuration with the chosen period position so the
        // provider draws it.
        int widgetId = widgets.createWidget(T2WidgetProvider.class, R.layout.main_widget);
        WidgetConfigActivity config = AppTestSupport.start(WidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        ((Spinner) config.findViewById(R.id.spnPeriod)).setSelection(period);
        config.findViewById(R.id.save_button).performClick();
        ShadowLooper.idleMainLooper();
        return widgetId;
    }

    /** Taps the widget's period button the given number of times and returns the redrawn widget. */
    private static View nextPeriod(ShadowAppWidgetManager widgets, int widgetId, int times) {
        for (int i = 0; i < times; i++) {
            // The view is fetched again on each tap, since every update replaces it and the
            // buttons of an old view are no longer current.
            widgets.getViewFor(widgetId).findViewById(R.id.btnCalendar).performClick();
            ShadowLooper.idleMainLooper();
        }
        return widgets.getViewFor(widgetId);
    }

    @Test
    public void configuredWidgetShowsThePeriodAndItsButtonsWorkAfterRedraws() {
        addTransaction("expense", 12.5, new Date());
        addTransaction("income", 40, new Date());
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = configuredWidget(widgets, 0);

        // Saving the configuration stored user id 1 under "USER_ID-" plus the widget id.
        assertEquals(1, app.getSharedPreferences(WidgetConfigActivity.PREFS_NAME, 0).getInt("USER_ID-" + widgetId, 0));
        View widget = widgets.getViewFor(widgetId);
        assertEquals(app.getString(R.string.today_upcase), text(widget, R.id.txtTitle));
        // The shown text is the failure message, so a failing check prints what the widget
        // displayed.
        assertTrue(text(widget, R.id.txtSumExpense), text(widget, R.id.txtSumExpense).contains("12.50"));
        assertTrue(text(widget, R.id.txtSumIncome), text(widget, R.id.txtSumIncome).contains("40.00"));

        // The period button, then (after that redraw) the user button still work.
        widget = nextPeriod(widgets, widgetId, 1);
        assertEquals(app.getString(R.string.this_week_upcase), text(widget, R.id.txtTitle));
        String account = text(widget, R.id.txtAccount);
        widget.findViewById(R.id.btnUser).performClick();
        ShadowLooper.idleMainLooper();
        widget = widgets.getViewFor(widgetId);
        // The user button changes the account shown while the period stays on this week.
        assertTrue(!account.equals(text(widget, R.id.txtAccount)));
        assertEquals(app.getString(R.string.this_week_upcase), text(widget, R.id.txtTitle));

        // The app's update broadcast redraws it with new rows.
        addTransaction("expense", 7.5, new Date());
        // An explicit broadcast with the update action makes the provider redraw; expenses are now
        // 12.5 + 7.5 = 20.
        app.sendBroadcast(new Intent(app, T2WidgetProvider.class).setAction(T2WidgetProvider.ACTION_WIDGET_UPDATE));
        ShadowLooper.idleMainLooper();
        widget = widgets.getViewFor(widgetId);
        assertTrue(text(widget, R.id.txtSumExpense), text(widget, R.id.txtSumExpense).contains("20.00"));

        // This month on one account starts from that account's balance alone: 100 + 40 - 20.
        AppTestSupport.db().getMyDataBase().execSQL("update account set initial_balance = 100 where id = 1");
        // Account 2's balance of 50 must stay out of the sum, which would otherwise reach 170.
        AppTestSupport.db().getMyDataBase().execSQL("update account set initial_balance = 50 where id = 2");
        widget = nextPeriod(widgets, widgetId, 1);
        assertEquals(app.getString(R.string.this_month_upcase), text(widget, R.id.txtTitle));
        assertTrue(text(widget, R.id.txtSumBalance), text(widget, R.id.txtSumBalance).contains("120.00"));
        // All time on one account counts its initial balance once.
        widget = nextPeriod(widgets, widgetId, 3);
        assertTrue(text(widget, R.id.txtSumBalance), text(widget, R.id.txtSumBalance).contains("120.00"));
    }

    @Test
    public void monthAndYearThatStartAfterTodayShowTheRunningPeriod() {
        // The start day and month just after today, where the settings offer one (up to 28 and 12).
        Calendar today = Calendar.getInstance();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_start_day_of_month", String.valueOf(Math.min(today.get(Calendar.DATE) + 1, 28)))
                .putString("pref_start_month_of_year", String.valueOf(Math.min(today.get(Calendar.MONTH) + 2, 12))).commit();
        addTransaction("expense", 12.5, new Date());
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Position 2 opens on this month; with the month starting tomorrow, the running period
        // began last month and still holds today's 12.50.
        int widgetId = configuredWidget(widgets, 2);
        View widget = widgets.getViewFor(widgetId);
        assertEquals(app.getString(R.string.this_month_upcase), text(widget, R.id.txtTitle));
        assertTrue(text(widget, R.id.txtSumExpense), text(widget, R.id.txtSumExpense).contains("12.50"));
        // Two taps from this month reach this year, which likewise still holds today's expense.
        widget = nextPeriod(widgets, widgetId, 2);
        assertEquals(app.getString(R.string.this_year_upcase), text(widget, R.id.txtTitle));
        assertTrue(text(widget, R.id.txtSumExpense), text(widget, R.id.txtSumExpense).contains("12.50"));
    }

    private List<Notification> fireNextAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
        // Fires the earliest scheduled alarm by sending its PendingIntent, then returns every
        // notification posted so far.
        alarms.getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        return shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void dailyReminderPostsOnlyWhenNothingWasAddedToday() throws Exception {
        // Setup scheduled the 21:00 reminder (alarm 101); with no transactions today it posts.
        assertEquals(1, fireNextAlarm().size());
        ((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).cancelAll();
        // After clearing notifications, a row dated today and a rescheduled reminder mean the next
        // alarm posts nothing.
        addTransaction("expense", 3, new Date());
        Utils.setReminder(app, "21:00");
        assertEquals(0, fireNextAlarm().size());
        // The other condition always posts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_reminder_condition", "1").commit();
        // With condition "1" the reminder is rescheduled and posts even though a row exists today.
        Utils.setReminder(app, "21:00");
        assertEquals(1, fireNextAlarm().size());
    }

    @Test
    public void bootReschedulesTheReminderAtItsWallClockTimeAndTheLoanReminders() throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // A loan due tomorrow at 08:00 has a return date in the future, so boot gives it an alarm.
        long loanId = AppTestSupport.addTransaction("expense", 100, Utils.formatDate(new Date(), "yyyy-MM-dd"), "account", 1,
                "is_loans", 1, "contact", "Bob", "reason", "lunch money",
                "return_date", Utils.formatDate(tomorrow.getTime(), "yyyy-MM-dd"), "return_time", "08:00");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
        // Clearing the alarms leaves only the ones scheduled by the boot broadcast.
        alarms.getScheduledAlarms().clear();
        // setPackage addresses the broadcast to this app's boot receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();

        ShadowAlarmManager.ScheduledAlarm reminder = null;
        ShadowAlarmManager.ScheduledAlarm loanAlarm = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Alarms are told apart by their saved intent: loans_mode 1 marks the loan alarm,
            // requestCode 101 the daily reminder.
            if (intent.getIntExtra("loans_mode", 0) == 1) {
                loanAlarm = alarm;
            } else if (intent.getIntExtra("requestCode", 0) == 101) {
                reminder = alarm;
            }
        }
        assertEquals(AlarmManager.RTC_WAKEUP, reminder.getType());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(reminder.getTriggerAtMs());
        // The reminder fires at 21 o'clock local time and later than now.
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(reminder.getTriggerAtMs() > System.currentTimeMillis());

        loanAlarm.operation.send();
        ShadowLooper.idleMainLooper();
        Notification posted = shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getNotification((int) loanId);
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(ViewTransactionActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(String.valueOf(loanId), opens.getStringExtra("param_id"));
    }
}
