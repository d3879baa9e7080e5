/*
 * Refreshes the home-screen widget each time the service is started. onStart builds main_widget
 * views whose title shows "Current Time " with the time in medium style for the default locale. It
 * then pushes those views to the widget provider's component. onBind returns null, so the service
 * can only be started, not bound.
 */
package com.t2.t2expense;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.t2.t2expense.widget.T2WidgetProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UpdateService extends Service {

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		RemoteViews updateViews = new RemoteViews(this.getPackageName(), R.layout.main_widget);
		
		// Build the widget update showing the current time
		Date now = new Date();
		DateFormat timeFormat = SimpleDateFormat.getTimeInstance(
		        DateFormat.MEDIUM, Locale.getDefault());
		updateViews.setTextViewText(R.id.txtTitle, "Current Time " + timeFormat.format(now));

		
		// Push update for this widget to the home screen
		ComponentName thisWidget = new ComponentName(this, T2WidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		// Updating by ComponentName sends the same views to every widget instance of
		// T2WidgetProvider, not to one widget id.
		manager.updateAppWidget(thisWidget, updateViews);
	}
}
