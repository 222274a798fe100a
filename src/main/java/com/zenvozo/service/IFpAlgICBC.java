/*
 * Wraps a native fingerprint and crypto library, loaded through JNA, in plain Java methods. The
 * library path comes from the "fpalg.library" system property, or a built-in default, when
 * INSTANCE is first touched. Each wrapper forwards its buffers to the matching native function and
 * catches any Throwable, so a load failure or native error never escapes. Verify and image methods
 * report through a String array. The crypto methods return null or -1 and record the exception
 * text in ErrInfo.
 */
package com.zenvozo.service;

import com.sun.jna.Library;
import com.sun.jna.Native;

public class IFpAlgICBC {
   /**
    * Each method is bound by name to a native export; argument order and types must match the
    * native signatures exactly.
    */
   public interface FPAlgInst extends Library {
       public static final FPAlgInst INSTANCE = Native.loadLibrary(strAlgFile, FPAlgInst.class);
       public int FPIFpVerifyHex(byte[]RegBuf, byte[]verBuf, int flag);
       public int FPIFpVerifyHexList(byte[]RegBuf, int RegBufLen, byte[]verBuf,int flag);
       public int FPIFpSearch(byte[]bFPAry, int iFPCount, byte[]bFPBuf, int flag);
       public int FPIFpVerify(byte[]RegBuf, byte[]verBuf, int flag);
       public int FPIGetFeatureByImg(byte[]TXGImg, byte[]TXGFpFeat, int[]TXGFpFeatLen);
       public int FPIGetTemplateByImg(byte[]FPImg1, byte[]FPImg2, byte[]FPImg3, byte[]FpTemplate, int[]TemplateLen);
       public int FPICryptDes3(int CryptType, int TriptDes1Key2, int DataType, byte[]KeyVal, byte[]SrcData, int SrcDataLen, byte[]DstData, int[]DstDataLen);
       public int FPICryptWSQ(int ScreenWidth, int ScreenHeight, byte[]pDataBuf, int Datalen, byte[]WSQBuf, int[]WSQLen);
       public int FPICryptMAC(byte[]Cmd, byte[]Par, byte[]Key, int iSDK, byte[]iv, int[]ivLen);
       public int FPICryptSHA1(byte[]DataBuf, int Datalen, byte[]SHA1Digest);
       }
   
    /**
     * Set only by the three crypt wrappers when they catch an exception; the verify and image
     * methods report errors in their returned arrays instead.
     */
    private String ErrInfo;
    /**
     * Static, so it is initialised when the outer class loads, before INSTANCE's initialiser reads
     * it.
     */
    private static String strAlgFile = System.getProperty("fpalg.library", "F:/测试/中国工行/java_demo/TestJni/libFpAlg01_x64_1.dll");

      public String getErrInfo() {
        return ErrInfo;
    }

    public void setErrInfo(String errInfo) {
        ErrInfo = errInfo;
    }
    
    
    /**
     * Returns {code, message}: result[0] is the native return code as text, or "-1" when an
     * exception was caught. A native -1 and an exception therefore look alike in result[0]; only
     * result[1] tells them apart.
     */
    public String[] FpVerifyHex(byte[] psRegBuf, int psRegLen, byte[] psBinVer, int iSDK){
        String result[] = new String[2];
       
        int iVerifyResult = -1;
        result[0] = "-1";
        result[1] = "";
        try{
            iVerifyResult = FPAlgInst.INSTANCE.FPIFpVerifyHex(psRegBuf, psBinVer, iSDK);
            if (iVerifyResult == 0) {
                result[0] = Integer.toString(iVerifyResult);
                result[1] = "比对成功";
                return result;
                
                
            } else {
                result[0] = Integer.toString(iVerifyResult);
                result[1] = "比对失败";
                return result;
                
                
            }
        } catch (Throwable ex) {

            result[0] = "-1";
            result[1] = ex.toString();
            return result;
        }
   
        
    }
    
    /**
     * Same {code, message} convention as FpVerifyHex, with RegBufLen passed on to let the native
     * side walk a list of registered templates.
     */
    public String[] FpVerifyHexList(byte[] RegBufMoBan, int RegBufLen, byte[] VerBufDong, int flag){
        String result[] = new String[2];
        int iVerifyResult = -1;
        result[0] = "-1";
        result[1] = "";
        try{
            iVerifyResult = FPAlgInst.INSTANCE.FPIFpVerifyHexList(RegBufMoBan, RegBufLen, VerBufDong, flag);
            if (iVerifyResult == 0) {
                result[0] = Integer.toString(iVerifyResult);
                result[1] = "比对成功";
                return result;
                
                
            } else {
                result[0] = Integer.toString(iVerifyResult);
                result[1] = "比对失败";
                return result;

                
            }
        } catch (Throwable ex) {

            result[0] = "-1";
            result[1] = ex.toString();
            return result;
        }
    }    
    
