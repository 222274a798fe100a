/*
 * Wraps a native fingerprint-device library, loaded through JNA, in a process-wide singleton whose
 * methods always address device index 0. Each wrapper hands the native function fresh byte buffers
 * and turns them into strings or status results. A result code of 0 counts as success. The loaded
 * library proxy is the only state the methods share, so setInstance must run before any other
 * call. The key-setting methods first read the device id and pass it to the native function as the
 * device tip.
 */
package com.zenvozo.service;
import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * 维尔指纹设备，程序中只使用0 下标设备
 *
 */
public class GfpVerifyWell_ICBC_WIN_Dev_B {

	/**
	 * JNA binds each method to the exported function of the same name. A byte[] argument is a
	 * buffer that the native code fills, and a String argument is passed as a C string.
	 */
	public interface WeLib extends Library {
		int FPIDeviceInit(byte[] pCount);

		int FPIDeviceClose();

		int FPIGetVersion(byte[] vccode, byte[] verLen);

		int FPIGetDeviceInfo(int index, byte[] modelName, byte[] driverName, byte[] version, byte[] copyRightName, byte[] deviceFeatureCode);

		int FPIGetImage(int index, String filePath, String quality_version, byte[] imgCompression, byte[] imgLen, byte[] deviceFeatureCode, byte[] sensorStatus);

		int FPIGetDeviceID(int index, byte[] usbid);

		int FPIGetTemplateByImg(String imgPath, String quality_version, String fileType, byte[] featureBuf, byte[] featureLen);

		int FPIGetFeature(int index, int pos, String imgPath1, String imgPath2, byte[] file, byte[] retFeature);

		int FPIGetKeyInfo(int index, String usbid, int infoIndex, byte[] pubKey, byte[] PriKey);

		int FPIDeviceUpdate(int index, String updateFilePath);

		int FPIFpVerify(String ModelA, String ModelB, int secLevel);

		int FPIDeviceFormat(int index);

		int FPISetDMK(int handle, String devTip, String keyType, String MKey, String MACKey, String PINKey);

		int FPISetDFK(int handle, String devTip, String keyType, String DFKey, String DCKey);

		int FPISetWorkKey(int handle, String devTip, int keyType, String ffk, String ffckey, String encSingleKey, String encMac_Pin);
	}

	/**
	 * Declared volatile so the unsynchronized first check in getInstance cannot see a partly
	 * constructed object.
	 */
	private volatile static GfpVerifyWell_ICBC_WIN_Dev_B instance;

	/**
	 * Stays null until setInstance loads the library. Every wrapper dereferences it, so a call
	 * made before loading throws NullPointerException, or returns null/false where the wrapper
	 * catches Exception.
	 */
	private WeLib INSTANCE = null;
	private String dllName = "libFpDev01.dll";

	public void setInstance(String dllName) {
		// Loads the library under the name given here. Calling this again replaces the proxy for
		// all later calls.
		INSTANCE = Native.loadLibrary(dllName, WeLib.class);

	}

	/**
	 * Returns true while no library has been loaded yet.
	 */
	public boolean isInit() {
		return INSTANCE == null;
	}

	private GfpVerifyWell_ICBC_WIN_Dev_B() {

	}

	/**
	 * double check
	 */
	public static GfpVerifyWell_ICBC_WIN_Dev_B getInstance() {
		// The outer check skips locking once the singleton exists. The inner check stops two
		// threads that both saw null from each creating an instance.
		if (instance == null) {
			synchronized (GfpVerifyWell_ICBC_WIN_Dev_B.class) {
				if (instance == null) {
					instance = new GfpVerifyWell_ICBC_WIN_Dev_B();

				}

			}
		}
		return instance;
	}

	public int FPIMatch(String ModelA, String ModelB, int secLevel) {
		// Has no try block, and returns the native result code unchanged.
		return INSTANCE.FPIFpVerify(ModelA, ModelB, secLevel);
	}

	public int FPIDeviceFormat() {
		return INSTANCE.FPIDeviceFormat(0);
	}

	public int FPISetDMK(String MKey, String MACKey, String PINKey) {
		// The handle is always 0. The device tip is read from device index 0 on every call, is
		// null when that read fails, and is passed on as it is.
		int handle = 0;
		String devTip = FPIGetDeviceID();
		return INSTANCE.FPISetDMK(handle, devTip, "DMK", MKey, MACKey, PINKey);
	}

	public int FPISetDFK(String DFKey, String DCKey) {
		int handle = 0;
		String devTip = FPIGetDeviceID();
		return INSTANCE.FPISetDFK(handle, devTip, "DFK", DFKey, DCKey);
	}

