/*
 * Records PCM audio from an ALSA card and device through the native AlsaJni calls and hands it to
 * a PcmListener. startRecording opens the device on a helper thread, waiting up to a second on
 * mSyn for the handle, then starts native recording. It then starts a read thread that loops
 * pcm_read into the shared pcmData buffer and an error thread that polls the native error code
 * every 100 ms. stopRecording stops and joins both threads, and the read thread closes the device
 * through releasePcm as it exits. The pcmHandle field is the state all these threads share.
 */
package com.iflytek.alsa;

import android.util.Log;

import com.iflytek.alsa.jni.AlsaJni;

/**
 * Alsa录音器
 */
public class AlsaRecorder {
    /**
     * Tag used for every Log call in this class.
     */
    private static String TAG = AlsaRecorder.class.getSimpleName();

    /**
     * These defaults are overwritten by the only constructor, so they matter only as initial field
     * values.
     */
    private int mCard = 2;// card id
    private int mDevice = 0;// device id
    private int mChannels = 2;// 2 为双通道，1 为单通道
    private int mSampleRate = 96000;// 采样率
    private int mPeriodSize = 1536;
    private int mPeriodCount = 8;
    private int mPcmFormat = 1; // 采样精度

    private boolean mIsRecording; // 录音状态
    /**
     * Both the length of pcmData and the read size given to pcm_start_record; -1 means it is taken
     * from the device in startRecording.
     */
    private int mReadSize = 4 * 2048; // 每次读取的PCM数据大小
    /**
     * 0 means no open device; the open thread sets it, releasePcm clears it, and startRecording
     * and stopRecording check it.
     */
    private long pcmHandle = 0;
    private byte pcmData[];
    private PcmListener mPcmListener;
    private PcmReadThread mPcmReadThread;
    private ErrorInfoThread mErrorThread;
    /**
     * Passed to pcm_start_record together with mReadSize.
     */
    private int mBufferSize = mReadSize * 10;

    /**
     * Monitor for the open handshake between startRecording and its open thread; the read thread
     * also notifies it on exit.
     */
    private Object mSyn = new Object();

    public interface PcmListener {
        /**
         * PCM 数据回调
         * 
         * @param pcmSegment
         *            PCM数据
         * @param pcmSegLen
         *            数据长度
         */
        void onPcmData(byte[] pcmSegment, int pcmSegLen);

        /**
         * 错误信息返回
         * 
         * @param code
         * @param errorInfo
         */
        void onError(int code, String errorInfo);
    }

    /**
     * The native library is loaded before any native call. pcmData gets max(readSize, 0) bytes, so
     * a readSize of -1 yields an empty array that startRecording replaces.
     */
    public AlsaRecorder(int card, int device, int channels, int sampleRate,
            int periodSize, int periodCount, int pcmFormat, int readSize,
            int bufferSize) {
        // 加载底层库
        AlsaJni.loadLib();
        mCard = card;
        mDevice = device;
        mChannels = channels;
        mSampleRate = sampleRate;
        mPeriodSize = periodSize;
        mPeriodCount = periodCount;
        mPcmFormat = pcmFormat;
        mReadSize = readSize;
        mBufferSize = bufferSize;
        pcmData = new byte[Math.max(mReadSize, 0)];
    }

    public static AlsaRecorder createInstance(int card, int sampleRate) {
        // For example, createInstance(2, 16000) opens card 2, device 0 with 2 channels, period
        // 1536 x 8, format 0.
        return createInstance(card, 0, 2, sampleRate, 1536, 8, 0);
    }

    public static AlsaRecorder createInstance(int card, int device,
            int channels, int sampleRate, int periodSize, int periodCount,
            int pcmFormat) {
        // Fills in a read size of 4 * 640 = 2560 bytes and a buffer size of 32000.
        return createInstance(card, device, channels, sampleRate, periodSize,
                periodCount, pcmFormat, 4 * 640, 32000);
    }
    
    public static AlsaRecorder createInstance(int card, int device,
            int channels, int sampleRate, int periodSize, int periodCount,
            int pcmFormat, int readSize) {
        // The buffer size is sampleRate * channels * 2, e.g. 16000 * 2 * 2 = 64000, which is one
        // second of audio if each sample takes two bytes.
        return new AlsaRecorder(card, device, channels, sampleRate, periodSize, periodCount, pcmFormat, readSize, sampleRate * channels * 2);
    }

    public static AlsaRecorder createInstance(int card, int device,
            int channels, int sampleRate, int periodSize, int periodCount,
            int pcmFormat, int readSize, int bufferSize) {
        return new AlsaRecorder(card, device, channels, sampleRate, periodSize,
                periodCount, pcmFormat, readSize, bufferSize);
    }

    /**
     * A negative size gives an empty buffer; -1 is only turned into a device-derived size at the
     * next startRecording.
     */
    public void setReadSize(int size) {
        mReadSize = size;
        pcmData = new byte[Math.max(mReadSize, 0)];
    }

