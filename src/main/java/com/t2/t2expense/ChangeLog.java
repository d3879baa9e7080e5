package com.t2.t2expense;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Shows res/raw/changelog (changelog_vi in Vietnamese). In that file a line "$ version" starts
 * the changes of a version, newest first, and every other non-blank line is one change.
 */
public class ChangeLog {

	private static final String VERSION_KEY = "changelog_last_version";

	private Context context;
	private String lastVersion;
	private String thisVersion;

	public ChangeLog(Context context) {
		this.context = context;
		lastVersion = PreferenceManager.getDefaultSharedPreferences(context).getString(VERSION_KEY, "");
		thisVersion = Utils.getVersionName(context);
	}

	/**
	 * True when this version runs for the first time.
	 */
	public boolean firstRun() {
		return !lastVersion.equals(thisVersion);
	}

	/**
	 * The changes since the last version that ran; this version is then marked as seen.
	 */
	public AlertDialog getLogDialog() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(VERSION_KEY, thisVersion);
		editor.commit();
		return getDialog(R.string.changelog_title, getLog(false));
	}

	public AlertDialog getFullLogDialog() {
		return getDialog(R.string.changelog_full_title, getLog(true));
	}

	private AlertDialog getDialog(int titleId, String log) {
		return new AlertDialog.Builder(context)
				.setTitle(titleId)
				.setMessage(log)
				.setPositiveButton(R.string.changelog_ok_button, null)
				.create();
	}

	private String getLog(boolean full) {
		int rawId = "vi".equals(Locale.getDefault().getLanguage()) ? R.raw.changelog_vi : R.raw.changelog;
		StringBuilder log = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(rawId), "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("$")) {
					String version = line.substring(1).trim();
					if (!full && version.equals(lastVersion)) {
						break;
					}
					if (log.length() > 0) {
						log.append('\n');
					}
					log.append(version).append('\n');
				} else if (line.length() > 0) {
					log.append(Constant.BULLET).append(' ').append(line).append('\n');
				}
			}
			br.close();
		} catch (IOException e) {
		}
		return log.toString();
	}
}
