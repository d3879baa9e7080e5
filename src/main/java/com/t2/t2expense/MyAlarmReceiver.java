/*
 * Turns alarm broadcasts into status-bar notifications. onReceive reads the request code and the
 * loans_mode extra: mode 0 picks either the daily reminder or the automatic database backup by
 * request code, while mode 1 treats the request code as a transaction id and posts a loan
 * reminder. Each handler builds a Notification that cancels itself on tap and vibrates, with a
 * PendingIntent that opens an activity. The reminder and the backup both post under notification
 * id 1, so one replaces the other, while loan notifications use the transaction id as their
 * notification id.
 */
package com.t2.t2expense;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

public class MyAlarmReceiver extends BroadcastReceiver {

	/**
	 * Extra key read by onReceive; when the extra is missing the code is 0, which matches no case
	 * and does nothing.
	 */
	public static final String PARAM_REQUEST_CODE = "requestCode";

	/**
	 * Request codes that onReceive handles when loans_mode is 0.
	 */
	public static final int NOTIFY_REQUEST_CODE = 101;
	public static final int AUTOBACKUP_REQUEST_CODE = 102;
	public static final int NOTIFY_LOANS_CODE = 103;

	private static final String LOG_TAG = MyAlarmReceiver.class.getName();
	private static final String PARAM_ID = "id";

	@Override
	public void onReceive(Context context, Intent intent) {
		int requestCode = intent.getIntExtra(PARAM_REQUEST_CODE, 0);
		// A missing extra gives 0; values other than 0 and 1 are ignored.
		int loans_mode = intent.getIntExtra("loans_mode", 0);
		if (loans_mode == 0) {
			switch (requestCode) {
				case NOTIFY_REQUEST_CODE:
					notificationStatus(context);
					break;
				case AUTOBACKUP_REQUEST_CODE:
					autoBackup(context);
					break;
			}
		} else if (loans_mode == 1) {
			// In loans mode the request code is the transaction id, so 0 (the default for a
			// missing extra) and negative values are skipped.
			if (requestCode > 0) {
				notificationLoans(context, requestCode);
			}
		}
	}

	private void notificationStatus(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int flag = 0;
		// Without the preference the flag stays 0; any other value skips the database check and
		// always reminds with a generic message.
		if (pref.contains("pref_reminder_condition")) {
			flag = Utils.toInteger(pref.getString("pref_reminder_condition", "0"));
		}
		boolean notify = true;
		String txt = null;
		// In mode 0 the reminder is sent only when no transaction exists for today, so a count of
		// 3 sets notify to false and nothing is posted.
		if (flag == 0) {
			txt = context.getString(R.string.no_trans_today);

			DBAdapter adapter = DBAdapter.getDBAdapterInstance(context);
			try {
				adapter.openDataBase();
				String sql = "select count(*) from transactions where date = ?";
				Calendar c = Calendar.getInstance();
				// The query compares the date column with this yyyy-MM-dd string, so only rows
				// stored in exactly that form are counted.
				String date = Utils.formatDate(c.getTime(), "yyyy-MM-dd");
				Double cnt = adapter.queryForDouble(sql, new String[]{date});
				// A null count, or an exception thrown by the query, leaves notify true, so the
				// reminder is still shown.
				if (cnt != null && cnt > 0) {
					notify = false;
				}
			} catch (Exception e) {
			} finally {
				// Runs in finally so the database is closed even when opening or querying fails.
				adapter.close();
			}

		} else {
			txt = context.getString(R.string.add_transaction_please);
		}

		if (notify) {
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(
					context.NOTIFICATION_SERVICE);
			CharSequence from = context.getString(R.string.app_name);
			CharSequence message = txt;
			long when = System.currentTimeMillis(); // notification time

			Notification notification = new Notification(R.drawable.ic_statusbar_icon, txt, when);

			Intent notificationIntent = new Intent(context.getApplicationContext(),
					AddTransactionActivity.class);
			notificationIntent.putExtra("param_transaction", "expense");
			// Intent.filterEquals compares data URIs, so the data URI decides which PendingIntent
			// FLAG_UPDATE_CURRENT overwrites; this one always uses id 0.
			notificationIntent.setData(ContentUris.withAppendedId(Uri.EMPTY, 0));
			PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(),
					0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// The notification is removed when the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// Vibrate when the notification is shown.
			notification.defaults |= Notification.DEFAULT_VIBRATE;

			notification.setLatestEventInfo(context, from, message, contentIntent);
			// Uses id 1, the same id as autoBackup, so a new reminder replaces a backup notice
			// still on screen.
			mNotificationManager.notify(1, notification);
		}
	}

