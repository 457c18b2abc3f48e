/*
 * Posts one scheduled tweet for each start request and, once posting succeeds, deletes the tweet's
 * database row and shows a notification. onStartCommand hands the intent to handleStart, which
 * copies the extras into the service fields. A new PostTweet then snapshots those fields and posts
 * on a background thread through twitter4j, using OAuth keys read from shared preferences.
 * onPostExecute then runs on the main thread, does the cleanup and stops the service for that
 * start id.
 */
package com.lannevel.novicetweetv4;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class MyAlarmService extends Service {
	
	String TweetToSend;
	private int tweetIdToSend;
	String picture;
    SharedPreferences pref;
    
    private SQLiteAdapter mySQLiteAdapter;
    
	@Override
	public void onCreate() {
	
	}

	@Override
	public IBinder onBind(Intent intent) {
		Toast.makeText(this, "Service.onBind()", Toast.LENGTH_LONG).show();
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Toast.makeText(this, "Service.onDestroy()", Toast.LENGTH_LONG).show();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStart(intent,startId);
		// Because the service is not sticky, the system does not restart it with a null intent
		// after the process is killed.
		return Service.START_NOT_STICKY;
	}

	private void handleStart(Intent intent, int startId) {
		Bundle bundle = intent.getExtras();
		TweetToSend = (String) bundle.getCharSequence("extratweetText");
		tweetIdToSend = bundle.getInt("extraSmsId");
		picture = (String) bundle.getCharSequence("extratweetPicture");
		
		// The start id travels with the task so that stopSelf can match it once the post finishes.
		new PostTweet(startId).execute();

	}
	@Override
	public boolean onUnbind(Intent intent) {   
		Toast.makeText(this, "Service.onUnbind()", Toast.LENGTH_LONG).show();
		return super.onUnbind(intent);
	}
	
	private class PostTweet extends AsyncTask<String, String, String> {

		// Each post keeps the values of its own start, which a later start overwrites.
		String TweetToSend = MyAlarmService.this.TweetToSend, picture = MyAlarmService.this.picture;
		int tweetIdToSend = MyAlarmService.this.tweetIdToSend;
		private final int startId;

		PostTweet(int startId) {
			this.startId = startId;
		}

		@Override
		protected String doInBackground(String... params) {
			
			pref = getApplicationContext().getSharedPreferences("MyPrefs",MODE_PRIVATE);
			
    	    ConfigurationBuilder cb = new ConfigurationBuilder();    		
    		// Credentials are read anew on every post, so keys saved in MyPrefs after scheduling
    		// still apply. A missing key becomes an empty string.
    		cb.setOAuthConsumerKey(pref.getString("CONSUMER_KEY", ""))
    		  .setOAuthConsumerSecret(pref.getString("CONSUMER_SECRET", ""))
    		  .setOAuthAccessToken(pref.getString("ACCESS_TOKEN", ""))
    		  .setOAuthAccessTokenSecret(pref.getString("ACCESS_TOKEN_SECRET", ""));
    
    		Configuration configuration = cb.build();
    		Twitter twitter = new TwitterFactory(configuration).getInstance();
		
				
			// An empty picture path means a text-only status. Otherwise the file at that path is
			// attached as media.
			if (picture.length() == 0) {
				try { twitter.updateStatus (TweetToSend);  
				} catch (TwitterException e) {e.printStackTrace(); return null;}
			} 
			else 
			{
				File file = new File(picture);
	    		try {  
	    			StatusUpdate status = new StatusUpdate(TweetToSend);  
	    			status.setMedia(file);  
	    			twitter.updateStatus(status);                  
	    		} catch (TwitterException e) {e.printStackTrace(); return null;}         
			}
			// onPostExecute decides on cleanup from this value: the text comes back on success,
			// and null comes back after a TwitterException.
			return TweetToSend;
		}

		// A failed post keeps its row, so the next boot sets its alarm again.
		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				mySQLiteAdapter = new SQLiteAdapter(MyAlarmService.this);
		        //open database in reading/writing mode
		        mySQLiteAdapter.openToWrite();
				//delete tweet from database
		        mySQLiteAdapter.delete_byID(tweetIdToSend);
		        mySQLiteAdapter.close();
			        //create notification
			        NotificationManager notif = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
			        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);

			        Notification notify = new Notification.Builder  
			        (MyAlarmService.this).setContentTitle("Tweet posted").setContentText(  
			        		TweetToSend).setSmallIcon(R.drawable.blue_launcher).  
			        setContentIntent(pIntent).setAutoCancel(true).setWhen(System.currentTimeMillis()).build(); 

			        // The row id also serves as the notification id, so each tweet gets its own
			        // notification.
			        notif.notify(tweetIdToSend, notify);
			}
			// This runs on both outcomes. stopSelf(startId) stops the service only when this is
			// the latest start, so an earlier post that finishes first cannot end a later one
			// still running.
			stopSelf(startId);
		}
	}

}
