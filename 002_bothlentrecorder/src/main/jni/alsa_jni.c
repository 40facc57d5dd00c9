/* alsa-jni of com.iflytek.alsa.bothlentrecorder.AlsaJni: one capture device open at a time. A reader
 * thread reads it a period at a time into a queue of read buffers; a sender thread hands each
 * buffer, in order, to IPcmCallBack.onPcmData; states go to IPcmCallBack.onState. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include "alsa_pcm.h"

#define VERSION "1.0"
#define FN(name) JNICALL Java_com_iflytek_alsa_bothlentrecorder_AlsaJni_##name
#define RESULT_TYPE "com/iflytek/alsa/bothlentrecorder/ResultType"

enum { OPEN_SUCCESS, OPEN_ERROR, READ_DEVICE_ERROR, READ_QUEUE_ERROR, CLOSE_SUCCESS, CLOSE_ERROR };
static const char *stateNames[] = { "OPEN_SUCCESS", "OPEN_ERROR", "READ_DEVICE_ERROR",
                                    "READ_QUEUE_ERROR", "CLOSE_SUCCESS", "CLOSE_ERROR" };

static JavaVM *vm;
static jobject states[6], callback;     /* global references */
static jmethodID onPcmData, onState;
static snd_pcm_t *pcm;
static pthread_t reader, sender;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t filled = PTHREAD_COND_INITIALIZER;
static volatile int running;
static int queueSize = 10;              /* read buffers, taken by the next open */
static int slots, slotBytes, head, count, *lengths;
static char *buffers;                   /* slots buffers of slotBytes */

static void state(JNIEnv *env, int s)
{
    LOG("state %s", stateNames[s]);
    (*env)->CallVoidMethod(env, callback, onState, states[s]);
}

/* Classes are looked up here, on the loading class's loader: native threads could not find them. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
    JNIEnv *env;
    jclass type;

    vm = jvm;
    (*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6);
    type = (*env)->FindClass(env, RESULT_TYPE);
    for (int i = 0; i < 6; i++)
        states[i] = (*env)->NewGlobalRef(env, (*env)->GetStaticObjectField(env, type,
                (*env)->GetStaticFieldID(env, type, stateNames[i], "L" RESULT_TYPE ";")));
    return JNI_VERSION_1_6;
}

static void *read_loop(void *arg)
{
    JNIEnv *env;
    char *spare = malloc(slotBytes);
    snd_pcm_uframes_t frames = snd_pcm_bytes_to_frames(pcm, slotBytes);
    int dropping = 0;

    (*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
    while (running) {
        char *slot;
        snd_pcm_sframes_t n;

        pthread_mutex_lock(&lock);
        slot = count < slots ? buffers + (head + count) % slots * slotBytes : NULL;
        pthread_mutex_unlock(&lock);
        n = snd_pcm_readi(pcm, slot ? slot : spare, frames);
        if (n < 0 && (n = snd_pcm_recover(pcm, n, !jni_log)) < 0) {
            state(env, READ_DEVICE_ERROR);
            break;
        }
        if (!slot) {            /* dropped; reported once for a run of drops */
            if (!dropping)
                state(env, READ_QUEUE_ERROR);
            dropping = 1;
            continue;
        }
        dropping = 0;
        if (!n)
            continue;
        pthread_mutex_lock(&lock);
        lengths[(head + count) % slots] = snd_pcm_frames_to_bytes(pcm, n);
        count++;
        pthread_cond_signal(&filled);
        pthread_mutex_unlock(&lock);
    }
    free(spare);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void *send_loop(void *arg)
{
    JNIEnv *env;

    (*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
    pthread_mutex_lock(&lock);
    while (running) {
        int size;
        jbyteArray data;

        if (!count) {
            pthread_cond_wait(&filled, &lock);
            continue;
        }
        size = lengths[head];
        pthread_mutex_unlock(&lock);
        data = (*env)->NewByteArray(env, size);
        (*env)->SetByteArrayRegion(env, data, 0, size, (jbyte *)buffers + head * slotBytes);
        (*env)->CallVoidMethod(env, callback, onPcmData, data, size);
        (*env)->DeleteLocalRef(env, data);
        pthread_mutex_lock(&lock);
        head = (head + 1) % slots;
        count--;
    }
    pthread_mutex_unlock(&lock);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void FN(setJniLog)(JNIEnv *env, jobject self, jboolean isShow)
{
    jni_log = isShow;
}

JNIEXPORT jint FN(pcmOpen)(JNIEnv *env, jobject self, jint card, jint device, jint channel, jint rate,
        jint periodSize, jint periodCount, jint format, jint micType, jobject callBack)
{
    jclass type = (*env)->GetObjectClass(env, callBack);
    jmethodID stateMethod = (*env)->GetMethodID(env, type, "onState", "(L" RESULT_TYPE ";)V");

    LOG("open card %d, device %d, mic type %d", card, device, micType);
    if (pcm) {                  /* one device at a time: the open one keeps its callback */
        (*env)->CallVoidMethod(env, callBack, stateMethod, states[OPEN_ERROR]);
        return -1;
    }
    if (callback)
        (*env)->DeleteGlobalRef(env, callback);
    callback = (*env)->NewGlobalRef(env, callBack);
    onState = stateMethod;
    onPcmData = (*env)->GetMethodID(env, type, "onPcmData", "([BI)V");
    if (!(pcm = open_capture(card, device, channel, rate, periodSize, periodCount, format))) {
        state(env, OPEN_ERROR);
        return -1;
    }
    slots = queueSize;
    slotBytes = snd_pcm_frames_to_bytes(pcm, periodSize);
    buffers = malloc((size_t)slots * slotBytes);
    lengths = malloc(slots * sizeof *lengths);
    head = count = 0;
    running = 1;
    state(env, OPEN_SUCCESS);
    pthread_create(&reader, NULL, read_loop, NULL);
    pthread_create(&sender, NULL, send_loop, NULL);
    return 0;
}

JNIEXPORT jint FN(pcm_1close)(JNIEnv *env, jobject self, jint id)
{
    int ret = -1;

    if (pcm) {
        pthread_mutex_lock(&lock);
        running = 0;
        pthread_cond_broadcast(&filled);
        pthread_mutex_unlock(&lock);
        pthread_join(reader, NULL);
        pthread_join(sender, NULL);
        ret = snd_pcm_close(pcm);
        pcm = NULL;
        free(buffers);
        free(lengths);
    }
    if (callback)               /* the callback of the last open hears of the close */
        state(env, ret < 0 ? CLOSE_ERROR : CLOSE_SUCCESS);
    return ret;
}

JNIEXPORT jstring FN(version)(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT void FN(setReadBufferSize)(JNIEnv *env, jobject self, jint bufferCount)
{
    queueSize = bufferCount;
}