	private void notificationLoans(Context context, int id) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		DBAdapter adapter = DBAdapter.getDBAdapterInstance(context);
		adapter.openDataBase();

		String sql = "select * from transactions where id = ?";
		String[] selectionArgs = new String[]{Utils.toString(id)};
		HashMap<String, Object> info = adapter.getRecord(sql, selectionArgs);
		// The record is already read into the map, so the database is closed before the
		// notification is built.
		adapter.close();
		if (info == null) {
			return;
		}
		// Only records flagged as loans produce a notification; other records and missing ids
		// return with nothing posted.
		if (Utils.toInteger(info.get("is_loans")) != 1) {
			return;
		}

		StringBuffer message = new StringBuffer();

		// An expense gives the loans label and an income gives the borrow label; for example, an
		// expense with contact A and reason B reads "<loans>, A, B". Any other type adds no label,
		// so the text starts with ", ".
		if (Utils.toString(info.get("type")).equalsIgnoreCase("expense")) {
			message.append(context.getString(R.string.loans));
		} else if (Utils.toString(info.get("type")).equalsIgnoreCase("income")) {
			message.append(context.getString(R.string.borrow));
		}

		message.append(", ");
		message.append(info.get("contact"));

		message.append(", ");
		message.append(info.get("reason"));

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(
				context.NOTIFICATION_SERVICE);
		CharSequence from = context.getString(R.string.app_name);
		long when = System.currentTimeMillis(); // notification time

		Notification notification = new Notification(R.drawable.ic_statusbar_icon, message.toString(), when);

		Intent notificationIntent = new Intent(context.getApplicationContext(),
				ViewTransactionActivity.class);
		notificationIntent.putExtra("param_id", Utils.toString(id));
		// The id in the data URI gives each loan its own PendingIntent, so FLAG_UPDATE_CURRENT
		// does not overwrite another loan's param_id extra.
		notificationIntent.setData(ContentUris.withAppendedId(Uri.EMPTY, id));
		PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(),
				0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The notification is removed when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Vibrate when the notification is shown.
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		notification.setLatestEventInfo(context, from, message.toString(), contentIntent);
		// The transaction id is the notification id, so posting the same loan again replaces its
		// notice while different loans stay side by side.
		mNotificationManager.notify(id, notification);
	}

	private void autoBackup(Context context) {
		String message = null;
		File file = Utils.getAutoDBBackupFile(context);

		// Only a result of 0 counts as success; any other value reports failure, and both messages
		// include the backup file's name.
		int result = Utils.doBackupDB(context, file, true);
		if (result == 0) {
			message = String.format(context.getResources().getString(R.string.db_backup_success),
					file.getName());
		} else {
			message = String.format(context.getResources().getString(R.string.db_backup_failed),
					file.getName());
		}

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(
				context.NOTIFICATION_SERVICE);
		CharSequence from = context.getString(R.string.app_name);
		long when = System.currentTimeMillis(); // notification time

		Notification notification = new Notification(R.drawable.ic_statusbar_icon, message, when);

		// No extras or data are set, so tapping simply opens the home screen.
		Intent notificationIntent = new Intent(context.getApplicationContext(), HomeActivity.class);

		PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(),
				0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The notification is removed when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Vibrate when the notification is shown.
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		notification.setLatestEventInfo(context, from, message, contentIntent);
		mNotificationManager.notify(1, notification);
	}
}
