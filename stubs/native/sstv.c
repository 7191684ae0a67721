/*
 * Stand-in for the SSTV part of the native library libjaytrxopus, which is not in the tree.
 * Written from the JNI declarations of sstv/SstvModes, sstv/SstvEncoder and sstv/SstvDecoder:
 *  - the mode table: Martin 1 (320x256, 114 s), Robot 36 (320x240, 36 s), PD120 (640x496, 126 s);
 *  - an encoder: VIS header, the picture lines, and the CW ID of nSetCw after the picture;
 *  - a decoder that finds the VIS header, decodes the lines and reports start (1), rows (2),
 *    done (3, status 0 = complete) and drop (4) through SstvDecoder.onNative.
 * Mono PCM at 16 kHz (net/AudioConst). 1200 Hz sync, 1500..2300 Hz black..white.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FS 16000.0
#define SPMS (FS / 1000.0)          /* samples per ms */
#define AMP 12000.0
#define BIT 480                     /* VIS bit: 30 ms */

enum { MARTIN, ROBOT, PD };

typedef struct {
    const char *name; int vis, kind, w, h;
    double sync, porch, scan, sep;  /* ms */
} Mode;

static const Mode modes[] = {
    {"Martin 1", 44, MARTIN, 320, 256, 4.862, 0.572, 146.432, 0.572},
    {"Robot 36", 8, ROBOT, 320, 240, 9.0, 3.0, 88.0, 4.5},
    {"PD120", 95, PD, 640, 496, 20.0, 2.08, 121.6, 0.0},
};
#define NMODES (int)(sizeof modes / sizeof modes[0])

/* One line (Martin, Robot) or one line pair (PD) in ms, and how many of them a picture has. */
static double unit_ms(const Mode *m) {
    switch (m->kind) {
    case MARTIN: return m->sync + m->porch + 3 * (m->scan + m->sep);
    case ROBOT: return m->sync + m->porch + m->scan + m->sep + 1.5 + m->scan / 2;
    default: return m->sync + m->porch + 4 * m->scan;
    }
}
static int units(const Mode *m) { return m->kind == PD ? m->h / 2 : m->h; }

static int clamp8(double v) { return v < 0 ? 0 : v > 255 ? 255 : (int)lround(v); }

/* RGB -> Y, B-Y (u), R-Y (v) as the SSTV YUV modes send them */
static void to_yuv(const unsigned char *p, double *y, double *u, double *v) {
    double r = p[0], g = p[1], b = p[2];
    *y = 16 + (65.738 * r + 129.057 * g + 25.064 * b) / 256;
    *u = 128 + (-37.945 * r - 74.494 * g + 112.439 * b) / 256;
    *v = 128 + (112.439 * r - 94.154 * g - 18.285 * b) / 256;
}
static void from_yuv(double y, double u, double v, unsigned char *p) {
    y = 1.164 * (y - 16); u -= 128; v -= 128;
    p[0] = clamp8(y + 1.596 * v);
    p[1] = clamp8(y - 0.813 * v - 0.392 * u);
    p[2] = clamp8(y + 2.017 * u);
}

/* ---- Encoder ---------------------------------------------------------- */

typedef struct { short *pcm; long n, cap, pos; double t, ph; } Enc;

/* Appends a tone; the running end time t keeps the timing exact over fractional samples. */
static void tone(Enc *e, double hz, double ms, double amp) {
    e->t += ms * SPMS;
    long end = lround(e->t);
    if (end > e->cap) {
        e->cap = end * 2;
        e->pcm = realloc(e->pcm, e->cap * sizeof(short));
    }
    while (e->n < end) {
        e->ph = fmod(e->ph + 2 * M_PI * hz / FS, 2 * M_PI);
        e->pcm[e->n++] = (short)(amp * sin(e->ph));
    }
}
static double pix_hz(double v) { return 1500.0 + v * (800.0 / 255.0); }
static void scan(Enc *e, const double *v, int n, double ms) {
    for (int i = 0; i < n; i++) tone(e, pix_hz(v[i]), ms / n, AMP);
}

