/*
 * Requests a set of runtime permissions inside a fragment and reports the outcome to
 * PermissionRequestUtil.callBack. The arguments supply a map from each permission to its
 * explanation text, plus a list of required permissions. requestPermission decides what to ask: an
 * explanation dialog for permissions that can still be asked, and an app-settings dialog for a
 * required permission that can no longer be asked. The results come back through
 * onRequestPermissionsResult, or through onActivityResult after the settings screen, and both call
 * requestPermission again. The shared preferences file "first_request_permission" records which
 * permissions were asked and the app version code. Every path that finishes reports once and then
 * pops the fragment back stack.
 */
package com.draviza.sdk.permission;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PermissionFragment extends Fragment {


    /**
     * One code is shared by the runtime request and the settings screen, so both result callbacks
     * react to it.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 14741;
    /**
     * The cast requires the host to be a FragmentActivity and throws ClassCastException otherwise.
     */
    private FragmentActivity activity;

    /**
     * Maps each permission name to its explanation text. Granted entries are removed, so once
     * results are handled the map holds only permissions still not granted.
     */
    private HashMap<String, String> permissionMap ;
    private String[] mustPermission;
    /**
     * Collects permissions that were refused and can no longer be asked but are not required. They
     * are reported instead of being asked again.
     */
    private HashMap<String,String> alreadyRefuseMap;
    public PermissionFragment() {
        permissionMap = new HashMap<>();
        alreadyRefuseMap = new HashMap<>();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the "permissionList" argument is present, "mustPermission" must be present too,
        // because the later loops iterate over it without a null check.
        if (getArguments()!=null&&getArguments().getSerializable("permissionList")!=null){
            permissionMap = (HashMap<String, String>) getArguments().getSerializable("permissionList");
            mustPermission = getArguments().getStringArray("mustPermission");
            requestPermission();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // back from the app settings screen: ask again while a required permission is still missing,
        // else go on with the others, or report once nothing is left to ask
        if (requestCode == PERMISSIONS_REQUEST_CODE){
            for (String s : mustPermission) {
                if (ContextCompat.checkSelfPermission(activity, s) != PackageManager.PERMISSION_GRANTED){
                    requestPermission();
                    return;
                }
            }
            requestPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSIONS_REQUEST_CODE){
            // Each permission is marked as asked before its grant result is read.
            // requestPermission later uses this flag to tell "never asked" apart from "refused for
            // good".
            SharedPreferences.Editor askedBefore = activity.getSharedPreferences("first_request_permission",Context.MODE_PRIVATE).edit();
            for (String s : permissions) {
                askedBefore.putBoolean(s, true);
            }
            askedBefore.apply();
            for (int i = 0; i < permissions.length; i++) {
                // Any result other than PERMISSION_DENIED counts as granted.
                if (grantResults[i]!= PackageManager.PERMISSION_DENIED){
                    permissionMap.remove(permissions[i]);
                    alreadyRefuseMap.remove(permissions[i]);
                }else{

                    boolean mustRequest = false;
                    for (String s : mustPermission) {
                        if (s.equals(permissions[i])){
                            mustRequest = true;
                        }
                    }
                    // Handling a denied required permission returns at once, so results later in
                    // the array are not processed on this pass.
                    if (mustRequest){
                        if (shouldShowRequestPermissionRationale(permissions[i])){// denied, but may still be asked again
                            requestPermission();
                            return;
                        }else {
                            openSetting(activity,permissionMap.get(permissions[i]));
                            return;
                        }
                    }
                }
            }
            // Reports the denied, non-required permissions together with those refused earlier.
            // For example, with CAMERA granted and optional LOCATION denied, the callback receives
            // only LOCATION with its text.
            permissionMap.putAll(alreadyRefuseMap);
            if (PermissionRequestUtil.callBack!=null){
                PermissionRequestUtil.callBack.PermissionRequestFinish(permissionMap);
            }
            activity.getSupportFragmentManager().popBackStack();
        }
    }


    /***
     * 是否第一次请求权限
     */
    public boolean isFirstRequestPermission(Context context){
        // Returns true only on the first call after the version code rises, and records the new
        // version as a side effect. For example, stored 0 and version 5 returns true and stores 5,
        // and the next call returns false. A missing package info also returns false.
        int versionCode =0;
        try {
            PackageInfo packageInfo =  context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences("first_request_permission",Context.MODE_PRIVATE);
        int sp_version = sp.getInt("sp_version",0);
        if (versionCode>sp_version){
            sp.edit().putInt("sp_version",versionCode).apply();
            return true;
        }else{
            return false;
        }
    }



    private void requestPermission() {
        boolean showRationale = false;
        StringBuffer messageBuffer = new StringBuffer();
        StringBuffer requestBuffer = new StringBuffer();
        Iterator<Map.Entry<String, String>> iterator = permissionMap.entrySet().iterator();


        // On the first call after an install or upgrade, every listed permission is queued and
        // explained, even ones already granted.
        if (isFirstRequestPermission(activity)){
            while (iterator.hasNext()){
                Map.Entry<String, String> next = iterator.next();
                // insert(0) builds both strings in reverse order, and each key brings a leading
                // comma that substring(1) strips later. For example, keys A then B give ",B,A",
                // which is requested as {"B", "A"}.
                messageBuffer.insert(0,next.getValue()+"\n");
                requestBuffer.insert(0,","+next.getKey());
            }
            showRationale = true;
        }else{
            while (iterator.hasNext()){
                Map.Entry<String, String> next = iterator.next();
                if (ContextCompat.checkSelfPermission(activity, next.getKey())== PackageManager.PERMISSION_GRANTED){
                    iterator.remove();
                }else{
                    // never asked yet, or refused but may still be asked again
                    if (!activity.getSharedPreferences("first_request_permission",Context.MODE_PRIVATE).getBoolean(next.getKey(), false)
                            || shouldShowRequestPermissionRationale(next.getKey())){
                        showRationale = true;
                        messageBuffer.insert(0,next.getValue()+"\n");
                        requestBuffer.insert(0,","+next.getKey());
                    }else{
                        // The first required permission found refused for good sends the user to
                        // settings and stops the scan. Optional ones are recorded and dropped from
                        // the request.
                        alreadyRefuseMap.put(next.getKey(),next.getValue());
                        for (String s : mustPermission) {
                            if (s.equals(next.getKey())){
                                openSetting(activity, next.getValue());
                                return;
                            }

                        }
                        iterator.remove();
                    }
                }
            }
        }
        // When nothing is left to ask, the callback receives alreadyRefuseMap rather than the now
        // empty permissionMap.
        if (permissionMap.isEmpty()){
            if (PermissionRequestUtil.callBack!=null){
                PermissionRequestUtil.callBack.PermissionRequestFinish(alreadyRefuseMap);
            }
            activity.getSupportFragmentManager().popBackStack();
        }else{
            if (showRationale){
                // The dialog cannot be cancelled, and its single button is the only way to start
                // the request.
                new AlertDialog.Builder(activity)
                        .setMessage(messageBuffer)
                        .setPositiveButton(getString(getStringId(activity,"bbg_text_ok")), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String[] permissions = requestBuffer.substring(1).split(",");
                                requestPermissions(permissions,PERMISSIONS_REQUEST_CODE);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }else {
                String[] permissions = requestBuffer.substring(1).split(",");
                requestPermissions(permissions,PERMISSIONS_REQUEST_CODE);
            }
        }

    }

    public void openSetting(final FragmentActivity activity, String message){
        new AlertDialog.Builder(activity)
                .setMessage(message+"\n"+activity.getString(getStringId(activity,"bbg_text_open_permission")))
                .setPositiveButton(activity.getString(getStringId(activity,"bbg_text_setting")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
                        // Starting settings for a result makes onActivityResult run with the same
                        // code when the user comes back.
                        startActivityForResult(i,PERMISSIONS_REQUEST_CODE);
                    }
                })
                .setCancelable(false)
                .show();
    }
    private static int getStringId(FragmentActivity activity,String key){
        // Looks the string up by name in the host app's package. A missing name gives 0, and
        // getString(0) then throws Resources.NotFoundException.
        return activity.getResources().getIdentifier(key,"string",activity.getPackageName());
    }
}
