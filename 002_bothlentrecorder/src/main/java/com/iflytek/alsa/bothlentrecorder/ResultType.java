/*
 * States passed to onState: open and close results, and two kinds of read failure.
 */
package com.iflytek.alsa.bothlentrecorder;

 /**
  * {@link IPcmCallBack#onState(ResultType)}的回调结果
  */
 public enum  ResultType {
  OPEN_SUCCESS,
  OPEN_ERROR,
  READ_DEVICE_ERROR,
  READ_QUEUE_ERROR,
  CLOSE_SUCCESS,
   CLOSE_ERROR
 }
