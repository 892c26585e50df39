/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity (the game's host activity). There is no
 * engine and no GL thread here: the main thread stands in for the GL thread. A FragmentActivity, as
 * the game's launcher hosts the SDK's PermissionFragment.
 */
package org.cocos2dx.lib;

import androidx.fragment.app.FragmentActivity;

public class Cocos2dxActivity extends FragmentActivity {

    /** Queues r for the "GL thread", which is the main thread here. */
    public void runOnGLThread(Runnable r) {
        runOnUiThread(r);
    }
}
