/*
 * Robolectric tests of the scheduling path. A setup step stores two tweet rows, and a boot
 * broadcast must turn each row into one RTC_WAKEUP alarm that carries the row's text, picture path
 * and id. Firing those alarms into MyAlarmService must post each tweet to a local TwitterApiStub,
 * delete its row and show a notification. Posts run on a captured AsyncTask executor, so every
 * service start happens before any post. The failing case stops the stub server first, so that
 * every post fails.
 */
package com.lannevel.novicetweetv4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import twitterstub.TwitterApiStub;

@RunWith(RobolectricTestRunner.class)
public class ScheduledTweetTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Includes a 0 byte, so the comparison in assertPost checks that the upload keeps binary
	 * content byte for byte.
	 */
	private final byte[] pictureBytes = { 1, 2, 0, 3 };
	private File picture;

	@Before
	public void storeTwoTweets() throws Exception {
		picture = new File(context.getCacheDir(), "picture.png");
		Files.write(picture.toPath(), pictureBytes);
		String insert = "insert into " + SQLiteAdapter.MYDATABASE_TABLE
				+ " (Content1, Picture, Minute, Hour, Year, Month, Day) values (?, ?, ?, ?, ?, ?, ?)";
		SQLiteAdapter adapter = new SQLiteAdapter(context).openToWrite();
		// The first test expects Month 0 with Day 31 to give January 31, so Month is a zero-based
		// Calendar month. As the first rows of a new table, these two rows get _id 1 and 2, which
		// the asserts use as request codes and notification ids.
		adapter.sqLiteDatabase.execSQL(insert, new Object[] { "Plain", "", 5, 9, 2030, 0, 31 });
		adapter.sqLiteDatabase.execSQL(insert, new Object[] { "Pictured", picture.getPath(), 30, 18, 2031, 11, 1 });
	}

	private List<ScheduledAlarm> boot() {
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs the queued broadcast delivery, and anything the receiver posts to the main looper,
		// before the alarms are read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
	}

	@Test
	public void bootSetsOneAlarmForEachStoredTweet() {
		List<ScheduledAlarm> alarms = boot();
		assertEquals(2, alarms.size());
		assertAlarm(alarms.get(0), 1, "Plain", "", 2030, Calendar.JANUARY, 31, 9, 5);
		assertAlarm(alarms.get(1), 2, "Pictured", picture.getPath(), 2031, Calendar.DECEMBER, 1, 18, 30);
	}

	private static void assertAlarm(ScheduledAlarm alarm, int id, String text, String picturePath, int... time) {
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		Calendar minute = Calendar.getInstance();
		minute.clear();
		minute.set(time[0], time[1], time[2], time[3], time[4]);
		// The trigger time may be up to 59,999 ms past the stored minute, for example 09:05:00 to
		// 09:05:59.999, so seconds carried over from the clock at boot don't fail the test.
		long secondsOfBoot = alarm.triggerAtTime - minute.getTimeInMillis();
		assertTrue(secondsOfBoot >= 0 && secondsOfBoot < 60000);
		// The PendingIntent request code must equal the row id; with equal codes and equal intents
		// the two alarms would collapse into one.
		assertEquals(id, shadowOf(alarm.operation).getRequestCode());
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(MyAlarmService.class.getName(), intent.getComponent().getClassName());
		assertEquals(text, intent.getStringExtra("extratweetText"));
		assertEquals(picturePath, intent.getStringExtra("extratweetPicture"));
		assertEquals(id, intent.getIntExtra("extraSmsId", 0));
	}

	@Test
	public void eachAlarmPostsItsTweetDeletesItsRowAndNotifies() throws Exception {
		TwitterApiStub twitterApi = new TwitterApiStub();
		fireAlarmsInQuickSuccession(twitterApi);
		twitterApi.stop();

		assertEquals(2, twitterApi.posts.size());
		assertPost(twitterApi.posts.get(0), "Plain", null, null);
		assertPost(twitterApi.posts.get(1), "Pictured", "picture.png", pictureBytes);
		assertFalse(new SQLiteAdapter(context).openToWrite().queueAll().moveToNext());
		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		assertNotification(shadowOf(notificationManager).getNotification(1), "Plain");
		assertNotification(shadowOf(notificationManager).getNotification(2), "Pictured");
	}

	@Test
	public void aFailedPostKeepsItsRowAndShowsNoNotification() throws Exception {
		TwitterApiStub twitterApi = new TwitterApiStub();
		// Stopping the server before any post makes every connection fail.
		twitterApi.stop();
		fireAlarmsInQuickSuccession(twitterApi);

		assertEquals(2, new SQLiteAdapter(context).openToWrite().queueAll().getCount());
		assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
	}

	/** Starts one MyAlarmService from each alarm before any post runs. */
	private void fireAlarmsInQuickSuccession(TwitterApiStub twitterApi) {
		System.setProperty("twitter4j.restBaseURL", twitterApi.baseUrl());
		List<Runnable> posts = new ArrayList<>();
		// Each AsyncTask runnable is collected instead of run, so all onStartCommand calls happen
		// before the first post starts.
		ShadowPausedAsyncTask.overrideExecutor(posts::add);
		MyAlarmService service = Robolectric.setupService(MyAlarmService.class);
		int startId = 0;
		for (ScheduledAlarm alarm : boot()) {
			// Each start gets a distinct startId, 1 and then 2, as the system would give them.
			service.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, ++startId);
		}
		posts.forEach(Runnable::run);
		// Idles the main looper, so work that the tasks posted back to the main thread runs before
		// the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertPost(TwitterApiStub.Post post, String text, String mediaName, byte[] media) {
		assertEquals(text, post.text);
		assertEquals(mediaName, post.mediaName);
		assertArrayEquals(media, post.media);
	}

	private static void assertNotification(Notification notification, String text) {
		assertEquals("Tweet posted", shadowOf(notification).getContentTitle());
		assertEquals(text, shadowOf(notification).getContentText());
		assertEquals(R.drawable.blue_launcher, notification.getSmallIcon().getResId());
	}
}
