/*
 * Robolectric tests that drive the app's activities and content provider as a user would, mostly
 * through TestSupport helpers. One test clicks each paid Settings entry, expects only the upgrade
 * dialog each time, then follows that dialog's Yes button into InAppPurchase, where no billing
 * service answers. Another sets the upgraded flag first and expects the purchase screen to say so
 * and close. The ad test compares Home for an unpaid and an upgraded user. The last test writes a
 * version 1 database file before any provider query, then reads the label table back.
 */
package com.norvador.android.todo;

import static com.norvador.android.todo.TestSupport.clickPref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norvador.android.todo.billing.InAppPurchase;
import com.norvador.android.todo.db.LabelOM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The upgrade dialog on paid items, the purchase screen without a store, ads for unpaid users, and
 * the database upgrade from an older version.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void paidItemsOfferTheUpgradeAndBillingIsUnavailable() {
        Home home = home();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        Preferences p = TestSupport.startNext(home, Preferences.class);
        // All five keys must give the same result: a dialog titled download_pro and no started
        // activity. The key's own string is the assertion message, so a failure names the entry.
        for (int key : new int[]{R.string.preference_export, R.string.preference_import, R.string.preference_password,
                R.string.preference_restore, R.string.preference_gdrive_sync}) {
            clickPref(p, key);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(p.getString(R.string.download_pro), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
            assertNull(p.getString(key), shadowOf(p).getNextStartedActivity());
        }
        // Only the newest dialog, from the last key, is answered. Its Yes button is expected to
        // start InAppPurchase.
        ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogYes).performClick();
        InAppPurchase purchase = TestSupport.startNext(p, InAppPurchase.class);
        // Idling runs the work posted while the screen starts. Only after that can the billing
        // failure toast be read. The screen must still be open and the upgraded flag still false.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Billing service unavailable"));
        assertFalse(purchase.isFinishing());
        assertFalse(Preferences.getIsUpgraded(app));
    }

    @Test
    public void anUpgradedUserIsToldThePurchaseIsMade() {
        // The flag is set before the activity is built, so it is already in place when setup runs.
        Preferences.setIsUpgraded(app, true);
        InAppPurchase purchase = Robolectric.buildActivity(InAppPurchase.class).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your have already purchased.", shadowOf(alert).getMessage().toString());
        // The neutral button ends the screen and leaves the flag set.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(purchase.isFinishing());
        assertTrue(Preferences.getIsUpgraded(app));
    }

    @Test
    public void unpaidUsersGetAHiddenBannerAndAnAdOnLeavingHome() {
        Home home = home();
        // The banner container is shown, but the AdView inside it stays gone. AdView.loadAd never
        // calls its AdListener, so no ad is ever reported as loaded.
        assertEquals(View.VISIBLE, home.findViewById(R.id.ad_layout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.adView).getVisibility());
        // For an unpaid user, back finishes Home and starts AdActivity.
        home.onBackPressed();
        assertTrue(home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), next.getComponent().getClassName());
        // open while its ad loads; the failed load then ends it
        AdActivity ad = Robolectric.buildActivity(AdActivity.class, next).create().get();
        assertFalse(ad.isFinishing());
        // The activity ends only after the main looper runs its queued work.
        ShadowLooper.idleMainLooper();
        assertTrue(ad.isFinishing());

        // With the flag set, a new Home hides the whole ad container, and back starts nothing.
        Preferences.setIsUpgraded(app, true);
        home = home();
        assertEquals(View.GONE, home.findViewById(R.id.ad_layout).getVisibility());
        home.onBackPressed();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void anOlderDatabaseWithTaskFiltersIsRebuilt() {
        File file = app.getDatabasePath("qtodo.db");
        // The databases directory may not exist yet in a fresh Robolectric app, so it is made
        // before the file is opened.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The old file has only two minimal tables and version 1. It is closed so that the
        // provider can open it.
        old.execSQL("create table tasks( _id INTEGER PRIMARY KEY , title TEXT )");
        old.execSQL("create table task_filters( _id INTEGER PRIMARY KEY , title TEXT )");
        old.setVersion(1);
        old.close();
        // This is the first provider query in the test. It must see exactly seven label rows.
        Cursor c = app.getContentResolver().query(LabelOM.CONTENT_URI, new String[]{"name"}, null, null, null);
        assertEquals(7, c.getCount());
        c.close();
    }

    /**
     * Home is reached as on a real launch: MainActivity is set up, then the Home it started is
     * built.
     */
    private static Home home() {
        return TestSupport.startNext(Robolectric.buildActivity(MainActivity.class).setup().get(), Home.class);
    }
}
