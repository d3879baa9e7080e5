/*
 * Robolectric tests that drive the about, licence, help, home and management screens after a fresh
 * first launch and check what an unlicensed install shows. They cover the version, serial and
 * free-with-ads labels, a refused licence key, a change log shown only once, and the rating
 * prompt's launch-count and day limits. They also cover the ad rules: a click hides the ads for
 * three days unless the user comes back within five seconds, and an installed ad-free package
 * draws a warning. Stored times are moved into the past by editing shared preferences directly.
 */
package com.t2.t2expense;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.chinaandroiddev.adfreedetector.Detector;
import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.LicenseUtil;
import com.t2.t2expense.common.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About, licence, help, change log, rating and ads, all unlicensed. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        // Each test starts from the app's own setup with the user Ann, which also resets the
        // static database connection and the lock counters.
        AppTestSupport.firstLaunch("Ann");
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aboutShowsFreeStatusAndAWrongKeyIsRefused() throws Exception {
        String serial = LicenseUtil.getSerialNumber(app);
        AboutActivity about = AppTestSupport.start(AboutActivity.class, new Intent());
        assertEquals("3.4", text(about, R.id.lblVersion));
        assertEquals(serial, text(about, R.id.txtSerial));
        assertEquals(about.getString(R.string.free_app_with_ads), text(about, R.id.txtLicenseInfo));
        // The buy button is expected to start LicenseActivity, and that intent is then used to
        // launch the licence screen.
        about.findViewById(R.id.btnBuyApp).performClick();
        Intent buy = shadowOf(about).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), buy.getComponent().getClassName());

        LicenseActivity license = AppTestSupport.start(LicenseActivity.class, buy);
        assertEquals(serial, text(license, R.id.txtSerial));
        assertEquals(View.GONE, license.findViewById(R.id.layoutWelcome).getVisibility());
        license.findViewById(R.id.btnActive).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("0123");
        // The looper is idled so the result dialog posted after the key check exists before it is
        // read; the licence stays NO_LICENSE and the app stays unlicensed.
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(license.getString(R.string.active_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(LicenseUtil.NO_LICENSE, LicenseUtil.getLicense(app));
        assertFalse(((MyApplication) app).isLicensed());
    }

    @Test
    public void helpChangelogAndRatePrompt() throws Exception {
        HelpActivity help = AppTestSupport.start(HelpActivity.class, new Intent());
        assertEquals(help.getString(R.string.user_manual_link), shadowOf((WebView) help.findViewById(R.id.webView1)).getLastLoadedUrl());

        // the first run of this version shows its changes, later runs don't
        home();
        AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.changelog_title), shadowOf(log).getTitle());
        assertTrue(shadowOf(log).getMessage().toString().contains("Screen lock with a password"));
        // Clearing the dialog record makes the null check that follows see only dialogs opened by
        // the management screen.
        ShadowAlertDialog.reset();
        ManagementActivity management = AppTestSupport.start(ManagementActivity.class, new Intent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        management.findViewById(R.id.layoutChangelog).performClick();
        assertEquals(app.getString(R.string.changelog_full_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // 7 launches are not enough before 3 days have passed since the first one
        SharedPreferences rater = app.getSharedPreferences(Constant.RATE_APPRATER, 0);
        // A count of 6 makes the next home launch the seventh, but a first launch two days ago is
        // under the three-day limit, so no prompt appears.
        rater.edit().putLong(Constant.RATE_LAUNCH_COUNT, 6).putLong(Constant.RATE_DATE_FIRSTLAUNCH, daysAgo(2)).commit();
        ShadowAlertDialog.reset();
        home();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With the first launch moved four days back, the next launch (count 8) passes both limits
        // and the rating dialog opens.
        rater.edit().putLong(Constant.RATE_DATE_FIRSTLAUNCH, daysAgo(4)).commit();
        home();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rate_t2expense), shadowOf(rate).getTitle());
        // No thanks sets the don't-show flag, so the later launch shows nothing.
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.reset();
        home();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anAdClickHidesAdsForThreeDaysAndAnAdBlockerIsWarnedOf() throws Exception {
        HomeActivity home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.adView).getVisibility());
        assertEquals(String.format(app.getString(R.string.remove_ads_tip), 3), text(home, R.id.txtTip1));
        home.findViewById(R.id.adView).performClick();
        // The zero default makes the positive check prove that a click time was written.
        long click = prefs().getLong("last_ads_click", 0);
        assertTrue(click > 0);

        // back within 5 s: the click did not count
        home();
        assertEquals(String.format(app.getString(R.string.warn_wait_ads_to_load), 5), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Coming back too soon is expected to reset the stored click to 0; the -1 default makes a
        // missing key fail the check.
        assertEquals(0, prefs().getLong("last_ads_click", -1));

        // a click a minute ago hides the ads until 3 days after it
        home().findViewById(R.id.adView).performClick();
        // Moving the click one minute into the past puts it outside the five-second window, so the
        // next launch hides the ad.
        click = prefs().getLong("last_ads_click", 0) - 60 * 1000;
        prefs().edit().putLong("last_ads_click", click).commit();
        home = home();
        assertEquals(View.GONE, home.findViewById(R.id.adView).getVisibility());
        // The expected end time is rebuilt as the click time plus three calendar days, formatted
        // in the app's date-time pattern.
        Calendar until = Calendar.getInstance();
        until.setTimeInMillis(click);
        until.add(Calendar.DATE, 3);
        assertEquals(String.format(app.getString(R.string.ads_removed_tip), Utils.formatDate(until.getTime(), Constant.APPLICATION_DATE_TIME_PATTERN)),
                text(home, R.id.txtTip1));
        // four days later they are back
        prefs().edit().putLong("last_ads_click", daysAgo(4)).commit();
        assertEquals(View.VISIBLE, home().findViewById(R.id.adView).getVisibility());

        // Registering a package under the detector's ad-free package name with the shadow package
        // manager is enough to trigger the home screen's warning.
        PackageInfo adFree = new PackageInfo();
        adFree.packageName = Detector.ADFREE_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(adFree);
        home();
        assertEquals(app.getString(R.string.ad_free_detected_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private HomeActivity home() {
        return AppTestSupport.start(HomeActivity.class, new Intent());
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * The 24L literal keeps the day arithmetic in long; daysAgo(4) is 345,600,000 ms before now.
     */
    private static long daysAgo(int days) {
        return System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
