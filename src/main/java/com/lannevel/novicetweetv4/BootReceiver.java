/*
 * Rebuilds the scheduled alarms from the database when the broadcast arrives. Every stored row
 * becomes one wake-up alarm that starts MyAlarmService with that row's text, picture path and id
 * as extras. The database is opened, read to the end and closed within this one call.
 */
package com.lannevel.novicetweetv4;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {
	
	private SQLiteAdapter mySQLiteAdapter;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		mySQLiteAdapter = new SQLiteAdapter(context);
		mySQLiteAdapter.openToWrite();
		Cursor cursor = mySQLiteAdapter.queueAll();

		while (cursor.moveToNext()) {
			String message = cursor.getString(cursor.getColumnIndex("Content1"));
			String picture = cursor.getString(cursor.getColumnIndex("Picture"));
			int alarmID = cursor.getInt(cursor.getColumnIndex("_id"));
			int resetminute = cursor.getInt(cursor.getColumnIndex("Minute"));
			int resethour = cursor.getInt(cursor.getColumnIndex("Hour"));
			int resetyear = cursor.getInt(cursor.getColumnIndex("Year"));
			int resetmonth = cursor.getInt(cursor.getColumnIndex("Month"));
			int resetday = cursor.getInt(cursor.getColumnIndex("Day"));
			
            // The calendar starts at the current instant, so seconds and milliseconds keep their
            // present values. The stored Month goes in unchanged, and Calendar reads it as
            // zero-based.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.MINUTE, resetminute);
            calendar.set(Calendar.HOUR_OF_DAY, resethour);
            calendar.set(Calendar.YEAR, resetyear);
            calendar.set(Calendar.MONTH, resetmonth);
            calendar.set(Calendar.DATE, resetday);

            Intent myIntent = new Intent(context, MyAlarmService.class);
            Bundle bundle = new Bundle();
            bundle.putCharSequence("extratweetText", message);
            bundle.putCharSequence("extratweetPicture", picture);
            bundle.putInt("extraSmsId", alarmID);                           
            myIntent.putExtras(bundle);
            // Using the row id as the request code keeps each row's PendingIntent distinct, so
            // scheduling one row does not replace another row's alarm.
            PendingIntent pendingIntent = PendingIntent.getService(context, alarmID,myIntent,0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // If the stored time has already passed, the alarm fires right away.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent); 
		}
		cursor.close();
		mySQLiteAdapter.close();
	
	}
}
