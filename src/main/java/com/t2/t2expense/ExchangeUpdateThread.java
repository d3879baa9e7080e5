/*
 * Background thread that fetches USD exchange rates over HTTP for the given currency codes and
 * replaces the exchange table with them. run builds one query string from all codes and reads the
 * response line by line as a comma-separated code and rate. It deletes the old rows and inserts
 * each non-zero rate inside a single transaction, then stores the update time in the
 * pref_exchange_last_update preference. The outcome reaches the caller's Handler as arg1 of a
 * message, STATE_DONE or STATE_FAILED.
 */
package com.t2.t2expense;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class ExchangeUpdateThread extends Thread {
	private static final String LOG_TAG = "com.t2.t2expense.ExchangeUpdateThread";
	
	static final int STATE_DONE = 0;
    static final int STATE_FAILED = -1;
    static final int STATE_RUNNING = 1;

    DBAdapter dbAdapter;
    
    Context context;
    Handler mHandler;
    String[] exchangeCurrenciesCode;
    
    private SharedPreferences preferences;
    
    ExchangeUpdateThread(Handler h, Context c, String[] codes) {
    	mHandler = h;
    	this.exchangeCurrenciesCode = codes;
    	this.context = c;
    	dbAdapter = DBAdapter.getDBAdapterInstance(context); 
    	preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Reimplemented to do a HTTP request.
     */
    @Override 
    public void run() {
    	// Obtained up front so every exit path below can set arg1 and send it.
    	Message msg = mHandler.obtainMessage();
 
        try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			StringBuilder curencies = new StringBuilder();
			
			// For codes {EUR, JPY} this builds USDEUR=X+USDJPY=X+, and the trailing plus is
			// removed next.
			for (String c : exchangeCurrenciesCode) {
				curencies.append("USD");
				curencies.append(c);
				curencies.append("=X+");
			}
			// An empty codes array leaves the builder empty, so this throws and the outer catch
			// reports STATE_FAILED.
			curencies.deleteCharAt(curencies.length() - 1);
			String url = String.format(context.getResources().getString(R.string.exchange_service_url), curencies.toString());
			HttpGet httpGet = new HttpGet(url);
			Log.i(LOG_TAG ,url);
			
			HttpResponse response = httpClient.execute(httpGet, localContext);
			InputStream is = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			boolean transactionBegun = false;
            try {
				dbAdapter.openDataBase();
				dbAdapter.getMyDataBase().beginTransaction();
				transactionBegun = true;
				// This delete runs inside the transaction, so it is undone if the inserts
				// below roll back.
				dbAdapter.deleteRecordInDB("exchange", null, null);
				
				// A line without a comma throws at expRate[1]. That is not an IOException, so the
				// finally block rolls back and the outer catch reports failure.
				while ((line = reader.readLine()) != null) {
					String[] expRate = line.split(",");
					String code = expRate[0];
					String exp = expRate[1];
					
					// A USD-to-USD pair has its rate forced to 1; the match only counts when it
					// starts after the first character.
					if (code.lastIndexOf("USDUSD") > 0) {
						exp = "1";
					}
					
					// Rows whose rate converts to zero are not stored.
					if (Utils.toDouble(exp) != 0.0) {
						ContentValues cv = new ContentValues();
						// Takes the characters at indexes 4 to 6, which is the target code when
						// exactly one character precedes USD.
						String currency = code.substring(4, 7);
						cv.put("currency", currency);
						cv.put("rate", exp);
						
						dbAdapter.insertRecordsInDB("exchange", null, cv);
					}
				}
				// Marked successful before the preference write; the actual commit happens when
				// endTransaction runs in the finally block.
				dbAdapter.getMyDataBase().setTransactionSuccessful();
				
				String lastUpdate = Utils.formatDate(new Date(System.currentTimeMillis()), Constant.APPLICATION_DATE_PATTERN);
				Utils.updatePrefrence(preferences, "pref_exchange_last_update", lastUpdate);
            } catch (IOException e) {
            	// A read failure ends the run here. The finally block still runs first and, with
            	// no success mark, rolls back the delete and any inserts.
            	msg.arg1 = STATE_FAILED;
                mHandler.sendMessage(msg);
                Log.e(LOG_TAG, e.getMessage());
                return;
            } finally {
            	// Runs on every path after the response arrives, so the transaction, if begun, is
            	// ended and the database closed.
            	if (transactionBegun) {
            		dbAdapter.getMyDataBase().endTransaction();
            	}
    			dbAdapter.close();
    			try {
    				is.close();
    			} catch (IOException e) {
    				Log.e(LOG_TAG, e.getMessage());
    			}
            }
        } catch (Exception e) {
        	msg.arg1 = STATE_FAILED;
            mHandler.sendMessage(msg);
            Log.e(LOG_TAG, e.getMessage());
            return;
        }
        
    	msg.arg1 = STATE_DONE;
        mHandler.sendMessage(msg);
    }
}
