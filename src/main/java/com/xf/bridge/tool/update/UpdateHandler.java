package com.xf.bridge.tool.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.xf.bridge.tool.ActivityTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateHandler {
    /**
     * Downloads the APK at url into the app's external files dir (cache dir when there is none)
     * and starts the installer. Runs between Looper.prepare and Looper.loop on the caller's
     * thread, so it always quits that looper at the end or the caller never returns.
     */
    public static void updateAPK(String url) {
        Looper looper = Looper.myLooper();
        try {
            Context context = ActivityTool.getContext();
            File dir = context.getExternalFilesDir(null);
            if (dir == null) {
                dir = context.getCacheDir();
            }
            File apk = new File(dir, "update.apk");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(apk);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                conn.disconnect();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // From Android 7 a file:// Uri may not leave the app, so the installer gets a content
            // Uri from the manifest's FileProvider (res/xml/update_paths.xml).
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk)
                    : Uri.fromFile(apk);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("BridgeEntry", "update apk failed: " + e);
        } finally {
            if (looper != null) {
                looper.quitSafely();
            }
        }
    }
}
