/*
 * Checks the contacts screen under Robolectric by driving its floating button, dialogs and list
 * rows, then reading back every text on screen. The tests cover a contact typed in by hand, which
 * needs a name; a phone contact pick, answered by a stub contacts provider registered under the
 * contacts authority; and the per-row options for edit, viewing the contact's tasks and delete.
 * The helpers idle the main looper before they look for the latest alert dialog or the list rows,
 * because both appear only after queued main-thread work runs.
 */
package com.norvador.android.todo;

import static com.norvador.android.todo.TestSupport.addTask;
import static com.norvador.android.todo.TestSupport.listTitles;
import static com.norvador.android.todo.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.norvador.android.todo.db.ContactOM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Contacts: ContactsList from a task list's menu; add by hand, pick from the phone, edit, delete, view tasks. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Application context used to insert contacts through the content resolver directly, without
     * going through the screen.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void contactAddedByHandNeedsAName() {
        Home home = TestSupport.startNext(Robolectric.buildActivity(MainActivity.class).setup().get(), Home.class);
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.contacts_list, 0);
        ContactsList contacts = TestSupport.startNext(home, ContactsList.class);
        ShadowAlertDialog choice = fab(contacts);
        // The choice dialog lists two items in this order: index 0 is entry by hand and index 1 is
        // the phone pick.
        assertEquals("[Add new, Select from contacts]", Arrays.toString(choice.getItems()));
        choice.clickOnItem(0);
        Dialog add = ShadowDialog.getLatestDialog();
        // OK with an empty name should show the no_name message and leave the dialog open.
        add.findViewById(R.id.ok).performClick();
        assertTrue(shown(contacts).contains(contacts.getString(R.string.no_name)));
        assertTrue(add.isShowing());
        ((EditText) add.findViewById(R.id.name)).setText("Bob");
        ((EditText) add.findViewById(R.id.phone_number)).setText("555 0102");
        // With a name and a number, OK closes the dialog and the new row shows both.
        add.findViewById(R.id.ok).performClick();
        assertFalse(add.isShowing());
        assertTrue(shown(contacts).containsAll(Arrays.asList("Bob", "555 0102")));
    }

    @Test
    public void contactPickedFromThePhoneIsStored() {
        // Registers PhoneBook under the contacts authority, so the app's query for the picked URI
        // reaches the stub.
        Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
        ContactsList contacts = Robolectric.buildActivity(ContactsList.class).setup().get();
        fab(contacts).clickOnItem(1);
        Intent pick = shadowOf(contacts).getNextStartedActivity();
        // Action and MIME type are joined so that one assertion checks both.
        assertEquals(Intent.ACTION_PICK + " vnd.android.cursor.dir/phone_v2", pick.getAction() + " " + pick.getType());
        shadowOf(contacts).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/7")));
        assertTrue(shown(contacts).containsAll(Arrays.asList("Ann Picked", "555 0101")));
    }

    @Test
    public void contactOptionsEditViewTasksAndDelete() {
        ContentValues values = new ContentValues();
        values.put("fname", "Carl");
        values.put("contact", "555 0103");
        // The new contact's id is parsed from the returned URI and stored as the task's
        // contact_id.
        long carl = ContentUris.parseId(app.getContentResolver().insert(ContactOM.CONTENT_URI, values));
        addTask("call Carl", "contact_id", carl);
        // An unlinked task, so View tasks must filter by contact rather than list everything.
        addTask("other");
        ContactsList contacts = Robolectric.buildActivity(ContactsList.class).setup().get();
        ShadowAlertDialog options = options(contacts, "Carl");
        // The options are in this order: index 0 edits, 1 views tasks and 2 deletes.
        assertEquals("[Edit, View tasks, Delete]", Arrays.toString(options.getItems()));
        options.clickOnItem(0);
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText name = edit.findViewById(R.id.name);
        // The edit dialog opens prefilled with the stored name and number.
        assertEquals("Carl 555 0103", name.getText() + " " + ((EditText) edit.findViewById(R.id.phone_number)).getText());
        name.setText("Carla");
        edit.findViewById(R.id.ok).performClick();
        assertTrue(shown(contacts).contains("Carla"));

        options(contacts, "Carla").clickOnItem(1);
        ViewTasks view = TestSupport.startNext(contacts, ViewTasks.class);
        // Only the task linked to the contact is listed.
        assertEquals(Collections.singletonList("call Carl"), listTitles(view));
        options(contacts, "Carla").clickOnItem(2);
        // After delete, no row shows the name any more.
        assertFalse(shown(contacts).contains("Carla"));
    }

    private static ShadowAlertDialog fab(ContactsList contacts) {
        contacts.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static ShadowAlertDialog options(ContactsList contacts, String name) {
        ListView list = contacts.findViewById(R.id.list);
        ShadowLooper.idleMainLooper();
        // Only rows that currently have views are searched, and the child index i is passed as the
        // click position.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!texts(list.getChildAt(i)).contains(name)) continue;
            list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            ShadowLooper.idleMainLooper();
            return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        }
        // The message includes every text in the list, so a failure shows what was on screen.
        throw new AssertionError("no row shows " + name + " in " + texts(list));
    }

    private static List<String> shown(Activity activity) {
        // Advances the main looper by one second, so tasks posted with a delay in that time run
        // before the texts are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return texts(activity.getWindow().getDecorView());
    }

    /** The phone's contacts provider, answering the picked phone entry. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns the phone number under data1 and the name under display_name; any URI other
            // than the picked path gets an empty cursor.
            MatrixCursor cursor = new MatrixCursor(new String[]{"data1", "display_name"});
            if (uri.getPath().equals("/data/phones/7")) cursor.addRow(new Object[]{"555 0101", "Ann Picked"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations do nothing and return null or 0; only query is used in
            // these tests.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