	public int FPISetWorkKey(int keyType, String ffk, String ffckey, String encSingleKey, String encMac_Pin) {
		int handle = 0;
		String devTip = FPIGetDeviceID();
		return INSTANCE.FPISetWorkKey(handle, devTip, keyType, ffk, ffckey, encSingleKey, encMac_Pin);

	}

	/**
	 * 连接指纹设备
	 * 
	 */
	public boolean FPIDeviceInit() {
		// The device count written into this buffer is never read. Only the result code decides
		// the outcome, and an exception also yields false.
		byte[] pDevCount = new byte[4];
		try {
			int rc = INSTANCE.FPIDeviceInit(pDevCount);
			if (rc != 0) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			ex.getMessage();

		}
		return false;
	}

	/**
	 * 释放指纹设备
	 */
	public boolean FPIDeviceClose() {
		try {
			int rc = INSTANCE.FPIDeviceClose();
			if (rc != 0) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			ex.getMessage();
		}
		return false;
	}

	/**
	 * 获取指纹设备版本
	 */
	public String FPIGetVersion() {
		System.out.println("==============***======开始维尔指纹设备版本获取：");
		int rc = -1;
		String versionInfo = null;
		byte[] pDevCount = new byte[4];
		try {
			// Opens the device itself. The finally block calls FPIDeviceClose in every case,
			// including when the init call fails.
			if (INSTANCE.FPIDeviceInit(pDevCount) == 0) {
				byte[] pVersionInfo = new byte[513];
				byte[] pVersionInfoLen = new byte[4];
				try {
					rc = INSTANCE.FPIGetVersion(pVersionInfo, pVersionInfoLen);

					if (rc == 0) {
						// The string spans all 513 bytes because the length written to
						// pVersionInfoLen is not used, so unused bytes stay as NUL characters.
						versionInfo = new String(pVersionInfo);
					}
				} catch (Exception e) {
				}
			}
		} finally {
			INSTANCE.FPIDeviceClose();
		}
		return versionInfo;
	}

	/**
	 * 获取设备信息
	 */
	public String FPIGetDeviceInfo() {
		System.out.println("==============***======开始维尔指纹设备信息获取：");
		int rc = -1;
		String devInfo = null;
		byte[] firmwareVersion = new byte[120];
		byte[] modelName = new byte[120];
		byte[] driverName = new byte[120];
		byte[] deviceFeatureCode = new byte[100];
		byte[] copyRight = new byte[120];
		try {
			// Queries device index 0. Each buffer is converted in full, untrimmed.
			rc = INSTANCE.FPIGetDeviceInfo(0, modelName, driverName, firmwareVersion, copyRight, deviceFeatureCode);

			if (rc == 0) {
				// Fields are joined with "|" in the order the native call fills them: model, driver,
				// firmware version, copyright, device feature code.
				devInfo = new String(modelName) + "|" + new String(driverName) + "|"
						+ new String(firmwareVersion) + "|" + new String(copyRight) + "|" + new String(deviceFeatureCode);
			}
		} catch (Exception e) {
		}
		return devInfo;
	}

