/*
 * Supplies both reader wrappers set up with the library under target/stubs, and writes small
 * seeded BMP images for the tests.
 */
package com.zenvozo.service;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/** The reader wrappers loaded with the stand-in built into target/stubs/, and test images. */
final class Fixtures {

    static final String READER = new File("target/stubs/libFpDev01.so").getAbsolutePath();

    /**
     * setInstance is called only when isInit reports true; otherwise the object from getInstance
     * is returned as it is.
     */
    static GfpVerifyWell_ICBC_WIN_Dev dev() {
        GfpVerifyWell_ICBC_WIN_Dev dev = GfpVerifyWell_ICBC_WIN_Dev.getInstance();
        if (dev.isInit()) {
            dev.setInstance(READER);
        }
        return dev;
    }

    static GfpVerifyWell_ICBC_WIN_Dev_B devB() {
        GfpVerifyWell_ICBC_WIN_Dev_B dev = GfpVerifyWell_ICBC_WIN_Dev_B.getInstance();
        if (dev.isInit()) {
            dev.setInstance(READER);
        }
        return dev;
    }

    /** A small BMP whose pixels depend on seed. */
    static File bmp(Path dir, int seed) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 256; i++) {
            // Pixels fill row by row, and the mask keeps 24 RGB bits, so seed 1 gives pixel 0 the
            // colour 104729 and each seed gives a different picture.
            image.setRGB(i % 16, i / 16, (i * 7919 + seed * 104729) & 0xFFFFFF);
        }
        // The seed in the name lets several images share one directory.
        File file = dir.resolve("finger" + seed + ".bmp").toFile();
        ImageIO.write(image, "bmp", file);
        return file;
    }
}
