/* Stand-in for libjaytrxvocoder, the native plugin host of Md380FwVocoder (the MD-380 firmware
   vocoder is a device that can't be had here). nativeLoad checks that the plugin, firmware and
   SRAM files exist and are not empty; the "codec" puts a 20 ms block's peak level into the frame
   and decodes a frame to a 1 kHz tone of that level, the same plain scheme as the AMBE server
   stand-in (stubs/AmbeServerStub.kt). Frames without the 0x5A mark decode to silence. */
#include <jni.h>
#include <stdio.h>
#include <sys/stat.h>

static int loaded;
static long fw_bytes;
static char status_text[160] = "nicht geladen";

static long file_size(JNIEnv *env, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, 0);
    struct stat st;
    long n = stat(p, &st) == 0 ? (long)st.st_size : -1;
    (*env)->ReleaseStringUTFChars(env, path, p);
    return n;
}

JNIEXPORT jboolean JNICALL Java_de_telsalix_jaytrxpoc_vocoder_Md380FwVocoder_nativeLoad(
        JNIEnv *env, jclass c, jstring lib, jstring fw, jstring sram) {
    long l = file_size(env, lib), f = file_size(env, fw), s = file_size(env, sram);
    loaded = l > 0 && f > 0 && s > 0;
    fw_bytes = f;
    if (loaded) snprintf(status_text, sizeof status_text, "bereit (Firmware %ld Byte)", f);
    else snprintf(status_text, sizeof status_text, "Dateien fehlen (Plugin %ld, Firmware %ld, SRAM %ld)", l, f, s);
    return loaded ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_de_telsalix_jaytrxpoc_vocoder_Md380FwVocoder_nativeEncode(
        JNIEnv *env, jclass c, jboolean fec, jshortArray pcm, jbyteArray ambe) {
    jsize n = (*env)->GetArrayLength(env, pcm), m = (*env)->GetArrayLength(env, ambe);
    jshort s[160];
    jbyte out[9] = {0};
    int peak = 0;
    if (n > 160) n = 160;
    (*env)->GetShortArrayRegion(env, pcm, 0, n, s);
    for (int i = 0; i < n; i++) { int a = s[i] < 0 ? -s[i] : s[i]; if (a > peak) peak = a; }
    if (peak > 32767) peak = 32767;
    if (loaded) { out[0] = 0x5A; out[1] = (jbyte)(peak >> 8); out[2] = (jbyte)peak; }
    (*env)->SetByteArrayRegion(env, ambe, 0, m < 9 ? m : 9, out);
}

JNIEXPORT void JNICALL Java_de_telsalix_jaytrxpoc_vocoder_Md380FwVocoder_nativeDecode(
        JNIEnv *env, jclass c, jboolean fec, jbyteArray ambe, jshortArray pcm) {
    static const int sine8[8] = {0, 707, 1000, 707, 0, -707, -1000, -707}; /* 1 kHz at 8 kHz, per mille */
    jbyte in[9] = {0};
    jshort s[160];
    jsize m = (*env)->GetArrayLength(env, ambe);
    (*env)->GetByteArrayRegion(env, ambe, 0, m < 9 ? m : 9, in);
    int level = (loaded && in[0] == 0x5A) ? (((in[1] & 0xff) << 8) | (in[2] & 0xff)) : 0;
    for (int i = 0; i < 160; i++) s[i] = (jshort)(level * sine8[i % 8] / 1000);
    (*env)->SetShortArrayRegion(env, pcm, 0, 160, s);
}

JNIEXPORT jstring JNICALL Java_de_telsalix_jaytrxpoc_vocoder_Md380FwVocoder_nativeStatus(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, status_text);
}

JNIEXPORT void JNICALL Java_de_telsalix_jaytrxpoc_vocoder_Md380FwVocoder_nativeFree(JNIEnv *env, jclass c) {
    loaded = 0;
    snprintf(status_text, sizeof status_text, "freigegeben");
}
