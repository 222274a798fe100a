/*
 * Tests the boolean-returning reader wrapper against the library: open and close, firmware update,
 * device id, a capture that waits for its file, template and feature extraction, and key reads.
 * Some checks go through the _B wrapper as well, so both wrappers must see the same library state,
 * such as a work key stored by one and read by the other.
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

class GfpVerifyWell_ICBC_WIN_DevTest {

    private final GfpVerifyWell_ICBC_WIN_Dev dev = Fixtures.dev();

    @TempDir
    Path dir;

    @Test
    void opensAndClosesTheDevice() {
        assertTrue(dev.FPIDeviceInit());
        assertTrue(dev.FPIDeviceClose());
    }

    @Test
    void firmwareUpdateChangesVersionAndDeviceInfo() throws Exception {
        Path firmware = dir.resolve("fw.bin");
        // nanoTime makes the version unique, so a match shows this update set it rather than an
        // earlier run.
        String version = "FW-" + System.nanoTime();
        // The version is the firmware file's first line, ended here by \n.
        Files.writeString(firmware, version + "\nimage");
        assertTrue(dev.FPIDeviceUpdate(firmware.toString()));
        assertEquals(version, dev.FPIGetVersion());

        // Device info has five pipe-separated fields: the third is the new version and the fifth
        // is 29 characters long.
        String[] info = dev.FPIGetDeviceInfo().split("\\|");
        assertEquals(5, info.length);
        assertEquals(version, info[2]);
        assertEquals(29, info[4].length());

        assertFalse(dev.FPIDeviceUpdate(dir.resolve("missing.bin").toString()));
    }

    @Test
    void readsTheTwelveCharacterDeviceId() {
        assertEquals(Fixtures.devB().FPIGetDeviceID().trim(), dev.FPIGetDeviceID());
        assertEquals(12, dev.FPIGetDeviceID().length());
    }

    @Test
    void captureWaitsForTheFingerThenGivesTheImageInBase64() throws Exception {
        File image = Fixtures.bmp(dir, 1);
        byte[] bytes = Files.readAllBytes(image.toPath());
        File later = dir.resolve("later.bmp").toFile();
        // later.bmp does not exist yet, and capture runs on another thread so the test can show
        // that it blocks.
        CompletableFuture<String> capture = CompletableFuture.supplyAsync(() -> dev.FPIGetImage(later.getPath(), "1"));
        Thread.sleep(300);
        // After 300 ms without the file the call must still be waiting; writing the file then lets
        // capture finish within 10 seconds.
        assertFalse(capture.isDone());
        Files.write(later.toPath(), bytes);
        // This wrapper returns only the base64 of the file bytes, with no # feature part.
        assertArrayEquals(bytes, Base64.getDecoder().decode(capture.get(10, TimeUnit.SECONDS)));

        // 100000 zero bytes must give null within 10 seconds rather than hang.
        Path tooLarge = Files.write(dir.resolve("large.bmp"), new byte[100000]);
        assertNull(CompletableFuture.supplyAsync(() -> dev.FPIGetImage(tooLarge.toString(), "1")).get(10, TimeUnit.SECONDS));
    }

    @Test
    void templateAndFeatureOfOneImageMatch() throws Exception {
        String image = Fixtures.bmp(dir, 2).getPath();
        String template = dev.FPIGetTemplate(image, "1", "bmp");
        String feature = dev.FPIGetFeature(1, image, null);
        // A template and feature from this wrapper match (code 0) under the _B wrapper's FPIMatch.
        assertEquals(0, Fixtures.devB().FPIMatch(template, feature, 3));

        String missing = dir.resolve("missing.bmp").toString();
        assertNull(dev.FPIGetTemplate(missing, "1", "bmp"));
        assertNull(dev.FPIGetFeature(1, missing, null));
    }

    @Test
    void readsAStoredWorkKey() {
        assertEquals(0, Fixtures.devB().FPISetWorkKey(7, "FFK7", "CHECK7", "single", "macpin"));
        assertEquals("FFK7|CHECK7", dev.FPIGetKeyInfo(7));
        // Slot 8 was never set, so it reads as null.
        assertNull(dev.FPIGetKeyInfo(8));
    }
}
