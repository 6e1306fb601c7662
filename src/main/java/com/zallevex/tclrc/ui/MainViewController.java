/*
 * Tracks whether premium is owned and stores the premium price, both updated by billing callbacks
 * through the UpdateListener handed to BillingManager. The initial state comes from the
 * "store_button_required" preference. onPurchasesUpdated then recomputes it from the purchase list
 * and writes the preference back, while onSkuDetailsReceived records the pro SKU's price. Several
 * callbacks call back into NavigationActivity for the rate popup and ads.
 */
package com.zallevex.tclrc.ui;

import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zallevex.tclrc.R;
import com.zallevex.tclrc.billing.BillingManager;
import com.zallevex.tclrc.tools.FirebaseEventsHelper;
import com.zallevex.tclrc.tools.LogUtils;

import java.util.List;

public class MainViewController  {
    private boolean mIsPremium;
    private NavigationActivity mActivity;
    private String premiumPrice;
    private final UpdateListener mUpdateListener = new UpdateListener();


    public MainViewController(NavigationActivity activity) {
        this.mActivity = activity;
        // Premium is the inverse of the preference. Because the default is false, an unset
        // preference counts as premium.
        mIsPremium = !mActivity.getApp().getSharedPreferenceBoolean("store_button_required", false);
    }

    public UpdateListener getUpdateListener() {
        return mUpdateListener;
    }

    public boolean isPremiumPurchased() {
        return mIsPremium;
    }

    public String getPremiumPrice() {
        return premiumPrice;
    }

    class UpdateListener implements BillingManager.BillingUpdatesListener {
        private UpdateListener() {}

        @Override
        public void onBillingClientSetupFinished() {
            LogUtils.LOGD("onBillingClientSetupFinished() ");
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            LogUtils.LOGD("Consumption finished. Purchase token: " + token + ", result: " + result);

            // This only writes the preference. mIsPremium stays as it is until the next purchase
            // update or construction.
            mActivity.getApp().setSharedPreferenceBoolean("store_button_required", true);
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchaseList) {
            LogUtils.LOGD("onPurchasesUpdated()");
            // A null list is treated as premium and is logged as a manual premium action for the
            // app user.
            if(purchaseList == null){
                mIsPremium = true;
                FirebaseEventsHelper.sendManualPremiumActionEvent(mActivity.getmFirebaseAnalytics(), mActivity.getApp().getAppUserId());
                mActivity.initRatePopup();
            } else {
                // Premium is reset, then set again if any purchase matches the pro SKU. A list
                // without that SKU leaves it false but does not write the preference.
                mIsPremium = false;
                for (Purchase purchase : purchaseList) {
                    if (purchase.getSku().equals(mActivity.getResources().getString(R.string.billing_pro_sku))) {
                        LogUtils.LOGD("You are Premium! Congratulations!!!");
                        Log.i("RokieLog", "You are Premium! Congratulations!");

                        mIsPremium = true;
                        mActivity.getApp().setSharedPreferenceBoolean("store_button_required", false);
                        // The "premium_event_required" flag limits the purchase analytics event to
                        // one send across launches.
                        if (mActivity.getApp().getSharedPreferenceBoolean("premium_event_required", true)) {
                            mActivity.getApp().setSharedPreferenceBoolean("premium_event_required", false);
                            FirebaseEventsHelper.sendPremiumPurchaseEvent(mActivity.getmFirebaseAnalytics());
                        }
                    }
                }
                mActivity.initRatePopup();
            }
        }

        @Override
        public void onSkuDetailsReceived(List<SkuDetails> skuDetails) {
            LogUtils.LOGD("onSkuDetailsReceived()");
            // The price is reset first, so it stays "" when the pro SKU is missing; if several
            // details match, the last one wins.
            premiumPrice = "";
            for (SkuDetails skuDetailsItem : skuDetails) {
                LogUtils.LOGD("Got a SKU: " + skuDetailsItem);
                if(skuDetailsItem.getSku().equals(mActivity.getResources().getString(R.string.billing_pro_sku))){
                    LogUtils.LOGD("Premium price: " + skuDetailsItem.getPrice());
                    premiumPrice = skuDetailsItem.getPrice();
                }
            }
            // This runs after every SKU delivery, whether or not the pro SKU was found.
            mActivity.showAds(3);
        }
    };
}
