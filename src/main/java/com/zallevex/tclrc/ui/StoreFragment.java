/*
 * Premium purchase screen. It shows the price reported by the host activity and starts the
 * purchase flow for the SKU read from resources through the BillingProvider's manager. Each resume
 * switches between the buy button and the purchased text. The host must be a NavigationActivity
 * that implements BillingProvider.
 */
package com.zallevex.tclrc.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zallevex.tclrc.BaseFragment;
import com.zallevex.tclrc.R;
import com.zallevex.tclrc.billing.BillingProvider;
import com.zallevex.tclrc.tools.LogUtils;

/**
 * Fragment offering the premium purchase
 */
public class StoreFragment extends BaseFragment {


    private Button mPremiumButton;
    private BillingProvider mBillingProvider;
    private TextView purchasedTextView;

    public static Fragment newInstance() {
        Fragment fragment = new StoreFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_store, container, false);
        // Stores the billing provider before any click listener exists. The cast throws if the
        // activity does not implement BillingProvider.
        onManagerReady((BillingProvider) getActivity());
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeContent(view);
    }

    private void initializeContent(View view) {
        mPremiumButton=(Button) view.findViewById(R.id.btnPremiumPrice);
        Button consumeButton =(Button) view.findViewById(R.id.btnConsumePremium);
        purchasedTextView =(TextView) view.findViewById(R.id.txtPurchased);

        // The consume button is hidden on every creation, so only the premium button can start a
        // billing action from this screen.
        consumeButton.setVisibility(View.GONE);
        mPremiumButton.setText(((NavigationActivity)getActivity()).getPremiumPrice());

        // Read once and captured by the listener, so every purchase uses this SKU.
        final String puchaseID=getResources().getString(R.string.billing_pro_sku);

        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btnPremiumPrice:
                        // "inapp" is passed as the product type, next to the SKU.
                        mBillingProvider.getBillingManager().initiatePurchaseFlow(puchaseID, "inapp");
                        break;
                    case R.id.btnConsumePremium:
                        mBillingProvider.getBillingManager().consumePremiumAsync();
                        break;
                }
            }
        };
        mPremiumButton.setOnClickListener(click);
        consumeButton.setOnClickListener(click);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each time the store stops, it asks the activity to show ads, passing 3.
        LogUtils.LOGD("StoreFragment onStop");
        ((NavigationActivity)getActivity()).showAds(3);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked again on every resume, so the view reflects the purchase state whenever the
        // fragment returns to the foreground.
        setBuyPremiumButtonActive(((NavigationActivity)getActivity()).isPremiumPurchased());
    }

    private void setBuyPremiumButtonActive(boolean b) {
        // true shows the purchased text and removes the buy button; false does the reverse.
        purchasedTextView.setVisibility(b?View.VISIBLE:View.GONE);
        mPremiumButton.setVisibility(b?View.GONE:View.VISIBLE);
    }

    public void onManagerReady(BillingProvider manager) {
        this.mBillingProvider = manager;
    }


}
