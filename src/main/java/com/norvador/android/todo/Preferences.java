/*
 * Runs the app's settings screen and holds the static accessors through which the rest of the app
 * reads and writes the default SharedPreferences. Clicks on export, import, backup, restore and
 * Drive sync record a pending operation, pass through CheckPermissions and its storage permission
 * dialogs, and reach proceedAfterPermission directly or from onRequestPermissionsResult or
 * onActivityResult. On API 30 and later, backup and restore skip the permission and use document
 * pickers, whose results are copied in createBackup and
 * saveFileToAppDataDirectoryAndRestoreBackupFile. Most accessors read one key with a default when
 * unset, and the setters commit synchronously. Several actions are gated on the stored upgrade
 * flag.
 */
package com.norvador.android.todo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.api.services.drive.Drive;
import com.norvador.android.todo.add.AddPassword;
import com.norvador.android.todo.calendartheme.RedGrayCalendar;
import com.norvador.android.todo.calendartheme.Theme;
import com.norvador.android.todo.db.DBExportImport;
import com.norvador.android.todo.db.DateSerializer;
import com.norvador.android.todo.db.gdrive.sync.GDriveSync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The class implements OnPreferenceChangeListener so the four list preferences registered in
 * onCreate share one handler, which keeps each summary on the chosen entry. The warning
 * suppression covers the deprecated PreferenceActivity API that this screen is built on.
 */
