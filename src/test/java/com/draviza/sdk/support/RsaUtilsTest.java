/*
 * Checks the RSA helpers end to end. Generated keys encrypt to hex and decrypt back, including a
 * UTF-8 text longer than one block, and keys rebuilt from their encoded or decimal forms still
 * work together. The second test covers inputs that yield no key and decryption with an unrelated
 * key.
 */
package com.draviza.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class RsaUtilsTest {
    // One block of a 2048-bit key.
    private static final String TEXT = "orderNum=20240101000123&productId=gem_60&money=1100&roleId=r1&serverId=s1"
            + "&attach=callback_info&notifyUrl=http://127.0.0.1/notify";

    @Test
    public void encryptWithPublicKeyDecryptWithPrivateKey() throws Exception {
        HashMap<String, Object> pair = RsaUtils.generateRsaKeyPair();
        RSAPublicKey pub = (RSAPublicKey) pair.get("public");
        RSAPrivateKey priv = (RSAPrivateKey) pair.get("private");

        String hex = RsaUtils.encryptByPublicKey(TEXT, pub);
        // A 2048-bit block is 256 bytes and hex doubles that, so one block gives 512 characters.
        assertEquals(2 * 256, hex.length());
        assertEquals(TEXT, RsaUtils.decryptByPrivateKey(hex, priv));
        // Three bytes a character: 360 bytes make two blocks, cut inside a character.
        String korean = String.join("", Collections.nCopies(30, "결제완료"));
        String koreanHex = RsaUtils.encryptByPublicKey(korean, pub);
        // 30 copies of four three-byte characters give 360 bytes, more than one block holds, so
        // the output is two blocks or 1024 hex characters. The round trip only matches if the
        // blocks are rejoined as bytes before UTF-8 decoding.
        assertEquals(2 * 2 * 256, koreanHex.length());
        assertEquals(korean, RsaUtils.decryptByPrivateKey(koreanHex, priv));

        // The same keys parsed back from their Base64 (X.509 / PKCS#8) and decimal forms.
        RSAPublicKey parsedPub = RsaUtils.parsePublicKey(Base64.encodeToString(pub.getEncoded(), Base64.DEFAULT));
        RSAPrivateKey parsedPriv = RsaUtils.parsePrivateKey(Base64.encodeToString(priv.getEncoded(), Base64.DEFAULT));
        assertEquals(TEXT, RsaUtils.decryptByPrivateKey(RsaUtils.encryptByPublicKey(TEXT, parsedPub), parsedPriv));
        // The modulus and exponent travel as decimal strings, the form BigInteger.toString
        // produces.
        RSAPublicKey madePub = RsaUtils.createPublicKey(pub.getModulus().toString(), pub.getPublicExponent().toString());
        RSAPrivateKey madePriv = RsaUtils.createPrivateKey(priv.getModulus().toString(), priv.getPrivateExponent().toString());
        assertEquals(TEXT, RsaUtils.decryptByPrivateKey(RsaUtils.encryptByPublicKey(TEXT, madePub), madePriv));
    }

    @Test
    public void badKeysGiveNullAndWrongKeyFails() throws Exception {
        assertNull(RsaUtils.parsePublicKey("bm90IGEga2V5"));
        assertNull(RsaUtils.parsePrivateKey("bm90IGEga2V5"));
        // Input that cannot form a key gives null instead of an exception.
        assertNull(RsaUtils.createPublicKey("not a number", "65537"));
        assertNull(RsaUtils.createPrivateKey("12", "x"));

        String hex = RsaUtils.encryptByPublicKey(TEXT, (RSAPublicKey) RsaUtils.generateRsaKeyPair().get("public"));
        try {
            RsaUtils.decryptByPrivateKey(hex, (RSAPrivateKey) RsaUtils.generateRsaKeyPair().get("private"));
            // fail throws AssertionError, which is an Error and not an Exception, so the catch
            // below does not swallow it.
            fail("decrypted with another key");
        } catch (Exception expected) {
        }
    }
}
