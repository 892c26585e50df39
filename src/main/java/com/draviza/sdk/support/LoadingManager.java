package com.draviza.sdk.support;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * One shared modal progress dialog. Every method may be called from any thread: the work runs on
 * the main thread, at once when already there, otherwise posted.
 */
public class LoadingManager {

    private static final LoadingManager INSTANCE = new LoadingManager();

    // Touched on the main thread only.
    private ProgressDialog dialog;
    private Activity owner;

    private LoadingManager() {
    }

    public static LoadingManager getInstance() {
        return INSTANCE;
    }

    public void show(Activity activity) {
        show(activity, null);
    }

    /**
     * Replaces the dialog shown before, if any. Nothing is shown for a finishing or destroyed
     * activity.
     */
    public void show(final Activity activity, final String msg) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismissNow();
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                ProgressDialog d = new ProgressDialog(activity);
                d.setMessage(msg);
                d.setCancelable(false);
                d.setCanceledOnTouchOutside(false);
                d.show();
                dialog = d;
                owner = activity;
            }
        });
    }

    /**
     * Does nothing when no dialog is shown.
     */
    public void dismiss() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismissNow();
            }
        });
    }

    /**
     * Same as dismiss.
     */
    public void hide() {
        dismiss();
    }

    private void dismissNow() {
        if (dialog == null) {
            return;
        }
        // A destroyed activity's window is gone already; dismissing would throw.
        if (dialog.isShowing() && !owner.isDestroyed()) {
            dialog.dismiss();
        }
        dialog = null;
        owner = null;
    }

    private static void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