	/**
	 * 获取图像
	 * 
	 * @param imgPath1
	 * @param quality_version
	 */
	public String FPIGetImage(String imgPath1, String quality_version) {
		System.out.println("==============***======开始维尔获取图像：");
		int rc = -1;
		String imgInfo = null;
		// 未取到有效图像时一直重试，调用失败时返回null
		for (;;) {
			// Buffers are allocated again on every pass, so a rejected capture leaves no data
			// behind. The loop has no attempt limit.
			byte[] pImageBuff = new byte[125952];
			byte[] pImageBuffLen = new byte[4];
			byte[] deviceFeatureCode = new byte[100];
			byte[] sensorStatus = new byte[4];
			try {
				rc = INSTANCE.FPIGetImage(0, imgPath1, quality_version, pImageBuff, pImageBuffLen, deviceFeatureCode,
						sensorStatus);
				System.out.println("获取图像状态 :" + rc);
				System.out.println("获取图像valid :" + bytesToInt(sensorStatus, 0));

				// A capture counts only when both the return code and the little-endian int
				// written into sensorStatus are 0.
				if (rc == 0 && bytesToInt(sensorStatus, 0) == 0) {
					// The image buffer text and the feature code are both trimmed, then joined
					// with "#".
					imgInfo = new String(pImageBuff).trim() + "#" + new String(deviceFeatureCode).trim();
					return imgInfo;
				}
				// A zero result code with a nonzero sensor status falls through and captures
				// again.
				if (rc != 0) {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Reads four bytes little-endian, for example {0x01, 0x02, 0x00, 0x00} gives 1 | (2 << 8) =
	 * 513. Needs offset + 3 within the array, and a top byte of 0x80 or more gives a negative
	 * result.
	 */
	public static int bytesToInt(byte[] byteTemp, int offset) {
		int res = 0;
		res |= (0xFF & byteTemp[offset]);
		res |= ((0xFF & byteTemp[offset + 1]) << 8);
		res |= ((0xFF & byteTemp[offset + 2]) << 16);
		res |= ((0xFF & byteTemp[offset + 3]) << 24);
		return res;
	}

	/**
	 * 获取设备id
	 */
	public String FPIGetDeviceID() {
		System.out.println("==============***======开始维尔获取设备id：");
		int rc = -1;
		String devId = null;
		// All 50 bytes become the id string, so it keeps trailing NULs; this string is what the
		// key-setting methods pass as the device tip.
		byte[] devIdTemp = new byte[50];
		try {
			rc = INSTANCE.FPIGetDeviceID(0, devIdTemp);

			System.out.println("获取设备id状态 :" + rc);

			if (rc == 0) {
				devId = new String(devIdTemp);

			}
		} catch (Exception e) {
		}
		return devId;
	}

	/**
	 * 获取指纹模板
	 * 
	 * @param imgPath1
	 * @param quality_version
	 * @param fileType
	 */
	public String FPIGetTemplate(String imgPath1, String quality_version, String fileType) {
		System.out.println("==============***======开始维尔获取模板：");
		int rc = -1;
		String fpTemplate = null;
		try {

			// The template length output is ignored, and the whole 513-byte buffer is converted.
			byte[] pFPTemplate = new byte[513];
			byte[] pFPTemplateLen = new byte[4];

			rc = INSTANCE.FPIGetTemplateByImg(imgPath1, quality_version, fileType, pFPTemplate, pFPTemplateLen);
			System.out.println("获取特征模板 :" + rc);
			if (rc == 0) {
				fpTemplate = new String(pFPTemplate);
			}
		} catch (Exception e) {

		}
		return fpTemplate;
	}

	/**
	 * 获取指纹特征
	 * 
	 * @param pos
	 * @param imgPath1
	 * @param imgPath2
	 */
	public String FPIGetFeature(int pos, String imgPath1, String imgPath2) {
		System.out.println("==============***======开始维尔获取特征：");
		int rc = -1;
		String feature = null;
		try {
			byte[] pFpFeature = new byte[1024];
			byte[] deviceFeatureCode = new byte[100];
			// Following the interface order, the fifth argument (file) receives the device feature
			// code and the sixth (retFeature) receives the feature.
			rc = INSTANCE.FPIGetFeature(0, pos, imgPath1, imgPath2, deviceFeatureCode, pFpFeature);
			System.out.println("获取特征状态 :" + rc);
			if (rc == 0) {
				feature=new String(pFpFeature).trim() + "#" + new String(deviceFeatureCode).trim();
			}
		} catch (Exception e) {
		}
		return feature;
	}

	/**
	 * 获取设备密钥
	 * 
	 * @param Ffk_type
	 */
	public String FPIGetKeyInfo(int Ffk_type) {
		System.out.println("==============***======开始维尔获取密钥：");
		int rc = -1;		
		String ret = null;
		byte[] szDevTip = new byte[100];
		byte[] FfkCheck= new byte[100];  //密钥校验值
		byte[] ffk= new byte[100];  //密钥密文
		try {
			// Reads the id into its own 100-byte buffer, so the tip passed below is a
			// 100-character string that includes any trailing NULs.
			rc = INSTANCE.FPIGetDeviceID(0, szDevTip);			
			if (rc != 0) {
				return ret;
			}				
			rc = INSTANCE.FPIGetKeyInfo(0, new String(szDevTip), Ffk_type, ffk, FfkCheck);
				System.out.println("获取密钥状态 :" + rc);
			
			if (rc == 0) {
				// The key ciphertext and its check value are joined with "|" without trimming.
				ret = new String(ffk)+"|"+new String(FfkCheck);
			}
		} catch (Exception e1) {
		}		
		return ret;
	}	

	/**
	 * 指纹设备固件升级
	 * 
	 * @param strFPFirmwareFilePath
	 */
	public int FPIDeviceUpdate(String strFPFirmwareFilePath) {
		System.out.println("==============***======开始维尔设备升级：");
		// The -2 is always overwritten: the caller gets either the native code or -1 when a Java
		// exception occurs.
		int rc = -2;
		try {
			rc = INSTANCE.FPIDeviceUpdate(0, strFPFirmwareFilePath);
		} catch (Exception e) {
			rc = -1;
		}
		return rc;
	}

}
