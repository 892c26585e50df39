/*
 * Drives the launcher's runtime-permission flow under Robolectric and checks both what the user
 * sees and what reaches Lua. Each test launches MainActivity. It reads and clicks the newest
 * AlertDialog through dialogText and press. It answers the system permission screen through
 * answer, which passes the pending request intent to the base class's answerPermissions. Both
 * press and answer idle the main looper afterwards, so posted work has run before the next
 * assertion. A finished flow leaves no fragment tagged PermissionFragment, and its outcome shows
 * up either as the latest Lua call or in a callback.
 */
package com.draviza.sdk.permission;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draviza.sdk.R;
import com.draviza.sdk.SdkTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import plugin.MainActivity;

public class PermissionTest extends SdkTestBase {

    /** The message of the dialog shown last. */
    private static String dialogText() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message text sits in the platform's android.R.id.message view of the AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs whatever the click posted to the main thread, such as the permission
        // request, before the caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the permission screen as Android does: the listed permissions granted, the rest refused. */
    private static void answer(MainActivity main, String... granted) {
        // The permission screen is the next activity started for result; its intent carries the
        // requested names, and each name not listed in granted is answered as refused.
        answerPermissions(main, shadowOf(main).getNextStartedActivityForResult().intent, Arrays.asList(granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherAsksOnFirstRunAndTellsLuaWhatIsRefused() {
        MainActivity main = launch();
        String phone = main.getString(R.string.bbg_text_permission_phone);
        String storage = main.getString(R.string.bbg_text_permission_storage);
        // Each label is followed by a newline, so both permissions appear as separate lines of one
        // message.
        assertTrue(dialogText().contains(phone + "\n") && dialogText().contains(storage + "\n"));
        press(DialogInterface.BUTTON_POSITIVE);
        List<String> asked = Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // Exactly the two missing permissions are requested, in any order.
        assertTrue(asked.size() == 2 && asked.contains(READ_PHONE_STATE) && asked.contains(WRITE_EXTERNAL_STORAGE));

        answer(main, WRITE_EXTERNAL_STORAGE);
        List<String> lua = luaCalls();
        // Refusing phone ends the flow here without asking again. The last Lua call reports the
        // refused permissions as a JSON object mapping each name to its label, here only
        // READ_PHONE_STATE.
        assertEquals("PermissionsAllow {\"" + READ_PHONE_STATE + "\":\"" + phone + "\"}", lua.get(lua.size() - 1));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PermissionFragment"));
    }

    @Test
    public void launcherAsksNothingWhenAllAreGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE);
        MainActivity main = launch();
        // With nothing missing, no dialog appears, yet Lua still receives the exact call
        // "IsExistPermissions " with its trailing space.
        assertTrue(luaCalls().contains("IsExistPermissions "));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PermissionFragment"));
    }

    @Test
    public void refusedMustPermissionIsAskedAgainThenSentToSettings() {
        MainActivity main = launch();
        String storage = main.getString(R.string.bbg_text_permission_storage);
        press(DialogInterface.BUTTON_POSITIVE);
        // Refused with "ask again": asked again for storage only, the granted phone is dropped.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        answer(main, READ_PHONE_STATE);
        // trim() drops the newline after the label, leaving only storage, since phone was granted
        // in the previous answer.
        assertEquals(storage, dialogText().trim());
        press(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // Refused for good: the settings dialog, and Settings opens the app's page there.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        answer(main);
        // With the rationale flag false the refusal counts as final, so the message appends the
        // open-permission text to the label instead of asking again.
        assertEquals(storage + "\n" + main.getString(R.string.bbg_text_open_permission), dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names the package under test, so Settings opens this app's own details
        // page.
        assertEquals("package:com.draviza.sdk", settings.getDataString());
        // Nothing is reported to Lua while the user is away in Settings; the flow waits for the
        // result.
        for (String call : luaCalls()) {
            assertFalse(call, call.startsWith("PermissionsAllow"));
        }

        // Allowed in Settings: back in the game the request ends (phone was granted above).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // A canceled result still completes the flow because storage is now granted, and the empty
        // object means nothing remains refused.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(luaCalls().contains("PermissionsAllow {}"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PermissionFragment"));
    }

    @Test
    public void laterRunAsksWhatWasNeverAskedAndEndsAtOnceWhenAllAreGranted() {
        // This version's first run is over, but the request was never answered.
        new PermissionFragment().isFirstRequestPermission(RuntimeEnvironment.getApplication());
        MainActivity main = launch();
        String phone = main.getString(R.string.bbg_text_permission_phone);
        assertTrue(dialogText().contains(phone + "\n") && dialogText().contains(main.getString(R.string.bbg_text_permission_storage) + "\n"));
        press(DialogInterface.BUTTON_POSITIVE);
        answer(main, READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE);

        // Asked again with everything granted: it reports nothing refused and leaves.
        List<Map<String, String>> finished = new ArrayList<>();
        // Requesting only an already granted permission reports at once: the callback receives a
        // single empty map and no fragment is left behind.
        PermissionRequestUtil.request(main, new HashMap<>(Collections.singletonMap(READ_PHONE_STATE, phone)), null, finished::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(Collections.emptyMap()), finished);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PermissionFragment"));
    }
}