static void encode(Enc *e, const Mode *m, const unsigned char *rgb) {
    int w = m->w, par = 0;
    double a[640], b[640], c[640], d[640], y, u, v;
    tone(e, 1900, 300, AMP); tone(e, 1200, 10, AMP); tone(e, 1900, 300, AMP);
    tone(e, 1200, 30, AMP);
    for (int i = 0; i < 7; i++) {
        int bit = (m->vis >> i) & 1;
        par ^= bit;
        tone(e, bit ? 1100 : 1300, 30, AMP);
    }
    tone(e, par ? 1100 : 1300, 30, AMP);
    tone(e, 1200, 30, AMP);
    for (int k = 0; k < units(m); k++) {
        tone(e, 1200, m->sync, AMP); tone(e, 1500, m->porch, AMP);
        if (m->kind == MARTIN) {        /* G, B, R */
            const unsigned char *p = rgb + (long)k * w * 3;
            for (int x = 0; x < w; x++) { a[x] = p[x * 3 + 1]; b[x] = p[x * 3 + 2]; c[x] = p[x * 3]; }
            scan(e, a, w, m->scan); tone(e, 1500, m->sep, AMP);
            scan(e, b, w, m->scan); tone(e, 1500, m->sep, AMP);
            scan(e, c, w, m->scan); tone(e, 1500, m->sep, AMP);
        } else if (m->kind == ROBOT) {  /* Y, then R-Y on even and B-Y on odd lines, over the pair */
            const unsigned char *p = rgb + (long)(k & ~1) * w * 3;
            for (int x = 0; x < w; x++) {
                double y2, u2, v2;
                to_yuv(p + x * 3, &y, &u, &v); to_yuv(p + (w + x) * 3, &y2, &u2, &v2);
                a[x] = (k & 1) ? y2 : y;
                b[x] = (k & 1) ? (u + u2) / 2 : (v + v2) / 2;
            }
            scan(e, a, w, m->scan);
            tone(e, (k & 1) ? 2300 : 1500, m->sep, AMP); tone(e, 1900, 1.5, AMP);
            scan(e, b, w, m->scan / 2);
        } else {                        /* PD: Y even, R-Y, B-Y, Y odd */
            const unsigned char *p = rgb + (long)k * 2 * w * 3;
            for (int x = 0; x < w; x++) {
                double y2, u2, v2;
                to_yuv(p + x * 3, &y, &u, &v); to_yuv(p + (w + x) * 3, &y2, &u2, &v2);
                a[x] = y; b[x] = (v + v2) / 2; c[x] = (u + u2) / 2; d[x] = y2;
            }
            scan(e, a, w, m->scan); scan(e, b, w, m->scan);
            scan(e, c, w, m->scan); scan(e, d, w, m->scan);
        }
    }
}

static const char *morse(int c) {
    static const char *az[] = {".-", "-...", "-.-.", "-..", ".", "..-.", "--.", "....", "..",
        ".---", "-.-", ".-..", "--", "-.", "---", ".--.", "--.-", ".-.", "...", "-", "..-",
        "...-", ".--", "-..-", "-.--", "--.."};
    static const char *dg[] = {"-----", ".----", "..---", "...--", "....-", ".....", "-....",
        "--...", "---..", "----."};
    if (c >= 'a' && c <= 'z') c -= 32;
    if (c >= 'A' && c <= 'Z') return az[c - 'A'];
    if (c >= '0' && c <= '9') return dg[c - '0'];
    if (c == '/') return "-..-.";
    if (c == '-') return "-....-";
    return NULL;
}

JNIEXPORT jint JNICALL Java_de_telsalix_jaytrxpoc_sstv_SstvModes_nCount(JNIEnv *env, jobject o) {
    return NMODES;
}
JNIEXPORT jstring JNICALL Java_de_telsalix_jaytrxpoc_sstv_SstvModes_nName(JNIEnv *env, jobject o, jint m) {
    return (*env)->NewStringUTF(env, modes[m].name);
}
JNIEXPORT jint JNICALL Java_de_telsalix_jaytrxpoc_sstv_SstvModes_nWidth(JNIEnv *env, jobject o, jint m) {
    return modes[m].w;
}
JNIEXPORT jint JNICALL Java_de_telsalix_jaytrxpoc_sstv_SstvModes_nHeight(JNIEnv *env, jobject o, jint m) {
    return modes[m].h;
}
JNIEXPORT jdouble JNICALL Java_de_telsalix_jaytrxpoc_sstv_SstvModes_nSeconds(JNIEnv *env, jobject o, jint m) {
    return units(&modes[m]) * unit_ms(&modes[m]) / 1000.0;
}

