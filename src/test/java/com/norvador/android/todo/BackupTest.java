/*
 * Drives the settings screen under Robolectric to check backup and restore of the task database.
 * Each test adds rows through TestSupport, clicks a preference, and answers the document picker
 * that the screen launched with a file in a temporary folder. The first test backs up, adds a
 * second task, restores, and expects only the backed-up task. The second gives restore a text file
 * and expects an error toast, with the existing task left in place. Restore is only tested with
 * the upgraded flag set, which both tests set before clicking it.
 */
package com.norvador.android.todo;

import static com.norvador.android.todo.TestSupport.openSettings;
import static com.norvador.android.todo.TestSupport.clickPref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.widget.ListAdapter;

import com.norvador.android.todo.db.TaskOM;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Backup of the database file to a picked document, and restore from one (paid). */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Gives each test a fresh directory that is deleted afterwards, so backup files from one test
     * never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void backupThenRestoreBringsBackTheSavedTasks() throws Exception {
        TestSupport.addTask("kept");
        Preferences p = openSettings();
        File backup = new File(tmp.getRoot(), "ToDo.db");
        clickPref(p, R.string.preference_backup);
        // The backup is written while the picker's result is handled, which answer waits for by
        // idling the looper.
        Intent asked = answer(p, backup);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
        assertEquals(p.getString(R.string.backup_success), ShadowToast.getTextOfLatestToast());
        // Reads the bytes as ISO-8859-1, so each byte maps to one char, and checks for the SQLite
        // file header.
        assertTrue(new String(Files.readAllBytes(backup.toPath()), "ISO-8859-1").startsWith("SQLite format 3"));

        // Added after the backup, so a restore that replaces the database removes it; a count of 1
        // below shows the rows were replaced, not merged.
        TestSupport.addTask("later");
        Preferences.setIsUpgraded(app, true);
        clickPref(p, R.string.preference_restore);
        assertEquals(Intent.ACTION_GET_CONTENT, answer(p, backup).getAction());
        // Confirms the restore dialog; nothing is restored until yes is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogYes).performClick();
        assertEquals(p.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());
        Cursor c = app.getContentResolver().query(TaskOM.CONTENT_URI, new String[]{"title"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("kept", c.getString(0));
        c.close();
    }

    @Test
    public void restoreRefusesAFileThatIsNoBackup() throws Exception {
        TestSupport.addTask("mine");
        Preferences.setIsUpgraded(app, true);
        Preferences p = openSettings();
        File other = tmp.newFile("notes.txt");
        Files.write(other.toPath(), "not a database".getBytes("UTF-8"));
        clickPref(p, R.string.preference_restore);
        answer(p, other);
        // The picker answer alone triggers the check, so the toast appears without any
        // confirmation dialog.
        assertEquals(p.getString(R.string.no_restore_file), ShadowToast.getTextOfLatestToast());
        Cursor c = app.getContentResolver().query(TaskOM.CONTENT_URI, null, null, null, null);
        // One row still present shows the refused file left the existing database untouched.
        assertEquals(1, c.getCount());
        c.close();
    }

    /** Answers the document picker Settings opened with the given file; returns the picker's intent. */
    private static Intent answer(Activity a, File doc) {
        // Takes the next activity started for a result, which is the picker the preference click
        // opened.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        // Runs the work that handling the result queued on the main looper, such as the toast and
        // dialog, before the caller asserts.
        ShadowLooper.idleMainLooper();
        return asked.intent;
    }
}
