/*
 * Shows a reminder as a dialog-style screen with the alert text, plays sound or vibration
 * according to the ringer mode, and offers go to app, close and snooze. AlarmReceiver passes the
 * task ids and the message as intent extras. Snooze only sets a flag and finishes. The snooze time
 * is written in onPause, which runs as the activity finishes, for every listed task. The alarm is
 * then re-armed.
 */
package com.norvador.android.todo.reminder;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.norvador.android.todo.MainActivity;
import com.norvador.android.todo.Preferences;
import com.norvador.android.todo.R;
import com.norvador.android.todo.Utils;
import com.norvador.android.todo.db.DateSerializer;
import com.norvador.android.todo.db.TaskOM;

public class ScheduledActivity extends Activity {

	Context context;
	String taskIdCSV = "";
	/**
	 * Set only by the snooze button and read in onPause, so close or go to app leave the tasks
	 * unsnoozed.
	 */
	boolean isSnooze = false;

	protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so a tap outside the dialog window does not close the
        // alert.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(false);
        }else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		boolean isReminderOn = Preferences
				.getIsReminderOn(ScheduledActivity.this);
		setContentView(R.layout.dialog);
		isSnooze = false;
		final Intent intent = getIntent();
		// Gives the intent the task content URI when the sender set none.
		if (intent.getData() == null)
			intent.setData(TaskOM.CONTENT_URI);
		// finish() does not return from onCreate, so return here to stop the alert.
		if (!isReminderOn) {
			finish();
			return;
		}
		// The id list exactly as AlarmReceiver built it, for example ",5,9".
		taskIdCSV = intent.getStringExtra(Utils.TASK_ID_CSV);
		Log.i("Tag", "TAskID: " + taskIdCSV);
		String alertMsg = intent.getStringExtra(Utils.ALERT_MESSAGE);
		// An empty or whitespace-only message closes the screen without sound. The rest of the
		// setup sits in the else branch because finish() does not end onCreate.
		if (alertMsg == null || alertMsg.trim().length() <= 0)
			finish();
		else {
			TextView title = (TextView) findViewById(R.id.title);
			TextView tvMessage = (TextView) findViewById(R.id.tvmessagedialogtext);
			Button buttonOk = (Button) findViewById(R.id.bmessageDialogYes);
			Button buttonCancel = (Button) findViewById(R.id.bmessageDialogNo);
			Button buttonSnooze = (Button) findViewById(R.id.snooze);
			buttonSnooze.setVisibility(View.VISIBLE);
			title.setText(R.string.app_name);
			tvMessage.setText(alertMsg);
			buttonOk.setText(getResources().getString(R.string.go_to_app));
			buttonCancel.setText(getResources().getString(R.string.close));
			buttonOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getBaseContext(),
							MainActivity.class);
					startActivity(intent);
					ScheduledActivity.this.finish();
				}
			});
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ScheduledActivity.this.finish();
				}
			});
			// finish() leads to onPause, where the snooze is saved.
			buttonSnooze.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isSnooze = true;
					ScheduledActivity.this.finish();
				}
			});
			buttonOk.setBackgroundResource(R.drawable.apptheme_btn_default_holo_light);
			buttonOk.setTextColor(Color.WHITE);
			buttonSnooze.setBackgroundResource(R.drawable.apptheme_btn_default_holo_light);
			buttonSnooze.setTextColor(Color.WHITE);
			buttonCancel.setTextColor(getResources().getColor(R.color.text_color));
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			int ringerMode = audioManager.getRingerMode();
			// Silent gives nothing, vibrate a 300 ms buzz, and normal the tone plus the buzz.
			switch (ringerMode) {
			case AudioManager.RINGER_MODE_SILENT:
				// Do nothing
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				onlyVibrate();
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				playSoundAndVibrate();
			}

		}
	}

	/**
	 * Tries the default notification tone, then the alarm tone, then the ringtone. It plays once
	 * on the alarm stream, only in normal mode with a non-zero alarm volume. The player releases
	 * itself on completion, or at once if it does not play. Any exception releases it and falls
	 * back to vibration only.
	 */
	void playSoundAndVibrate() {
		Uri alert = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if (alert == null) {
			// alert is null, using backup
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			if (alert == null) {
				// alert backup is null, using 2nd backup
				alert = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

			}
		}

		final MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(context, alert);
			final AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);

			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
					&& audioManager
							.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {

				mp.setAudioStreamType(AudioManager.STREAM_ALARM);
				mp.setLooping(false);
				mp.prepare();
				mp.start();
				mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

					public void onSeekComplete(MediaPlayer mp) {
						mp.stop();
					}
				});
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});

			} else {
				mp.release();
			}
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrate for 300 milliseconds
			vibrator.vibrate(300);

		} catch (Exception e) {
			mp.release();
			onlyVibrate();
		}

	}

	/**
	 * Exceptions, including a null vibrator service, are swallowed.
	 */
	void onlyVibrate() {
		try {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrate for 300 milliseconds
			vibrator.vibrate(300);

		} catch (Exception e) {

		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// onPause runs on every pause, also when the user just leaves the screen; only the snooze
		// button makes it write anything.
		if (isSnooze) {
			DateSerializer now = new DateSerializer();
			// With a 10-minute snooze setting, snoozeMillis is 600000. That is added to the
			// current serialized date, and the sum is passed back through DateSerializer so the
			// stored value has the form AlarmReceiver compares snooze_date against.
			long snoozeMillis = Preferences.getSnoozeMins(context) * 60 * 1000;
			DateSerializer snoozeUntil = new DateSerializer(now.getSerializedDate() + snoozeMillis);

				ContentResolver resolver = getContentResolver();
				ContentValues values = new ContentValues();
				values.put("snooze_date", snoozeUntil.getSerializedDate());
				// ",5,9" splits into "", "5" and "9". The empty first entry is skipped, and
				// entries that are not numbers are logged and skipped.
				String[] ids = taskIdCSV.split(",");
				Log.i("Tag", "Split Array: "+ids.toString());
				for (int i = 0; i < ids.length; i++) {
					Log.i("Tag", "ID:"+ids[i].trim());
					if (ids[i].trim().length() != 0) {
						long id = 0;

					try {
						id = Long.parseLong(ids[i].trim());
												
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
						Log.i("Tag", "value: "+values);
					// The same ContentValues, with one snooze time, is written to each listed
					// task's own URI.
					resolver.update(
							ContentUris.withAppendedId(TaskOM.CONTENT_URI, id),
							values, null, null);
				}
			}

			// Re-arms the alarm after the snooze times are stored, so scheduling can take the new
			// times into account.
			Utils.setAlarm(context);
		}
		updateWidget();
	}

	void updateWidget() {
	}
}
