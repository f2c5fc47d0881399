/*
 * Runs Google Drive sync end to end from Settings against LocalDriveServer, a local Drive v2
 * server whose root URL is written into the default preferences before each test. A full sync
 * passes from GDriveSync (account choice and folder lookup) to DownloadFromDrive when a backup
 * already exists, and then to UploadonGoogleDrive. Each test starts the next screen with
 * TestSupport.startNext once waitFor sees the previous one finish, because their work only shows
 * up after background threads run and the main looper is idled. Results are read from the server's
 * items and file bytes, the local task provider, the Preferences accessors and the message of the
 * latest alert dialog. GDriveSync's static fields and the credential's consent set outlive a test,
 * so setUp and tearDown reset them.
 */
package com.norvador.android.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.norvador.android.todo.db.DBExportImport;
import com.norvador.android.todo.db.TaskOM;
import com.norvador.android.todo.db.gdrive.sync.DownloadFromDrive;
import com.norvador.android.todo.db.gdrive.sync.GDriveSync;
import com.norvador.android.todo.db.gdrive.sync.UploadonGoogleDrive;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import drivestub.LocalDriveServer;

/**
 * Google Drive sync from Settings, against the Drive v2 replacement server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {
    /**
     * The MIME type the tests give to backups they place on the server, and the type they expect
     * on uploaded backups.
     */
    private static final String SQLITE = "application/x-sqlite3";
    private static final String ACCOUNT = "me@example.com";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A fresh server, backed by its own temporary folder, is made for each test and stopped in
     * tearDown.
     */
    private LocalDriveServer drive;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with this one local task, so uploads and merges have a known row to
        // look for.
        TestSupport.addTask("on this phone");
        // What a device has: mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new process: GDriveSync's statics start afresh.
        GDriveSync.isfileexistondrive = false;
        GDriveSync.GoogleDriveFolderID = "";
        drive = new LocalDriveServer(0, tmp.newFolder("drive"));
        // Points the app at the local server; commit writes synchronously, so the URL is stored
        // before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_gdrive_root_url), drive.getRootUrl()).commit();
        Preferences.setIsUpgraded(app, true);
    }

    @After
    public void tearDown() {
        drive.stop();
        // The consent set is static, so an account left in it would make the next test's requests
        // ask for consent as well.
        GoogleAccountCredential.CONSENT_NEEDED.clear();
    }

    @Test
    public void firstSyncMakesTheFolderAndUploadsTheDatabase() throws Exception {
        // With no saved account, the sync first opens the system account chooser, and the result
        // carrying the account name lets GDriveSync finish and hand over to the upload.
        GDriveSync sync = startSync();
        ShadowActivity.IntentForResult chooser = shadowOf(sync).getNextStartedActivityForResult();
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.intent.getComponent().getClassName());
        shadowOf(sync).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        waitFor(sync::isFinishing);
        TestSupport.startNext(sync, UploadonGoogleDrive.class);
        // A showing "Sync Completed" dialog is the completion signal that these tests wait for.
        waitFor(() -> "Sync Completed".equals(latestMessage()));

        // only() also asserts that exactly one item has each title, so a duplicate folder or a
        // second backup fails here.
        Map<String, Object> folder = only("ToDo");
        Map<String, Object> backup = only("ToDo.bak");
        assertEquals(LocalDriveServer.FOLDER_MIME, folder.get("mimeType"));
        assertEquals(Collections.singletonList(LocalDriveServer.ROOT), folder.get("parents"));
        assertEquals(SQLITE, backup.get("mimeType"));
        // The backup must sit inside the newly made folder, not in the Drive root.
        assertEquals(Collections.singletonList(folder.get("id")), backup.get("parents"));
        // The uploaded bytes are opened as SQLite to prove that the local database, seeded task
        // included, is what was sent.
        assertTrue(titles(drive.content((String) backup.get("id"))).contains("on this phone"));
        assertEquals(folder.get("id"), Preferences.getGDriveFolderId(app));
        assertEquals(backup.get("id"), Preferences.getGDriveFileId(app));
        assertEquals(ACCOUNT, Preferences.getGDriveAccountName(app));
        assertTrue(Preferences.getLastSyncDate(app) > 0);
        // After a first sync, the start time and the last-sync time must be equal.
        assertEquals(Preferences.getSyncStartDate(app), Preferences.getLastSyncDate(app));
    }

    @Test
    public void syncMergesABackupMadeElsewhereAndReplacesIt() throws Exception {
        TestSupport.addTask("edited here", "modified_date", "2024-05-01 10:00:00");
        TestSupport.addTask("kept here", "modified_date", "2024-05-03 10:00:00");
        // The other device's copy: one task edited later there, one earlier, one new.
        File other = tmp.newFile("other.db");
        // The remote copy starts as a copy of the local database, so it holds the same rows before
        // they are edited.
        DBExportImport.copyFile(app.getDatabasePath("qtodo.db"), other);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(other.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // The remote edit is a day newer than the local one, so the merge must keep "edited
        // there".
        db.execSQL("UPDATE tasks SET title = 'edited there', modified_date = '2024-05-02 10:00:00' WHERE title = 'edited here'");
        // This remote edit is a day older than the local "kept here", so the merge must keep the
        // local title, and "lost there" must not appear.
        db.execSQL("UPDATE tasks SET title = 'lost there', modified_date = '2024-05-02 10:00:00' WHERE title = 'kept here'");
        // A row that only the remote copy has; the merge must add it as a new local task.
        db.execSQL("INSERT INTO tasks (title, parent_task_id, status, modified_date, sync_id) VALUES ('new there', 0, 0, '2024-05-02 10:00:00', 'other-1')");
        db.close();
        String folderId = drive.add("ToDo", LocalDriveServer.FOLDER_MIME, LocalDriveServer.ROOT, null);
        String oldId = drive.add("ToDo.bak", SQLITE, folderId, Files.readAllBytes(other.toPath()));
        // With an account already saved, no chooser is opened, so the test has no chooser result
        // to answer.
        Preferences.saveGDriveAccountName(app, ACCOUNT);

        GDriveSync sync = startSync();
        // Because a backup already exists, GDriveSync hands over to DownloadFromDrive, which
        // merges it and then hands over to the upload.
        waitFor(sync::isFinishing);
        DownloadFromDrive download = TestSupport.startNext(sync, DownloadFromDrive.class);
        waitFor(download::isFinishing);
        TestSupport.startNext(download, UploadonGoogleDrive.class);
        waitFor(() -> "Sync Completed".equals(latestMessage()));

        // The merged set is the seeded task, the newer remote edit, the newer local edit and the
        // remote-only task.
        List<String> merged = Arrays.asList("on this phone", "edited there", "kept here", "new there");
        List<String> local = localTitles();
        Collections.sort(local);
        assertEquals(sorted(merged), local);
        Map<String, Object> backup = only("ToDo.bak");
        // The old backup is replaced by a file with a new id in the same folder, and only()
        // confirms that no second copy is left.
        assertNotEquals(oldId, backup.get("id"));
        assertEquals(Collections.singletonList(folderId), backup.get("parents"));
        assertEquals(sorted(merged), sorted(titles(drive.content((String) backup.get("id")))));
        assertEquals(backup.get("id"), Preferences.getGDriveFileId(app)); // S23
    }

    @Test
    public void withoutNetworkAWarningShowsAndNothingIsSent() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app is made to see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        GDriveSync sync = startSync();
        // The warning appears as soon as the sync screen opens, without any account chooser being
        // started.
        assertEquals("Please connect with active internet connection.", latestMessage());
        assertNull(shadowOf(sync).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the looper lets the button's handler run and close the sync screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sync.isFinishing());
        // A request count of zero shows that not even the folder lookup reached the server.
        assertEquals(0, drive.requestCount());
    }

    @Test
    public void aBackupThatIsNoDatabaseIsNeitherMergedNorReplaced() throws Exception {
        String folderId = drive.add("ToDo", LocalDriveServer.FOLDER_MIME, LocalDriveServer.ROOT, null);
        // Bytes that are not SQLite, stored under the expected title and MIME type.
        String oldId = drive.add("ToDo.bak", SQLITE, folderId, "not a database".getBytes("UTF-8"));
        Preferences.saveGDriveAccountName(app, ACCOUNT);

        GDriveSync sync = startSync();
        waitFor(sync::isFinishing);
        DownloadFromDrive download = TestSupport.startNext(sync, DownloadFromDrive.class);
        waitFor(() -> "Invalid Backup File".equals(latestMessage()));
        // The download screen stays open on the error and starts nothing, so neither the merge nor
        // the upload runs, and both the local tasks and the remote file id are unchanged.
        assertFalse(download.isFinishing());
        assertNull(shadowOf(download).getNextStartedActivity());
        assertEquals(Collections.singletonList("on this phone"), localTitles());
        assertEquals(oldId, only("ToDo.bak").get("id"));
    }

    @Test
    public void aDownloadAsksForConsentAndGoesOnOnceItIsGiven() throws Exception {
        File mine = tmp.newFile("mine.db");
        DBExportImport.copyFile(app.getDatabasePath("qtodo.db"), mine);
        // The folder id and file id are set directly, as if GDriveSync had already run, so
        // DownloadFromDrive can be started on its own.
        GDriveSync.GoogleDriveFolderID = drive.add("ToDo", LocalDriveServer.FOLDER_MIME, LocalDriveServer.ROOT, null);
        Preferences.saveGDriveFileId(app, drive.add("ToDo.bak", SQLITE, GDriveSync.GoogleDriveFolderID, Files.readAllBytes(mine.toPath())));
        Preferences.saveGDriveAccountName(app, ACCOUNT);
        // Listing the account here makes the credential demand consent on its next request.
        GoogleAccountCredential.CONSENT_NEEDED.add(ACCOUNT);

        DownloadFromDrive download = Robolectric.buildActivity(DownloadFromDrive.class).setup().get();
        // Polls until the download's background request has started the consent activity.
        waitFor(() -> shadowOf(download).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadowOf(download).getNextStartedActivityForResult();
        assertEquals(GoogleAccountCredential.ACTION_CONSENT, consent.intent.getAction());
        // The account is removed before the result is delivered, so the retried request goes
        // through instead of asking again.
        GoogleAccountCredential.CONSENT_NEEDED.remove(ACCOUNT);
        shadowOf(download).receiveResult(consent.intent, Activity.RESULT_OK, null);
        waitFor(download::isFinishing);
        TestSupport.startNext(download, UploadonGoogleDrive.class);
        waitFor(() -> "Sync Completed".equals(latestMessage()));
    }

    @Test
    public void anUploadWhoseInsertFailsIsNeitherDoneNorTakenAsOnTheDrive() throws Exception {
        GDriveSync.GoogleDriveFolderID = drive.add("ToDo", LocalDriveServer.FOLDER_MIME, LocalDriveServer.ROOT, null);
        Preferences.saveGDriveAccountName(app, ACCOUNT);
        DBExportImport.exportDbToAppDataDirectory(app, false);
        // Makes the server fail upload POSTs, so inserting a new backup fails.
        drive.unavailable = "POST /upload";
        upload();
        // A failed insert must not leave the file marked as present on the Drive.
        assertFalse(GDriveSync.isfileexistondrive);

        // A backup now exists but uploads still fail: the second attempt must show no completion
        // dialog and record no sync time.
        drive.add("ToDo.bak", SQLITE, GDriveSync.GoogleDriveFolderID, "old".getBytes("UTF-8"));
        upload();
        assertNull(latestMessage());
        assertEquals(0, Preferences.getLastSyncDate(app));
    }

    @Test
    public void anUploadWhoseListingFailsReplacesTheBackupRatherThanAddingOne() throws Exception {
        GDriveSync.GoogleDriveFolderID = drive.add("ToDo", LocalDriveServer.FOLDER_MIME, LocalDriveServer.ROOT, null);
        String oldId = drive.add("ToDo.bak", SQLITE, GDriveSync.GoogleDriveFolderID, "old".getBytes("UTF-8"));
        Preferences.saveGDriveFileId(app, oldId);
        Preferences.saveGDriveAccountName(app, ACCOUNT);
        DBExportImport.exportDbToAppDataDirectory(app, false);
        drive.unavailable = "GET /drive/v2/files";
        upload();
        assertNotEquals(oldId, only("ToDo.bak").get("id"));
    }

    /** Starts the upload screen and lets it run until its progress dialog is gone. */
    private static void upload() throws InterruptedException {
        Robolectric.buildActivity(UploadonGoogleDrive.class).setup();
        // Waits while the latest dialog is a showing ProgressDialog; if none was shown, the wait
        // ends at once.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Home, menu Settings, then "Google Drive sync": the sync screen that this starts. */
    private GDriveSync startSync() {
        Home home = TestSupport.startNext(Robolectric.buildActivity(MainActivity.class).setup().get(), Home.class);
        shadowOf(home).clickMenuItem(R.id.action_settings);
        Preferences settings = TestSupport.startNext(home, Preferences.class);
        ListView list = settings.findViewById(android.R.id.list);
        String key = app.getString(R.string.preference_gdrive_sync);
        // Finds the preference by key in the list adapter and clicks its position, the way a user
        // picks it, instead of relying on a fixed position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) list.performItemClick(null, i, i);
        }
        return TestSupport.startNext(settings, GDriveSync.class);
    }

    /** Lets the sync's background tasks and the main looper run until done holds. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Allows up to 60 seconds. Each round sleeps 20 ms so background threads make progress,
        // then idles the main looper so the dialogs and activity starts they post take effect.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when there is no alert dialog or the latest one was dismissed, so a closed
        // dialog never counts as the current message.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The one item on the Drive with this title. */
    private Map<String, Object> only(String title) {
        List<Map<String, Object>> found = new ArrayList<>();
        // Titles are matched across every item on the server, folders included.
        for (Map<String, Object> item : drive.items()) if (title.equals(item.get("title"))) found.add(item);
        assertEquals(title, 1, found.size());
        return found.get(0);
    }

    private List<String> localTitles() {
        Cursor c = app.getContentResolver().query(TaskOM.CONTENT_URI, new String[]{"title"}, null, null, null);
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) out.add(c.getString(0));
        c.close();
        return out;
    }

    /** Task titles in a database file's bytes. */
    private List<String> titles(byte[] database) throws Exception {
        // The bytes go into a new temporary file because openDatabase takes a file path.
        File f = tmp.newFile();
        Files.write(f.toPath(), database);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT title FROM tasks", null);
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) out.add(c.getString(0));
        c.close();
        db.close();
        return out;
    }

    private static List<String> sorted(List<String> list) {
        // Sorts a copy and leaves the argument untouched, so a fixed-size list from Arrays.asList
        // can be passed in.
        List<String> out = new ArrayList<>(list);
        Collections.sort(out);
        return out;
    }
}
