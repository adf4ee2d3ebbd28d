package com.jalrorel.abilling;

// Implemented by the game: every answer of a store module comes back here with the store's id
public interface IPurchaseEventListener {
    void handlePurchaseEvent(int store, String productId, int quantity, int state, String receipt, Object userData);

    void handleSkuDetails(int store, String details);
}
