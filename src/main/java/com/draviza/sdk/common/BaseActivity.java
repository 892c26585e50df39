/*
 * Base for SDK activities: removes the window title and logs creation and destruction under the
 * concrete subclass's simple name.
 */
package com.draviza.sdk.common;

import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.draviza.sdk.log.DebugLog;

public class BaseActivity extends AppCompatActivity {
    public final String simpleName;

    public BaseActivity() {
        simpleName = getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, hence this call comes
        // before super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        DebugLog.debug(simpleName + " onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.debug(simpleName + " onDestroy");
    }
}