JNIEXPORT jlong JNICALL Java_de_telsalix_jaytrxpoc_sstv_SstvEncoder_nCreate(JNIEnv *env, jclass c, jint m, jbyteArray rgb) {
    if (m < 0 || m >= NMODES) return 0;
    Enc *e = calloc(1, sizeof(Enc));
    jbyte *p = (*env)->GetByteArrayElements(env, rgb, NULL);
    encode(e, &modes[m], (const unsigned char *)p);
    (*env)->ReleaseByteArrayElements(env, rgb, p, JNI_ABORT);
    return (jlong)(intptr_t)e;
}
JNIEXPORT jint JNICALL Java_de_telsalix_jaytrxpoc_sstv_SstvEncoder_nRead(JNIEnv *env, jclass c, jlong h, jshortArray out, jint n) {
    Enc *e = (Enc *)(intptr_t)h;
    long k = e->n - e->pos < n ? e->n - e->pos : n;
    (*env)->SetShortArrayRegion(env, out, 0, k, e->pcm + e->pos);
    e->pos += k;
    return k;
}
JNIEXPORT jlong JNICALL Java_de_telsalix_jaytrxpoc_sstv_SstvEncoder_nTotal(JNIEnv *env, jclass c, jlong h) {
    return ((Enc *)(intptr_t)h)->n;
}
JNIEXPORT jlong JNICALL Java_de_telsalix_jaytrxpoc_sstv_SstvEncoder_nPos(JNIEnv *env, jclass c, jlong h) {
    return ((Enc *)(intptr_t)h)->pos;
}
/* CW ID after the picture: 0.5 s pause, then the text in Morse at wpm (dot = 1200/wpm ms) and hz. */
JNIEXPORT jboolean JNICALL Java_de_telsalix_jaytrxpoc_sstv_SstvEncoder_nSetCw(JNIEnv *env, jclass c, jlong h, jstring text, jint wpm, jint hz) {
    Enc *e = (Enc *)(intptr_t)h;
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    double dot = 1200.0 / (wpm > 0 ? wpm : 20);
    int any = 0;
    tone(e, hz, 500, 0);
    for (const char *p = s; *p; p++) {
        const char *code = morse(*p);
        if (!code) { tone(e, hz, 4 * dot, 0); continue; }   /* word gap (7 with the letter gap) */
        for (const char *q = code; *q; q++) {
            tone(e, hz, *q == '.' ? dot : 3 * dot, AMP);
            tone(e, hz, dot, 0);
        }
        tone(e, hz, 2 * dot, 0);
        any = 1;
    }
    (*env)->ReleaseStringUTFChars(env, text, s);
    return any ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT void JNICALL Java_de_telsalix_jaytrxpoc_sstv_SstvEncoder_nDestroy(JNIEnv *env, jclass c, jlong h) {
    Enc *e = (Enc *)(intptr_t)h;
    free(e->pcm); free(e);
}

/* ---- Decoder ---------------------------------------------------------- */

#define NT 31                       /* low-pass taps of the quadrature discriminator */

typedef struct {
    double ri[NT], rq[NT], lo, pi, pq;
    int rp;
    float *f; double *ps;           /* frequency per sample, prefix sums */
    long n, cap;
    int state, mode, unit, rows;    /* state 0: look for VIS, 1: picture */
    double t0;                      /* start of the first line, index into f */
    unsigned char *img;
    JNIEnv *env; jobject obj;
} Dec;

static double taps[NT];

static void event(Dec *d, int ev, int y, int rows, const unsigned char *rgb, long len, int status) {
    JNIEnv *env = d->env;
    const Mode *m = &modes[d->mode];
    jbyteArray a = NULL;
    if (rgb) {
        a = (*env)->NewByteArray(env, len);
        (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)rgb);
    }
    jclass c = (*env)->GetObjectClass(env, d->obj);
    jmethodID id = (*env)->GetMethodID(env, c, "onNative", "(IIIIII[BI)V");
    (*env)->CallVoidMethod(env, d->obj, id, ev, d->mode, y, rows, m->w, m->h, a, status);
    if (a) (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, c);
}

static double seg(Dec *d, long a, long b) { return (d->ps[b] - d->ps[a]) / (b - a); }
static int pix(Dec *d, double a, double b) {
    long i = lround(a), j = lround(b);
    if (j <= i) j = i + 1;
    return clamp8((seg(d, i, j) - 1500.0) * 255.0 / 800.0);
}
static void scan_in(Dec *d, double at, double ms, int n, int *out) {
    double step = ms * SPMS / n;
    for (int x = 0; x < n; x++) out[x] = pix(d, at + x * step, at + (x + 1) * step);
}

