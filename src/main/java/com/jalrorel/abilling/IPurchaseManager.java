/*
 * Store module contract: started with a listener, key and configuration string, it requests
 * product details, buys, finishes transactions and stops.
 */
package com.jalrorel.abilling;

import java.util.Hashtable;

public interface IPurchaseManager {
    boolean start(IPurchaseEventListener eventListener, String publicKey, String inputConfigurations);

    void stop();

    boolean isStarted();

    void requestProductsInfo();

    boolean addPurchase(String productID, int mode, Hashtable<String, String> params);

    void finishTransaction(Object userData);
}
