/*
 * Decides which license level the app runs under and can offer an upgrade dialog. getLicense
 * grants gold when a companion package shares this app's signing certificate. Otherwise it reads
 * the stored activation code and passes it to validateKey, which recomputes a checksum from the
 * device identifier that getSerialNumber returns. Any exception on that path is caught, so the
 * result is NO_LICENSE rather than a crash. md5 and askUpgrade are separate helpers.
 */
package com.t2.t2expense.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.t2.t2expense.LicenseActivity;
import com.t2.t2expense.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LicenseUtil {
	private static final String LOG_TAG = "com.t2.t2expense.common.LicenseUtil";

	public static final int MAX_FREE_CURRENCY = 1;
	public static final int MAX_FREE_TAGS = 3;
	public static final int MAX_FREE_USER = 2;
	public static final int MAX_FREE_BUDGET = 3;
	public static final int MAX_FREE_RECUR_TRANSACTION = 3;

	public static int LICENSE_SILVER = 0;
	public static int LICENSE_GOLD = 1;
	public static final int NO_LICENSE = -3;

	public static final int DO_NOTHING = 0;
	public static final int SHOW_TOAST = 1;
	public static final int SHOW_MESSAGE = 2;
	public static final int SHOW_ADS = 3;

	/* IMEI, then android ID, then the stored serial */
	public static String getSerialNumber(Context cxt) {
		// Falls back in order: the IMEI if Utils.toLong reads it as positive, else the Android ID,
		// then the saved "serial" preference if the choice so far is blank or reads as zero. An
		// exception keeps whatever had been set. A blank result becomes null, and anything else is
		// uppercased.
		String identifier = null;
		try {
			/* Get IMEI */
			TelephonyManager tm = (TelephonyManager) cxt
					.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();

			if (Utils.toLong(imei) > 0) {
				identifier = imei;
			} else {
				/* Get android ID */
				String androidId = Settings.Secure.getString(
						cxt.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				identifier = androidId;
			}

			if (Utils.toString(identifier).length() == 0
					|| Utils.toLong(identifier) == 0) {
				/* Use stored serial */
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(cxt);
				identifier = settings.getString("serial", "");
			}
		} catch (Exception e) {
			/* Ignore */
		}

		/* Uppercase serial */
		if (Utils.isNotBlank(identifier)) {
			identifier = identifier.toUpperCase();
		} else {
			identifier = null;
		}

		return identifier;
	}

	public static int validateKey(Context context, String licenseKey) {
		int flag = NO_LICENSE;

		// The first character gives the license type and the rest must be a nonzero number. Keys
		// shorter than 4 characters after trimming, or of type 0, are refused before the device is
		// consulted.
		int licenseType = Utils.toInteger(licenseKey.charAt(0));
		String licenseKeyPart = licenseKey.substring(1, licenseKey.length());

		if (licenseKey.trim().length() < 4 || Utils.toLong(licenseKeyPart) == 0
				|| licenseType == 0) {
			return flag;
		}

		try {
			String serialNumber = getSerialNumber(context);

			Long val = 0L;

			// Type 1 uses a stride of 12 and any other type uses 11. At multiples of the stride
			// the running value is multiplied by the character code; elsewhere the code is
			// subtracted. Because val starts at 0, index 0 leaves it 0. The key matches when its
			// numeric part equals the absolute value of the result. A null serial throws here,
			// leaving NO_LICENSE.
			int multiplier = 11;
			if (licenseType == 1) {
				multiplier = 12;
			}

			for (int i = 0; i < serialNumber.length(); i++) {
				if (i % multiplier == 0) {
					val = val * serialNumber.charAt(i);
				} else {
					val = val - serialNumber.charAt(i);
				}
			}

			if (Math.abs(val) == Utils.toLong(licenseKeyPart)) {
				if (licenseType == 1) {
					flag = LICENSE_GOLD;
				} else {
					flag = LICENSE_SILVER;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return flag;
	}

	public static final String md5(final String s) {
		try {
			// Each byte is masked to 0-255 and padded to two lowercase hex digits: -1 gives "ff"
			// and 10 gives "0a". The 16-byte digest therefore yields 32 characters.
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getStoredActivationCode(Context context) {
		File keyFile = Utils.getKeyFile(context);
		try {

			BufferedReader buffReader = new BufferedReader(new FileReader(
					keyFile));
			// Only the first line is the code. An empty file yields null, and a read failure
			// alerts with the file path and also returns null.
			String activationCode = buffReader.readLine();

			if (activationCode != null) {
				return activationCode;
			}

		} catch (Exception e) {
			Utils.alert(context, context.getResources().getString(
					R.string.file_access_error)
					+ " " + keyFile.getAbsoluteFile());
			Log.e(LOG_TAG, e.getMessage());
		}

		return null;
	}

	public static int getLicense(Context context) {
		int flag = NO_LICENSE;
		try {

			// checkSignatures returns 0 (SIGNATURE_MATCH) when both packages are installed with
			// the same certificate. A null stored code makes validateKey throw, and the catch
			// below turns that into NO_LICENSE.
			if (context.getPackageManager().checkSignatures(
					"com.t2.t2expense", "key.t2.t2expense") == 0) {
				flag = LICENSE_GOLD;
			} else {
				String activationKey = getStoredActivationCode(context);
				flag = validateKey(context, activationKey);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	public static int checkLicense(Context context) {
		int licenseStatus = LicenseUtil.getLicense(context);
		return licenseStatus;
	}

	public static void askUpgrade(final Context cxt, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(cxt);

		builder.setMessage(title).setCancelable(true)
				.setIcon(R.drawable.pro_stamp)
				.setTitle(cxt.getResources().getString(R.string.buy_app))

				.setPositiveButton(R.string.buy_now,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(cxt,
										LicenseActivity.class);
								cxt.startActivity(intent);
							}
						})

				.setNegativeButton(R.string.no_thanks, null);

		AlertDialog alert = builder.create();
		alert.show();
	}
}
