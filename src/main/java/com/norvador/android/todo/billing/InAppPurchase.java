/*
 * Runs a full-screen, title-less activity that checks whether the pro product is already owned
 * and, if not, buys it through Google Play Billing, storing the outcome as an upgraded flag in
 * Preferences. onCreate connects a BillingClient and queries owned in-app purchases; an empty
 * result clears the flag and calls purchase, which looks up the product details and launches the
 * billing flow. Results from that query and from onPurchasesUpdated all pass through
 * handlePurchases, which checks the signature, acknowledges new purchases and sets the flag. Every
 * alert closes the activity when its Ok button is pressed.
 */
package com.norvador.android.todo.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.norvador.android.todo.Preferences;

import java.util.ArrayList;
import java.util.List;

public class InAppPurchase extends Activity implements PurchasesUpdatedListener {

    private static InAppPurchase pContext;
    public static final String PRODUCT_ID = "com.norvador.android.todo.pro";

    /**
     * Key passed to Security.verifyPurchase in verifyValidSignature; if that call throws, the
     * purchase is treated as invalid.
     */
    String publickey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    static final String ITEM_SKU = "com.norvador.android.todo.pro";
    static final int RC_REQUEST = 2013;

    /**
     * Built in onCreate only when the flag is not already set, so it can stay null; purchase may
     * replace it with a fresh client, and onDestroy checks for null before ending the connection.
     */
    private BillingClient billingClient;
    boolean isPurchased = false;
    boolean isNoTitleCalled = false;

    static final String TAG_IN_APP_PURCHASE = "InAppLogs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before any content is added to the window, so it is
        // called straight after super.onCreate and before the fullscreen flags are set.
        if (!isNoTitleCalled) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            isNoTitleCalled = true;
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        pContext = this;

        //If Purchased
        if (Preferences.getIsUpgraded(getBaseContext())) {
            alert("Your have already purchased.");
            return;
        }

