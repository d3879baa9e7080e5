/*
 * Restores the app's license flag and re-registers its alarms when a broadcast reaches this
 * receiver, which the log text ties to a device reboot. onReceive records the license on the
 * application object and then calls rescheduleAlarm. rescheduleAlarm reads the default shared
 * preferences to rebuild the daily add-transaction reminder (task 101) and asks Utils to set all
 * loan reminders. When auto backup is enabled it also replaces the backup task (task 102) with one
 * repeating daily, weekly or every 30 days, moving each first trigger forward so it does not fall
 * in the past.
 */
package com.t2.t2expense;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.t2.t2expense.common.LicenseUtil;
import com.t2.t2expense.common.Utils;

import java.util.Calendar;
import java.util.Date;

public class BootReceiver extends BroadcastReceiver {
	
	public static final int NOTIFY_REQUEST_CODE = 1952009;
	
	//define log tag
	private static final String LOG_TAG = BootReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The intent's action is not examined, so every broadcast delivered here runs the full
		// rescheduling.
		MyApplication appState = (MyApplication) context.getApplicationContext();
		appState.setLicensed(LicenseUtil.getLicense(context));
		
		rescheduleAlarm(context.getApplicationContext());
		
		Log.i(LOG_TAG, "Reschedule Alarm after phone reboot!");
	 
	}
	
	/**
	 * Rechedule alarm after phone reboot
	 * @param ctx
	 */
	private void rescheduleAlarm(Context ctx)
	{	
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
  	  
	    //get the reminder time from preference
	    String timeOfDay = sharedPref.getString("pref_add_trans_reminder","00:00");
	    // The default "00:00" splits into two parts; a stored value that does not split into
	    // exactly two skips the reminder, but the loan and backup steps still run.
	    String[] temp = timeOfDay.split(":");
	    if(temp.length == 2)
	    {
	    	//set date time to current day at the reminder time
	    	Calendar cal = Calendar.getInstance(); 	
	    	cal.set(Calendar.HOUR_OF_DAY, Utils.toInteger(temp[0]));	
	    	cal.set(Calendar.MINUTE, Utils.toInteger(temp[1]));
	    	cal.set(Calendar.SECOND, 0);
	    	
	    	Date alarmDatetime = cal.getTime();
	    	Date dateNow = new Date(System.currentTimeMillis());
	    	
	    	
	    	//check if time is exceed then set for tomorrow
	    	if( alarmDatetime.before(dateNow) )
	    	{
	    		cal.add(Calendar.DATE,1);	    		
	    	}	  
	    	
	    	//set alarm
	    	Utils.scheduleTask(ctx, 101, cal.getTime(), AlarmManager.INTERVAL_DAY, AlarmManager.RTC_WAKEUP, true);	
	    	
	    }
	   
	    
		//load recurring loan reminders
		Utils.setAllLoansReminders(ctx.getApplicationContext());
	    
	    //add auto backup alarm if enabled
	    boolean isAutoBackup = sharedPref.getBoolean("auto_backup",false);
	    
	    Log.i(LOG_TAG, "isAutoBackup=" + isAutoBackup);
	    
	    if(isAutoBackup)
	    {
	    	String timeStr    = sharedPref.getString("auto_backup_time", "");
	    	int backupMode  = sharedPref.getInt("auto_backup_mode", 0);
	    	
	    	//remove old task
	    	Utils.cancelScheduledTask(ctx.getApplicationContext(), 102);
	    	
	    	
	    	//Get datetime to do scheduling
	    	Calendar cal = Calendar.getInstance();
	    	
	    	long timeDiff = 0;
	    	
	    	String[] parts = timeStr.split(":");
	    	cal.set(Calendar.HOUR_OF_DAY, Utils.toInteger(parts[0]));	
	    	cal.set(Calendar.MINUTE, Utils.toInteger(parts[1]));
	    	cal.set(Calendar.SECOND, 0);	    	
	    	
	    	switch(backupMode)
	    	{
	    		case 0:
	    			if( cal.getTimeInMillis() < System.currentTimeMillis() )
	    			{
	    				cal.add(Calendar.DATE,1);
	    			}
	    			
	    			timeDiff = AlarmManager.INTERVAL_DAY;
	    			break;
	    			
	    		case 1:
	    			if( cal.getTimeInMillis() < System.currentTimeMillis() )
	    			{
	    				// Weekly example: at Monday 10:00 with a backup time of 09:00, today's
	    				// 09:00 has passed, so adding 6 days gives Sunday 09:00; with 11:00 it has
	    				// not, so adding 7 days gives next Monday 11:00.
	    				cal.add(Calendar.DATE,6);	
	    			}
	    			else
	    			{
	    				cal.add(Calendar.DATE,7);	
	    			}
	    										
	    			timeDiff = (7 * AlarmManager.INTERVAL_DAY);
	    			break;
	    			
	    		case 2:
	    			// Monthly mode uses fixed 30-day steps rather than calendar months: 29 days
	    			// ahead if today's time has passed, 30 otherwise, then repeating every 30
	    			// days.
	    			if( cal.getTimeInMillis() < System.currentTimeMillis() )
	    			{
	    				//add 1 month
	    				cal.add(Calendar.DATE,29);
	    			}
	    			else
	    			{
	    				//add 1 month
	    				cal.add(Calendar.DATE,30);
	    			}
	    										
	    			timeDiff = (30 * AlarmManager.INTERVAL_DAY);
	    			break;
	    	}
	    	
	    	//schedule it
	    	Utils.scheduleTask(ctx, 102, cal.getTime(), timeDiff, 1, true);
 
	    }
		
	 
	}

}
