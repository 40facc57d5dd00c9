/*
 * Records card 2 for about a second and writes each chunk it receives to target/example.pcm, then
 * prints the start result, any errors and the final file size.
 */
package com.iflytek.alsa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Example, run by hand (see README): records card 2 for about a second into target/example.pcm. */
@RunWith(RobolectricTestRunner.class)
public class RecordExample {
    @Test
    public void record() throws Exception {
        File file = new File("target/example.pcm");
        FileOutputStream out = new FileOutputStream(file);
        AlsaRecorder recorder = AlsaRecorder.createInstance(2, 16000);
        // The printed value is 0 when recording started and -1 when the start was refused.
        System.out.println("startRecording: " + recorder.startRecording(new AlsaRecorder.PcmListener() {
            public void onPcmData(byte[] pcmSegment, int pcmSegLen) {
                try {
                    out.write(pcmSegment, 0, pcmSegLen);
                } catch (IOException e) {
                    // onPcmData cannot throw IOException, so the exception is wrapped and rethrown
                    // on the callback thread.
                    throw new UncheckedIOException(e);
                }
            }

            public void onError(int code, String errorInfo) {
                System.out.println("onError: " + code + " " + errorInfo);
            }
        }));
        Thread.sleep(1000);
        // Recording stops before the stream closes, so no chunk arrives after close and fails the
        // write.
        recorder.stopRecording();
        out.close();
        System.out.println("recorded " + file.length() + " bytes into " + file);
    }
}
