/*
 * RSA helpers that make 2048-bit key pairs, build keys either from decimal modulus and exponent
 * strings or from ByteCodec-decoded X.509 and PKCS#8 encodings, and turn strings into
 * uppercase-hex ciphertext and back. encryptByPublicKey cuts the text's bytes into blocks that fit
 * one PKCS#1 v1.5 block, encrypts each, and joins their hex. decryptByPrivateKey reverses this
 * with hexToBytes, then splitBytes into modulus-sized blocks, then one decryption per block. The
 * key-building methods catch every exception and return null, while encrypt and decrypt throw to
 * the caller.
 */
package com.draviza.sdk.support;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;

public class RsaUtils {

    /**
     * 生成2048位RSA密钥对
     *
     * @return Map RSAPublicKey RSAPrivateKey
     */
    public static HashMap<String, Object> generateRsaKeyPair() throws NoSuchAlgorithmException {
        // Callers fetch the keys with "public" and "private" and must cast them back to the RSA
        // key types.
        HashMap<String, Object> map = new HashMap<>();
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
        keyPairGen.initialize(2048);
        KeyPair keyPair = keyPairGen.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        map.put("public", publicKey);
        map.put("private", privateKey);
        return map;
    }

    /**
     * 使用模和指数生成RSA公钥
     *
     * @param modulus  模
     * @param exponent 指数
     * @return RSAPublicKey
     */
    public static RSAPublicKey createPublicKey(String modulus, String exponent) {
        try {
            // BigInteger(String) parses base 10, so both arguments must be decimal digits;
            // anything else ends in the catch and null.
            BigInteger bigModulus = new BigInteger(modulus);
            BigInteger bigExponent = new BigInteger(exponent);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(bigModulus, bigExponent);
            return (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 解析生成RSA公钥
     *
     * @param publicKey 字符串类型公钥
     * @return RSAPublicKey
     */
    public static RSAPublicKey parsePublicKey(String publicKey) {
        try {
            // ByteCodec must yield the DER bytes of an X.509 SubjectPublicKeyInfo, which
            // X509EncodedKeySpec expects.
            byte[] decode = ByteCodec.decode(publicKey);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(decode);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            return (RSAPublicKey) factory.generatePublic(spec);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 使用模和指数生成RSA私钥
     *
     * @param modulus  模
     * @param exponent 指数
     * @return RSAPrivateKey
     */
    public static RSAPrivateKey createPrivateKey(String modulus, String exponent) {
        try {
            BigInteger bigModulus = new BigInteger(modulus);
            BigInteger bigExponent = new BigInteger(exponent);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            // Here the exponent is the private exponent, paired with the same modulus as the
            // public key.
            RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(bigModulus, bigExponent);

            return (RSAPrivateKey) keyFactory.generatePrivate(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 拆分字符串
     */
    public static String[] splitString(String string, int len) {
        // Cuts into len-character pieces with a shorter last piece. Example: 10 characters, len 4
        // → x=2, y=2, z=1 → pieces of 4, 4 and 2. An empty string gives an empty array, and len 0
        // throws ArithmeticException.
        int x = string.length() / len;
        int y = string.length() % len;
        int z = 0;
        if (y != 0) {
            z = 1;
        }
        String[] strings = new String[x + z];
        String str;
        for (int i = 0; i < x + z; i++) {
            if (i == x + z - 1 && y != 0) {
                str = string.substring(i * len, i * len + y);
            } else {
                str = string.substring(i * len, i * len + len);
            }
            strings[i] = str;
        }
        return strings;
    }

    /**
     * 拆分数组
     */
    public static byte[][] splitBytes(byte[] bytes, int len) {
        // Unlike splitString, every chunk is len bytes long. Example: 10 bytes, len 4 → three
        // chunks, the last holding 2 copied bytes and 2 zero bytes.
        int x = bytes.length / len;
        int y = bytes.length % len;
        int z = 0;
        if (y != 0) {
            z = 1;
        }
        byte[][] bytess = new byte[x + z][];
        byte[] bs;
        for (int i = 0; i < x + z; i++) {
            bs = new byte[len];
            if (i == x + z - 1 && y != 0) {
                System.arraycopy(bytes, i * len, bs, 0, y);
            } else {
                System.arraycopy(bytes, i * len, bs, 0, len);
            }
            bytess[i] = bs;
        }
        return bytess;
    }

    /**
     * 解析生成RSA私钥
     *
     * @param privateKey 字符串形式私钥
     * @return RSAPrivateKey
     */
    public static RSAPrivateKey parsePrivateKey(String privateKey) {
        try {

            // ByteCodec must yield PKCS#8 DER bytes for PKCS8EncodedKeySpec.
            byte[] bytes = ByteCodec.decode(privateKey);
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(bytes);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            return (RSAPrivateKey) factory.generatePrivate(spec);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 用公钥加密
     *
     * @param content   加密的内容
     * @param publicKey 加密用的公钥
     * @return 十六进制形式的密文
     * @throws Exception 加密失败时
     */
    public static String encryptByPublicKey(String content, RSAPublicKey publicKey) throws Exception {
        String resultData = "";
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 v1.5 padding needs at least 11 bytes of each block, so a 2048-bit key takes at
        // most 256 − 11 = 245 input bytes per block.
        int len = (publicKey.getModulus().bitLength()) / 8 - 11; //11是冗余信息长度
        // Cut by bytes, not characters: a non-ASCII character takes more than one byte.
        byte[] input = content.getBytes();
        // Example: 500 input bytes with a 2048-bit key → blocks of 245, 245 and 10 → three
        // 256-byte ciphertexts → 1536 hex characters.
        for (int i = 0; i < input.length; i += len) {
            byte[] block = Arrays.copyOfRange(input, i, Math.min(input.length, i + len));
            System.out.println("result= " + cipher.doFinal(block));
            // Each ciphertext block is modulus-sized, so with a 2048-bit key every block adds 512
            // hex characters.
            resultData += bytesToHex(cipher.doFinal(block));
        }
        return resultData;
    }

    /**
     * 私钥解密
     *
     * @param content    待解密内容
     * @param privateKey 解密私钥
     * @return 解密后的明文
     * @throws Exception 解密失败时
     */
    public static String decryptByPrivateKey(String content, RSAPrivateKey privateKey) throws Exception {
        // The blocks' bytes are joined before decoding, as a character may span two blocks.
        ByteArrayOutputStream resultData = new ByteArrayOutputStream();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // Each ciphertext block is exactly this many bytes, e.g. 256 for 2048 bits, so this is the
        // split size below.
        int keyLen = (privateKey.getModulus().bitLength()) / 8;
        System.out.println("keyLength=" + keyLen);
        // The hex text is turned into bytes at half its length, e.g. 512 characters → 256 bytes,
        // one block.
        byte[] bts = content.getBytes();
        byte[] data = hexToBytes(bts, bts.length);
        System.err.println(data.length);
        byte[][] arrays = splitBytes(data, keyLen);
        for (byte[] bytes : arrays) {
            resultData.write(cipher.doFinal(bytes));
        }
        // Decodes with the platform default charset, the same one getBytes used when encrypting.
        return resultData.toString();
    }

    /**
     * Maps 0–9, A–F and a–f to their values 0–15.
     */
    public static byte hexCharToByte(byte ch) {
        if (ch >= '0' && ch <= '9') {
            return (byte) (ch - '0');
        } else if (ch >= 'A' && ch <= 'F') {
            return (byte) (ch - 'A' + 10);
        } else if (ch >= 'a' && ch <= 'f') {
            return (byte) (ch - 'a' + 10);
        } else {
            return (byte) (ch - '0');
        }
    }


    /**
     * Two hex characters make one byte, with the first as the high nibble. For example, "1F" gives
     * 0x1F; an odd last character is the high nibble of a last byte.
     */
    public static byte[] hexToBytes(byte[] src, int length) {
        byte[] ret = new byte[(length + 1) / 2];
        int c = 0;
        for (int i = 0; i < (length + 1) / 2; i++) {
            ret[i] = hexCharToByte(src[c++]);
            // c moves past both characters of the pair; when input ends mid-pair, 0 fills the low
            // nibble.
            ret[i] = (byte) ((c >= length ? (byte) 0 : hexCharToByte(src[c++])) + (ret[i] << 4));
        }
        return ret;
    }

    /**
     * bcd转asc字符串
     *
     * @param bytes 待转换的字节
     * @return 大写十六进制字符串
     */
    public static String bytesToHex(byte[] bytes) {
        // Writes two uppercase characters per byte, high nibble first. Example: 0x1F → "1F", and
        // (byte) -1 → "FF".
        char[] martrix = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xf0 before shifting keeps the sign extension of negative bytes out of
            // the high nibble.
            char c = (char) ((bytes[i] & 0xf0) >> 4 & 0xf);
            martrix[2 * i] = (char) (c > 9 ? (c - 10 + 'A') : (c + '0'));
            c = (char) (bytes[i] & 0xf);
            martrix[2 * i + 1] = (char) (c > 9 ? (c - 10 + 'A') : (c + '0'));
        }
        return new String(martrix);
    }

    // 空入口，不做任何事
    public static void main(String[] args) {
    }

}
