/* alsa-jni of com.iflytek.alsa.jni.AlsaJni: a native thread captures from the device into a ring
 * buffer, which pcm_read drains. A handle is a Rec. */
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include "alsa_pcm.h"

#define FN(name) JNICALL Java_com_iflytek_alsa_jni_AlsaJni_##name
#define REC ((Rec *)(intptr_t)handle)

typedef struct {
    snd_pcm_t *pcm;
    pthread_t thread;
    pthread_mutex_t lock;
    volatile int running;
    char *ring;                 /* size bytes, count of them held from head on */
    int size, head, count, readSize;
    int err;                    /* 0, or the last error, with its text */
    const char *errStr;
} Rec;

static void *capture(void *arg)
{
    Rec *r = arg;
    char *buf = malloc(r->readSize);
    snd_pcm_uframes_t frames = snd_pcm_bytes_to_frames(r->pcm, r->readSize);

    while (r->running) {
        snd_pcm_sframes_t n = snd_pcm_readi(r->pcm, buf, frames);
        int bytes, tail, first;

        if (n < 0 && (n = snd_pcm_recover(r->pcm, n, !jni_log)) < 0) {
            LOG("read: %s", snd_strerror(n));
            pthread_mutex_lock(&r->lock);
            r->err = n;
            r->errStr = snd_strerror(n);
            pthread_mutex_unlock(&r->lock);
            break;
        }
        bytes = snd_pcm_frames_to_bytes(r->pcm, n);
        pthread_mutex_lock(&r->lock);
        if (r->size - r->count < bytes) {
            r->err = -ENOBUFS;
            r->errStr = "buffer full, data dropped";
        } else {
            tail = (r->head + r->count) % r->size;
            first = bytes < r->size - tail ? bytes : r->size - tail;
            memcpy(r->ring + tail, buf, first);
            memcpy(r->ring, buf + first, bytes - first);
            r->count += bytes;
        }
        pthread_mutex_unlock(&r->lock);
    }
    free(buf);
    return NULL;
}

JNIEXPORT void FN(setJniLog)(JNIEnv *env, jclass cls, jboolean on)
{
    jni_log = on;
}

JNIEXPORT jlong FN(pcmOpen)(JNIEnv *env, jclass cls, jint card, jint device, jint channels,
        jint sampleRate, jint periodSize, jint periodCount, jint pcmFormat, jobject callb)
{
    snd_pcm_t *pcm = open_capture(card, device, channels, sampleRate, periodSize, periodCount, pcmFormat);
    Rec *r;

    if (!pcm)
        return 0;
    r = calloc(1, sizeof *r);
    r->pcm = pcm;
    r->errStr = "";
    pthread_mutex_init(&r->lock, NULL);
    return (jlong)(intptr_t)r;
}

JNIEXPORT jint FN(pcm_1buffer_1size)(JNIEnv *env, jclass cls, jlong handle)
{
    snd_pcm_uframes_t buffer, period;

    snd_pcm_get_params(REC->pcm, &buffer, &period);
    return snd_pcm_frames_to_bytes(REC->pcm, buffer);
}

JNIEXPORT jint FN(pcm_1start_1record)(JNIEnv *env, jclass cls, jlong handle, jint readSize, jint bufferSize)
{
    Rec *r = REC;

    r->ring = malloc(bufferSize);
    r->size = bufferSize;
    r->readSize = readSize;
    r->running = 1;
    if (pthread_create(&r->thread, NULL, capture, r)) {
        free(r->ring);
        r->ring = NULL;
        return -1;
    }
    return 0;
}

JNIEXPORT jint FN(pcm_1read)(JNIEnv *env, jclass cls, jlong handle, jbyteArray data, jint readSize)
{
    Rec *r = REC;
    int first;

    pthread_mutex_lock(&r->lock);
    if (r->count < readSize) {
        pthread_mutex_unlock(&r->lock);
        return 0;
    }
    first = readSize < r->size - r->head ? readSize : r->size - r->head;
    (*env)->SetByteArrayRegion(env, data, 0, first, (jbyte *)r->ring + r->head);
    (*env)->SetByteArrayRegion(env, data, first, readSize - first, (jbyte *)r->ring);
    r->head = (r->head + readSize) % r->size;
    r->count -= readSize;
    pthread_mutex_unlock(&r->lock);
    return readSize;
}

JNIEXPORT jint FN(getErrorCode)(JNIEnv *env, jclass cls, jlong handle)
{
    return REC->err;
}

JNIEXPORT jstring FN(getErrorStr)(JNIEnv *env, jclass cls, jlong handle)
{
    return (*env)->NewStringUTF(env, REC->errStr);
}

JNIEXPORT jint FN(pcm_1close)(JNIEnv *env, jclass cls, jlong handle)
{
    Rec *r = REC;
    int ret;

    if (r->ring) {
        r->running = 0;
        pthread_join(r->thread, NULL);
        free(r->ring);
    }
    ret = snd_pcm_close(r->pcm);
    LOG("closed: %d", ret);
    pthread_mutex_destroy(&r->lock);
    free(r);
    return ret;
}
