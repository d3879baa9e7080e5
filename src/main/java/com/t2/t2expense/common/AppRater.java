/*
 * Counts launches in the RATE_APPRATER preferences and stamps the first launch time once. It shows
 * a rating dialog when both the launch count and the days since the first launch reach their
 * limits. The rate and no-thanks buttons set the don't-show flag through the same editor, which
 * stops all later counting. The later button changes nothing, so the prompt comes back on the next
 * launch.
 */
package com.t2.t2expense.common;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.t2.t2expense.R;

/**
 * Asks the user to rate the app once it has been launched LAUNCHES_UNTIL_PROMPT times and
 * DAYS_UNTIL_PROMPT days have passed since the first launch, until the user rates it or
 * answers "no thanks".
 */
public class AppRater {

	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;

	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Constant.RATE_APPRATER, 0);
		if (prefs.getBoolean(Constant.RATE_DONT_SHOW_AGAIN, false)) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		// The count is stored before the check, so the seventh launch itself can prompt.
		long launchCount = prefs.getLong(Constant.RATE_LAUNCH_COUNT, 0) + 1;
		editor.putLong(Constant.RATE_LAUNCH_COUNT, launchCount);
		long dateFirstLaunch = prefs.getLong(Constant.RATE_DATE_FIRSTLAUNCH, 0);
		// Zero means no first launch was ever recorded; the stamp is written once and then kept.
		if (dateFirstLaunch == 0) {
			dateFirstLaunch = System.currentTimeMillis();
			editor.putLong(Constant.RATE_DATE_FIRSTLAUNCH, dateFirstLaunch);
		}
		editor.commit();
		// The 24L literal keeps the product in long; three days comes to 259,200,000 ms after the
		// first-launch stamp.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= dateFirstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog(context, editor);
		}
	}

	/**
	 * With an editor, rating or "no thanks" stops further prompts; "later" leaves them on.
	 */
	public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.rate_t2expense)
				.setMessage(R.string.rate_text)
				.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dontShowAgain(editor);
						try {
							// The market scheme opens a store app; when no activity handles it,
							// the catch opens the same package page on the web instead.
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Constant.MAIN_PACKAGE)));
						} catch (ActivityNotFoundException e) {
							context.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=" + Constant.MAIN_PACKAGE)));
						}
					}
				})
				.setNeutralButton(R.string.remind_me_later, null)
				.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dontShowAgain(editor);
					}
				})
				.create().show();
	}

	private static void dontShowAgain(SharedPreferences.Editor editor) {
		// A null editor lets the dialog be shown without recording any answer.
		if (editor != null) {
			editor.putBoolean(Constant.RATE_DONT_SHOW_AGAIN, true);
			editor.commit();
		}
	}
}
