/*
 * Callback a fragment implements to hear that device discovery finished.
 */
package com.zallevex.tclrc.ui;

public interface FragmentDataCommunicator {

    void onDiscoveryFinished();
}
