/*
 * Contract for supplying the shared BillingManager and the current premium-purchase state.
 */
package com.zallevex.tclrc.billing;

public interface BillingProvider {
    BillingManager getBillingManager();

    boolean isPremiumPurchased();
}