/* Drops the samples before index k. */
static void keep_from(Dec *d, long k) {
    if (k <= 0) return;
    if (k > d->n) k = d->n;
    memmove(d->f, d->f + k, (d->n - k) * sizeof(float));
    d->n -= k;
    for (long i = 0; i < d->n; i++) d->ps[i + 1] = d->ps[i] + d->f[i];
}

/* VIS header ending at index t (end of the stop bit); returns the mode index or -1. */
static int vis_at(Dec *d, long t) {
    long s0 = t - 10 * BIT;
    if (s0 - 4000 < 0) return -1;
    if (fabs(seg(d, t - 400, t - 80) - 1200) > 60) return -1;
    if (fabs(seg(d, s0 + 80, s0 + 400) - 1200) > 60) return -1;
    if (fabs(seg(d, s0 - 4000, s0 - 400) - 1900) > 60) return -1;
    int code = 0, par = 0;
    for (int i = 0; i < 8; i++) {
        double f = seg(d, s0 + BIT * (1 + i) + 80, s0 + BIT * (1 + i) + 400);
        int bit = f < 1200;
        if (fabs(f - (bit ? 1100 : 1300)) > 60) return -1;
        if (i < 7) code |= bit << i;
        par ^= bit;
    }
    if (par) return -1;
    for (int m = 0; m < NMODES; m++) if (modes[m].vis == code) return m;
    return -1;
}

static void decode_unit(Dec *d) {
    const Mode *m = &modes[d->mode];
    int w = m->w, a[640], b[640], c[640], e[640];
    double at = d->t0 + d->unit * unit_ms(m) * SPMS + (m->sync + m->porch) * SPMS, s = m->scan;
    int y = m->kind == PD ? d->unit * 2 : d->unit;
    unsigned char *p = d->img + (long)y * w * 3;
    if (m->kind == MARTIN) {
        scan_in(d, at, s, w, a); scan_in(d, at + (s + m->sep) * SPMS, s, w, b);
        scan_in(d, at + 2 * (s + m->sep) * SPMS, s, w, c);
        for (int x = 0; x < w; x++) { p[x * 3] = c[x]; p[x * 3 + 1] = a[x]; p[x * 3 + 2] = b[x]; }
        d->rows = y + 1;
        event(d, 2, y, 1, p, w * 3, 0);
    } else if (m->kind == ROBOT) {
        /* Y of each line in the picture, its chroma parked in the odd line until the pair is whole */
        unsigned char *q = d->img + (long)(y | 1) * w * 3;
        scan_in(d, at, s, w, a); scan_in(d, at + (s + m->sep + 1.5) * SPMS, s / 2, w, b);
        for (int x = 0; x < w; x++) {
            p[x * 3] = a[x];
            q[x * 3 + 1 + (y & 1)] = b[x];           /* even: R-Y, odd: B-Y */
        }
        if (y & 1) {
            unsigned char *r = p - w * 3;
            for (int x = 0; x < w; x++) {
                double v = q[x * 3 + 1], u = q[x * 3 + 2];
                from_yuv(r[x * 3], u, v, r + x * 3);
                from_yuv(p[x * 3], u, v, p + x * 3);
            }
            d->rows = y + 1;
            event(d, 2, y - 1, 2, r, 2L * w * 3, 0);
        }
    } else {
        scan_in(d, at, s, w, a); scan_in(d, at + s * SPMS, s, w, b);
        scan_in(d, at + 2 * s * SPMS, s, w, c); scan_in(d, at + 3 * s * SPMS, s, w, e);
        for (int x = 0; x < w; x++) {
            from_yuv(a[x], c[x], b[x], p + x * 3);
            from_yuv(e[x], c[x], b[x], p + (w + x) * 3);
        }
        d->rows = y + 2;
        event(d, 2, y, 2, p, 2L * w * 3, 0);
    }
    d->unit++;
}

static void finish(Dec *d, int full) {
    const Mode *m = &modes[d->mode];
    if (full || d->rows >= 16) event(d, 3, 0, d->rows, d->img, (long)m->w * m->h * 3, full ? 0 : 1);
    else event(d, 4, 0, 0, NULL, 0, 0);
    free(d->img); d->img = NULL;
    d->state = 0;
}