    /**
     * Converts both strings to native NUL-terminated buffers before verifying; results follow the
     * {code, message} convention.
     */
    public String[] FpVerify(String sRegFP, String sVerFp, int flag){
        String result[] = new String[2];
        int iVerifyResult = -1;
        result[0] = "-1";
        result[1] = "";
        // The extra byte stays zero and acts as the C string terminator: "AB" becomes {65, 66, 0}.
        // getBytes() uses the platform default charset.
        byte[] bRegFP = new byte[sRegFP.getBytes().length+1];
        byte[] bVerFp = new byte[sVerFp.getBytes().length+1];
        
       System.out.println("psRegBuf.getBytes().length+1 = " + Integer.toString(sRegFP.getBytes().length+1));
       System.out.println("psVerBuf.getBytes().length+1 = " + Integer.toString(sVerFp.getBytes().length+1));
        System.arraycopy(sRegFP.getBytes(), 0, bRegFP, 0, sRegFP.getBytes().length);
        System.arraycopy(sVerFp.getBytes(), 0, bVerFp, 0, sVerFp.getBytes().length);        
        
        try{
             iVerifyResult = FPAlgInst.INSTANCE.FPIFpVerify(bRegFP, bVerFp, flag);
             
             if (iVerifyResult == 0) {
                result[0] = Integer.toString(iVerifyResult);
                result[1] = "比对成功";
                return result;
                
                
            } else {
                result[0] = Integer.toString(iVerifyResult);
                result[1] = "比对失败";
                return result;
                
                
            }            
        } catch (Throwable ex) {
            result[0] = "-1";
            result[1] = ex.toString();
            return result;
        }
    }
    /**
     * On success returns four entries: {"0", message, feature, length}. On failure or exception it
     * returns only two.
     */
    public String[] GetFeatureByImg(byte[] baImg){
        String result[] = new String[2];
        int iImgFPVerifyResult = -1;
        // Fixed 513-byte output buffer; the native side must not write more than this.
        byte[] TXGFpFeat = new byte[513];//返回的四个参数
        int[] TXGFpFeatLen = new int[2];//返回的四个参数
        result[0] = "-1";
        result[1] = "";
        
        try{
            iImgFPVerifyResult = FPAlgInst.INSTANCE.FPIGetFeatureByImg(baImg, TXGFpFeat, TXGFpFeatLen);            
            if (iImgFPVerifyResult == 0) {
                result = new String[4];
                result[0] = Integer.toString(iImgFPVerifyResult);
                result[1] = "操作成功";
                // ISO-8859-1 maps each byte to exactly one char, so the bytes can be recovered
                // unchanged. The string always holds all 513 bytes, so callers should trust
                // result[3] for the real length.
                result[2] = new String(TXGFpFeat,  "ISO-8859-1");
                result[3] = Integer.toString(TXGFpFeatLen[0]);
                return result;                
            } else {
                result[0] = Integer.toString(iImgFPVerifyResult);
                result[1] = "操作失败";
                return result;
            }
            
        } catch (Throwable ex) {
            result[0] = "-1";
            result[1] = ex.toString();
            return result;
        }
    
    }
    
    /**
     * Builds one template from three fingerprint images and returns results shaped like
     * GetFeatureByImg's.
     */
    public String[] GetTemplateByImg(byte[] FPImg1,byte[] FPImg2,byte[] FPImg3){
        String result[] = new String[2];
        byte[] FpTemplate = new byte[513];//返回的四个参数
        int[] TemplateLen = new int[2];//返回的四个参数

        result[0] = "-1";
        result[1] = "";
        try{
            
            int iImgFPVerifyResult = FPAlgInst.INSTANCE.FPIGetTemplateByImg(FPImg1,FPImg2, FPImg3,FpTemplate, TemplateLen);
            if (iImgFPVerifyResult == 0) {
                result = new String[4];
                result[0] = Integer.toString(iImgFPVerifyResult);
                result[1] = "操作成功";
                result[2] = new String(FpTemplate, "ISO-8859-1");
                result[3] = Integer.toString(TemplateLen[0]);
                return result;
            } else {
                result[0] = Integer.toString(iImgFPVerifyResult);
                result[1] = "操作失败";
                return result;
            }
        }catch(java.lang.UnsatisfiedLinkError ex) {
            result[0] = "-1";
            result[1] = "java.lang.UnsatisfiedLinkError";
            return result;
        } catch (Throwable ex) {

            System.out.println(ex.toString());
            result[0] = "-1";
            result[1] = "其他错误";
            return result;
        }
    }
    
        // crypDES3
    public byte[] cryptDes3(int CryptType, int TriptDes1Key2, int DataType, byte[] KeyVal, byte[] SrcData) {
        // The output is capped at 2048 bytes; the native length written to DstDataLen[0] says how
        // much of it is valid.
        byte[] DstData = new byte[2048];
        int[] DstDataLen = new int[2];
        int result = -1;

        try {
            result = FPAlgInst.INSTANCE.FPICryptDes3(CryptType, TriptDes1Key2, DataType, KeyVal, SrcData, SrcData.length, DstData, DstDataLen);
            // A nonzero native result gives null, as an exception does.
            if (result != 0) {
                return null;
            }
            // Trims the buffer to the reported length, so a length of 16 yields a 16-byte array. A
            // reported length above 2048 makes the copy throw, which is caught and gives null.
            byte[] TempDstData = new byte[DstDataLen[0]];
            for (int i = 0; i < DstDataLen[0]; i++) {
                TempDstData[i] = DstData[i];
            }
            return TempDstData;
        } catch (Throwable e) {
            setErrInfo(e.toString());
            return null;
        }
    }
    
        // crypMAC
    public int cryptMAC(byte[] header, byte[] init, byte[] key, int size, byte[] mac, int[] length) {
        try {
            return FPAlgInst.INSTANCE.FPICryptMAC(header, init, key, size, mac, length);
        } catch (Throwable e) {
            setErrInfo(e.toString());
        }
        // Reached only when the call threw; ErrInfo then holds the exception text.
        return -1;
    }


        // crypSHA1 调用方法
    public int cryptSHA1(byte[] input, int iSDK, byte[] sha1) {
        // iSDK is passed as the input length, and the digest is written into the caller-supplied
        // sha1 buffer.
        try {
            return FPAlgInst.INSTANCE.FPICryptSHA1(input, iSDK, sha1);
        } catch (Throwable e) {
            setErrInfo(e.toString());
            return -1;
        }
    }    
    
}
