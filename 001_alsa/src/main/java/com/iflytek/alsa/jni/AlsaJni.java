/*
 * Loads the alsa-jni native library once and declares the native calls AlsaRecorder uses. Every
 * pcm call after pcmOpen takes the long handle that pcmOpen returned. JNI_LOG keeps the log switch
 * so loadLib can push it to native code once the library is loaded.
 */
package com.iflytek.alsa.jni;

public class AlsaJni {
    private static boolean LIB_LOADED = false;
    private static boolean JNI_LOG = true;// default is true

    public static void loadLib() {
        // If loading throws, LIB_LOADED stays false and a later call tries again.
        if (!LIB_LOADED) {
            try {
                System.loadLibrary("alsa-jni");
                setJniLog(JNI_LOG);
                LIB_LOADED = true;
            } catch (Exception e) {
                e.printStackTrace();
                LIB_LOADED = false;
            }
        }
    }

    public static boolean isLibLoaded() {
        return LIB_LOADED;
    }

    /**
     * Stores the setting even before loading so loadLib applies it; setJniLog itself is only
     * called once the library is loaded.
     */
    public static void showJniLog(boolean show) {
        JNI_LOG = show;
        if (LIB_LOADED) {
            setJniLog(show);
        }
    }

    public native static void setJniLog(boolean b);

    public native static long pcmOpen(int card, int device, int channels, int sampleRate, int periodSize, int periodCount, int pcmFormat, Object callb);

    public native static int pcm_buffer_size(long pcmHandle);

    public native static int pcm_start_record(long pcmHandle, int readSize, int bufferSize);

    public native static int pcm_read(long pcmHandle, byte[] data, int readSize);

    public native static int getErrorCode(long pcmHandle);

    public native static String getErrorStr(long pcmHandle);

    public native static int pcm_close(long pcmHandle);

}
