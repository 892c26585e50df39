/*
 * Stand-in for Fabric's Kit: the base type of what Fabric.Builder.kits takes (here only
 * Crashlytics).
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
