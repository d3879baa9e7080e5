/*
 * Tests the Facebook share screen for the seeded "Lunch" transaction. `setUp` mounts external
 * storage, seeds the data and finds Lunch's id. It also gives the row a description so the note
 * placeholder has text. Each test opens the screen through `open()`, which passes the id in the
 * "param_id" extra. The first test follows the path from template to preview intent to preview
 * screen, and also covers an unknown id. The second covers the offline alert and a refused sign-in
 * that finishes the screen and stores no access token.
 */
package com.t2.t2expense;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.ShareOnFacebook;
import com.t2.t2expense.common.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Id of the seeded Lunch row, looked up by reason in each setUp rather than assumed.
     */
    private String id;

    @Before
    public void setUp() throws Exception {
        // Mounted storage lets the receipt file be written into the photo directory in the first
        // test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReportTest.seed();
        // `rows` returns rows of string columns; `get(0).get(0)` is the first column of the first
        // match.
        id = AppTestSupport.rows("select id from transactions where reason = 'Lunch'").get(0).get(0);
        // This text becomes the [note] line ("with Bob") in the expected post.
        AppTestSupport.db().getMyDataBase().execSQL("update transactions set description = 'with Bob' where id = ?", new Object[] {id});
    }

    private ShareOnFacebook open(String transactionId) {
        return AppTestSupport.start(ShareOnFacebook.class, new Intent().putExtra("param_id", transactionId));
    }

    @Test
    public void shareFillsTheTemplateAndThePreviewShowsMessageAndReceipt() throws Exception {
        // A 20x20 PNG is written into the photo directory. The row stores only its file name,
        // which is what the preview receives as "photo".
        Bitmap receipt = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(new File(Utils.getPhotoDir(), "r1.png"));
        receipt.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        AppTestSupport.db().getMyDataBase().execSQL("update transactions set receipt_img = 'r1.png' where id = ?", new Object[] {id});

        ShareOnFacebook share = open(id);
        // Default template. With the seed data, [reason] becomes Lunch and [amount] becomes 10.0
        // with the USD symbol. [note] becomes "with Bob", and [time] becomes 2020-03-05 plus
        // 12:00:00, each in the app's display format. The share post string is then appended on
        // its own line.
        assertEquals("[reason]: [amount]\n[note]\n[time]", ((TextView) share.findViewById(R.id.txtContent)).getText().toString());
        share.findViewById(R.id.btnPreview).performClick();
        Intent intent = shadowOf(share).getNextStartedActivity();
        String expected = "Lunch: " + Utils.toDoubleWithCurrency(10.0, Utils.getCurrencySymbol(share, "USD")) + "\nwith Bob\n"
                + Utils.formatDateFromSQLStyle("2020-03-05") + " " + Utils.formatTime("12:00:00") + "\n"
                + share.getString(R.string.facebook_share_post);
        assertEquals(expected, intent.getStringExtra("content"));
        assertEquals("r1.png", intent.getStringExtra("photo"));

        // The preview is started with the captured intent, so it reads the same content and photo
        // extras.
        FacebookPostPreviewActivity preview = AppTestSupport.start(FacebookPostPreviewActivity.class, intent);
        assertEquals(expected, ((TextView) preview.findViewById(R.id.txtContent)).getText().toString());
        // A BitmapDrawable shows that the receipt file named in the extra was decoded into the
        // image view.
        assertTrue(((ImageView) preview.findViewById(R.id.imgReceipt)).getDrawable() instanceof BitmapDrawable);

        // No transaction has id 9999, so the screen toasts "not found" and finishes instead of
        // showing a template.
        ShareOnFacebook missing = open("9999");
        assertEquals(missing.getString(R.string.transaction_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());
    }

    @Test
    public void shareOfflineAlertsAndOnlineTheRefusedSignInEndsTheScreenWithoutCredentials() {
        ShareOnFacebook share = open(id);
        ConnectivityManager cm = (ConnectivityManager) share.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored for the online half.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the share button treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        share.findViewById(R.id.FacebookShareButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(share.getString(R.string.no_connection), shadowOf(dialog).getMessage().toString());
        // The offline alert leaves the screen open so the user can retry.
        assertFalse(share.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(online);
        // A fresh screen is opened so the second click is not affected by the dismissed alert.
        share = open(id);
        share.findViewById(R.id.FacebookShareButton).performClick();
        // Sign-in is refused here, so the screen reports the failure and closes.
        assertEquals("Authentication with Facebook failed!", ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());
        // After the refused sign-in, no access token is stored in the "facebook-credentials"
        // preferences.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("facebook-credentials", Context.MODE_PRIVATE)
                .contains("access_token"));
    }
}
