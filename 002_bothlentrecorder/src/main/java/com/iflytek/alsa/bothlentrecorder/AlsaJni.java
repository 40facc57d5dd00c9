package com.iflytek.alsa.bothlentrecorder;

class AlsaJni {
    AlsaJni(){
        // Every native method below needs this library; it loads once per new instance, and a
        // repeat load from the same class loader has no further effect.
        System.loadLibrary("alsa-jni");
    }
    public native void setJniLog(boolean isShow);

    /**
     *  * alsa 打开录音设备
     *  * @param card 声卡id: 比如alsa录音设备号为hw:2,0 则card为2；可以用arecord -L命令查看 card号
     *  * @param device 设备id: 同card号
     *  * @param channel  通道数 比如 单麦则为 1, 双麦 channel 为2, 三麦 channel 为 3
     *     * @param rate 采样率
     *     * @param period_size 一帧大小
     *     * @param period_count 帧数
      * @param format 对应格式
     * @param micType mic type
     * @param callBack  PCM 回调
     */
    public native int pcmOpen(int card, int device, int channel, int rate, int period_size,
            int period_count, int format, int micType, Object callBack);
    public native int pcm_read(byte[] array, int size);
    /**
     * 关闭录音设备
     */
    public native int pcm_close(int id);

    public native String version();

    /**
     * @param bufferCount 设置读取缓冲区数
     */
    public native void setReadBufferSize(int bufferCount);
}