    /**
     * 开启录音
     * 
     * @param listener
     * 
     * @return 0:成功; -1:失败
     */
    public int startRecording(PcmListener listener) {
        // A repeated call returns -1 without touching the device.
        if (mIsRecording) {
            Log.e(TAG, "startRecording | be repeatedly called.");
            return -1;
        }
        mIsRecording = true;

        mPcmListener = listener;
        // 打开设备
        Thread pcmOpenThread = new Thread() {
            @Override
            public void run() {
                // The recorder itself is passed as the native callback object; a 0 handle is
                // treated as a failed open.
                long handle = AlsaJni.pcmOpen(mCard, mDevice, mChannels,
                        mSampleRate, mPeriodSize, mPeriodCount, mPcmFormat,
                        AlsaRecorder.this);
                // The keep-or-close decision is made under mSyn, so it cannot interleave with
                // startRecording's check of pcmHandle.
                synchronized (mSyn) {
                    // startRecording has given up on an open that came too late: close it.
                    if (isInterrupted() && 0 != handle) {
                        AlsaJni.pcm_close(handle);
                    } else {
                        pcmHandle = handle;
                    }
                    mSyn.notify();
                }
            }
        };
        synchronized (mSyn) {
            try {
                pcmOpenThread.start();
                // Waits at most 1000 ms. If pcmOpen has not returned by then, pcmHandle is still 0,
                // startRecording fails and the interrupted open thread closes the late handle.
                mSyn.wait(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            if (pcmHandle == 0) {
                // The interrupt is sent while mSyn is held, so the open thread, which needs mSyn
                // to decide, sees the flag first.
                pcmOpenThread.interrupt();
            }
        }

        if (pcmHandle == 0) {
            Log.e(TAG, "open Devices Failed --> ret" + pcmHandle);
            mIsRecording = false;
            Log.e(TAG, "startRecording | open pcm device failed.");
            return -1;
        }

        if (-1 == mReadSize) { // 为-1时动态设置mReadSize
            // For example, a device buffer of 8192 gives reads of 4096 bytes.
            this.mReadSize = AlsaJni.pcm_buffer_size(this.pcmHandle) / 2;
            pcmData = new byte[mReadSize];
        }

        // A nonzero result closes the device through releasePcm, which also resets mIsRecording.
        int uRet = AlsaJni.pcm_start_record(pcmHandle, mReadSize, mBufferSize);
        if (0 == uRet) {
            mIsRecording = true;

            // stopRecording nulls these threads, so a restart after a stop creates fresh ones.
            if (null == mPcmReadThread) {
                mPcmReadThread = new PcmReadThread();
                mPcmReadThread.start();
            }
            
            if (null == mErrorThread) {
                mErrorThread = new ErrorInfoThread();
                mErrorThread.start();
            }
            return 0;
        } else {
            releasePcm();
            return -1;
        }
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public void setLogShow(boolean isShow) {
        AlsaJni.setJniLog(isShow);
    }

    /**
     * 停止录音
     */
    public void stopRecording() {
        // Does nothing when no handle is open, including after the read thread has already
        // released the device.
        if (0 == pcmHandle) {
            Log.e(TAG, "stopRecording | AlsaRecorder instance is null.");
            return;
        }

        // The error thread is stopped first, so it stops polling pcmHandle before the read thread
        // closes the device.
        if (null != mErrorThread) {
            mErrorThread.stopRun();
            try {
                mErrorThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mErrorThread = null;
        }

        if (null != mPcmReadThread) {
            mPcmReadThread.stopRun();
            try {
                Log.i(TAG, "waiting for pcm read thread interrupted");
                // Joining waits until the read thread's releasePcm has run, so the device is
                // closed when this method returns.
                mPcmReadThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mPcmReadThread = null;
            Log.i(TAG, "pcm read thread destroy");
        }
    }

    public int getCardDevId() {
        return mCard;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getPeriodSize() {
        return mPeriodSize;
    }

    /**
     * Returns the per-read size mReadSize, not mBufferSize.
     */
    public int getBufferSize() {
        return mReadSize;
    }

    public PcmListener getListener() {
        return mPcmListener;
    }

    class PcmReadThread extends Thread {
        /**
         * Checked on each loop pass; the interrupt in stopRun also cuts short a sleep in progress.
         */
        private boolean mStop = false;

        public PcmReadThread() {
            super("AlsaRecorder-PcmReadThread");
        }

        public void stopRun() {
            interrupt();
            mStop = true;
        }

        public void run() {
            int readLen = 0;

            try {
                while (!mStop) {
                    // The same pcmData array goes to the listener on every callback and back into
                    // pcm_read on the next pass, so a listener that keeps the data must copy it.
                    readLen = AlsaJni.pcm_read(pcmHandle, pcmData,
                            pcmData.length);
                    if (null != mPcmListener && 0 < readLen) {
                        mPcmListener.onPcmData(pcmData, readLen);
                    } else {
                        // An empty or failed read or a missing listener backs off for 40 ms
                        // instead of calling back.
                        Thread.sleep(40);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Runs whether the loop ended by the flag or by an interrupt.
            releasePcm();

            synchronized (mSyn) {
                mSyn.notify();
            }
        }
    }

    private class ErrorInfoThread extends Thread {
        ErrorInfoThread() {
            super("Alsa-ErrorInfoThread");
        }

        public void stopRun() {
            interrupt();
        }

        public void run() {
            // Starting at 0 means the first nonzero code is reported; a code that stays the same
            // is reported only once.
            int preCode = 0;
            try {
                while (!Thread.interrupted()) {
                    // get error
                    int code = AlsaJni.getErrorCode(pcmHandle);
                    if (preCode != code && mPcmListener != null) {
                        String info = AlsaJni.getErrorStr(pcmHandle);
                        mPcmListener.onError(code, info);
                    }
                    preCode = code;
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Both fields are reset even when pcmHandle is already 0.
     */
    private void releasePcm() {
        Log.e(TAG, "start close pcm device");
        // close pcm device
        if (pcmHandle != 0) {
            int ret = AlsaJni.pcm_close(pcmHandle);
            Log.e(TAG, "close pcm device end " + ret);
        }
        mIsRecording = false;
        pcmHandle = 0;
    }

    public void destroy() {
        // Same as stopRecording.
        stopRecording();
    }

    public static String getVersion() {
        return "1.2";
    }
}
