/*
 * Stand-in for the old ONE store (SK planet) IAP plugin's ProcessType: how a command is run.
 */
package com.skplanet.dodo;

public enum ProcessType {
    BACKGROUND_ONLY
}
