/*
 * Wraps the native capture library behind one shared AlsaRecorder. The first createInstance call
 * copies its settings into the static fields, and the constructor loads the library through
 * AlsaJni. startRecording then hands those stored settings and the callback to pcmOpen, and
 * stopRecording calls pcm_close with id 0. The instance must be created before recording starts.
 */
package com.iflytek.alsa.bothlentrecorder;

public class AlsaRecorder {
    private AlsaJni alsaJni;
    /**
     * Defaults that the shorter createInstance overloads fill in, for example 8 channels at 16000
     * Hz. The constructor overwrites them with the values it is given.
     */
    private static int mCard = 2;
    private static int mDevice = 0;
    private static int mChannels = 8;
    private static int mSampleRate = 16000;
    private static int mPeriodSize = 1536;
    private static int mPeriodCount = 8;
    private static int mPcmFormat = 0;
    private static int micType = 0;

    /**
     * Volatile so that the double-checked lock in createInstance never sees a partly built
     * instance.
     */
    private static volatile AlsaRecorder instance = null;
    private AlsaRecorder(int card,
                         int device,
                         int channels,
                         int sampleRate,
                         int periodSize,
                         int periodCount,
                         int pcmFormat,
                         int micType){
        mCard = card;
        mDevice = device;
        mChannels = channels;
        mSampleRate = sampleRate;
        mPeriodSize = periodSize;
        mPeriodCount = periodCount;
        mPcmFormat = pcmFormat;
        AlsaRecorder.micType = micType;
        alsaJni = new AlsaJni();
    }

    
    public static AlsaRecorder createInstance(int card, int micType) {
        return createInstance(card, mDevice, mChannels, mSampleRate, mPeriodSize, mPeriodCount, mPcmFormat, micType);
    }

   
    public static AlsaRecorder createInstance(int card, int sampleRate, int micType) {
        return createInstance(card, mDevice, mChannels, sampleRate, mPeriodSize, mPeriodCount, mPcmFormat, micType);
    }

  
    public static AlsaRecorder createInstance(int card,
            int device,
            int channels,
            int sampleRate,
            int periodSize,
            int periodCount,
            int pcmFormat,
            int micType) {

        // Only the first call builds the recorder. Later calls return the existing one unchanged,
        // whatever their arguments.
        if (null == instance){
            synchronized (AlsaRecorder.class){
                if (null == instance){
                    instance = new AlsaRecorder(card, device, channels, sampleRate, periodSize, periodCount, pcmFormat, micType);
                }
            }
        }
        return instance;
    }

    public void setLogShow(boolean isShow) {
        alsaJni.setJniLog(isShow);
    }

    public void startRecording(IPcmCallBack iPcmCallBack){
        // Uses the settings fixed at creation. The status that pcmOpen returns is not passed back
        // to the caller.
        alsaJni.pcmOpen(mCard, mDevice, mChannels, mSampleRate, mPeriodSize, mPeriodCount, mPcmFormat, micType, iPcmCallBack);
    }

    public void stopRecording(){
        alsaJni.pcm_close(0);
    }

    public String getVersion(){
        return alsaJni.version();
    }

    public void setReadBufferSize(int size){
        alsaJni.setReadBufferSize(size);
    }
}
