/*
 * Gates entry to the app behind an optional password. onCreate makes sure the launch intent
 * carries the task content URI. It then calls loadContent at once when no password is stored, or
 * wires the OK button to checkPassword. loadContent runs startup work, opens Home and finishes
 * this activity so the password screen is not left on the back stack.
 */
package com.norvador.android.todo;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.norvador.android.todo.db.TaskOM;
import com.norvador.android.todo.widgets.WidgetProvider;

public class MainActivity extends AppCompatActivity {
	Context context;
	EditText passwordText;
	TextView incorrectPassword;
	String hint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password);
		context = MainActivity.this;

		Intent intent = getIntent();
		// Gives the intent the task content URI when it was launched without data.
		if (intent.getData() == null) {
			intent.setData(TaskOM.CONTENT_URI);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle(R.string.security);
		// A null stored password means no lock is set, so the prompt views are never wired.
		if (Preferences.getPassword(getBaseContext()) == null) {
			loadContent();
		} else {
			hint = Preferences.getPasswordHint(context);
			passwordText = (EditText) findViewById(R.id.passwordtext);
			incorrectPassword = (TextView) findViewById(R.id.incorrect_password);

			Button ok = (Button) findViewById(R.id.ok);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					checkPassword();
				}
			});
		}
	}

	protected void checkPassword() {
		// Compares the typed text with the stored password as an exact string match. It relies on
		// passwordText, which is only found when a password exists.
		if (passwordText.getText().toString().equals(Preferences.getPassword(getBaseContext())))
			loadContent();
		else {
			// The hint is added only when it is set and not just whitespace.
			if (hint != null && hint.trim().length() > 0)
				incorrectPassword.setText(getString(R.string.incorrect_password) + "\n Hint: " + hint);
			else
				incorrectPassword.setText(getString(R.string.incorrect_password));
			incorrectPassword.setVisibility(View.VISIBLE);
		}
	}

	void loadContent() {
		// Any exception from adding recurring tasks, setting alarms or refreshing the widget is
		// swallowed, so Home still opens.
		try {
			Utils.addNewRecursiveTasks(context);
			Utils.setAlarm(context);
			updateWidget();
		} catch (Exception e) {

		}
		Intent i = new Intent(MainActivity.this, Home.class);
		startActivity(i);
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Replaces the stored intent, then runs onCreate again so the URI default and the password
		// check apply to the new intent.
		onCreate(null);
	}

	void updateWidget() {
		// Broadcasts ACTION_APPWIDGET_UPDATE to WidgetProvider with the ids of all its placed
		// widgets, so each one redraws.
		Intent intent = new Intent(this, WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
		int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);
	}
}
