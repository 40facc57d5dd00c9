/*
 * Tests the second recorder API. Its callback receives PCM data and ResultType state reports
 * rather than error codes. Before each test, 16000 seeded random bytes are written as card 2's
 * data, and logging is turned off. The tests then check the data that comes back and the order of
 * the open, close and queue states. One recorder is created per test object, so JUnit gives each
 * test method a new one.
 */
package com.iflytek.alsa.bothlentrecorder;

import static com.iflytek.alsa.bothlentrecorder.ResultType.CLOSE_ERROR;
import static com.iflytek.alsa.bothlentrecorder.ResultType.CLOSE_SUCCESS;
import static com.iflytek.alsa.bothlentrecorder.ResultType.OPEN_ERROR;
import static com.iflytek.alsa.bothlentrecorder.ResultType.OPEN_SUCCESS;
import static com.iflytek.alsa.bothlentrecorder.ResultType.READ_QUEUE_ERROR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Records from the stand-in card (stubs/asound.conf) through the real native library. */
@RunWith(RobolectricTestRunner.class)
public class AlsaRecorderTest {
    /**
     * If ALSA_STUB_CARDS is unset, this File has no parent, and getParentFile().mkdirs() fails in
     * feedCard.
     */
    private static final File CARD = new File(System.getenv("ALSA_STUB_CARDS"), "card2-0.pcm");

    private final byte[] input = new byte[16000];
    private final ByteArrayOutputStream recorded = new ByteArrayOutputStream();
    private final List<ResultType> states = new CopyOnWriteArrayList<>();
    private volatile CountDownLatch stall = new CountDownLatch(0);
    /**
     * This is a field, so it is rebuilt for each test method, and each test starts with a recorder
     * that has never run.
     */
    private final AlsaRecorder recorder = AlsaRecorder.createInstance(2, 0);

    private final IPcmCallBack callBack = new IPcmCallBack() {
        public void onPcmData(byte[] data, int size) {
            try {
                stall.await();
            } catch (InterruptedException e) {
                return;
            }
            recorded.write(data, 0, size);
        }

        public void onState(ResultType state) {
            states.add(state);
        }
    };

    @Before
    public void feedCard() throws Exception {
        recorder.setLogShow(false);
        new Random(7).nextBytes(input);
        CARD.getParentFile().mkdirs();
        Files.write(CARD.toPath(), input);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Resetting first lets recordInput be called twice in one test, with each call checked only
     * against its own run.
     */
    private void recordInput() throws InterruptedException {
        recorded.reset();
        recorder.startRecording(callBack);
        waitFor(() -> recorded.size() >= input.length);
        recorder.stopRecording();
        assertArrayEquals(input, Arrays.copyOf(recorded.toByteArray(), input.length));
    }

    @Test
    public void recordsTheCardAfterOpenSuccess() throws Exception {
        recordInput();
        // The first state is always OPEN_SUCCESS and the last is CLOSE_SUCCESS. Any states between
        // them are not checked.
        assertEquals(OPEN_SUCCESS, states.get(0));
        assertEquals(CLOSE_SUCCESS, states.get(states.size() - 1));
        assertEquals("1.0", recorder.getVersion());
    }

    @Test
    public void aMissingCardGivesOpenErrorAndStopCloseError() throws Exception {
        CARD.delete();
        recorder.startRecording(callBack);
        recorder.stopRecording();
        // With no card file, only these two states arrive, in this order, and no data states come
        // between them.
        assertEquals(List.of(OPEN_ERROR, CLOSE_ERROR), states);
    }

    @Test
    public void stopEndsTheDataAndRecordingStartsAgain() throws Exception {
        recordInput();
        int size = recorded.size();
        Thread.sleep(200);
        assertEquals(size, recorded.size());
        // Stopping a recorder that has already stopped reports CLOSE_ERROR right after the earlier
        // CLOSE_SUCCESS.
        recorder.stopRecording();
        assertEquals(List.of(CLOSE_SUCCESS, CLOSE_ERROR), states.subList(states.size() - 2, states.size()));

        recordInput();
    }

    @Test
    public void aStalledCallbackFillsTheQueue() throws Exception {
        // A read buffer size of 2 lets the queue fill soon after the callback stalls.
        recorder.setReadBufferSize(2);
        stall = new CountDownLatch(1);
        recorder.startRecording(callBack);
        waitFor(() -> states.contains(READ_QUEUE_ERROR));
        stall.countDown();
        recorder.stopRecording();
        // Even after the queue has overflowed, stopping still ends with CLOSE_SUCCESS.
        assertEquals(CLOSE_SUCCESS, states.get(states.size() - 1));
    }
}
