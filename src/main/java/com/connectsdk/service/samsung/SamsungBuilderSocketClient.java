/*
 * Singleton factory that picks a socket client for a Samsung service from the series parsed out of
 * its model name. H and J series get the pairing client, A to F the legacy client, and K, M and Q
 * the Tizen client. An unknown series matches no branch, so makeTransport returns null and callers
 * must check for it.
 */
package com.connectsdk.service.samsung;

import com.connectsdk.service.SamsungService;

public class SamsungBuilderSocketClient {
    private static final SamsungBuilderSocketClient ourInstance = new SamsungBuilderSocketClient();

    public static SamsungBuilderSocketClient getInstance() {
        return ourInstance;
    }

    private SamsungBuilderSocketClient() {
    }
    
    public SamsungSocketClient makeTransport(SamsungService service){
        SamsungSocketClient socket = null;
        
        // series throws on a model name it cannot parse, and that exception reaches the caller of
        // makeTransport.
        SamsungDeviceSeries series = SamsungDeviceSeries.series(service.getServiceDescription().getModelName());
        if(SamsungDeviceSeries.requiresPairing(series)){
            socket = new SamsungPairingSocketClient(service); /* H or J Devices */
        }else if(SamsungDeviceSeries.isLegacy(series)){
            socket = new SamsungLegacySocketClient(service); /* A, B, C, D, E, F Devices */
        }else if(SamsungDeviceSeries.isTizen(series)){
            socket = new SamsungTizenSocketClient(service);  /* K, M, Q Devices */
        }       
        
        return socket;
    }
}
