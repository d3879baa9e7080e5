/*
 * An activity that loads one transaction by the id in its intent, shows its receipt photo or a
 * placeholder, and posts a message built from the user's template to the signed-in Facebook
 * account. onCreate checks that the row exists, loads it joined with its category and account, and
 * fills the amount, remarks and time fields that buildMessageContent later substitutes. share
 * checks connectivity and the session, then either signs in through LoginDialogListener, which
 * saves the credentials and posts, or posts at once. postToWall sends an asynchronous request
 * whose result WallPostRequestListener reports before closing the activity.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.t2.t2expense.FacebookPostPreviewActivity;
import com.t2.t2expense.LockableActivity;
import com.t2.t2expense.R;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class ShareOnFacebook extends LockableActivity {

	/**
	 * Permission requested during sign-in so the app can publish to the user's feed or photos.
	 */
	private static final String[] PERMISSIONS = new String[] {"publish_stream"};
    private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    private static final String TOKEN = "access_token";
    private static final String EXPIRES = "expires_in";
    /**
     * Name of the private preferences file that stores the access token and its expiry between
     * launches.
     */
    private static final String KEY = "facebook-credentials";
    
    private Facebook facebook;
    
    private TextView txtContent;
    private CheckBox chkPostPhoto;
    private ImageView imgReceipt;
    private ImageButton btnHelp;
    private String id;
    private HashMap<String, Object> transaction;
    /**
     * Created together with the activity, on its thread; the request listeners post their UI work
     * through it.
     */
    Handler myHandler = new Handler();
    
    private String photo;
    private String amount;
    private String remarks;
    private String time;
    
    /**
     * Set only when the receipt bitmap decodes without error. It decides whether the preview gets
     * the photo and whether the post goes to photos or to the feed.
     */
    private boolean photoExists = false;

    final Runnable mUpdateFacebookNotification = new Runnable() {
        public void run() {
            Toast.makeText(getBaseContext(), "Facebook updated!", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Stores the current token and expiry; the result is false when the preferences write fails.
     */
    public boolean saveCredentials(Facebook facebook) {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putString(TOKEN, facebook.getAccessToken());
        editor.putLong(EXPIRES, facebook.getAccessExpires());
        return editor.commit();
    }

    /**
     * With nothing stored, the token is null and the expiry 0, so isSessionValid reports false and
     * share takes the sign-in path.
     */
    public boolean restoreCredentials(Facebook facebook) {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(KEY, Context.MODE_PRIVATE);
        facebook.setAccessToken(sharedPreferences.getString(TOKEN, null));
        facebook.setAccessExpires(sharedPreferences.getLong(EXPIRES, 0));
        return facebook.isSessionValid();
    }
    
    @Override
    public void onResume() {
    	super.onResume();

    	Utils.showAds(this);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Utils.applyTheme(this, 1);
        super.onCreate(savedInstanceState);
        facebook = new Facebook(APP_ID);
        restoreCredentials(facebook);
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.facebook_share);

        txtContent = (TextView)findViewById(R.id.txtContent);
        chkPostPhoto = (CheckBox)findViewById(R.id.chkPostPhoto);
        imgReceipt = (ImageView)findViewById(R.id.imgReceipt);
        btnHelp = (ImageButton)findViewById(R.id.btnHelp);
        Button btnPreview = (Button)findViewById(R.id.btnPreview);
        
        // Gets the transaction ID
        id = this.getIntent().getStringExtra("param_id");
        
        //Alerts and terminates the activity if the transaction ID is invalid
        DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(this);
		dbAdapter.openDataBase();		
		String query = "select id from transactions where id = ?";
		String[] selectionArgs = {id};
		HashMap<String, Object> trans = dbAdapter.getRecord(query, selectionArgs);
		dbAdapter.close();
		
		// A missing row gives a null record or an id that converts to 0; finishing and returning
		// here stops the rest of the setup from running on an empty transaction.
		if ((trans == null) || (Utils.toInteger(trans.get("id")) == 0)) {
	        Toast.makeText(this, getResources().getString(R.string.transaction_not_found), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
        
		// The joined query uses inner joins, so a transaction whose category or account row is
		// missing comes back null even though the id check passed; the dialog then closes the
		// activity when OK is pressed.
		transaction = getTransaction();
		if (transaction ==  null) {
			  new AlertDialog.Builder(this)
              .setMessage(R.string.transaction_not_found)
              .setCancelable(true)
              .setIcon(android.R.drawable.ic_dialog_alert)
              .setTitle(R.string.error)
              .setPositiveButton(R.string.ok, 
            		  new DialogInterface.OnClickListener() {
                          public void onClick (DialogInterface dialog, int id) {
                    		finish();
                          }
            		  })
              .create().show();
			  return;
		}
        
        //Gets all the nedded transaction information
        photo = Utils.toString(transaction.get("receipt_img"));                
        // The currency symbol comes from the transaction's account, and the formatted amount
        // replaces [amount] in the message.
        String curr = Utils.getCurrencySymbol(this, Utils.toString(transaction.get("currency"))); 
    	amount = Utils.toDoubleWithCurrency(transaction.get("amount"), curr);
        remarks = Utils.toString(transaction.get("description"));
        // Date and time are formatted separately and joined with one space; the result replaces
        // [time].
        time = Utils.formatDateFromSQLStyle(Utils.toString(transaction.get("date")))
    			+" "+Utils.formatTime(Utils.toString(transaction.get("time")));
    	
    	//Loads the photo (if any)
    	if (Utils.isNotBlank(photo)) {
	    	// Receipt images are stored by file name only, relative to the app's photo directory.
	    	Uri fileUri = Uri.fromFile(new File(Utils.getPhotoDir(), photo));
	    	
	    	Bitmap imageBitmap = null;
			try {
				imageBitmap = Utils.decodeUri(fileUri, this);
				imgReceipt.setImageBitmap(imageBitmap);
				photoExists = true;
			} catch (IOException e) {
				Toast.makeText(this, "File not found: "+photo, Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
    	}
    	
    	//If no photo is loaded, show the default image
    	if (photoExists==false) {
			Drawable imgPhotoNotAvailable = getResources().getDrawable(R.drawable.photo_not_available);
			imgReceipt.setImageDrawable(imgPhotoNotAvailable);
    	}
        
    	/* Event listeners */
    	//btnHelp
        btnHelp.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
	        	String messageBody = getResources().getString(R.string.facebook_post_help);
	    		Utils.info(ShareOnFacebook.this, messageBody);
        	}
        });
        
        //btnPreview
        btnPreview.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
        		// The preview gets the same text the post would use, which is null when the
        		// template is blank, and gets the photo name only when the photo loaded.
        		Intent i = new Intent(ShareOnFacebook.this, FacebookPostPreviewActivity.class);
        		Bundle b = new Bundle();
        		b.putString("content", buildMessageContent());
        		if (photoExists) {
        			b.putString("photo", photo);
        		}
        		i.putExtras(b);
        	    startActivity(i);
        	}
        });

    }
    
    /**
     * Summary: gets the Transaction Java Object in the database.
     */
	private HashMap<String, Object> getTransaction() {
        HashMap<String, Object> record = null;
        
        // A blank id returns null without opening the database.
        if(Utils.isNotBlank(id)) {
        	DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(this);
        	dbAdapter.openDataBase();
            String[] selectionArgs = new String[] { id };
            String query = "SELECT b.reason as reason, "
					+ "b.amount as \"amount[double]\", "
					+ "c.name as category_name, "
					+ "b.receipt_img as receipt_img, "
					+ "b.description as description, "
					+ "b.date as date, "
					+ "b.time as time, "
					+ "b.type as type, "
					+ "a.currency as currency "
					+ "FROM transactions b "
					+ "inner join category c on b.category = c.id "
					+ "INNER JOIN account a ON a.id = b.account "
					+ "WHERE b.id = ?";
        	record = dbAdapter.getRecord(query, selectionArgs);
        	dbAdapter.close();
        }
        
        return record;
	}
	
    /**
     * Summary: Replace the message keywords with actual values
     */
    
    private String buildMessageContent() {
    	// Every occurrence of each placeholder is replaced, since String.replace does not stop
    	// after the first match. For example, "Spent [amount] on [reason]" with amount "$5.00" and
    	// reason "Lunch" becomes "Spent $5.00 on Lunch", followed by a newline and the share
    	// footer string. A blank template returns null.
    	String message  = txtContent.getText().toString();
    	String newMessage = null;
    	String[] words = {"[reason]", "[amount]", "[note]", "[time]"};
    	
    	if (Utils.isNotBlank(message)) {
	    	message = message.replace(words[0], Utils.toString(transaction.get("reason")) ); 
	    	message = message.replace(words[1], amount);
	    	message = message.replace(words[2], remarks);
	    	message = message.replace(words[3], time);
	    	newMessage = message +"\n"+ getResources().getString(R.string.facebook_share_post);
    	}
    	
    	return newMessage;
    }
    
    
    /**
     * Summary: calls loginAndPostToWall or postToWall and verifies the connection
     */
    public void share(View button) {
    	// When offline, only an alert is shown. When online without a valid session, sign-in runs
    	// first, and its success callback performs the post.
    	if (!Utils.isOnline(this)) {
    		Utils.alert(this, getResources().getString(R.string.no_connection));
    	} else {
	    	if (!facebook.isSessionValid()) {
	    		loginAndPostToWall();
	    	} else {
	    		postToWall();
	    	}
    	}
    }
    

    public void loginAndPostToWall() {
        // In this SDK, a negative activity code makes sign-in use its own dialog instead of single
        // sign-on, so the result arrives through the listener rather than through
        // onActivityResult.
        facebook.authorize(this, PERMISSIONS, -1,
        		new LoginDialogListener());
    }
    
    class LoginDialogListener implements Facebook.DialogListener {
        /**
         * Credentials are saved before posting so the next launch can restore the session and skip
         * sign-in.
         */
        public void onComplete(Bundle values) {
            saveCredentials(facebook);
            postToWall();
        }

        /**
         * Each failure path shows a short message and closes the activity, so the user returns to
         * the previous screen.
         */
        public void onFacebookError(FacebookError error) {
            showToast("Authentication with Facebook failed!");
            finish();
        }
        
        public void onError(DialogError error) {
            showToast("Authentication with Facebook failed!");
            finish();
        }
        
        public void onCancel() {
            showToast("Authentication with Facebook cancelled!");
            finish();
        }
    }
    
    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Summary: share to Wall on Facebook
     */    
    public void postToWall() {
        Bundle params = new Bundle();
        // The token is sent explicitly with the request parameters along with the message and
        // link.
        params.putString("access_token", facebook.getAccessToken());
        params.putString("message", buildMessageContent());
        String link = "https://play.google.com/store/apps/details?id=com.t2.t2expense";
        params.putString("link", link);
        
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        facebook.request("me");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            String route = "me/feed";
            
            // With a loaded photo, the request goes to the photos route and carries the image
            // bytes together with the same message and link parameters.
            if (photoExists) {
            	// Posts the receipt photo instead of a plain feed entry
            	route = "me/photos";
            	
            	// The photo is decoded again from disk and encoded as JPEG at quality 90 for
            	// upload.
            	Bitmap bi = BitmapFactory.decodeFile(Utils.getPhotoDir()+"/"+photo);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bi.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                byte[] byteArray = baos.toByteArray();
                params.putByteArray("picture", byteArray);            
            } 
            
            // The request runs asynchronously, so postToWall returns at once. The surrounding
            // catch only covers failures while preparing the request, such as reading or encoding
            // the photo.
            AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
            mAsyncRunner.request(route, params, "POST", 
            		new WallPostRequestListener(this), null);
            
          } catch (Exception e) {
    		  Toast.makeText(this, getResources().getText(R.string.facebook_post_failed), Toast.LENGTH_LONG).show();
    		  finish();
          }
    }    


	class WallPostRequestListener extends BaseRequestListener {
		Activity parentActivity;
		
		public WallPostRequestListener(Activity parentActivity) {
			super();
			this.parentActivity = parentActivity;
		}
		
		/**
		 * Any non-blank response counts as success, and an empty one as failure. The status
		 * notification is posted through the handler, and the activity finishes right away without
		 * waiting for that runnable to run.
		 */
		public void onComplete(final String response, final Object state) {
			Log.d("Facebook post", "Got response: " + response);
			final String messageText;
			
			if (Utils.isNotBlank(response)) {
				messageText = parentActivity.getResources().getText(R.string.facebook_post_success).toString();
			} else {
				messageText = parentActivity.getResources().getText(R.string.facebook_post_failed).toString();

			}
			
			myHandler.post(new Runnable() {
			public void run() {
				Utils.showNotificationMessage(ShareOnFacebook.this, 0, "facebook post", messageText, ShareOnFacebook.class, false, true, R.drawable.ic_statusbar_icon);
			}});
			parentActivity.finish();
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			myHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(parentActivity, parentActivity.getResources().getText(R.string.facebook_post_failed), Toast.LENGTH_LONG).show();
				}});
		}
    }	    
}
