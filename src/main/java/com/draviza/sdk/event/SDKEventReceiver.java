package com.draviza.sdk.event;

/**
 * Receiver for the game: subclass it with @Subscribe methods for the SDKEventKey events. It is
 * attached as soon as it is created.
 */
public class SDKEventReceiver extends BaseReceiver {

    public SDKEventReceiver() {
        super();
    }
}
