/*
 * Records card 2 for about a second with the second recorder API and appends every data chunk to
 * target/example.pcm. Each change of state is printed once, and the file size and recorder version
 * are printed at the end.
 */
package com.iflytek.alsa.bothlentrecorder;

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
        AlsaRecorder recorder = AlsaRecorder.createInstance(2, 0);
        // Logging is turned off so the printed states are easy to read.
        recorder.setLogShow(false);
        recorder.startRecording(new IPcmCallBack() {
            public void onPcmData(byte[] data, int size) {
                try {
                    out.write(data, 0, size);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            // This field lives in the anonymous callback, starts as null and is read only from
            // onState. Because it starts as null, the first state is always printed.
            private ResultType last;

            // The stand-in card has no clock, so READ_QUEUE_ERROR comes in runs: print each once.
            public void onState(ResultType state) {
                // A state that repeats without change is not printed, so a run of ten
                // READ_QUEUE_ERRORs prints one line.
                if (state != last) {
                    System.out.println("onState: " + state);
                }
                last = state;
            }
        });
        Thread.sleep(1000);
        recorder.stopRecording();
        out.close();
        System.out.println("recorded " + file.length() + " bytes into " + file);
        // The version is read after stopping and closing, and reading it does not need a running
        // recording.
        System.out.println("version: " + recorder.getVersion());
    }
}
