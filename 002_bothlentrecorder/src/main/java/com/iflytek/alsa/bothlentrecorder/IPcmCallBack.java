/*
 * Receives captured PCM bytes with their length, and recorder state changes.
 */
package com.iflytek.alsa.bothlentrecorder;

public interface IPcmCallBack {
     void onPcmData(byte[] data, int size);
     void onState(ResultType state);
}
