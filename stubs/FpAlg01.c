/*
 * Stand-in for libFpAlg01, the fingerprint matching and crypto library that IFpAlgICBC loads from
 * the system property fpalg.library. The Maven build compiles it into target/stubs/libFpAlg01.so;
 * DES, 3DES and SHA-1 are handed on to libcrypto.
 *
 * Images are BMP files in memory; the length is the BMP header's file size (offset 2).
 * Feature of an image: the hex SHA-1 of its bytes, 40 characters, as in the reader stand-in.
 * Template: the features of its images one after another. A feature is enrolled in a template when
 * its first 40 characters are one of the template's 40-character blocks; in FPIFpVerifyHexList the
 * RegBufLen bytes hold templates one after another, and zero bytes between them are skipped.
 *
 * FPICryptDes3(CryptType, TriptDes1Key2, DataType, KeyVal, SrcData, SrcDataLen, DstData, DstDataLen):
 *   CryptType 0 encrypts, 1 decrypts; TriptDes1Key2 1: DES with an 8-byte key, 2: 3DES with a
 *   double-length 16-byte key (K1 K2 K1); DataType 0: binary data, the only kind taken; ECB with no
 *   padding, so SrcDataLen is a multiple of 8 (at most the wrapper's 2048); DstDataLen[0] is set to
 *   the output length. Nonzero for anything else.
 * FPICryptMAC(Cmd, Par, Key, iSDK, iv, ivLen): the ANSI X9.19 MAC of the iSDK bytes of Cmd, padded
 *   with zeros to whole blocks: DES-CBC under K1 from the 8-byte init vector Par, then the last block
 *   decrypted under K2 and encrypted under K1 (Key is 16 bytes). 8 bytes into iv, 8 into ivLen[0].
 * FPICryptSHA1(DataBuf, Datalen, SHA1Digest): the SHA-1 of Datalen bytes into 20.
 */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <stdio.h>
#include <string.h>
#include <openssl/des.h>
#include <openssl/sha.h>

#define FEATURE 40

static int feature(const unsigned char *img, char *hex) {
    unsigned char md[SHA_DIGEST_LENGTH];
    unsigned long n;
    int i;
    if (img == NULL || img[0] != 'B' || img[1] != 'M') return 1;
    n = img[2] | img[3] << 8 | img[4] << 16 | (unsigned long) img[5] << 24;
    if (n < 14) return 1;
    SHA1(img, n, md);
    for (i = 0; i < SHA_DIGEST_LENGTH; i++) sprintf(hex + 2 * i, "%02x", md[i]);
    return 0;
}

static int enrolled(const char *reg, int len, const char *ver) {
    int i = 0;
    if (reg == NULL || ver == NULL || strlen(ver) < FEATURE) return 1;
    while (i + FEATURE <= len) {
        if (reg[i] == 0) {
            i++;
        } else if (strncmp(reg + i, ver, FEATURE) == 0) {
            return 0;
        } else {
            i += FEATURE;
        }
    }
    return 1;
}

static void des(const unsigned char *key, int keys, const unsigned char *in, unsigned char *out, int enc) {
    DES_key_schedule k1, k2;
    DES_set_key_unchecked((const_DES_cblock *) key, &k1);
    if (keys == 1) {
        DES_ecb_encrypt((const_DES_cblock *) in, (DES_cblock *) out, &k1, enc);
        return;
    }
    DES_set_key_unchecked((const_DES_cblock *) (key + 8), &k2);
    DES_ecb3_encrypt((const_DES_cblock *) in, (DES_cblock *) out, &k1, &k2, &k1, enc);
}

int FPIGetFeatureByImg(const unsigned char *img, char *feat, int *featLen) {
    if (feature(img, feat) != 0) return 1;
    *featLen = FEATURE;
    return 0;
}

int FPIGetTemplateByImg(const unsigned char *img1, const unsigned char *img2, const unsigned char *img3,
        char *tmpl, int *tmplLen) {
    if (feature(img1, tmpl) || feature(img2, tmpl + FEATURE) || feature(img3, tmpl + 2 * FEATURE)) return 1;
    *tmplLen = 3 * FEATURE;
    return 0;
}

int FPIFpVerify(const char *reg, const char *ver, int flag) {
    return enrolled(reg, reg ? (int) strlen(reg) : 0, ver);
}

int FPIFpVerifyHex(const char *reg, const char *ver, int flag) {
    return FPIFpVerify(reg, ver, flag);
}

int FPIFpVerifyHexList(const char *reg, int regLen, const char *ver, int flag) {
    return enrolled(reg, regLen, ver);
}

int FPICryptDes3(int cryptType, int tripleDes1Key2, int dataType, const unsigned char *key,
        const unsigned char *src, int srcLen, unsigned char *dst, int *dstLen) {
    int i;
    if ((cryptType != 0 && cryptType != 1) || (tripleDes1Key2 != 1 && tripleDes1Key2 != 2) || dataType != 0
            || srcLen < 0 || srcLen % 8 != 0 || srcLen > 2048) return 1;
    for (i = 0; i < srcLen; i += 8)
        des(key, tripleDes1Key2, src + i, dst + i, cryptType == 0 ? DES_ENCRYPT : DES_DECRYPT);
    *dstLen = srcLen;
    return 0;
}

int FPICryptMAC(const unsigned char *cmd, const unsigned char *par, const unsigned char *key, int len,
        unsigned char *mac, int *macLen) {
    int i, j;
    memcpy(mac, par, 8);
    for (i = 0; i < len; i += 8) {
        for (j = 0; j < 8; j++) mac[j] ^= i + j < len ? cmd[i + j] : 0;
        des(key, 1, mac, mac, DES_ENCRYPT);
    }
    des(key + 8, 1, mac, mac, DES_DECRYPT);
    des(key, 1, mac, mac, DES_ENCRYPT);
    *macLen = 8;
    return 0;
}

int FPICryptSHA1(const unsigned char *data, int len, unsigned char *digest) {
    SHA1(data, len, digest);
    return 0;
}
