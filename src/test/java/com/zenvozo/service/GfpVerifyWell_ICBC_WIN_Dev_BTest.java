/*
 * Tests the _B reader wrapper, which reports status as int codes with 0 for success and returns
 * padded text fields. It covers open and close, firmware update, device id, capture with its
 * feature code, matching, and key loading and formatting.
 */
package com.zenvozo.service;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GfpVerifyWell_ICBC_WIN_Dev_BTest {

    private final GfpVerifyWell_ICBC_WIN_Dev_B dev = Fixtures.devB();

    @TempDir
    Path dir;

    /**
     * Strips NUL characters, which pad the device info and key info fields this wrapper returns,
     * before splitting or comparing.
     */
    private static String text(String field) {
        return field.replace("\0", "");
    }

    @Test
    void opensAndClosesTheDevice() {
        assertTrue(dev.FPIDeviceInit());
        assertTrue(dev.FPIDeviceClose());
    }

    @Test
    void firmwareUpdateChangesVersionAndDeviceInfo() throws Exception {
        Path firmware = dir.resolve("fw.bin");
        String version = "B-" + System.nanoTime();
        // A \r\n line ending must also end the version line.
        Files.writeString(firmware, version + "\r\nimage");
        assertEquals(0, dev.FPIDeviceUpdate(firmware.toString()));
        // The version comes back padded, so it is trimmed before comparing.
        assertEquals(version, dev.FPIGetVersion().trim());

        String[] info = text(dev.FPIGetDeviceInfo()).split("\\|");
        assertEquals(5, info.length);
        assertEquals(version, info[2]);

        // Any nonzero code means failure, and a missing file must give one.
        assertNotEquals(0, dev.FPIDeviceUpdate(dir.resolve("missing.bin").toString()));
    }

    @Test
    void readsTheDeviceId() {
        // The id is 12 characters once trimmed.
        assertEquals(12, dev.FPIGetDeviceID().trim().length());
    }

    @Test
    void captureGivesTheImageAndTheDeviceFeatureCode() throws Exception {
        File image = Fixtures.bmp(dir, 3);
        // Capture returns the base64 of the file, then a #, then a feature code of at least 29
        // characters.
        String[] parts = dev.FPIGetImage(image.getPath(), "1").split("#");
        assertArrayEquals(Files.readAllBytes(image.toPath()), Base64.getDecoder().decode(parts[0]));
        assertTrue(parts[1].length() >= 29);

        Path tooLarge = Files.write(dir.resolve("large.bmp"), new byte[100000]);
        assertNull(CompletableFuture.supplyAsync(() -> dev.FPIGetImage(tooLarge.toString(), "1")).get(10, TimeUnit.SECONDS));
    }

    @Test
    void matchesTemplateAndFeatureOfTheSameImageOnly() throws Exception {
        String one = Fixtures.bmp(dir, 4).getPath();
        String two = Fixtures.bmp(dir, 5).getPath();
        String feature = dev.FPIGetFeature(1, one, null);
        assertEquals(0, dev.FPIMatch(dev.FPIGetTemplate(one, "1", "bmp"), feature, 3));
        // A template from a different seed's image must not match the same feature.
        assertNotEquals(0, dev.FPIMatch(dev.FPIGetTemplate(two, "1", "bmp"), feature, 3));

        assertNull(dev.FPIGetTemplate(dir.resolve("missing.bmp").toString(), "1", "bmp"));
        assertNull(dev.FPIGetFeature(1, dir.resolve("missing.bmp").toString(), null));
    }

    @Test
    void loadsKeysThenFormatClearsThem() {
        assertEquals(0, dev.FPISetDMK("MKEY", "MACKEY", "PINKEY"));
        assertEquals(0, dev.FPISetDFK("DFKEY", "DCKEY"));
        assertEquals(0, dev.FPISetWorkKey(3, "FFK3", "CHECK3", "single", "macpin"));
        // Slot 100 holds the master and MAC keys, 101 the PIN key with an empty second field, 102
        // the DFK pair, and numbered slots hold the work key and its check value.
        assertEquals("MKEY|MACKEY", text(dev.FPIGetKeyInfo(100)));
        assertEquals("PINKEY|", text(dev.FPIGetKeyInfo(101)));
        assertEquals("DFKEY|DCKEY", text(dev.FPIGetKeyInfo(102)));
        assertEquals("FFK3|CHECK3", text(dev.FPIGetKeyInfo(3)));

        // Formatting clears slots 3 and 100, so reading them returns null.
        assertEquals(0, dev.FPIDeviceFormat());
        assertNull(dev.FPIGetKeyInfo(3));
        assertNull(dev.FPIGetKeyInfo(100));
    }
}
