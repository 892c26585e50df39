package com.draviza.sdk.support;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class UiUtils {

    private static long lastClickTime;
    private static final int CLICK_INTERVAL_MS = 1000; // 1 second

    public static void showToast(AppCompatActivity activity, String msg) {
        // Posted to the UI thread, so this can be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToastCentered(AppCompatActivity activity, String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Allows a tap when a second has passed since the last allowed one. With taps 600 ms apart,
     * every second tap returns true.
     */
    public static synchronized boolean isClickAllowed() {
        long now = System.currentTimeMillis();
        boolean allowed = now - lastClickTime >= CLICK_INTERVAL_MS;
        if (allowed) {
            lastClickTime = now;
        }
        return allowed;
    }

    /**
     * Saves the window's root view as a PNG in the app's private files directory and returns its
     * file URI, or null when the file cannot be written.
     */
    public static String takeScreenshot(AppCompatActivity activity) {
        String uri = null;
        View contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        View rootView = contentView.getRootView();
        rootView.setDrawingCacheEnabled(true);
        rootView.buildDrawingCache(true);
        Bitmap bitmap = rootView.getDrawingCache(true);

        String fileName = "screenshot" + System.currentTimeMillis() + ".png";

        File file;
        try {
            file = new File(activity.getFilesDir(), fileName);
            file.createNewFile();
            uri = file.toURI().toString();

            OutputStream outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            uri = null;
        }

        // Turns the drawing cache back off after the capture is written.
        rootView.setDrawingCacheEnabled(false);

        return uri;
    }
}