@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity implements OnPreferenceChangeListener {

    /**
     * Store listing link for this package. It is built in onCreate from getPackageName and used by
     * both the rate action and the tell-a-friend action.
     */
    private String APP_PLAY_URL;
    /**
     * The activity itself, kept so the anonymous listeners and the static accessors can be given a
     * Context.
     */
    private Context context;
    private Resources resources;
    /**
     * Request codes must differ from each other so onActivityResult and onRequestPermissionsResult
     * can tell which flow a callback belongs to. Here 100 and 102 go to permission requests, and
     * 101 and 103 go to the app settings screen.
     */
    private static final int REQUEST_PERMISSION_SETTING = 101;
    private static final int EXTERNAL_STORAGE_PERMISSION_CONSTANT = 100;
    /**
     * Held as a field because onResume refreshes its summary after AddPassword may have set or
     * cleared the password.
     */
    Preference password;
    /**
     * Codes for the pending action. The click handlers store one in operation, and
     * proceedAfterPermission dispatches on it once storage access is settled.
     */
    final int OPERATION_BACKUP_SD = 1;
    final int OPERATION_RESTORE_SD = 2;
    final int OPERATION_GDRIVE_SYNC = 3;
    final int OPERATION_IMPORT_EXCEL = 4;
    final int OPERATION_EXPORT = 5;

    /**
     * The action waiting for the permission flow. It must be set before CheckPermissions runs,
     * because the grant may arrive later in a callback that only reads this field. The value 0
     * matches no case, so nothing happens.
     */
    int operation = 0;
    /**
     * Request codes for the document pickers opened on API 30 and later; their results come back
     * in onActivityResult.
     */
    private static final int REQUEST_PERMISSION_FILE_BACKUP_CREATE = 1248;
    private static final int REQUEST_PERMISSION_FILE_RESTORE_READ = 1244;

    private static final int REQUEST_NOTIFICATION_SETTING = 103;
    private static final int NOTIFICATION_PERMISSION_CONSTANT = 102;
    /**
     * Guard flag for CheckNotificationPermissions. Nothing clears it, so only a new instance of
     * this activity can prompt again.
     */
    boolean isNotificationPermissionCheck = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference XML is added first so every findPreference below finds its key. The
        // layout set next supplies the toolbar and the ListView with android.R.id.list that
        // PreferenceActivity draws into.
        addPreferencesFromResource(R.xml.preferences);
        setContentView(R.layout.preferences_layout);
        // Saved before any listener is created, since the listeners read context and resources
        // when they are clicked.
        context = this;
        resources = this.getResources();

        APP_PLAY_URL = "https://play.google.com/store/apps/details?id=" + getPackageName();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setClickable(true);
        // The toolbar's navigation icon simply closes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Drawable drawable = toolbar.getNavigationIcon();
        if (drawable != null) {
            // The icon is wrapped and mutated before tinting so the white tint applies to this
            // copy only, not to the drawable state shared with other users of the same resource.
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable.mutate(), Color.WHITE);
            toolbar.setNavigationIcon(drawable);
        }

        ListView list = findViewById(android.R.id.list);
        list.setSelector(R.drawable.list_selector_bg);

        // Export, import, password, restore and Drive sync are gated on getIsUpgraded and show the
        // upgrade dialog otherwise. Backup, help, sharing, rating and feedback are not gated.
        findPreference(resources.getString(R.string.preference_export)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {


                if (getIsUpgraded(context)) {
                    // The operation is recorded before the permission check because
                    // proceedAfterPermission may run only later, from a permission or settings
                    // callback.
                    operation = OPERATION_EXPORT;
                    CheckPermissions();
                } else {
                    Utils.showUpgradeDialog(context);
                }
                return true;
            }
        });

        findPreference(resources.getString(R.string.preference_slide_menu)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showSlideMenuOptions();
                return true;
            }
        });


        findPreference(resources.getString(R.string.preference_task_fields)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showTaskFieldOptions();
                return true;
            }
        });


        findPreference(resources.getString(R.string.preference_import)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getIsUpgraded(context)) {
                    operation = OPERATION_IMPORT_EXCEL;
                    CheckPermissions();
                } else {
                    Utils.showUpgradeDialog(context);
                }

                return true;
            }
        });

        // Each list preference starts with its current entry as summary. Passing this as listener
        // lets onPreferenceChange update that summary on each change.
        ListPreference home_screen = (ListPreference) findPreference(getString(R.string.preference_home_screen));
        home_screen.setSummary(home_screen.getEntry());
        home_screen.setOnPreferenceChangeListener(this);

        ListPreference listPreference = (ListPreference) findPreference(resources.getString(R.string.preference_sort_by));
        listPreference.setSummary(listPreference.getEntry());
        listPreference.setOnPreferenceChangeListener(this);

        ListPreference snooze = (ListPreference) findPreference(resources.getString(R.string.preference_snooze));
        snooze.setSummary(snooze.getEntry());
        snooze.setOnPreferenceChangeListener(this);


        // Changing this preference also triggers the notification permission check in
        // onPreferenceChange.
        ListPreference reminder_type = (ListPreference) findPreference(resources.getString(R.string.preference_reminder_type));
        reminder_type.setSummary(reminder_type.getEntry());
        reminder_type.setOnPreferenceChangeListener(this);

        password = findPreference(resources.getString(R.string.preference_password));
        password.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getIsUpgraded(context)) {
                    Intent i = new Intent(context, AddPassword.class);
                    startActivity(i);
                } else {
                    Utils.showUpgradeDialog(context);
                }

                return true;
            }
        });
        // getPassword returns null when no password was ever saved, which selects the not-set
        // summary; onResume repeats this test.
        if (getPassword(context) == null) {
            password.setSummary(R.string.password_set_false);
        } else {
            password.setSummary(R.string.password_set_true);
        }

        findPreference(resources.getString(R.string.preference_backup)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // Backup is the only storage action here without the upgrade check.
                operation = OPERATION_BACKUP_SD;
                CheckPermissions();
                return true;
            }
        });

        findPreference(resources.getString(R.string.preference_restore)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getIsUpgraded(context)) {
                    operation = OPERATION_RESTORE_SD;
                    CheckPermissions();
                } else {
                    Utils.showUpgradeDialog(context);
                }

                return true;
            }
        });

        // The last sync time is shown only for upgraded users and only once a sync time above 0 is
        // stored; otherwise the summary from the XML stays.
        Preference gdrive_sync = findPreference(resources.getString(R.string.preference_gdrive_sync));
        if (getIsUpgraded(context)) {
            long last_sync = getLastSyncDate(context);
            if (last_sync > 0) {
                gdrive_sync.setSummary(getString(R.string.last_sync_date) + " " + getSyncFormattedDateTime(context, last_sync));
            }
        }
        gdrive_sync.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getIsUpgraded(context)) {
                    operation = OPERATION_GDRIVE_SYNC;
                    CheckPermissions();
                } else {
                    Utils.showUpgradeDialog(context);
                }

                return true;
            }
        });

        findPreference(resources.getString(R.string.preference_help)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent in = new Intent(context, Help.class);
                startActivity(in);
                return true;
            }
        });
        findPreference(resources.getString(R.string.preference_tell_a_friend)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                tellAFriend();
                return true;
            }
        });
        findPreference(resources.getString(R.string.preference_rate)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the store link with ACTION_VIEW, leaving the choice of app to the system.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_PLAY_URL));
                startActivity(intent);
                return true;
            }
        });
        findPreference(resources.getString(R.string.preference_feedback)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                sendFeedback();
                return true;
            }
        });
        // Disabled so the about entry cannot be clicked.
        Preference about = findPreference(resources.getString(R.string.preference_about));
        about.setEnabled(false);
    }


    /**
     * Shows a multi-choice dialog of the task_fields array. An item starts checked when its
     * 1-based position, as a string, is in the stored list, so a stored "2,5" checks the second
     * and fifth items.
     */
    private void showTaskFieldOptions() {
        AlertDialog.Builder alert = new AlertDialog.Builder(Preferences.this, R.style.Default_Popup);
        String[] list = getResources().getStringArray(R.array.task_fields);
        ArrayList<String> storedItems = Preferences.getTaskFieldsVal(getBaseContext());
        // Final so the click listener can flip entries while the dialog is open and the OK handler
        // can read their last state.
        final boolean[] checked = new boolean[list.length];
        for (int i = 0; i < list.length; i++) {
            // Position i is stored as i + 1, so index 0 is looked up as "1".
            if (storedItems.contains("" + (i + 1))) {
                checked[i] = true;
            } else {
                checked[i] = false;
            }
        }
        alert.setMultiChoiceItems(list, checked, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
        // Not cancelable, so the dialog closes only through OK, which saves, or Cancel, which
        // drops the changes.
        alert.setCancelable(false);

        alert.setTitle(R.string.task_fields_title);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Stored as the 1-based positions of the checked items, comma separated. For
                // example, checking the first, third and fourth items gives "1,3,4". It is saved
                // once, also when nothing is checked.
                String selects = "";
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i] == true) {
                        if (selects.length() == 0) {
                            selects = "" + (i + 1);
                        } else {
                            selects += "," + (i + 1);
                        }
                    }
                }
                Preferences.saveTaskFieldsVal(context, selects);
            }
        });
        // Cancel only closes the dialog, so any edits to checked are lost.
        alert.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.create();
        alert.show();
    }

    /**
     * Same scheme as showTaskFieldOptions, applied to the slide_menu array. Stored 1-based
     * positions set the initial checks, and OK saves the checked positions as a comma-separated
     * string.
     */
    private void showSlideMenuOptions() {
        AlertDialog.Builder alert = new AlertDialog.Builder(Preferences.this, R.style.Default_Popup);
        String[] list = getResources().getStringArray(R.array.slide_menu);
        ArrayList<String> storedItems = Preferences.getCustomSlideMenuVal(getBaseContext());
        final boolean[] checked = new boolean[list.length];
        for (int i = 0; i < list.length; i++) {
            if (storedItems.contains("" + (i + 1))) {
                checked[i] = true;
            } else {
                checked[i] = false;
            }
        }
        alert.setMultiChoiceItems(list, checked, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
        alert.setCancelable(false);

        alert.setTitle(R.string.slide_menu_title);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Builds the list without a trailing comma. With only the second item checked it
                // is "2", and with none checked it stays empty but is still saved.
                String selects = "";
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i] == true) {
                        if (selects.length() == 0) {
                            selects = "" + (i + 1);
                        } else {
                            selects += "," + (i + 1);
                        }
                    }
                }
                Preferences.saveCustomSlideMenuVal(context, selects);
            }
        });
        alert.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.create();
        alert.show();
    }

    public void sendFeedback() {
        // The message/rfc822 type limits the chooser to apps that handle email; the recipient and
        // subject come from string resources.
        Intent in = new Intent(android.content.Intent.ACTION_SEND);
        in.putExtra(android.content.Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name) + " Feedback");
        in.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{resources.getString(R.string.email_addr)});
        in.setType("message/rfc822");
        startActivity(Intent.createChooser(in, "Sending Feedback..."));
    }

    public void tellAFriend() {
        // Plain-text share of a message that ends with the store link, offered through a chooser.
        String message = "Hey,\n  I've been using " + resources.getString(R.string.app_name) + " on my Android and I think you might like it. Check it out from your android phone : \n" + APP_PLAY_URL;
        Intent in = new Intent(android.content.Intent.ACTION_SEND);
        in.putExtra(android.content.Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name) + " App");
        in.putExtra(android.content.Intent.EXTRA_TEXT, message);
        in.setType("text/plain");
        startActivity(Intent.createChooser(in, "Tell A Friend..."));
    }


    // saving password
    public static void savePassword(Context context, String password) {
        // Writes the given string under the password key as it is. commit writes synchronously, so
        // getPassword sees the value at once.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putString(context.getResources().getString(R.string.preference_password), password);
        editor.commit();

    }

    // Fetching password
    public static String getPassword(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Null, not an empty string, when nothing was saved; onCreate and onResume rely on that to
        // choose the summary.
        return pref.getString(context.getResources().getString(R.string.preference_password), null);
    }

    // saving password hint
    public static void savePasswordHint(Context context, String password_hint) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        // Stored the same way as the password, under its own key.
        editor.putString(context.getResources().getString(R.string.preference_password_hint), password_hint);
        editor.commit();

    }

    // Fetching password hint
    public static String getPasswordHint(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when no hint was saved.
        return pref.getString(context.getResources().getString(R.string.preference_password_hint), null);
    }

    //Fetching whether reminder is on or not
    public static boolean getIsReminderOn(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so reminders count as on until the switch is turned off.
        return pref.getBoolean(context.getResources().getString(R.string.preference_remind), true);
    }

    // Fetching Sort By
    public static String getSortBy(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The list value is kept as a string such as "3" and parsed. It must therefore be a
        // decimal number, or Integer.valueOf throws.
        String sortBy = pref.getString(context.getResources().getString(R.string.preference_sort_by), null);
        // 2 is used when nothing was saved; it orders by task date, then title.
        int select = 2;
        if (sortBy != null) {
            select = Integer.valueOf(sortBy);
        }
        String sort = "";
        // Returns an ORDER BY fragment over the task columns. For example, a stored "4" puts
        // starred tasks first, then sorts by date and title. Any number outside 1 to 6 falls back
        // to date, then title.
        if (select == 1) {
            sort = "title ASC , task_date ASC ";
        } else if (select == 2) {
            sort = "task_date ASC , title ASC ";
        } else if (select == 3) {
            sort = "status ASC , task_date ASC , title ASC ";
        } else if (select == 4) {
            sort = "is_starred DESC , task_date ASC , title ASC ";
        } else if (select == 5) {
            sort = "created_date DESC , task_date ASC , title ASC ";
        } else if (select == 6) {
            sort = "created_date ASC , task_date ASC , title ASC ";
        } else {
            sort = "task_date ASC , title ASC ";
        }
        return sort;
    }

    //	is preference hide completed tasks
    public static boolean getIsHideCompleted(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so completed tasks are shown until the user opts to hide them.
        return pref.getBoolean(context.getResources().getString(R.string.preference_hide_is_completed), false);
    }

    public static String getFormattedDate(Context context, int year, int month, int day) {
        // month is 1-based here and shifted to the 0-based index that Utils.getMonthShortName
        // takes. Day 5, month 3 and year Y give "5 ", then the short name at index 2, then " Y".
        return day + " " + Utils.getMonthShortName(month - 1, context) + " " + year;
    }

    public static String getSyncFormattedDateTime(Context context, long time_stamp) {
        DateSerializer dateTime = new DateSerializer(time_stamp);
        // DateSerializer's month gets 1 added so that, after getFormattedDate subtracts 1, the
        // name lookup receives DateSerializer's own getMonth value.
        String date = getFormattedDate(context, dateTime.getYear(), dateTime.getMonth() + 1, dateTime.getDay());
        String time = Utils.buildTimeString(dateTime.getHours(), dateTime.getMinutes());
        return date + " " + time;
    }

    public static String getFormattedDateTime(Context context, long time_stamp) {
        DateSerializer dateTime = new DateSerializer(time_stamp);
        String date = getFormattedDate(context, dateTime.getYear(), dateTime.getMonth(), dateTime.getDay());
        String time = Utils.buildTimeString(dateTime.getHours(), dateTime.getMinutes());
        return date + " " + time;
    }

    public static boolean getIsShowNotes(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when unset, as does the subtask switch below.
        return pref.getBoolean(context.getResources().getString(R.string.preference_notes), false);
    }

    public static boolean getIsShowSubTask(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(context.getResources().getString(R.string.preference_show_subtask), false);
    }

    //Fetching home screen value
    public static int getHomeScreenVal(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String home_screen = pref.getString(context.getString(R.string.preference_home_screen), null);
        // 1 when nothing was saved; like the other list values, it is stored as a numeric string.
        int home_screen_val = 1;
        if (home_screen != null) {
            home_screen_val = Integer.valueOf(home_screen);
        }
        return home_screen_val;
    }

    // saving slide menu
    public static void saveCustomSlideMenuVal(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        // The value is the comma-separated list of 1-based positions built by
        // showSlideMenuOptions.
        editor.putString(context.getResources().getString(R.string.preference_slide_menu), value);
        editor.commit();

    }

    // Fetching slide menu
    public static ArrayList<String> getCustomSlideMenuVal(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String str = pref.getString(context.getString(R.string.preference_slide_menu), null);
        ArrayList<String> arr = null;
        // A value never saved gives the defaults from slide_menu_values. A saved value is split on
        // commas, and a saved empty string yields a single empty element, so no position matches
        // and every item shows unchecked.
        if (str == null) {
            arr = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.slide_menu_values)));
        } else {
            arr = new ArrayList<String>(Arrays.asList(str.split(",")));
        }
        return arr;
    }

    // saving task fields
    public static void saveTaskFieldsVal(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putString(context.getResources().getString(R.string.preference_task_fields), value);
        editor.commit();

    }

    // Fetching task fields
    public static ArrayList<String> getTaskFieldsVal(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Same handling as getCustomSlideMenuVal, with task_fields_values as the defaults.
        String str = pref.getString(context.getString(R.string.preference_task_fields), null);
        ArrayList<String> arr = null;
        if (str == null) {
            arr = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.task_fields_values)));
        } else {
            arr = new ArrayList<String>(Arrays.asList(str.split(",")));
        }
        return arr;
    }

    public static boolean getIsSyncAtLeastOnce(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // False until setIsSyncAtLeastOnce stores true.
        return pref.getBoolean(context.getResources().getString(R.string.preference_is_sync_done_atleat_once), false);
    }

    public static void setIsSyncAtLeastOnce(Context context, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putBoolean(context.getResources().getString(R.string.preference_is_sync_done_atleat_once), value);
        editor.commit();
    }

    public static boolean getIsSyncIdUpdated(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(context.getResources().getString(R.string.preference_sync_id_updated), false);
    }

    public static void setIsSyncIdUpdated(Context context, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putBoolean(context.getResources().getString(R.string.preference_sync_id_updated), value);
        editor.commit();
    }

    public static long getLastSyncDate(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 means no stored time. onCreate and onResume show the sync summary only for values
        // above 0, passing the stored long to DateSerializer for display.
        return pref.getLong(context.getResources().getString(R.string.preference_last_sync_date), 0);
    }

    public static void setLastSyncDate(Context context, long value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putLong(context.getResources().getString(R.string.preference_last_sync_date), value);
        editor.commit();
    }

    public static int getSnoozeMins(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String snooze = pref.getString(context.getResources().getString(R.string.preference_snooze), null);
        // 15 minutes when nothing was saved; a saved value is a numeric string from the snooze
        // list.
        int snooze_in_minutes = 15;
        if (snooze != null) {
            snooze_in_minutes = Integer.valueOf(snooze);
        }
        return snooze_in_minutes;
    }

    public static int getReminderType(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String reminder_type = pref.getString(context.getResources().getString(R.string.preference_reminder_type), null);
        // 2 when nothing was saved; otherwise the stored value from the reminder type list is
        // parsed.
        int reminder_type_val = 2;
        if (reminder_type != null) {
            reminder_type_val = Integer.valueOf(reminder_type);
        }
        return reminder_type_val;
    }

    public static Theme getCalendarTheme(Context context) {
        // The context is not read; every call returns a new RedGrayCalendar.
        return new RedGrayCalendar();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only ListPreference changes are handled; other preferences pass through unchanged.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;

            // Picking a reminder type is the point at which notification permission is checked.
            if (listPreference.getKey().equals(getString(R.string.preference_reminder_type))) {
                CheckNotificationPermissions();
            }

            // The summary is set from the entry at the index of the new value, since the stored
            // value itself is only a number. Returning true lets the framework persist it.
            int index = listPreference.findIndexOfValue(newValue.toString());
            preference.setSummary(listPreference.getEntries()[index]);

        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the summary logic of onCreate, so changes made in AddPassword or GDriveSync show
        // when this screen comes back.
        if (getPassword(context) == null) {
            password.setSummary(R.string.password_set_false);
        } else {
            password.setSummary(R.string.password_set_true);
        }

        Preference gdrive_sync = findPreference(resources.getString(R.string.preference_gdrive_sync));
        if (getIsUpgraded(context)) {
            long last_sync = getLastSyncDate(context);
            if (last_sync > 0) {
                gdrive_sync.setSummary(getString(R.string.last_sync_date) + " " + getSyncFormattedDateTime(context, last_sync));
            }
        }
    }

    public static void setIsUpgraded(Context context, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        // Read by getIsUpgraded, which gates the premium actions on this screen and defaults to
        // false.
        editor.putBoolean(context.getString(R.string.preference_isupgrade), value);
        editor.commit();
    }

    public static boolean getIsUpgraded(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(context.getString(R.string.preference_isupgrade), false);
    }

    public static long getSyncStartDate(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 when no start date was stored.
        return pref.getLong(context.getString(R.string.preference_start_sync_date), 0);
    }

    public static void setSyncStartDate(Context context, long value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putLong(context.getString(R.string.preference_start_sync_date), value);
        editor.commit();
    }

    public static void saveGDriveAccountName(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putString(context.getString(R.string.preference_gdrive_account_name), value);
        editor.commit();
    }

    public static String getGDriveAccountName(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // These Drive values default to an empty string, not null, when never saved.
        return pref.getString(context.getString(R.string.preference_gdrive_account_name), "");
    }


    public static void saveGDriveFolderId(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putString(context.getString(R.string.preference_gdrive_folder_id), value);
        editor.commit();
    }

    public static String getGDriveFolderId(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(context.getString(R.string.preference_gdrive_folder_id), "");
    }


    public static void saveGDriveFileId(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putString(context.getString(R.string.preference_gdrive_file_id), value);
        editor.commit();
    }

    public static String getGDriveFileId(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(context.getString(R.string.preference_gdrive_file_id), "");
    }

    /**
     * The Drive server the sync talks to: Google's (Drive.DEFAULT_ROOT_URL) unless another root URL
     * is stored, such as that of a local replacement server.
     */
    public static String getGDriveRootUrl(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(context.getString(R.string.preference_gdrive_root_url), Drive.DEFAULT_ROOT_URL);
    }


    public static boolean getIsAskNotificationPermission(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true; the Never button in showNotificationPermissionDialog is what sets it
        // false.
        return pref.getBoolean(context.getResources().getString(R.string.preference_is_ask_notification_perms), true);
    }

    public static void saveIsAskNotificationPermission(Context context, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putBoolean(context.getResources().getString(R.string.preference_is_ask_notification_perms), value);
        editor.commit();
    }

    public static boolean getNotificationPermission(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // False until onRequestPermissionsResult records a grant for the notification request.
        return pref.getBoolean(context.getResources().getString(R.string.preference_notification_perms), false);
    }

    public static void saveNotificationPermission(Context context, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putBoolean(context.getResources().getString(R.string.preference_notification_perms), value);
        editor.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the app settings screen opened for storage. The permission is checked again,
        // and the pending operation runs only if it is now granted; otherwise nothing happens.
        if (requestCode == REQUEST_PERMISSION_SETTING) {
            //Got Permission
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                proceedAfterPermission();
            }
        } else if (requestCode == REQUEST_PERMISSION_FILE_BACKUP_CREATE) {
            // A cancelled picker, or one that returns no Uri, ends the flow without a message.
            if (resultCode != RESULT_OK) {
                return;
            }

            if (data.getData() == null) {
                return;
            }

            Uri uri = data.getData();

            createBackup(uri);
        } else if (requestCode == REQUEST_PERMISSION_FILE_RESTORE_READ) {
            if (resultCode != RESULT_OK) {
                return;
            }

            if (data.getData() == null) {
                return;
            }

            Uri uri = data.getData();

            saveFileToAppDataDirectoryAndRestoreBackupFile(uri);
        }
    }

    //Permission Granted or not
    public static boolean getWritePermission(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Despite the key's name, this flag records that storage permission has been requested
        // before; CheckPermissionsForOldVersions sets it after asking.
        return pref.getBoolean(context.getResources().getString(R.string.preference_write_perms), false);
    }

    public static void saveWritePermission(Context context, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putBoolean(context.getResources().getString(R.string.preference_write_perms), value);
        editor.commit();
    }

    private void CheckPermissions() {
        // From API 30, backup and restore go through the document pickers, so no storage
        // permission is checked. Older versions check first and request the permission when it is
        // missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            proceedAfterPermission();
        } else {
            if (isPermissionGranted()) {
                proceedAfterPermission();
            } else {
                requestPermission();
            }
        }
    }

    private boolean isPermissionGranted() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestPermission() {
        CheckPermissionsForOldVersions();
    }

    void CheckPermissionsForOldVersions() {
        try {
            // Runtime permissions start at API 23. Below that the permission comes with
            // installation, so the operation runs straight away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // When a rationale is due, the explanation dialog asks again through the
                    // system prompt. Without one, the stored flag separates a first request, which
                    // goes to the system prompt, from a later one, which goes to the dialog that
                    // opens app settings.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showPermissionsDialog(true);
                    } else {
                        if (getWritePermission(context)) {
                            showPermissionsDialog(false);
                        } else {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_CONSTANT);
                        }
                    }
                    // Recorded after every path that asks, so the next call without a rationale
                    // sends the user to settings.
                    saveWritePermission(context, true);
                } else {
                    proceedAfterPermission();
                }
            } else {
                proceedAfterPermission();
            }
        } catch (Exception e) {
            // Any exception in this flow is shown as a toast with its message instead of
            // propagating.
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    void showPermissionsDialog(boolean isAlert) {
        // With isAlert true, the dialog requests the permission from the system. With false, it
        // opens this app's details in Settings, whose return lands in onActivityResult with
        // REQUEST_PERMISSION_SETTING. No, Cancel or a back press only closes the dialog.
        final Dialog dialog = new Dialog(context, R.style.Default_Popup);
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(true);

        Resources res = context.getResources();

        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView text = (TextView) dialog.findViewById(R.id.tvmessagedialogtext);
        Button yesBtn = (Button) dialog.findViewById(R.id.bmessageDialogYes);
        Button noBtn = (Button) dialog.findViewById(R.id.bmessageDialogNo);

        title.setText(R.string.perms_title);
        text.setText(res.getString(R.string.perms_content));
        yesBtn.setText(res.getString(R.string.grant));
        noBtn.setText(res.getString(R.string.cancel));
        yesBtn.setBackgroundResource(R.drawable.apptheme_btn_default_holo_light);
        yesBtn.setTextColor(Color.WHITE);
        noBtn.setTextColor(res.getColor(R.color.text_color));
        yesBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (isAlert) {
                    ActivityCompat.requestPermissions(Preferences.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_CONSTANT);
                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                    // The toast tells the user where to go once Settings opens.
                    Toast.makeText(getBaseContext(), "Go to Permissions to Grant Storage", Toast.LENGTH_LONG).show();
                }
            }
        });
        noBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void proceedAfterPermission() {
        // Runs the action stored in operation. On API 30 and later, backup and restore start a
        // document picker and finish in onActivityResult; older versions call DBExportImport
        // directly. Sync, import and export open their own screens.
        switch (operation) {
            case OPERATION_BACKUP_SD:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    backupFileRequest();
                } else {
                    DBExportImport.exportDb(context, true);
                }

                break;
            case OPERATION_RESTORE_SD:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    restoreBackupFileRequest();
                } else {
                    DBExportImport.restoreDb(context);
                }
                break;
            case OPERATION_GDRIVE_SYNC:
                startActivity(new Intent(context, GDriveSync.class));
                break;
            case OPERATION_IMPORT_EXCEL:
                startActivity(new Intent(context, Import.class));
                break;
            case OPERATION_EXPORT:
                startActivity(new Intent(context, Export.class));
                break;
            default:
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == EXTERNAL_STORAGE_PERMISSION_CONSTANT) {
            // grantResults can be empty when the request was interrupted, hence the length test
            // before the first result is read.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                proceedAfterPermission();
            } else {
                // A denial that still allows a rationale shows the dialog that asks again.
                // Otherwise only a toast appears and the operation is dropped.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPermissionsDialog(true);
                } else {
                    Toast.makeText(getBaseContext(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == NOTIFICATION_PERMISSION_CONSTANT) {
            // Only a grant is stored. A denial leaves getNotificationPermission false, so the
            // check may run again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveNotificationPermission(getBaseContext(), true);
            }
        }
    }


    private void backupFileRequest() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/x-sqlite3");
        intent.putExtra(Intent.EXTRA_TITLE, "ToDo.db");
        // EXTRA_INITIAL_URI exists from API 26, so it is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Documents"));
        }
        startActivityForResult(intent, REQUEST_PERMISSION_FILE_BACKUP_CREATE);
    }

    private void createBackup(Uri uri) {
        try {
            // Opens the picked document for writing and copies the app database file into it with
            // one transferTo, from offset 0 over the source size.
            ParcelFileDescriptor pfd = getContentResolver().
                    openFileDescriptor(uri, "w");

            // A null descriptor skips the copy and shows no message.
            if (pfd != null) {
                File databaseFile = context.getDatabasePath(DBExportImport.DATABASE_NAME);

                FileOutputStream fileOutputStream =
                        new FileOutputStream(pfd.getFileDescriptor());

                FileInputStream in = new FileInputStream(databaseFile);
                FileChannel src = in.getChannel();
                FileChannel dst = fileOutputStream.getChannel();
                try {
                    src.transferTo(0, src.size(), dst);
                } catch (IOException e) {
                    throw e;
                } finally {
                    // The channels are closed in finally so they are released when the transfer
                    // throws. The exception is rethrown to the outer handler, which shows
                    // backup_error.
                    if (src != null)
                        src.close();
                    if (dst != null)
                        dst.close();
                }

                fileOutputStream.close();
                pfd.close();

                // The success toast is reached only after every close has completed.
                Toast.makeText(context, R.string.backup_success, Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.backup_error, Toast.LENGTH_LONG).show();
        }
    }

    void restoreBackupFileRequest() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Documents"));
        }
        startActivityForResult(intent, REQUEST_PERMISSION_FILE_RESTORE_READ);
    }

    boolean saveFileToAppDataDirectoryAndRestoreBackupFile(Uri uri) {
        // Copies the picked file over the file that DBExportImport names in the app data
        // directory, then restores from that copy. It returns true after the restore call. It
        // returns false with a no_restore_file toast when no descriptor is returned, and false
        // with no toast on an IOException. onActivityResult ignores the result.
        boolean success_database = true;
        try {
            ParcelFileDescriptor pfd = getContentResolver().
                    openFileDescriptor(uri, "r");

            if (pfd != null) {
                FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
                File myFile = DBExportImport.getAppDataDirectoryDBFile(context);
                // Created when missing; the output stream opened next replaces any existing
                // content.
                if (!myFile.exists()) {
                    myFile.createNewFile();
                }
                FileOutputStream fOut = new FileOutputStream(myFile);
                FileChannel src = in.getChannel();
                FileChannel dst = fOut.getChannel();
                try {
                    src.transferTo(0, src.size(), dst);
                } catch (IOException e) {
                    throw e;
                } finally {
                    if (src != null)
                        src.close();
                    if (dst != null)
                        dst.close();
                }

                fOut.close();
                in.close();
                pfd.close();

                // Runs only after all streams and the descriptor are closed, so the copy is fully
                // written when the restore reads it.
                DBExportImport.restoreDBFromAppDataDirectory(myFile, context);

                return success_database;

            } else {
                success_database = false;
                Toast.makeText(context, R.string.no_restore_file, Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
            success_database = false;
        }

        return success_database;
    }

    void updateWidget() {
    }

    /**
     * Asks at most once per instance of this screen. It asks only while the user has not picked
     * Never, no grant has been stored, and the device runs API 33 or later, where
     * POST_NOTIFICATIONS exists.
     */
    private void CheckNotificationPermissions() {
        if(isNotificationPermissionCheck){
            return;
        }
        isNotificationPermissionCheck = true;
        if (getIsAskNotificationPermission(context)) {
            if (!getNotificationPermission(context)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    int status_notification = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
                    // On a denial, a due rationale leads to the dialog variant that opens app
                    // settings, and no rationale leads to the variant that shows the system
                    // prompt.
                    if (status_notification == PackageManager.PERMISSION_DENIED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                            showNotificationPermissionDialog(false);
                        } else {
                            showNotificationPermissionDialog(true);
                        }
                    }
                }
            }
        }
    }

    void showNotificationPermissionDialog(boolean isAlert) {
        // Like showPermissionsDialog but with three buttons. Grant requests the permission or
        // opens settings, depending on isAlert. Later only closes the dialog. Never stores false,
        // so getIsAskNotificationPermission stops further prompts.
        final Dialog dialog = new Dialog(context, R.style.Default_Popup);
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(true);

        Resources res = context.getResources();

        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView text = (TextView) dialog.findViewById(R.id.tvmessagedialogtext);
        Button yesBtn = (Button) dialog.findViewById(R.id.bmessageDialogYes);
        Button noBtn = (Button) dialog.findViewById(R.id.bmessageDialogNo);
        Button btnLater = (Button) dialog.findViewById(R.id.snooze);

        // The third button in the shared dialog layout is shown here for the Later choice.
        btnLater.setVisibility(View.VISIBLE);

        title.setText(R.string.permission_notification_title);
        text.setText(res.getString(R.string.permission_alert_notification));
        yesBtn.setText(res.getString(R.string.grant));
        btnLater.setText(res.getString(R.string.later));
        noBtn.setText(res.getString(R.string.never));

        yesBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (isAlert) {
                    ActivityCompat.requestPermissions(Preferences.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_CONSTANT);
                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    // onActivityResult has no branch for REQUEST_NOTIFICATION_SETTING, so
                    // returning from Settings changes nothing on this screen.
                    startActivityForResult(intent, REQUEST_NOTIFICATION_SETTING);
                    Toast.makeText(getBaseContext(), "Go to Permissions to Grant Notifications", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Later stores nothing, so the prompt can return on a new instance of this screen.
        btnLater.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        noBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Preferences.saveIsAskNotificationPermission(context, false);
            }
        });

        dialog.show();
    }

}
