/*
 * Stand-in for the EasyPal part of the native library libjaytrxopus. This is NOT DRM: it is a
 * plain 16-tone FSK modem (4 ms symbols, one nibble each, tones 1000..4750 Hz in 250 Hz steps)
 * that carries the file bytes, the file name and the sender's call through audio, with CRC-32
 * checks. Written from the JNI declarations of sstv/DrmTransmitter and sstv/DrmReceiver. Mode,
 * QAM and RS only ride in the header and are reported back; they do not change the modulation.
 * nWf draws a text into the receiver's waterfall (5x7 font, one tone per lit column).
 * Mono PCM at 16 kHz.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define N 64                        /* samples per symbol */
#define BIN0 4                      /* tone k sits in DFT bin BIN0 + k (250 Hz steps) */
#define AMP 12000.0
#define SYNC 16
static const unsigned char sync_syms[SYNC] = {3, 12, 7, 0, 15, 9, 5, 10, 1, 14, 6, 11, 2, 13, 8, 4};

static uint32_t crc32(const unsigned char *p, long n) {
    uint32_t c = 0xFFFFFFFFu;
    while (n--) {
        c ^= *p++;
        for (int k = 0; k < 8; k++) c = (c >> 1) ^ (0xEDB88320u & -(c & 1));
    }
    return ~c;
}

typedef struct { short *pcm; long n, cap; } Buf;

static void put(Buf *b, short s) {
    if (b->n == b->cap) {
        b->cap = b->cap ? b->cap * 2 : 1 << 16;
        b->pcm = realloc(b->pcm, b->cap * sizeof(short));
    }
    b->pcm[b->n++] = s;
}
static void sym(Buf *b, int k) {    /* whole cycles per symbol: the phase runs on across symbols */
    for (int i = 0; i < N; i++) put(b, (short)(AMP * sin(2 * M_PI * (BIN0 + k) * i / N)));
}
static void byte(Buf *b, int v) { sym(b, v >> 4 & 15); sym(b, v & 15); }

static jshortArray to_java(JNIEnv *env, Buf *b) {
    jshortArray a = (*env)->NewShortArray(env, b->n);
    (*env)->SetShortArrayRegion(env, a, 0, b->n, b->pcm);
    free(b->pcm);
    return a;
}

/* Header: mode, qam, rs, name length, name, call length, call, size (u32 LE), CRC-32 (LE);
 * then the file and its CRC-32. */
JNIEXPORT jshortArray JNICALL Java_de_telsalix_jaytrxpoc_sstv_DrmTransmitter_nMake(JNIEnv *env, jclass c,
        jbyteArray file, jstring name, jstring call, jint mode, jint qam, jint prot, jint longIl, jint rs) {
    unsigned char h[530];
    const char *nm = (*env)->GetStringUTFChars(env, name, NULL);
    const char *cl = (*env)->GetStringUTFChars(env, call, NULL);
    int nl = strlen(nm) > 255 ? 255 : strlen(nm), cll = strlen(cl) > 255 ? 255 : strlen(cl), k = 0;
    long size = (*env)->GetArrayLength(env, file);
    h[k++] = mode; h[k++] = qam; h[k++] = rs;
    h[k++] = nl; memcpy(h + k, nm, nl); k += nl;
    h[k++] = cll; memcpy(h + k, cl, cll); k += cll;
    for (int i = 0; i < 4; i++) h[k++] = size >> (8 * i);
    uint32_t crc = crc32(h, k);
    for (int i = 0; i < 4; i++) h[k++] = crc >> (8 * i);
    (*env)->ReleaseStringUTFChars(env, name, nm);
    (*env)->ReleaseStringUTFChars(env, call, cl);

    unsigned char *data = malloc(size + 4);
    (*env)->GetByteArrayRegion(env, file, 0, size, (jbyte *)data);
    crc = crc32(data, size);
    for (int i = 0; i < 4; i++) data[size + i] = crc >> (8 * i);
    Buf b = {0};
    for (int i = 0; i < 1600; i++) put(&b, 0);
    for (int i = 0; i < SYNC; i++) sym(&b, sync_syms[i]);
    for (int i = 0; i < k; i++) byte(&b, h[i]);
    for (long i = 0; i < size + 4; i++) byte(&b, data[i]);
    for (int i = 0; i < 1600; i++) put(&b, 0);
    free(data);
    return to_java(env, &b);
}

