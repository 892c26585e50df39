/*
 * Covers three helpers in one test: the reply screen's toast when no question is given, the
 * wall-clock click throttle, and screenshots written as PNG files into the activity's files
 * directory.
 */
package com.draviza.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.draviza.sdk.SdkTestBase;
import com.draviza.sdk.common.ProtocolActivity;
import com.draviza.sdk.customerservice.MAPIQuestionReplyActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;

public class UiUtilsTest extends SdkTestBase {

    @Test
    public void toastThrottleAndScreenshot() throws Exception {
        // The reply screen started without a question says so in a toast.
        MAPIQuestionReplyActivity reply = start(MAPIQuestionReplyActivity.class, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("invalid data", ShadowToast.getTextOfLatestToast());
        assertTrue(reply.isFinishing());

        // The throttle runs on the wall clock.
        UiUtils.isClickAllowed();
        Thread.sleep(1000);
        assertTrue(UiUtils.isClickAllowed());
        assertFalse(UiUtils.isClickAllowed());
        Thread.sleep(500);
        assertFalse(UiUtils.isClickAllowed());
        // A refused tap does not restart the second.
        Thread.sleep(600);
        assertTrue(UiUtils.isClickAllowed());
        Thread.sleep(1000);
        assertTrue(UiUtils.isClickAllowed());

        ProtocolActivity terms = start(ProtocolActivity.class, new Intent());
        // takeScreenshot returns a file URI string, which URI.create and File turn back into the
        // saved file.
        File shot = new File(URI.create(UiUtils.takeScreenshot(terms)));
        assertEquals(terms.getFilesDir(), shot.getParentFile());
        assertTrue(shot.getName().endsWith(".png"));
        assertTrue(shot.length() > 0);
    }
}
