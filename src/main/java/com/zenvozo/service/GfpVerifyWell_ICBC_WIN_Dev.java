/*
 * Wraps a native fingerprint-device library, bound through JNA, as Java methods that return
 * booleans or strings. One shared instance is created lazily by getInstance. setInstance must load
 * the library before any device method runs, because every method calls through INSTANCE. Each
 * method allocates native buffers, calls the native function for device index 0, and reads a
 * NUL-terminated string only when the return code is 0. It frees the buffers in finally.
 * FPIGetVersion and FPIDeviceUpdate open and close the device themselves, while the other methods
 * make no init or close call of their own.
 */
package com.zenvozo.service;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public class GfpVerifyWell_ICBC_WIN_Dev {

    /**
     * The native exports are bound by method name. Pointer parameters are buffers the caller
     * allocates and the native code fills, and IntByReference parameters receive counts, lengths
     * or status values.
     */
    public interface WeLib extends Library {
        int FPIDeviceInit(IntByReference pCount);

        int FPIDeviceClose();

        int FPIGetVersion(Pointer vccode, IntByReference verLen);

        int FPIGetDeviceInfo(int index, Pointer modelName, Pointer driverName, Pointer version, Pointer copyRightName, Pointer deviceFeatureCode);

        int FPIGetFeature(int index, int pos, final String imgPath1, final String imgPath2, Pointer file, Pointer retFeature);

        int FPIGetKeyInfo(int index, String usbid, int infoIndex, Pointer pubKey, Pointer PriKey);

        int FPIGetDeviceID(int index, Pointer usbid);

        int FPIGetImage(int index, final String filePath, final String quality_version, Pointer imgCompression, IntByReference imgLen, Pointer deviceFeatureCode, IntByReference sensorStatus);

        int FPIDeviceUpdate(int index, final String updateFilePath);

        int FPIGetTemplateByImg(final String imgPath, final String quality_version, final String fileType, Pointer featureBuf, IntByReference featureLen);
    }

    /**
     * Volatile so that the double-checked lock in getInstance hands other threads a fully
     * constructed object.
     */
    private volatile static GfpVerifyWell_ICBC_WIN_Dev instance;

    /**
     * Stays null until setInstance runs, and every device method dereferences it.
     */
    private WeLib INSTANCE = null;

    private String dllName = "libFpDev01.dll";

    /**
     * Calling this again replaces the library proxy for every user of the shared instance.
     */
    public void setInstance(String dllName) {
        INSTANCE = Native.loadLibrary(dllName, WeLib.class);
    }

    /**
     * Returns true while no library has been loaded, that is, before setInstance has completed.
     */
    public boolean isInit() {
        return INSTANCE == null;
    }

    private GfpVerifyWell_ICBC_WIN_Dev() {

    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an object.
     */
    public static GfpVerifyWell_ICBC_WIN_Dev getInstance() {
        if (instance == null) {
            synchronized (GfpVerifyWell_ICBC_WIN_Dev.class) {
                if (instance == null) {
                    instance = new GfpVerifyWell_ICBC_WIN_Dev();
                }
            }
        }

        return instance;
    }

    /**
     * 设备初始化，打开设备
     *
     * @return 是否成功
     */
    public boolean FPIDeviceInit() {
        boolean ret = false;
        IntByReference lpDevCount = new IntByReference();
        try {
            // The device count written into lpDevCount is not read. Only return code 0 counts as
            // success, and a caught exception leaves false.
            int resultCode = INSTANCE.FPIDeviceInit(lpDevCount);
            if (resultCode == 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return ret;
    }

    /**
     * 关闭设备
     *
     * @return 是否成功
     */
    public boolean FPIDeviceClose() {
        boolean ret = false;
        try {
            // Any nonzero code or a caught exception yields false.
            int resultCode = INSTANCE.FPIDeviceClose();
            if (resultCode == 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return ret;
    }

    /**
     * 获取版本号
     *
     * @return 版本号
     */
    public String FPIGetVersion() {
        System.out.println("==============***======开始维尔指纹设备版本获取：");
        String versionStr = null;
        IntByReference lpDevCount = new IntByReference();
        try {
            // Opens the device itself. The outer finally calls FPIDeviceClose whether init
            // succeeded, failed or threw, and an exception from init propagates after that close.
            int resultCode = INSTANCE.FPIDeviceInit(lpDevCount);
            if (resultCode == 0) {

                // 513 bytes for the version text. The string is read up to its first NUL, and
                // verLen is not consulted.
                Pointer versionC = new Memory(513);
                IntByReference verLen = new IntByReference();

                try {
                    int result = INSTANCE.FPIGetVersion(versionC, verLen);
                    if (result == 0) {
                        versionStr = versionC.getString(0);
                    }

                } catch (Exception e) {
                } finally {
                    // The buffer is freed explicitly and its stored address is then set to 0.
                    Native.free(Pointer.nativeValue(versionC));
                    Pointer.nativeValue(versionC, 0);
                }
            }

        } finally {
            INSTANCE.FPIDeviceClose();
        }
        return versionStr;
    }


    /**
     * 获取设备信息
     *
     * @return 设备型号|驱动程序名|固件版本|版权信息|设备特性码
     */
    public String FPIGetDeviceInfo() {
        System.out.println("==============***======开始维尔指纹设备信息获取：");
        String deviceInfo = null;
        //设备特性码
        Pointer deviceFeatureCodeC = new Memory(100);
        Pointer ModelNameC = new Memory(120);
        Pointer DriverNameC = new Memory(120);
        //第三个
        Pointer FirmwareVersionC = new Memory(120);
        //第四个
        Pointer CopyRightC = new Memory(120);
        try {
            int resultCode = INSTANCE.FPIGetDeviceInfo(0, ModelNameC, DriverNameC, FirmwareVersionC, CopyRightC, deviceFeatureCodeC);
            if (resultCode == 0) {
                // The result joins five fields with '|' and keeps only the first 29 characters of
                // the feature code. A feature code shorter than 29 characters makes substring
                // throw, and the catch leaves null.
                deviceInfo = ModelNameC.getString(0) + "|" + DriverNameC.getString(0) + "|" + FirmwareVersionC.getString(0)
                        + "|" + CopyRightC.getString(0) + "|" + deviceFeatureCodeC.getString(0).substring(0, 29);
            }
        } catch (Exception e) {

        } finally {
            Native.free(Pointer.nativeValue(deviceFeatureCodeC));
            Pointer.nativeValue(deviceFeatureCodeC, 0);
            Native.free(Pointer.nativeValue(ModelNameC));
            Pointer.nativeValue(ModelNameC, 0);
            Native.free(Pointer.nativeValue(DriverNameC));
            Pointer.nativeValue(DriverNameC, 0);
            Native.free(Pointer.nativeValue(FirmwareVersionC));
            Pointer.nativeValue(FirmwareVersionC, 0);
            Native.free(Pointer.nativeValue(CopyRightC));
            Pointer.nativeValue(CopyRightC, 0);
        }
        return deviceInfo;
    }


    /**
     * 获取图像，图像无效时重试直到成功
     *
     * @return wlt图片 base64，调用失败时为null
     */
    public String FPIGetImage(String imgPath1, String quality_version) {
        System.out.println("==============***======开始维尔获取图像：");
        String wltBase64 = null;

        // Retries with no limit or delay while the call returns 0 but the sensor status does not;
        // a nonzero return code or an exception ends the loop with null.
        while (true) {

            // New buffers are allocated on each pass. The finally block frees them at the end of
            // the same pass, including passes that leave through break, because finally runs
            // before the loop exits.
            Pointer wltBytes = new Memory(125952);

            IntByReference wltLen = new IntByReference();
            Memory deviceFeatureCode = new Memory(100);
            IntByReference sensorStatus = new IntByReference();
            try {
                // imgPath1 is passed as the native filePath argument. The image text is read from
                // the 125952-byte buffer up to its first NUL, and wltLen is not consulted.
                int resultCode = INSTANCE.FPIGetImage(0, imgPath1, quality_version, wltBytes, wltLen, deviceFeatureCode, sensorStatus);
                System.out.println("获取图像状态 :" + resultCode);
                // Both the return code and the sensor status must be 0. Return code 0 with a
                // nonzero status falls through and loops again.
                if (resultCode == 0 && sensorStatus.getValue() == 0) {
                    wltBase64 = wltBytes.getString(0);
                    break;
                }
                if (resultCode != 0) {
                    break;
                }
            } catch (Exception e) {
                break;
            } finally {
                Native.free(Pointer.nativeValue(wltBytes));
                Pointer.nativeValue(wltBytes, 0);
                Native.free(Pointer.nativeValue(deviceFeatureCode));
                Pointer.nativeValue(deviceFeatureCode, 0);
            }
        }
        return wltBase64;
    }

    /**
     * 获取设备ID
     *
     * @return 设备id
     */
    public String FPIGetDeviceID() {
        System.out.println("==============***======开始维尔获取设备id：");
        String deviceId = null;
        Pointer usbid = new Memory(50);
        try {
            // Uses device index 0 and makes no init call of its own.
            int resultCode = INSTANCE.FPIGetDeviceID(0, usbid);
            System.out.println("获取设备id状态 :" + resultCode);
            if (resultCode == 0) {
                // The buffer holds 50 bytes and the ID is cut to 12 characters. A shorter string
                // makes substring throw, the exception is caught, and the method returns null.
                deviceId = usbid.getString(0).substring(0, 12);
            }

        } catch (Exception e) {
        } finally {
            Native.free(Pointer.nativeValue(usbid));
            Pointer.nativeValue(usbid, 0);
        }
        return deviceId;
    }

    /**
     * 将指纹图像转换为特征模板
     *
     * @return feature模板 base64
     */
    public String FPIGetTemplate(String imgPath1, String quality_version, String fileType) {
        System.out.println("==============***======开始维尔获取模板：");
        String templateBase64 = null;
        // The template is read from a 513-byte buffer up to its first NUL, and templateLen is not
        // read.
        Pointer templateBytes = new Memory(513);
        IntByReference templateLen = new IntByReference();
        try {
            // Converts an image file to a template without touching device state. A nonzero code
            // or a caught exception returns null.
            int resultCode = INSTANCE.FPIGetTemplateByImg(imgPath1, quality_version, fileType, templateBytes, templateLen);
            System.out.println("获取特征模板 :" + resultCode);
            if (resultCode == 0) {
                templateBase64 = templateBytes.getString(0);
            }
        } catch (Exception e) {
        } finally {
            Native.free(Pointer.nativeValue(templateBytes));
            Pointer.nativeValue(templateBytes, 0);
        }
        return templateBase64;
    }

    /**
     * 获取特征
     *
     * @return feature特征数据 base64
     */
    public String FPIGetFeature(int pos, String imgPath1, String imgPath2) {
        System.out.println("==============***======开始维尔获取特征：");
        String featureBase64 = null;
        Pointer featureBytes = new Memory(512);
        // 100 bytes for the feature code and 512 for the feature text.
        Memory deviceFeatureCode = new Memory(100);
        try {
            // deviceFeatureCode fills the interface's file parameter and featureBytes fills
            // retFeature, so the feature string is read from the second buffer.
            int resultCode = INSTANCE.FPIGetFeature(0, pos, imgPath1, imgPath2, deviceFeatureCode, featureBytes);
            System.out.println("获取特征状态 :" + resultCode);
            if (resultCode == 0) {
                featureBase64 = featureBytes.getString(0);
            }
        } catch (Exception e) {

        } finally {
            Native.free(Pointer.nativeValue(featureBytes));
            Pointer.nativeValue(featureBytes, 0);

            Native.free(Pointer.nativeValue(deviceFeatureCode));
            Pointer.nativeValue(deviceFeatureCode, 0);
        }
        return featureBase64;
    }

    /**
     * 读取公私钥
     *
     * @return 公钥|私钥
     */
    public String FPIGetKeyInfo(int keyInfo) {
        System.out.println("==============***======开始维尔获取密钥：");
        String keyInfoBase64 = null;
        // Three 100-byte buffers: the device ID, the public key and the private key.
        Pointer usbId = new Memory(100);
        Pointer pubKey = new Memory(100);
        Pointer priKey = new Memory(100);
        try {


            // The device ID is read first because the key call needs it. If this call fails, the
            // key call is skipped and null is returned.
            int idResultCode = INSTANCE.FPIGetDeviceID(0, usbId);
            if (idResultCode == 0) {
                // Passes the first 12 characters of the ID, the same cut used by FPIGetDeviceID,
                // with keyInfo as the native infoIndex. An ID shorter than 12 characters throws,
                // and the catch leaves null.
                int resultCode = INSTANCE.FPIGetKeyInfo(0, usbId.getString(0).substring(0, 12), keyInfo, pubKey, priKey);
                System.out.println("获取密钥状态 :" + resultCode);
                if (resultCode == 0) {
                    // The result has the form "public|private", and each part is read up to its
                    // first NUL.
                    keyInfoBase64 = pubKey.getString(0) + "|" + priKey.getString(0);
                }
            }
        } catch (Exception e) {

        } finally {
            Native.free(Pointer.nativeValue(pubKey));
            Pointer.nativeValue(pubKey, 0);
            Native.free(Pointer.nativeValue(priKey));
            Pointer.nativeValue(priKey, 0);
            Native.free(Pointer.nativeValue(usbId));
            Pointer.nativeValue(usbId, 0);
        }
        return keyInfoBase64;
    }

    /**
     * 设备固件升级接口
     *
     * @return 是否升级成功
     */
    public boolean FPIDeviceUpdate(String updatePath) {
        System.out.println("==============***======开始维尔设备升级：");
        boolean ret = false;
        IntByReference lpDevCount = new IntByReference();
        try {
            // The device is opened before the update and closed in finally. An exception from init
            // propagates after the close attempt.
            int resultCode = INSTANCE.FPIDeviceInit(lpDevCount);
            if (resultCode == 0) {
                try {
                    // Firmware update on device index 0. An exception here is swallowed and the
                    // method returns false.
                    int updateResult = INSTANCE.FPIDeviceUpdate(0, updatePath);
                    if (updateResult == 0) {
                        ret = true;
                    }
                } catch (Exception e) {
                }

            }
        } finally {
            INSTANCE.FPIDeviceClose();
        }
        return ret;
    }

}