/* 5x7 font, ASCII 32..90, one byte per column, bit 0 = top row */
static const unsigned char font[59][5] = {
    {0x00,0x00,0x00,0x00,0x00},{0x00,0x00,0x5F,0x00,0x00},{0x00,0x07,0x00,0x07,0x00},{0x14,0x7F,0x14,0x7F,0x14},
    {0x24,0x2A,0x7F,0x2A,0x12},{0x23,0x13,0x08,0x64,0x62},{0x36,0x49,0x55,0x22,0x50},{0x00,0x05,0x03,0x00,0x00},
    {0x00,0x1C,0x22,0x41,0x00},{0x00,0x41,0x22,0x1C,0x00},{0x08,0x2A,0x1C,0x2A,0x08},{0x08,0x08,0x3E,0x08,0x08},
    {0x00,0x50,0x30,0x00,0x00},{0x08,0x08,0x08,0x08,0x08},{0x00,0x60,0x60,0x00,0x00},{0x20,0x10,0x08,0x04,0x02},
    {0x3E,0x51,0x49,0x45,0x3E},{0x00,0x42,0x7F,0x40,0x00},{0x42,0x61,0x51,0x49,0x46},{0x21,0x41,0x45,0x4B,0x31},
    {0x18,0x14,0x12,0x7F,0x10},{0x27,0x45,0x45,0x45,0x39},{0x3C,0x4A,0x49,0x49,0x30},{0x01,0x71,0x09,0x05,0x03},
    {0x36,0x49,0x49,0x49,0x36},{0x06,0x49,0x49,0x29,0x1E},{0x00,0x36,0x36,0x00,0x00},{0x00,0x56,0x36,0x00,0x00},
    {0x00,0x08,0x14,0x22,0x41},{0x14,0x14,0x14,0x14,0x14},{0x41,0x22,0x14,0x08,0x00},{0x02,0x01,0x51,0x09,0x06},
    {0x32,0x49,0x79,0x41,0x3E},{0x7E,0x11,0x11,0x11,0x7E},{0x7F,0x49,0x49,0x49,0x36},{0x3E,0x41,0x41,0x41,0x22},
    {0x7F,0x41,0x41,0x22,0x1C},{0x7F,0x49,0x49,0x49,0x41},{0x7F,0x09,0x09,0x01,0x01},{0x3E,0x41,0x41,0x51,0x32},
    {0x7F,0x08,0x08,0x08,0x7F},{0x00,0x41,0x7F,0x41,0x00},{0x20,0x40,0x41,0x3F,0x01},{0x7F,0x08,0x14,0x22,0x41},
    {0x7F,0x40,0x40,0x40,0x40},{0x7F,0x02,0x04,0x02,0x7F},{0x7F,0x04,0x08,0x10,0x7F},{0x3E,0x41,0x41,0x41,0x3E},
    {0x7F,0x09,0x09,0x09,0x06},{0x3E,0x41,0x51,0x21,0x5E},{0x7F,0x09,0x19,0x29,0x46},{0x46,0x49,0x49,0x49,0x31},
    {0x01,0x01,0x7F,0x01,0x01},{0x3F,0x40,0x40,0x40,0x3F},{0x1F,0x20,0x40,0x20,0x1F},{0x7F,0x20,0x18,0x20,0x7F},
    {0x63,0x14,0x08,0x14,0x63},{0x03,0x04,0x78,0x04,0x03},{0x61,0x51,0x49,0x45,0x43},
};

/* Text in the waterfall: columns are frequencies from 1000 Hz up, the font rows are sent bottom
 * row first (100 ms each), so that a waterfall scrolling downwards shows the text upright. */
