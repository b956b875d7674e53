// Stand-in for the Play Billing Library's BillingClientStateListener (old int-code API).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
