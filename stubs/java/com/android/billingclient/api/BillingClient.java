// Stand-in for the Play Billing client: not the real library. There is no store here, so it
// answers unpaid: it connects with OK, reports no purchases (an empty list), and the purchase flow
// ends with USER_CANCELED. Only a test's own call (recordPurchaseForTest, recordSkuDetailsForTest)
// records a purchase or a product's details, kept per application. As with the real client, every
// answer except queryPurchases arrives later, posted to the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class BillingClient {
    public static final String TAG = "BillingClient";

    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    /** What the store holds for one application: its purchases and the products' prices. */
    private static class Store {
        final List<Purchase> purchases = new ArrayList<>();
        final Map<String, String> prices = new HashMap<>();
    }

    private static final Map<Context, Store> STORES = new WeakHashMap<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    private static Store store(Context context) {
        synchronized (STORES) {
            Store store = STORES.get(context.getApplicationContext());
            if (store == null) {
                store = new Store();
                STORES.put(context.getApplicationContext(), store);
            }
            return store;
        }
    }

    /** For tests only: records that this application owns the product sku. */
    public static void recordPurchaseForTest(Context context, String sku) {
        synchronized (STORES) {
            store(context).purchases.add(new Purchase(sku, UUID.randomUUID().toString()));
        }
    }

    /** For tests only: gives the product sku a price that product details queries report. */
    public static void recordSkuDetailsForTest(Context context, String sku, String price) {
        synchronized (STORES) {
            store(context).prices.put(sku, price);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even without a listener here. The real Play Billing builder throws
         * IllegalArgumentException in that case. Here the missing listener fails only when
         * launchBillingFlow's posted answer runs.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        // Only clears the ready flag, unlike the real client, which unbinds from the Play service.
        // Answers already posted still arrive.
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /** No store UI here: the flow ends as if the user cancelled it, and nothing is bought. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.i(TAG, "launchBillingFlow: " + params.getSkuType() + " " + params.getSku() + "; no store here, nothing is bought");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        int response = BillingResponse.ITEM_NOT_OWNED;
        synchronized (STORES) {
            List<Purchase> purchases = store(context).purchases;
            for (int i = 0; i < purchases.size(); i++) {
                if (purchases.get(i).getPurchaseToken().equals(purchaseToken)) {
                    purchases.remove(i);
                    response = BillingResponse.OK;
                    break;
                }
            }
        }
        final int responseCode = response;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> details = new ArrayList<>();
        synchronized (STORES) {
            Map<String, String> prices = store(context).prices;
            for (String sku : params.getSkusList()) {
                if (prices.containsKey(sku)) {
                    details.add(new SkuDetails(sku, prices.get(sku)));
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                detailsListener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, new ArrayList<Purchase>());
        }
        synchronized (STORES) {
            return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(store(context).purchases));
        }
    }
}
