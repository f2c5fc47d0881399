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
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norvador.android.todo.billing.InAppPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The upgrade dialog on paid items, the purchase screen without a store, and ads for unpaid users. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void paidItemsOfferTheUpgradeAndBillingIsUnavailable() {
        Home home = home();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        Preferences p = TestSupport.startNext(home, Preferences.class);
        for (int key : new int[]{R.string.preference_export, R.string.preference_import, R.string.preference_password,
                R.string.preference_restore, R.string.preference_gdrive_sync}) {
            clickPref(p, key);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(p.getString(R.string.download_pro), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
            assertNull(p.getString(key), shadowOf(p).getNextStartedActivity());
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogYes).performClick();
        InAppPurchase purchase = TestSupport.startNext(p, InAppPurchase.class);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Billing service unavailable"));
        assertFalse(purchase.isFinishing());
        assertFalse(Preferences.getIsUpgraded(app));
    }

    @Test
    public void anUpgradedUserIsToldThePurchaseIsMade() {
        Preferences.setIsUpgraded(app, true);
        InAppPurchase purchase = Robolectric.buildActivity(InAppPurchase.class).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your have already purchased.", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(purchase.isFinishing());
        assertTrue(Preferences.getIsUpgraded(app));
    }

    @Test
    public void unpaidUsersGetAHiddenBannerAndAnAdOnLeavingHome() {
        Home home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.ad_layout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.adView).getVisibility());
        home.onBackPressed();
        assertTrue(home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), next.getComponent().getClassName());
        // open while its ad loads; the failed load then ends it
        AdActivity ad = Robolectric.buildActivity(AdActivity.class, next).create().get();
        assertFalse(ad.isFinishing());
        ShadowLooper.idleMainLooper();
        assertTrue(ad.isFinishing());

        Preferences.setIsUpgraded(app, true);
        home = home();
        assertEquals(View.GONE, home.findViewById(R.id.ad_layout).getVisibility());
        home.onBackPressed();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    private static Home home() {
        return TestSupport.startNext(Robolectric.buildActivity(MainActivity.class).setup().get(), Home.class);
    }
}
