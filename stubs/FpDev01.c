/*
 * Stand-in for libFpDev01, the fingerprint reader's native library (a Windows driver library that
 * needs the device). No reader is attached: the sensor holds the image file that a capture names.
 * The Maven build compiles it into target/stubs/libFpDev01.so; hashing is handed on to libcrypto.
 *
 * Feature and template of an image file: the hex SHA-1 of its bytes, 40 characters (the algorithm
 * stand-in uses the same rule). FPIFpVerify matches when the first 40 characters of the feature are
 * one of the template's 40-character blocks.
 * The device id is 12 characters and its terminator.
 * Keys, stored for this device's id until FPIDeviceFormat, are read back by FPIGetKeyInfo(infoIndex):
 *   100: DMK's MKey and MACKey; 101: DMK's PINKey and ""; 102: DFK's DFKey and DCKey;
 *   FPISetWorkKey's keyType: its ffk and ffckey.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <openssl/evp.h>
#include <openssl/sha.h>

#define FIELD 100          /* the smallest text buffer that the wrappers hand in */
#define IMAGE_BUF 125952   /* the wrappers' image buffer */
#define KEYS 32

static const char DEVICE_ID[] = "FPDEV0000001";
static const char FEATURE_CODE[] = "FPDEV0000001-SENSOR-STANDIN-01";
static char firmware[FIELD] = "1.0.0";

static struct {
    int used, index;
    char a[FIELD], b[FIELD];
} keys[KEYS];

/* The whole file, or NULL when it can't be read or is empty. */
static unsigned char *load(const char *path, long *len) {
    FILE *f = path ? fopen(path, "rb") : NULL;
    unsigned char *data = NULL;
    if (f == NULL) return NULL;
    if (fseek(f, 0, SEEK_END) == 0 && (*len = ftell(f)) > 0 && fseek(f, 0, SEEK_SET) == 0
            && (data = malloc(*len)) != NULL && fread(data, 1, *len, f) != (size_t) *len) {
        free(data);
        data = NULL;
    }
    fclose(f);
    return data;
}

static int hash_file(const char *path, char *hex, int *len) {
    unsigned char md[SHA_DIGEST_LENGTH];
    long n;
    unsigned char *data = load(path, &n);
    int i;
    if (data == NULL) return 1;
    SHA1(data, n, md);
    free(data);
    for (i = 0; i < SHA_DIGEST_LENGTH; i++) sprintf(hex + 2 * i, "%02x", md[i]);
    if (len) *len = 2 * SHA_DIGEST_LENGTH;
    return 0;
}

static int is_device(const char *devTip) {
    return devTip != NULL && strcmp(devTip, DEVICE_ID) == 0;
}

static int store(int index, const char *a, const char *b) {
    int i, slot = -1;
    for (i = 0; i < KEYS; i++) {
        if (keys[i].used && keys[i].index == index) slot = i;
        if (!keys[i].used && slot < 0) slot = i;
    }
    if (slot < 0) return 2;
    keys[slot].used = 1;
    keys[slot].index = index;
    snprintf(keys[slot].a, FIELD, "%s", a ? a : "");
    snprintf(keys[slot].b, FIELD, "%s", b ? b : "");
    return 0;
}

int FPIDeviceInit(int *count) {
    *count = 1;
    return 0;
}

int FPIDeviceClose(void) {
    return 0;
}

int FPIGetVersion(char *version, int *len) {
    strcpy(version, firmware);
    *len = (int) strlen(firmware);
    return 0;
}

int FPIGetDeviceInfo(int index, char *model, char *driver, char *version, char *copyright, char *code) {
    snprintf(model, FIELD, "FP reader stand-in");
    snprintf(driver, FIELD, "libFpDev01.so");
    snprintf(version, FIELD, "%s", firmware);
    snprintf(copyright, FIELD, "stand-in for tests");
    snprintf(code, FIELD, "%s", FEATURE_CODE);
    return 0;
}

int FPIGetDeviceID(int index, char *usbid) {
    memcpy(usbid, DEVICE_ID, sizeof DEVICE_ID);
    return 0;
}

int FPIGetImage(int index, const char *filePath, const char *quality, unsigned char *image, int *len,
        char *code, int *status) {
    long n;
    unsigned char *data = load(filePath, &n);
    *status = data == NULL;
    if (data == NULL) {
        usleep(100000); /* no finger yet: poll again after a while, as a reader does */
        return 0;
    }
    if (4 * ((n + 2) / 3) >= IMAGE_BUF) {
        free(data);
        return 2;
    }
    *len = EVP_EncodeBlock(image, data, (int) n);
    free(data);
    snprintf(code, FIELD, "%s", FEATURE_CODE);
    return 0;
}

int FPIGetTemplateByImg(const char *imgPath, const char *quality, const char *fileType, char *tmpl, int *len) {
    return hash_file(imgPath, tmpl, len);
}

int FPIGetFeature(int index, int pos, const char *imgPath1, const char *imgPath2, char *code, char *feature) {
    if (hash_file(imgPath1, feature, NULL) != 0) return 1;
    snprintf(code, FIELD, "%s", FEATURE_CODE);
    return 0;
}

int FPIFpVerify(const char *tmpl, const char *feature, int level) {
    size_t i, n = tmpl ? strlen(tmpl) : 0;
    if (feature == NULL || strlen(feature) < 40) return 1;
    for (i = 0; i + 40 <= n; i += 40)
        if (strncmp(tmpl + i, feature, 40) == 0) return 0;
    return 1;
}

int FPIDeviceUpdate(int index, const char *path) {
    long n, line = 0;
    unsigned char *data = load(path, &n);
    if (data == NULL) return 1;
    while (line < n && line < FIELD - 1 && data[line] != '\n' && data[line] != '\r') line++;
    if (line > 0) {
        memcpy(firmware, data, line);
        firmware[line] = 0;
    }
    free(data);
    return line == 0;
}

int FPISetDMK(int handle, const char *devTip, const char *keyType, const char *MKey, const char *MACKey,
        const char *PINKey) {
    if (!is_device(devTip)) return 1;
    return store(100, MKey, MACKey) || store(101, PINKey, "");
}

int FPISetDFK(int handle, const char *devTip, const char *keyType, const char *DFKey, const char *DCKey) {
    if (!is_device(devTip)) return 1;
    return store(102, DFKey, DCKey);
}

int FPISetWorkKey(int handle, const char *devTip, int keyType, const char *ffk, const char *ffckey,
        const char *encSingleKey, const char *encMac_Pin) {
    if (!is_device(devTip)) return 1;
    return store(keyType, ffk, ffckey);
}

int FPIGetKeyInfo(int index, const char *usbid, int infoIndex, char *a, char *b) {
    int i;
    if (!is_device(usbid)) return 1;
    for (i = 0; i < KEYS; i++) {
        if (keys[i].used && keys[i].index == infoIndex) {
            strcpy(a, keys[i].a);
            strcpy(b, keys[i].b);
            return 0;
        }
    }
    return 3;
}

int FPIDeviceFormat(int index) {
    memset(keys, 0, sizeof keys);
    return 0;
}
