/*
 * Tests the algorithm wrapper: enrolling a template from three images, image features, and
 * verifying a feature against one template, a list of templates or a template string. It also
 * checks the DES, triple DES, MAC and SHA-1 helpers against the JDK's Cipher and MessageDigest.
 * Templates and features come back as strings inside String arrays whose slot 0 is a status code,
 * "0" on success, and are turned into bytes with ISO-8859-1.
 */
package com.zenvozo.service;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IFpAlgICBCTest {

    /**
     * A 16-byte double-length key; its first and second 8-byte halves are used as separate DES
     * keys below.
     */
    private static final byte[] KEY = HexFormat.of().parseHex("0123456789ABCDEFFEDCBA9876543210");

    private final IFpAlgICBC alg = new IFpAlgICBC();

    @TempDir
    Path dir;

    private byte[] image(int seed) throws Exception {
        return Files.readAllBytes(Fixtures.bmp(dir, seed).toPath());
    }

    /**
     * Enrolls seeds first, first+1 and first+2, so template(1) covers images 1 to 3; the reported
     * length must be 120.
     */
    private byte[] template(int first) throws Exception {
        String[] result = alg.GetTemplateByImg(image(first), image(first + 1), image(first + 2));
        assertEquals("0", result[0]);
        assertEquals("120", result[3]);
        return result[2].getBytes(StandardCharsets.ISO_8859_1);
    }

    private byte[] feature(int seed) throws Exception {
        return alg.GetFeatureByImg(image(seed))[2].getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * ECB without padding, so data must be a whole number of 8-byte blocks; transformation names
     * both the cipher and the key algorithm.
     */
    private static byte[] des(String transformation, byte[] key, int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation + "/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, transformation));
        return cipher.doFinal(data);
    }

    @Test
    void featureOfAnImageIsItsDigest() throws Exception {
        byte[] image = image(1);
        String[] result = alg.GetFeatureByImg(image);
        assertEquals("0", result[0]);
        // Slot 3 is 40, the hex length of a 20-byte SHA-1; slot 2 is 513 characters, starting with
        // that hex digest and a NUL.
        assertEquals("40", result[3]);
        assertEquals(513, result[2].length());
        String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(image));
        assertTrue(result[2].startsWith(digest + "\0"));
    }

    @Test
    void templateOfANonImageFails() throws Exception {
        // A non-image among the three yields just two slots: code 1 and the failure message.
        String[] result = alg.GetTemplateByImg(image(1), "not an image".getBytes(), image(2));
        assertEquals(2, result.length);
        assertEquals("1", result[0]);
        assertEquals("操作失败", result[1]);
    }

    @Test
    void verifyHexFindsAFeatureEnrolledInTheTemplate() throws Exception {
        byte[] template = template(1);
        assertArrayEquals(new String[] {"0", "比对成功"}, alg.FpVerifyHex(template, template.length, feature(2), 0));
        // Image 4 is not among the images enrolled in template(1), so verification reports the
        // failure message.
        assertEquals("比对失败", alg.FpVerifyHex(template, template.length, feature(4), 0)[1]);
    }

    @Test
    void verifyHexListSearchesEveryTemplate() throws Exception {
        byte[] first = template(1);
        // Two templates laid end to end: copyOf pads to double length, then template(5) fills the
        // second half, which requires both to have the same length.
        byte[] list = Arrays.copyOf(first, first.length * 2);
        System.arraycopy(template(5), 0, list, first.length, first.length);
        // Feature 6 was enrolled in the second template (images 5 to 7), so the list search
        // succeeds; feature 4 is in neither template.
        assertEquals("0", alg.FpVerifyHexList(list, list.length, feature(6), 0)[0]);
        assertNotEquals("0", alg.FpVerifyHexList(list, list.length, feature(4), 0)[0]);
    }

    @Test
    void verifyMatchesStrings() throws Exception {
        // trim removes the NUL padding, since it strips every character up to and including space.
        String template = new String(template(1), StandardCharsets.ISO_8859_1).trim();
        String feature = new String(feature(3), StandardCharsets.ISO_8859_1).trim();
        assertEquals("0", alg.FpVerify(template, feature, 0)[0]);
        String other = new String(feature(4), StandardCharsets.ISO_8859_1).trim();
        assertEquals("比对失败", alg.FpVerify(template, other, 0)[1]);
    }

    @Test
    void des3EncryptsAndDecryptsInEcb() throws Exception {
        byte[] data = "sixteen byte msg".getBytes(StandardCharsets.US_ASCII);
        // Builds the 24-byte K1 K2 K1 key the JDK needs: copyOf pads with zeros, then the first 8
        // bytes fill bytes 16 to 23.
        byte[] key24 = Arrays.copyOf(KEY, 24);
        System.arraycopy(KEY, 0, key24, 16, 8);
        // As checked here, a first argument of 0 encrypts and 1 decrypts; a second argument of 2
        // uses the 16-byte key as triple DES, and 1 uses single DES with an 8-byte key.
        byte[] cipher = alg.cryptDes3(0, 2, 0, KEY, data);
        assertArrayEquals(des("DESede", key24, Cipher.ENCRYPT_MODE, data), cipher);
        assertArrayEquals(data, alg.cryptDes3(1, 2, 0, KEY, cipher));

        byte[] key8 = Arrays.copyOf(KEY, 8);
        assertArrayEquals(des("DES", key8, Cipher.ENCRYPT_MODE, data), alg.cryptDes3(0, 1, 0, key8, data));

        // 13 bytes is not a multiple of 8, so the result is null.
        assertNull(alg.cryptDes3(0, 2, 0, KEY, new byte[13]));
    }

    @Test
    void macIsAnsiX919() throws Exception {
        byte[] header = "header of eleven".getBytes(StandardCharsets.US_ASCII);
        byte[] init = HexFormat.of().parseHex("1122334455667788");
        byte[] mac = new byte[8];
        int[] length = new int[2];
        // Only the first 11 header bytes are MACed, and length[0] reports the 8-byte MAC.
        assertEquals(0, alg.cryptMAC(header, init, KEY, 11, mac, length));
        assertEquals(8, length[0]);

        Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding");
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, 0, 8, "DES"), new IvParameterSpec(init));
        // Reference value: the 11 bytes are padded with 5 zeros into two blocks, then run through
        // DES-CBC with the left key half and init as IV.
        byte[] chain = cbc.doFinal(Arrays.copyOf(Arrays.copyOf(header, 11), 16));
        byte[] last = Arrays.copyOfRange(chain, 8, 16);
        // The last CBC block is decrypted with the right half and encrypted again with the left
        // half, the ANSI X9.19 retail MAC finish.
        last = des("DES", Arrays.copyOfRange(KEY, 8, 16), Cipher.DECRYPT_MODE, last);
        assertArrayEquals(des("DES", Arrays.copyOf(KEY, 8), Cipher.ENCRYPT_MODE, last), mac);
    }

    @Test
    void sha1DigestsTheGivenLength() throws Exception {
        byte[] input = "fingerprint data".getBytes(StandardCharsets.US_ASCII);
        byte[] sha1 = new byte[20];
        // A length of 11 digests just the bytes of "fingerprint", not the whole input.
        assertEquals(0, alg.cryptSHA1(input, 11, sha1));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOf(input, 11)), sha1);
    }
}
