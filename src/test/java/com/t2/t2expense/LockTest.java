/*
 * Runs the whole screen-lock flow in one Robolectric test. It sets a password and a security
 * question on the lock setting screen, then checks when AboutActivity asks for the locker: on
 * start, and after a pause of more than five seconds. It then checks that the locker refuses a
 * wrong password and accepts the right one, that the security-question reset works, and that the
 * lock can be turned off from the preferences screen. The steps share the default
 * SharedPreferences and the MyApplication field mLastPause, which the test rewrites to fake
 * elapsed time. Each step relies on the password, question and lock flag left by the one before,
 * so the order matters.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    @Test
    public void lockUnlockResetAndTurnOff() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        // The cast gives the test direct write access to mLastPause, so it can move the recorded
        // pause time instead of waiting.
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

        // set a password and a security question
        ScreenLockSettingActivity setting = AppTestSupport.start(ScreenLockSettingActivity.class, new Intent());
        ((CheckBox) setting.findViewById(R.id.chkEnableLock)).setChecked(true);
        ((EditText) setting.findViewById(R.id.txtPassword)).setText("4711");
        ((EditText) setting.findViewById(R.id.txtConfirmPassword)).setText("4711");
        ((Spinner) setting.findViewById(R.id.spnSecurityQuestion)).setSelection(1);
        ((EditText) setting.findViewById(R.id.txtAnswer)).setText("Rex");
        // Password and confirmation match, so the save is accepted and the activity finishes; the
        // next assertion checks exactly that.
        setting.findViewById(R.id.btnSave).performClick();
        assertTrue(setting.isFinishing());

        // the app opens locked; back within 5 s: no lock; after more than 5 s: the locker
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        // With the lock now enabled, simply setting up an activity makes it request the locker for
        // a result.
        assertEquals(ScreenLockerActivity.class.getName(), shadowOf(about.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Clearing the start queue makes the null check below see only starts caused by the next
        // resume.
        shadowOf(about.get()).clearNextStartedActivities();
        about.pause();
        about.resume();
        // A pause followed at once by a resume falls inside the grace period, so nothing is
        // started.
        assertNull(shadowOf(about.get()).getNextStartedActivityForResult());
        about.pause();
        // Moving the stored pause time 6000 ms into the past fakes elapsed time. Paused at T and
        // resumed at about T, the code now sees about 6000 ms, which is over the 5000 ms limit.
        app.mLastPause -= 6000;
        about.resume();
        ShadowActivity.IntentForResult locker = shadowOf(about.get()).getNextStartedActivityForResult();
        assertEquals(ScreenLockerActivity.class.getName(), locker.intent.getComponent().getClassName());
        // The request code is pinned because the caller matches the locker's result by it.
        assertEquals(1003, locker.requestCode);

        // a wrong password is refused, the right one unlocks
        ScreenLockerActivity lock = AppTestSupport.start(ScreenLockerActivity.class, locker.intent);
        ((EditText) lock.findViewById(R.id.txtPassword)).setText("1111");
        // The locker is started with the exact intent the activity asked for, so it receives any
        // extras it carries.
        lock.findViewById(R.id.btnOK).performClick();
        // A wrong password leaves the locker open, and the refusal is shown as an alert dialog
        // message rather than a finish.
        assertFalse(lock.isFinishing());
        assertEquals(lock.getString(R.string.wrong_password), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ((EditText) lock.findViewById(R.id.txtPassword)).setText("4711");
        lock.findViewById(R.id.btnOK).performClick();
        // The right password finishes the locker with RESULT_OK, which is the result the
        // requesting screen waits for.
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());

        // forgot: the reset screen asks the chosen question; a wrong answer is refused, the right one resets to 1234
        lock.findViewById(R.id.btnReset).performClick();
        // The reset screen is started plainly, not for a result, so it is read from the normal
        // start queue.
        Intent forgot = shadowOf(lock).getNextStartedActivity();
        assertEquals(ResetPasswordActivity.class.getName(), forgot.getComponent().getClassName());
        ResetPasswordActivity reset = AppTestSupport.start(ResetPasswordActivity.class, forgot);
        // Index 1 of the question array matches spinner position 1 chosen when the lock was set,
        // so the reset screen shows the stored question.
        assertEquals(reset.getResources().getStringArray(R.array.securityQuestion)[1],
                ((TextView) reset.findViewById(R.id.txtSecurityQuestion)).getText().toString());
        ((EditText) reset.findViewById(R.id.txtAnswer)).setText("Max");
        reset.findViewById(R.id.btnOK).performClick();
        assertEquals(reset.getString(R.string.wrong_security_answer), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // After the wrong answer the stored password is still the one set above.
        assertEquals("4711", prefs().getString("lock_password", null));
        ((EditText) reset.findViewById(R.id.txtAnswer)).setText("rex");
        // The stored answer is "Rex", and "rex" is accepted here, so the answer comparison ignores
        // letter case.
        reset.findViewById(R.id.btnOK).performClick();
        assertEquals(reset.getString(R.string.password_reset_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A successful reset replaces the password with the fixed value 1234, not a value the user
        // entered.
        assertEquals("1234", prefs().getString("lock_password", null));

        // turning the lock off from the settings: unlock first, then the lock setting screen
        app.mLastPause = System.currentTimeMillis();
        // Setting mLastPause to now, just before starting Preferences, keeps the lock from firing
        // on start. Without it, the first started activity would be a locker that has nothing to
        // do with the preference click.
        Preferences settings = AppTestSupport.start(Preferences.class, new Intent());
        // This simulates tapping the screen-lock preference entry, which must first ask for the
        // locker.
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("pref_screen_lock"));
        locker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(ScreenLockerActivity.class.getName(), locker.intent.getComponent().getClassName());
        // Feeding RESULT_OK back stands in for a successful unlock, and only then does Preferences
        // open the lock setting screen.
        shadowOf(settings).receiveResult(locker.intent, Activity.RESULT_OK, null);
        Intent lockSetting = shadowOf(settings).getNextStartedActivity();
        assertEquals(ScreenLockSettingActivity.class.getName(), lockSetting.getComponent().getClassName());
        // The pause time is reset again so the lock setting screen is not itself locked on start.
        app.mLastPause = System.currentTimeMillis();
        setting = AppTestSupport.start(ScreenLockSettingActivity.class, lockSetting);
        ((CheckBox) setting.findViewById(R.id.chkEnableLock)).setChecked(false);
        setting.findViewById(R.id.btnSave).performClick();
        // The default passed is true, so this passes only if saving with the box unchecked
        // actually wrote false.
        assertFalse(prefs().getBoolean("is_lock_screen", true));
    }

    /**
     * The lock keys are read from the application's default SharedPreferences, the store the
     * assertions above show the app writes them to.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
