/*
 * Drives the reader wrapper through open, version, device id, capture, template, feature, match
 * and close on the first image. It then uses the algorithm wrapper to enroll a template from all
 * three image files, verify the second image's feature against it and digest the first file. Each
 * result is printed, not checked.
 */
import com.zenvozo.service.GfpVerifyWell_ICBC_WIN_Dev_B;
import com.zenvozo.service.IFpAlgICBC;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HexFormat;

/**
 * Example caller: the reader stand-in (target/stubs/libFpDev01.so), then IFpAlgICBC on the library
 * that -Dfpalg.library names. Arguments: three BMP image files.
 */
public class FpExample {

    public static void main(String[] args) throws Exception {
        GfpVerifyWell_ICBC_WIN_Dev_B dev = GfpVerifyWell_ICBC_WIN_Dev_B.getInstance();
        // Only when isInit reports true is the wrapper pointed at the library under target/stubs,
        // by absolute path.
        if (dev.isInit()) {
            dev.setInstance(new File("target/stubs/libFpDev01.so").getAbsolutePath());
        }
        System.out.println("device open: " + dev.FPIDeviceInit());
        System.out.println("version: " + dev.FPIGetVersion().trim());
        System.out.println("device id: " + dev.FPIGetDeviceID().trim());
        String image = dev.FPIGetImage(args[0], "1");
        System.out.println("image: " + image.length() + " characters of base64#feature code");
        // Trimmed before FPIMatch, which receives it alongside the untrimmed feature.
        String template = dev.FPIGetTemplate(args[0], "1", "bmp").trim();
        String feature = dev.FPIGetFeature(1, args[0], null);
        System.out.println("match of template and feature: " + dev.FPIMatch(template, feature, 3));
        System.out.println("device closed: " + dev.FPIDeviceClose());

        IFpAlgICBC alg = new IFpAlgICBC();
        byte[][] images = new byte[3][];
        for (int i = 0; i < 3; i++) {
            images[i] = Files.readAllBytes(Paths.get(args[i]));
        }
        // Result slots as used here: 0 and 1 are a code and message, 2 is the template, and 3 is
        // its length as decimal text.
        String[] enrolled = alg.GetTemplateByImg(images[0], images[1], images[2]);
        System.out.println("template: " + enrolled[0] + " " + enrolled[1] + ", length " + enrolled[3]);
        // ISO-8859-1 turns each char of the returned string into one byte, so the bytes passed to
        // FpVerifyHex keep char values below 256.
        byte[] verify = alg.GetFeatureByImg(images[1])[2].getBytes("ISO-8859-1");
        String[] result = alg.FpVerifyHex(enrolled[2].getBytes("ISO-8859-1"), Integer.parseInt(enrolled[3]), verify, 0);
        System.out.println("verify feature of " + args[1] + ": " + result[0] + " " + result[1]);
        // SHA-1 output is 20 bytes, and cryptSHA1 writes it into this array.
        byte[] sha1 = new byte[20];
        alg.cryptSHA1(images[0], images[0].length, sha1);
        System.out.println("SHA-1 of " + args[0] + ": " + HexFormat.of().formatHex(sha1));
    }
}