static void sample(Dec *d, double x) {
    /* mix down by 1900 Hz, low-pass, frequency from the phase step */
    d->ri[d->rp] = x * cos(d->lo); d->rq[d->rp] = -x * sin(d->lo);
    d->lo = fmod(d->lo + 2 * M_PI * 1900 / FS, 2 * M_PI);
    double i = 0, q = 0;
    for (int k = 0; k < NT; k++) {
        int j = (d->rp + NT - k) % NT;
        i += taps[k] * d->ri[j]; q += taps[k] * d->rq[j];
    }
    d->rp = (d->rp + 1) % NT;
    double f = 1900 + atan2(q * d->pi - i * d->pq, i * d->pi + q * d->pq) * FS / (2 * M_PI);
    d->pi = i; d->pq = q;
    if (d->n + 1 >= d->cap) {
        d->cap = d->cap ? d->cap * 2 : 1 << 16;
        d->f = realloc(d->f, d->cap * sizeof(float));
        d->ps = realloc(d->ps, (d->cap + 1) * sizeof(double));
        if (d->cap == 1 << 16) d->ps[0] = 0;
    }
    d->f[d->n] = (float)f;
    d->ps[d->n + 1] = d->ps[d->n] + (float)f;
    d->n++;
}

static void step(Dec *d) {
    if (d->state == 0) {
        int m = vis_at(d, d->n);
        if (m < 0) {
            if (d->n > 4 * (long)FS) keep_from(d, d->n - 1.2 * FS);
            return;
        }
        /* the start bit begins where the leader (1900 Hz) falls below 1550 Hz */
        long s0 = d->n - 10 * BIT, i;
        d->t0 = s0 + 10 * BIT;
        for (i = s0 - 100; i < s0 + 250; i++)
            if (d->f[i - 1] >= 1550 && d->f[i] < 1550) {
                d->t0 = i - 1 + (d->f[i - 1] - 1550) / (d->f[i - 1] - d->f[i]) + 10 * BIT;
                break;
            }
        d->mode = m; d->unit = 0; d->rows = 0; d->state = 1;
        d->img = calloc((size_t)modes[m].w * modes[m].h, 3);
        event(d, 1, 0, 0, NULL, 0, 0);
    } else {
        const Mode *m = &modes[d->mode];
        double len = unit_ms(m) * SPMS;
        if (d->n < d->t0 + (d->unit + 1) * len + 2) return;
        decode_unit(d);
        if (d->unit == units(m)) {
            finish(d, 1);
            keep_from(d, (long)(d->t0 + d->unit * len));
        }
    }
}

JNIEXPORT jlong JNICALL Java_de_telsalix_jaytrxpoc_sstv_SstvDecoder_nCreate(JNIEnv *env, jobject o) {
    if (taps[NT / 2] == 0) {        /* Hamming-windowed sinc, 1900 Hz */
        double sum = 0, fc = 1900 / FS;
        for (int k = 0; k < NT; k++) {
            int j = k - NT / 2;
            taps[k] = (j ? sin(2 * M_PI * fc * j) / (M_PI * j) : 2 * fc) *
                (0.54 - 0.46 * cos(2 * M_PI * k / (NT - 1)));
            sum += taps[k];
        }
        for (int k = 0; k < NT; k++) taps[k] /= sum;
    }
    Dec *d = calloc(1, sizeof(Dec));
    d->pi = 1;
    return (jlong)(intptr_t)d;
}
JNIEXPORT void JNICALL Java_de_telsalix_jaytrxpoc_sstv_SstvDecoder_nDestroy(JNIEnv *env, jobject o, jlong h) {
    Dec *d = (Dec *)(intptr_t)h;
    free(d->f); free(d->ps); free(d->img); free(d);
}
JNIEXPORT void JNICALL Java_de_telsalix_jaytrxpoc_sstv_SstvDecoder_nFeed(JNIEnv *env, jobject o, jlong h, jshortArray pcm, jint n) {
    Dec *d = (Dec *)(intptr_t)h;
    d->env = env; d->obj = o;
    jshort *p = (*env)->GetShortArrayElements(env, pcm, NULL);
    for (int i = 0; i < n; i++) {
        sample(d, p[i] / 32768.0);
        step(d);
    }
    (*env)->ReleaseShortArrayElements(env, pcm, p, JNI_ABORT);
}
/* End of the transmission: the low-pass is flushed, then a picture still open is reported as
 * done (partial) from 16 rows on, else dropped. */
JNIEXPORT void JNICALL Java_de_telsalix_jaytrxpoc_sstv_SstvDecoder_nEnd(JNIEnv *env, jobject o, jlong h) {
    Dec *d = (Dec *)(intptr_t)h;
    d->env = env; d->obj = o;
    for (int i = 0; i < NT && d->state == 1; i++) { sample(d, 0); step(d); }
    if (d->state == 1) finish(d, 0);
    d->n = 0;
}
