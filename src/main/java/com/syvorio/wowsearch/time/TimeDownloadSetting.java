/*
 * Schedules a wake-up alarm that broadcasts to TimeDownloadReceiver at an absolute wall-clock
 * time, carrying the request code as an extra. The request code also keys the PendingIntent, so
 * each code has its own alarm slot and a repeat call with the same code updates that slot's
 * extras.
 */
package com.syvorio.wowsearch.time;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;

public class TimeDownloadSetting {

    private static final String TAG = TimeDownloadSetting.class.getSimpleName();
    private static final int INTERVAL = 0;
	
    public synchronized static void setTimeDownload(Context context, long time, int requestCode) {
    	Intent intent = new Intent(context, TimeDownloadReceiver.class);
    	Bundle bundle = new Bundle();
    	bundle.putInt("requestCode", requestCode);
    	intent.putExtras(bundle);

    	Log.d(TAG, "requestCode = " + requestCode);
    	Log.d(TAG, "time = " + time);
        Calendar alarmCal = Calendar.getInstance();
        alarmCal.setTimeInMillis(time);
        
        // Calendar.MONTH is zero-based, so a March time logs its month as 2.
        String dateStr = alarmCal.get(Calendar.YEAR) 
    	+ "-" + alarmCal.get(Calendar.MONTH) 
    	+ "-" + alarmCal.get(Calendar.DAY_OF_MONTH) 
    	+ " " + alarmCal.get(Calendar.HOUR_OF_DAY)
    	+ ":" + alarmCal.get(Calendar.MINUTE)
    	+ ":" + alarmCal.get(Calendar.SECOND);
        Log.d(TAG, dateStr);
        Log.d(TAG, "System.currentTimeMillis() = " + System.currentTimeMillis());
        

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP takes the time as milliseconds since the epoch and wakes the device if it is
		// asleep.
		alarm.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, time, INTERVAL, pendingIntent);
    }
	
}
