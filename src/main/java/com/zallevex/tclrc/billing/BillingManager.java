package com.zallevex.tclrc.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zallevex.tclrc.R;
import com.zallevex.tclrc.tools.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Passed to queryPurchases, so only purchases of this type are loaded into mPurchases.
     */
    public static final String BILLING_TYPE = "inapp";

    /**
     * Returned by getBillingClientResponseCode until the first setup callback stores a real code.
     */
    private static final int BILLING_MANAGER_NOT_INITIALIZED  = -1;
    /**
     * Purchase cache read by consumePremiumAsync. A successful query clears it before refilling,
     * while a purchase-flow result only appends to it.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();

    private BillingClient mBillingClient;
    private boolean mIsServiceConnected;
    /**
     * Tokens already handed to consumeAsync. It is created on first use and never cleared, so each
     * token is requested at most once per manager.
     */
    private Set<String> mItemsToBeConsumed;
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    private final BillingUpdatesListener mBillingUpdatesListener;

    private Activity mActivity;

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the
     * item was finished
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, int result);
        void onPurchasesUpdated(List<Purchase> purchases);
        void onSkuDetailsReceived(final List<SkuDetails> skuDetailsList);
    }

    /**
     * Listener for the Billing client state to become connected
     */
    public interface ServiceConnectedListener {
        void onServiceConnected(int resultCode);
    }

    /**
     * Connects at once. Only a successful setup notifies the listener and then queries purchases
     * and SKU details, in that order. A failed setup runs none of them.
     */
    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        LogUtils.LOGD("Creating Billing client.");
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).build();

        LogUtils.LOGD("Starting setup.");
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // Notifying the listener that billing client is ready
                mBillingUpdatesListener.onBillingClientSetupFinished();

                LogUtils.LOGD("Setup successful. Querying inventory.");
                queryPurchases();

                LogUtils.LOGD("Setup successful. Querying SKU details");
                querySkuDetails();
            }
        });
    }

    /**
     * Launches the flow straight away without checking the connection, unlike
     * initiatePurchaseFlow.
     */
    public void startPurchaseFlow(String skuId, final String billingType) {
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setType(billingType).setSku(skuId).build();

        mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
    }

    /**
     * Called by the library for purchase-flow results and by onQueryPurchasesFinished for query
     * results. The listener receives the shared mPurchases list itself.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            LogUtils.LOGD("onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            LogUtils.LOGD("onPurchasesUpdated() got unknown resultCode: " + responseCode);
        }
    }

    /**
     * Same as the three-argument form with no old SKUs.
     */
    public void initiatePurchaseFlow(final String skuId, final String billingType) {
        initiatePurchaseFlow(skuId, null, billingType);
    }

    /**
     * Runs the flow now if connected, otherwise only after a reconnection succeeds.
     */
    public void initiatePurchaseFlow(final String skuId, final ArrayList<String> oldSkus, final String billingType) {
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                BillingFlowParams purchaseParams =
                        BillingFlowParams.newBuilder()
                        .setSku(skuId).setType(billingType)
                        .build();
                mBillingClient.launchBillingFlow(mActivity, purchaseParams);
            }
        };

        executeServiceRequest(purchaseFlowRequest);
    }

    private void consumeAsync(final String purchaseToken) {
        // If we've already scheduled to consume this token - no action is needed
        if (mItemsToBeConsumed == null) {
            mItemsToBeConsumed = new HashSet<>();
        } else if (mItemsToBeConsumed.contains(purchaseToken)) {
            LogUtils.LOGD("Token was already scheduled to be consumed - skipping...");
            return;
        }
        mItemsToBeConsumed.add(purchaseToken);

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                LogUtils.LOGD("Consumption finished. Purchase token: " + purchaseToken + ", result: " + responseCode);

                mBillingUpdatesListener.onConsumeFinished(purchaseToken, responseCode);
            }
        };

        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                // Consume the purchase async
                mBillingClient.consumeAsync(purchaseToken, onConsumeListener);
            }
        };

        executeServiceRequest(consumeRequest);
    }

    /**
     * Consumes every cached purchase whose SKU equals the billing_pro_sku resource. With an empty
     * cache nothing happens.
     */
    public void consumePremiumAsync() {
        //Consumes purchases of the Pro SKU
        for (Purchase purchase : mPurchases) {
            if(purchase.getSku().equals(mActivity.getResources().getString(R.string.billing_pro_sku))){
                consumeAsync(purchase.getPurchaseToken());
            }
        }

    }

    /**
     * Holds -1 before the first setup callback, afterwards the last setup code, which may be an
     * error.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    private void handlePurchase(Purchase purchase) {
        mPurchases.add(purchase);
    }

    /**
     * The caller's listener gets the library's code and list unchanged, including a null list.
     * After destroy() the request is dropped and the listener is never called.
     */
    public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType,
                                     final List<String> skuList, final SkuDetailsResponseListener listener) {
        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // Query the SKU details async
                if (mBillingClient != null) {
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(itemType);
                    mBillingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                    listener.onSkuDetailsResponse(responseCode, skuDetailsList);
                                }
                            });
                }
            }
        };

        executeServiceRequest(queryRequest);
    }

    /**
     * Starts up BillingClient setup and proccess queued up requests after the successful connection
     *
     * @param executeOnSuccess Runnable request to be executed after the successful connection
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        // Each call registers a new state listener and a new connection attempt.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                LogUtils.LOGD("Setup finished. Response code: " + billingResponseCode);

                // Only OK marks the service connected and runs the pending request. Other codes
                // are just recorded.
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                // Stored after executeOnSuccess has run, so code inside that runnable still reads
                // the previous value, e.g. -1 during the constructor's setup.
                mBillingClientResponseCode = billingResponseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next executeServiceRequest will then reconnect instead of running the
                // request directly.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Queries the owned in-app purchases and reports them to the listener
     */
    public void queryPurchases() {

        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                // Null only after destroy(). The listener then receives null, not an empty list.
                if (mBillingClient == null) {
                    Log.e("RokieLog","Billing client was null");
                    mBillingUpdatesListener.onPurchasesUpdated(null);
                } else {
                    // The result comes back directly, not through a callback.
                    Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingManager.BILLING_TYPE);

                    onQueryPurchasesFinished(purchasesResult);
                }
            }
        };

        executeServiceRequest(queryToExecute);

    }

    private void querySkuDetails() {
        // Only the single pro SKU is queried.
        List<String> inAppSkus = Arrays.asList(mActivity.getResources().getString(R.string.billing_pro_sku));
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, inAppSkus,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        // Errors and null lists are dropped here, so onSkuDetailsReceived only
                        // ever sees successful, non-null lists.
                        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                            onQuerySkuDetailsFinished(skuDetailsList);
                        }
                    }
                });

    }

    /**
     * When disconnected, the request runs only if this one reconnection attempt succeeds.
     * Otherwise it is dropped without notice.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time
            startServiceConnection(runnable);
        }
    }

    /**
     * Handle a result from querying of purchases and report an updated list to the listener
     */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponse.OK) {
            Log.e("RokieLog","Billing client was null or result code ("+result.getResponseCode()+") was bad - quitting");
            return;
        }

        Log.i("RokieLog", "Query inventory was successful.");

        // Update the UI and purchases inventory with new list of purchases
        mPurchases.clear();
        // Clearing first makes the cache mirror this query exactly. Routing through
        // onPurchasesUpdated re-adds each purchase and notifies the listener.
        onPurchasesUpdated(BillingClient.BillingResponse.OK, result.getPurchasesList());
    }

    /**
     * Notifies billing updates listener that we received details for SKUs available in Google Play Store
     */
    private void onQuerySkuDetailsFinished(List<SkuDetails> skuDetailsList) {
        LogUtils.LOGD("SKUDetails received, size: " + skuDetailsList.size());
        mBillingUpdatesListener.onSkuDetailsReceived(skuDetailsList);
    }

    /**
     * Clean up ensuring we close the connection to the Billing client
     */
    public void destroy() {
        LogUtils.LOGD("Destroying the manager.");

        // A client that is not ready is neither ended nor nulled, so later requests still go to
        // it.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }
}