JNIEXPORT jshortArray JNICALL Java_de_telsalix_jaytrxpoc_sstv_DrmTransmitter_nWf(JNIEnv *env, jclass c, jstring text) {
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    int len = strlen(s), cols = len * 6;
    if (len == 0) { (*env)->ReleaseStringUTFChars(env, text, s); return NULL; }
    unsigned char *col = calloc(cols, 1);
    for (int i = 0; i < len; i++) {
        int ch = s[i] >= 'a' && s[i] <= 'z' ? s[i] - 32 : s[i];
        if (ch < 32 || ch > 90) ch = 32;
        memcpy(col + i * 6, font[ch - 32], 5);
    }
    (*env)->ReleaseStringUTFChars(env, text, s);
    double step = cols * 40 > 3000 ? 3000.0 / cols : 40;
    Buf b = {0};
    for (int row = 6; row >= 0; row--) {
        int lit = 0;
        for (int x = 0; x < cols; x++) lit += col[x] >> row & 1;
        for (int i = 0; i < 1600; i++) {
            double v = 0;
            for (int x = 0; x < cols; x++)
                if (col[x] >> row & 1) v += sin(2 * M_PI * (1000 + x * step) * i / 16000.0);
            put(&b, (short)(lit ? AMP * v / lit : 0));
        }
    }
    free(col);
    return to_java(env, &b);
}

/* ---- Receiver --------------------------------------------------------- */

typedef struct {
    short ring[N]; long cnt;
    unsigned char hist[SYNC * 8]; long hop, runStart, runEnd; int run;
    int state;                      /* 0 look for sync, 1 header, 2 file */
    long next; int hi, half, quiet;
    unsigned char hdr[530]; int hgot;
    unsigned char *data; long size, got;
    int mode, qam, rs, segRx, segTotal, ok, bad;
    double snr, snrSum; long snrN;
    char call[256], name[256];
    unsigned char *file; long flen; char fname[256];
} Rx;

static double cs[N], sn[N];

/* Strongest of the 16 tones in the last N samples; e = its energy, tot = all 16. */
static int detect(Rx *r, double *e, double *tot) {
    int best = 0;
    *e = 0; *tot = 0;
    for (int k = 0; k < 16; k++) {
        double re = 0, im = 0;
        for (int i = 0; i < N; i++) {
            double x = r->ring[(r->cnt + i) % N];
            re += x * cs[(BIN0 + k) * i % N]; im += x * sn[(BIN0 + k) * i % N];
        }
        double p = re * re + im * im;
        *tot += p;
        if (p > *e) { *e = p; best = k; }
    }
    return best;
}

static int hdr_need(const unsigned char *h, int got) {
    int need = 4;
    if (got < need) return need;
    need += h[3] + 1;
    if (got < need) return need;
    return need + h[need - 1] + 8;
}
static uint32_t le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }

/* One received byte; returns the nFeed flags (1 status changed, 2 file ready). */
static int on_byte(Rx *r, int v) {
    if (r->state == 1) {
        r->hdr[r->hgot++] = v;
        int need = hdr_need(r->hdr, r->hgot);
        if (r->hgot < need) return 0;
        if (crc32(r->hdr, need - 4) != le32(r->hdr + need - 4)) { r->state = 0; return 0; }
        int nl = r->hdr[3], cl = r->hdr[4 + nl];
        r->mode = r->hdr[0]; r->qam = r->hdr[1]; r->rs = r->hdr[2];
        memcpy(r->name, r->hdr + 4, nl); r->name[nl] = 0;
        memcpy(r->call, r->hdr + 5 + nl, cl); r->call[cl] = 0;
        r->size = le32(r->hdr + 5 + nl + cl);
        r->data = realloc(r->data, r->size + 4); r->got = 0;
        r->segRx = 0; r->segTotal = (r->size + 255) / 256; r->ok = r->bad = 0;
        r->state = 2;
        return 1;
    }
    r->data[r->got++] = v;
    if (r->got % 256 == 0 && r->got <= r->size) { r->segRx++; r->ok++; return 1; }
    if (r->got < r->size + 4) return 0;
    r->state = 0;
    if (crc32(r->data, r->size) != le32(r->data + r->size)) { r->bad++; return 1; }
    if (r->size % 256) { r->segRx++; r->ok++; }
    free(r->file);
    r->file = r->data; r->flen = r->size; r->data = NULL;
    strcpy(r->fname, r->name);
    return 3;
}

