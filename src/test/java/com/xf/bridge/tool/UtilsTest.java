/*
 * Checks the bridge's static helpers under Robolectric: MD5 hex digests and UTF-8 detection on
 * plain values, then day differences, today's date string and the app's version code, which rely
 * on the default time zone and Robolectric's package manager.
 */
package com.xf.bridge.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** The bridge's public helpers. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void md5AndUtf8Check() {
        assertEquals("5d41402abc4b2a76b9719d911017c592", Utils.md5("hello"));
        // Digests whose bytes start below 0x10 keep their leading zero.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Utils.md5("a"));
        // Empty and null input both give an empty string instead of a digest.
        assertEquals("", Utils.md5(""));
        assertEquals("", Utils.md5(null));

        // ASCII text, multi-byte Hangul text and a zero-length array all count as UTF-8.
        assertTrue(Utils.isUTF8("plain ascii".getBytes(Charset.forName("UTF-8"))));
        assertTrue(Utils.isUTF8("결제 완료 ok".getBytes(Charset.forName("UTF-8"))));
        assertTrue(Utils.isUTF8(new byte[0]));
        // The same Hangul text in EUC-KR forms byte sequences that UTF-8 does not allow, so it is
        // rejected.
        assertFalse(Utils.isUTF8("결제 완료 ok".getBytes(Charset.forName("EUC-KR"))));
    }

    @Test
    public void datesAndVersionCode() {
        // The result is the first date minus the second, in days, so swapping them flips the sign.
        assertEquals(10, Utils.getDayBetweenTwoDate("2024-01-11", "2024-01-01"));
        assertEquals(-10, Utils.getDayBetweenTwoDate("2024-01-01", "2024-01-11"));
        // A date not in yyyy-MM-dd form gives 0, not an exception.
        assertEquals(0, Utils.getDayBetweenTwoDate("11/01/2024", "2024-01-01"));
        // Across the spring-forward change, one of the days has 23 hours.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // The span is 239 hours, yet it must still count as 10 days.
            assertEquals(10, Utils.getDayBetweenTwoDate("2024-03-11", "2024-03-01"));
        } finally {
            // Restored in finally, so a failure here leaves no later test in the changed default
            // zone.
            TimeZone.setDefault(zone);
        }
        String today = Utils.getStringDateShort();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), today);
        assertEquals(0, Utils.getDayBetweenTwoDate(today, today));

        android.content.Context app = RuntimeEnvironment.getApplication();
        // Robolectric's package info for this app is changed in place, so getVersionCode reads 7
        // back.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 7;
        assertEquals(7, Utils.getVersionCode(app));
        // A null context and a package name the package manager does not know both give 0.
        assertEquals(0, Utils.getVersionCode(null));
        assertEquals(0, Utils.getVersionCode(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.example.absent";
            }
        }));
    }
}