        // enablePendingPurchases lets the flow return PENDING purchases, which handlePurchases
        // reports with a toast instead of granting. The activity is its own update listener, so
        // results of launchBillingFlow arrive in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                logger("Billing Result ");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    logger("Billing Result OK");
                    // Query for already purchase items
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {

                            logger("onQueryPurchasesResponse ");
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {

                                logger("onQueryPurchasesResponse True");
                                if (list.size() > 0) {

                                    logger("onQueryPurchasesResponse True 2");
                                    handlePurchases(list, true);

                                } else {
                                    logger("onQueryPurchasesResponse Purchase");
                                    savePurchaseValueToPref(false);
                                    purchase();
                                }
                            }
                        }
                    });
                } else {
                    // Setup failure only shows a toast; the activity stays open with no dialog.
                    Toast.makeText(InAppPurchase.this.getApplicationContext(), "==== Result" + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                    logger("Billing Result Failed " + billingResult.toString());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    private boolean getPurchaseValueFromPref() {
        return Preferences.getIsUpgraded(getBaseContext());
    }

    private void savePurchaseValueToPref(boolean value) {
        Preferences.setIsUpgraded(getBaseContext(), value);
    }

    /**
     * Reuses the client when it is connected; otherwise it builds and connects a fresh client and
     * starts the purchase only after setup returns OK, so the details query always runs on a ready
     * connection.
     */
    public void purchase() {

        if (billingClient.isReady()) {

            initiatePurchase();
        } else {

            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        initiatePurchase();
                    } else {
                        Toast.makeText(getApplicationContext(), "Error 1 : " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
    }

    /**
     * Asks Play for the details of the single PRODUCT_ID as an in-app item and launches the
     * billing flow with the first returned entry. A null or empty list, or a non-OK result, ends
     * in a toast only.
     */
    private void initiatePurchase() {

        List<String> skuList = new ArrayList<>();
        skuList.add(PRODUCT_ID);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> queryProductDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (queryProductDetailsList != null && queryProductDetailsList.size() > 0) {

                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(queryProductDetailsList.get(0))
                                .build();

                        billingClient.launchBillingFlow(InAppPurchase.this, flowParams);
                    } else {
                        Toast.makeText(getApplicationContext(), "Purchase Item not Found", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), " Error 2 : " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * OK with a list is handled as a new purchase; ITEM_ALREADY_OWNED queries owned items again
     * and handles them as a restore, which changes only the alert text; cancellation is silent;
     * any other code shows a toast.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases, false);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build(), new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                        handlePurchases(list, true);
                    }
                }
            });
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // User cancelled the flow; nothing to report
        } else {
            Toast.makeText(getApplicationContext(), "Error 3 : " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only purchases whose SKU list contains the lower-cased PRODUCT_ID are acted on; others are
     * skipped. A PURCHASED one must pass the signature check, or the alert is shown and the method
     * returns without looking at later purchases. Unacknowledged purchases are acknowledged and
     * granted in ackPurchase; already acknowledged ones are granted here. PENDING only shows a
     * toast, while UNSPECIFIED_STATE clears the flag and alerts.
     */
    void handlePurchases(List<Purchase> purchases, boolean isRestore) {
        logger("handlePurchases " + purchases.size());
        for (Purchase purchase : purchases) {

            logger("handlePurchases Purchase string - " + purchase.toString());
            logger("handlePurchases Purchase state - " + purchase.getPurchaseState());

            logger("handlePurchases " + purchase.getSkus());
            logger("handlePurchases " + PRODUCT_ID.toLowerCase());
            logger("handlePurchases " + purchase.getSkus().contains(PRODUCT_ID.toLowerCase()));

            if (purchase.getSkus().contains(PRODUCT_ID.toLowerCase()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                logger("handlePurchases verifyValidSignature 1");
                if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {

                    logger("handlePurchases Invalid Purchase");
                    Toast.makeText(getApplicationContext(), "Error : Invalid Purchase", Toast.LENGTH_SHORT).show();
                    alert("Invalid Purchase");
                    return;
                }

                logger("handlePurchases verifyValidSignature Done");
                if (!purchase.isAcknowledged()) {
                    logger("handlePurchases isAcknowledged false");
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams
                            .newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);
                } else {
                    logger("handlePurchases isAcknowledged true");
                    // Grant entitlement to the user.
                    logger("handlePurchases getPurchaseValueFromPref "+getPurchaseValueFromPref());

                    // Example: a restore finds the acknowledged pro purchase while the flag is
                    // false, so it saves true and shows the restored message; with the flag
                    // already true nothing is saved or shown and the activity stays open.
                    if (!getPurchaseValueFromPref()) {
                        savePurchaseValueToPref(true);
                        if (isRestore) {
                            alert("Your purchased has been restored successfully.");
                        } else {
                            alert("Thank you for upgrading to full version.");
                        }
                    }
                }
            } else if (purchase.getSkus().contains(PRODUCT_ID.toLowerCase()) && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                Toast.makeText(getApplicationContext(), "Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show();
            } else if (purchase.getSkus().contains(PRODUCT_ID.toLowerCase()) && purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                savePurchaseValueToPref(false);
                Toast.makeText(getApplicationContext(), "Purchase Status Unknown", Toast.LENGTH_SHORT).show();
                alert("Purchase Status Unknown");
            }
        }
    }

    /**
     * Grants the upgrade only after Play confirms the acknowledgement. A non-OK result leaves the
     * flag unchanged and shows nothing, and the purchase stays unacknowledged, so a later
     * handlePurchases run sends the acknowledgement again.
     */
    AcknowledgePurchaseResponseListener ackPurchase = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                savePurchaseValueToPref(true);
                alert("Thank you for upgrading to full version.");
            }
        }
    };

    /**
     * Any exception from Security.verifyPurchase becomes false, so a failing check counts the same
     * as a bad signature.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            return Security.verifyPurchase(publickey, signedData, signature);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Ends the connection of whichever client was created last; the field is null when onCreate
     * returned early for an upgraded user.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * Only finishes the activity, returning to whatever started it.
     */
    private void launchApplication() {
        finish();
    }

    /**
     * The dialog is built inside runOnUiThread so alert can be called from any thread, billing
     * callbacks included. Because it cannot be cancelled, Ok is the only way out, and that
     * finishes the activity.
     */
    void alert(final String message) {
        logger("Alert Message");
        InAppPurchase.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder bld;
                bld = new AlertDialog.Builder(InAppPurchase.this);
                bld = new AlertDialog.Builder(InAppPurchase.this);
                bld.setMessage(message);
                bld.setCancelable(false);
                bld.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        launchApplication();
                    }
                });
                bld.create().show();
            }
        });
        logger("Alert Message show");
    }

    void logger(String msg) {
    }
}