static int rx_sample(Rx *r, short s) {
    double e, tot;
    r->ring[r->cnt % N] = s;
    r->cnt++;
    if (r->state == 0) {
        if (r->cnt % 8) return 0;
        r->hist[r->hop % (SYNC * 8)] = detect(r, &e, &tot);
        int match = r->hop >= SYNC * 8;
        for (int j = 0; j < SYNC && match; j++)
            match = r->hist[(r->hop - 8 * j) % (SYNC * 8)] == sync_syms[SYNC - 1 - j];
        r->hop++;
        if (match) {
            if (!r->run) r->runStart = r->cnt;
            r->runEnd = r->cnt;
            if (++r->run < 10) return 0;
        } else if (!r->run) return 0;
        /* the middle of the run of matching windows is the symbol timing */
        r->next = (r->runStart + r->runEnd) / 2 + N;
        r->run = 0; r->state = 1; r->hgot = 0; r->half = 0; r->quiet = 0;
        r->snrSum = 0; r->snrN = 0;
        return 0;
    }
    if (r->cnt != r->next) return 0;
    r->next += N;
    int k = detect(r, &e, &tot);
    /* a silent channel for 100 ms ends the reception */
    if (tot < 1e8) {
        if (++r->quiet < 25) return 0;
        int was = r->state == 2;
        r->state = 0;
        return was;
    }
    r->quiet = 0;
    r->snrSum += 10 * log10(e / (tot - e + 1)); r->snrN++;
    r->snr = r->snrSum / r->snrN;
    if (!r->half) { r->hi = k; r->half = 1; return 0; }
    r->half = 0;
    return on_byte(r, r->hi << 4 | k);
}

JNIEXPORT jlong JNICALL Java_de_telsalix_jaytrxpoc_sstv_DrmReceiver_nCreate(JNIEnv *env, jclass c) {
    for (int i = 0; i < N; i++) { cs[i] = cos(2 * M_PI * i / N); sn[i] = sin(2 * M_PI * i / N); }
    return (jlong)(intptr_t)calloc(1, sizeof(Rx));
}
JNIEXPORT void JNICALL Java_de_telsalix_jaytrxpoc_sstv_DrmReceiver_nDestroy(JNIEnv *env, jclass c, jlong h) {
    Rx *r = (Rx *)(intptr_t)h;
    free(r->data); free(r->file); free(r);
}
JNIEXPORT jint JNICALL Java_de_telsalix_jaytrxpoc_sstv_DrmReceiver_nFeed(JNIEnv *env, jclass c, jlong h, jshortArray pcm, jint n) {
    Rx *r = (Rx *)(intptr_t)h;
    int flags = 0;
    jshort *p = (*env)->GetShortArrayElements(env, pcm, NULL);
    for (int i = 0; i < n; i++) flags |= rx_sample(r, p[i]);
    (*env)->ReleaseShortArrayElements(env, pcm, p, JNI_ABORT);
    return flags;
}
JNIEXPORT void JNICALL Java_de_telsalix_jaytrxpoc_sstv_DrmReceiver_nReset(JNIEnv *env, jclass c, jlong h) {
    Rx *r = (Rx *)(intptr_t)h;
    free(r->data); free(r->file);
    memset(r, 0, sizeof *r);
}
/* state|mode|qam|segRx|segTotal|rs|snr|framesOk|framesBad|call|fileName */
JNIEXPORT jstring JNICALL Java_de_telsalix_jaytrxpoc_sstv_DrmReceiver_nStatus(JNIEnv *env, jclass c, jlong h) {
    Rx *r = (Rx *)(intptr_t)h;
    char s[700], m[2] = {(char)r->mode, 0};
    int st = r->state == 2 ? 2 : 0;
    snprintf(s, sizeof s, "%d|%s|%d|%d|%d|%d|%.1f|%d|%d|%s|%s", st, r->mode ? m : "-", r->qam,
        r->segRx, r->segTotal, r->rs, r->snr, r->ok, r->bad, r->call, r->name);
    return (*env)->NewStringUTF(env, s);
}
JNIEXPORT jbyteArray JNICALL Java_de_telsalix_jaytrxpoc_sstv_DrmReceiver_nFile(JNIEnv *env, jclass c, jlong h) {
    Rx *r = (Rx *)(intptr_t)h;
    if (!r->file) return NULL;
    jbyteArray a = (*env)->NewByteArray(env, r->flen);
    (*env)->SetByteArrayRegion(env, a, 0, r->flen, (const jbyte *)r->file);
    free(r->file); r->file = NULL;
    return a;
}
JNIEXPORT jstring JNICALL Java_de_telsalix_jaytrxpoc_sstv_DrmReceiver_nFileName(JNIEnv *env, jclass c, jlong h) {
    Rx *r = (Rx *)(intptr_t)h;
    return (*env)->NewStringUTF(env, r->fname);
}
