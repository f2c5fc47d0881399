/*
 * Robolectric tests of the Preferences screen opened through TestSupport.openSettings. They set
 * list preferences by clicking an item in their dialog, toggle switches with clickPref and untick
 * entries of multi-choice dialogs before confirming them. The results are read back through the
 * static Preferences getters, or by starting MainActivity and Home and looking at the title, list,
 * drawer and editor. Other tests cover the share, rate and feedback intents, paging in Help, the
 * AddPassword checks, and the notification permission request made while an export is pending.
 * choose and untickAndSave idle the main looper after clicking, so the work a dialog posts has
 * finished before anything is asserted.
 */
package com.norvador.android.todo;

import static com.norvador.android.todo.TestSupport.openSettings;
import static com.norvador.android.todo.TestSupport.clickPref;
import static com.norvador.android.todo.TestSupport.addTask;
import static com.norvador.android.todo.TestSupport.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norvador.android.todo.add.AddPassword;
import com.norvador.android.todo.add.AddTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Settings as reached from a list's menu, with Help and the password screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The application whose stored preferences the static Preferences getters read.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void listChoicesAndSwitchesAreStoredAndUsedByHome() {
        // Two tasks tomorrow and a completed one. With the chosen settings, Home must list a
        // before b even though b's time is earlier, and must leave out the completed c.
        addTask("b", "task_date", day(1, 9));
        addTask("a", "task_date", day(1, 10));
        addTask("c", "task_date", day(1, 8), "status", Utils.TASK_STATE_COMPLETED);
        Preferences p = openSettings();
        // Index 1 of the home-screen list is Tomorrow, and the preference summary follows the
        // choice at once.
        choose(p, R.string.preference_home_screen, 1);
        assertEquals("Tomorrow", p.findPreference(p.getString(R.string.preference_home_screen)).getSummary());
        choose(p, R.string.preference_sort_by, 0);
        choose(p, R.string.preference_snooze, 3);
        choose(p, R.string.preference_reminder_type, 0);
        // Each click flips a switch from its default; the assertions below give the results:
        // reminders off, notes and subtasks on.
        for (int key : new int[]{R.string.preference_remind, R.string.preference_hide_is_completed,
                R.string.preference_notes, R.string.preference_show_subtask}) clickPref(p, key);
        // Snooze item 3 is stored as 30 minutes, and reminder-type item 0 reads back as 1.
        assertEquals(30, Preferences.getSnoozeMins(app));
        assertEquals(1, Preferences.getReminderType(app));
        assertFalse(Preferences.getIsReminderOn(app));
        assertTrue(Preferences.getIsShowNotes(app) && Preferences.getIsShowSubTask(app));

        // A fresh MainActivity reads the stored settings and opens Home on the Tomorrow list.
        Home home = TestSupport.startNext(Robolectric.buildActivity(MainActivity.class).setup().get(), Home.class);
        assertEquals(home.getString(R.string.tomorrow_tasks), home.getTitle().toString());
        assertEquals(Arrays.asList("a", "b"), TestSupport.listTitles(home));
    }

    @Test
    public void menuAndFieldChoicesAreUsedByDrawerAndEditor() {
        Preferences p = openSettings();
        clickPref(p, R.string.preference_slide_menu);
        // Unticking a drawer entry and a task field must change both the stored value and what
        // Home and AddTask show.
        untickAndSave(1); // Tomorrow
        clickPref(p, R.string.preference_task_fields);
        untickAndSave(2); // Label
        // After item 1 is unticked, the stored slide-menu value no longer contains "2".
        assertFalse(Preferences.getCustomSlideMenuVal(app).contains("2"));

        Home home = TestSupport.startNext(Robolectric.buildActivity(MainActivity.class).setup().get(), Home.class);
        List<String> drawer = TestSupport.texts(home.findViewById(R.id.menu_content));
        assertTrue(drawer.contains(home.getString(R.string.today_tasks)));
        assertFalse(drawer.contains(home.getString(R.string.tomorrow_tasks)));
        home.findViewById(R.id.fab).performClick();
        AddTask add = TestSupport.startNext(home, AddTask.class);
        // Only the unticked field is hidden: the label row is gone while the project row is still
        // visible.
        assertEquals(View.GONE, add.findViewById(R.id.label_layout).getVisibility());
        assertEquals(View.VISIBLE, add.findViewById(R.id.project_layout).getVisibility());
    }

    @Test
    public void shareRateFeedbackAndAbout() {
        Preferences p = openSettings();
        // The shadow records started activities in order, and each getNextStartedActivity call
        // takes the next one.
        ShadowActivity s = shadowOf(p);
        String url = "https://play.google.com/store/apps/details?id=" + p.getPackageName();
        clickPref(p, R.string.preference_tell_a_friend);
        // Share and feedback are started through a chooser, so the intent that carries the content
        // is the chooser's EXTRA_INTENT.
        Intent share = s.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(url));
        clickPref(p, R.string.preference_rate);
        // Rate is a plain VIEW intent whose data is the same URL the shared text ends with.
        Intent rate = s.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(url, rate.getDataString());
        clickPref(p, R.string.preference_feedback);
        Intent mail = s.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(p.getString(R.string.email_addr), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // About is shown as a disabled entry.
        assertFalse(p.findPreference(p.getString(R.string.preference_about)).isEnabled());
    }

    @Test
    public void helpPagesThroughTheTopics() {
        Preferences p = openSettings();
        // Help starts on the app-name topic, and Next moves to the tasks topic.
        clickPref(p, R.string.preference_help);
        Help help = TestSupport.startNext(p, Help.class);
        TextView topic = help.findViewById(R.id.monthYear);
        assertEquals(help.getString(R.string.app_name), topic.getText().toString());
        help.findViewById(R.id.next).performClick();
        assertEquals(help.getString(R.string.tasks), topic.getText().toString());
        // From the second topic, two steps back pass the first topic and land on the sync topic,
        // so Previous on the first topic does not stay put.
        help.findViewById(R.id.previous).performClick();
        help.findViewById(R.id.previous).performClick();
        assertEquals(help.getString(R.string.gdrive_sync_title), topic.getText().toString());
    }

    @Test
    public void passwordIsSetChangedAndRemoved() {
        // The upgraded flag is stored before the activity is built, so Preferences reads it during
        // setup.
        Preferences.setIsUpgraded(app, true);
        ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class).setup();
        Preferences p = settings.get();
        clickPref(p, R.string.preference_password);
        AddPassword add = TestSupport.startNext(p, AddPassword.class);
        // With no password yet, the old-password row is hidden.
        assertEquals(View.GONE, add.findViewById(R.id.old_password_row).getVisibility());
        // The checks run in order and each leaves a toast: empty, too short (four characters are
        // refused, five pass), then mismatched.
        typeAndSave(add, null, "", "", R.string.empty_newpassword);
        typeAndSave(add, null, "abcd", "abcd", R.string.newpassword_length);
        typeAndSave(add, null, "abcde", "abcdf", R.string.newpassword_match);
        ((EditText) add.findViewById(R.id.hint)).setText("first");
        typeAndSave(add, null, "abcde", "abcde", R.string.newpassword_updated);
        assertTrue(add.isFinishing());
        // Pausing and resuming refreshes the summary to show that a password is set.
        settings.pause().resume();
        assertEquals(p.getString(R.string.password_set_true),
                p.findPreference(p.getString(R.string.preference_password)).getSummary().toString());
        // With a password stored, MainActivity stays open and starts nothing, since it shows the
        // password screen instead of Home.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());

        // A new AddPassword must get the current password before it accepts a new one: a wrong one
        // is refused, the right one replaces the password.
        add = Robolectric.buildActivity(AddPassword.class).setup().get();
        typeAndSave(add, "wrong", "fghij", "fghij", R.string.incorrect_oldpassword);
        typeAndSave(add, "abcde", "fghij", "fghij", R.string.newpassword_updated);
        assertEquals("fghij", Preferences.getPassword(app));

        // Cancel with the right old password removes both the password and its hint.
        add = Robolectric.buildActivity(AddPassword.class).setup().get();
        ((EditText) add.findViewById(R.id.old_password)).setText("fghij");
        add.findViewById(R.id.cancel).performClick();
        assertEquals(add.getString(R.string.password_removed), ShadowToast.getTextOfLatestToast());
        assertNull(Preferences.getPassword(app));
        assertNull(Preferences.getPasswordHint(app));
    }

    @Test
    public void notificationGrantIsNotTakenForStorage() {
        Preferences.setIsUpgraded(app, true);
        Preferences p = openSettings();
        // The export request stays pending while the notification permission is asked for.
        clickPref(p, R.string.preference_export); // leaves the export operation pending
        assertEquals(Export.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        // Choosing reminder-type item 1 and confirming the dialog asks for POST_NOTIFICATIONS.
        choose(p, R.string.preference_reminder_type, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogYes).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(p).getLastRequestedPermission();
        assertEquals("android.permission.POST_NOTIFICATIONS", asked.requestedPermissions[0]);
        shadowOf(p).getNextStartedActivity(); // the system's permission prompt
        // Feeds back a grant for that request. The grant must be stored as the notification
        // permission, and nothing else may start, so the pending export does not go on.
        p.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(Preferences.getNotificationPermission(app));
        assertNull(shadowOf(p).getNextStartedActivity());
    }

    private static void choose(Preferences p, int key, int index) {
        // Opens the list preference's dialog and clicks the item at index in the latest alert
        // dialog.
        clickPref(p, key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    private static void untickAndSave(int index) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // In a multi-choice dialog, a click toggles the item; here it unticks a checked one before
        // the positive button saves.
        shadowOf(dialog).clickOnItem(index);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void typeAndSave(AddPassword add, String old, String pass, String again, int toast) {
        // A null old password leaves that field as it is, which fits the first password, where the
        // field is hidden.
        if (old != null) ((EditText) add.findViewById(R.id.old_password)).setText(old);
        ((EditText) add.findViewById(R.id.new_password)).setText(pass);
        ((EditText) add.findViewById(R.id.new_password_again)).setText(again);
        add.findViewById(R.id.save).performClick();
        // Every outcome of AddPassword is checked through the latest toast, success included.
        assertEquals(add.getString(toast), ShadowToast.getTextOfLatestToast());
    }
}
