/*
 * Tests the recorder against card files in the directory named by ALSA_STUB_CARDS, running through
 * the native library. Before each test, feedCards writes 8000 seeded random bytes as card 2's data
 * and removes card 3's file. Each test then starts a recorder and inspects what the shared
 * listener collected. The listener appends each chunk to recorded, stores its length in chunkSizes
 * and stores error reports in errors. A latch lets a test hold the callback thread so the
 * recorder's data backs up. waitFor polls a condition and fails the test if it never becomes true.
 */
package com.iflytek.alsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.iflytek.alsa.jni.AlsaJni;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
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
     * Read once when the class loads; if the variable is unset, new File(null) throws
     * NullPointerException and every test fails.
     */
    private static final File CARDS = new File(System.getenv("ALSA_STUB_CARDS"));

    private final byte[] input = new byte[8000];
    private final ByteArrayOutputStream recorded = new ByteArrayOutputStream();
    /**
     * A set keeps only distinct lengths, so a run where every chunk had the same size leaves
     * exactly one entry.
     */
    private final Set<Integer> chunkSizes = new CopyOnWriteArraySet<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    /**
     * Volatile because a test swaps the latch while the callback thread reads it; a count of zero
     * lets await return at once.
     */
    private volatile CountDownLatch stall = new CountDownLatch(0);

    private final AlsaRecorder.PcmListener listener = new AlsaRecorder.PcmListener() {
        public void onPcmData(byte[] pcmSegment, int pcmSegLen) {
            try {
                // While a test holds the latch, every chunk waits here, so nothing is recorded and
                // the recorder's buffer fills.
                stall.await();
            } catch (InterruptedException e) {
                // An interrupted wait drops the chunk rather than recording it.
                return;
            }
            chunkSizes.add(pcmSegLen);
            recorded.write(pcmSegment, 0, pcmSegLen);
        }

        public void onError(int code, String errorInfo) {
            errors.add(code + " " + errorInfo);
        }
    };

    @Before
    public void feedCards() throws Exception {
        new Random(7).nextBytes(input);
        CARDS.mkdirs();
        Files.write(new File(CARDS, "card2-0.pcm").toPath(), input);
        // This deletion runs before every test because refusedStartsGiveMinusOne recreates card 3
        // and expects it to be absent at first.
        new File(CARDS, "card3-0.pcm").delete();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds, before the final assertion fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void assertRecordedInput() {
        // Only the first 8000 bytes are compared, because the recording may run past the input
        // before it stops.
        assertArrayEquals(input, Arrays.copyOf(recorded.toByteArray(), input.length));
    }

    @Test
    public void recordsTheCardInOrderInReadSizeChunks() throws Exception {
        AlsaRecorder recorder = AlsaRecorder.createInstance(2, 16000);
        assertTrue(AlsaJni.isLibLoaded());

        assertEquals(0, recorder.startRecording(listener));
        waitFor(() -> recorded.size() >= input.length);
        recorder.stopRecording();

        assertRecordedInput();
        // Every chunk must be 4 * 640 = 2560 bytes, and no other size may appear.
        assertEquals(Set.of(4 * 640), chunkSizes);
    }

    @Test
    public void refusedStartsGiveMinusOne() throws Exception {
        AlsaRecorder recorder = AlsaRecorder.createInstance(3, 16000);
        // Card 3 has no file yet, so the start is refused with -1 and no recording begins.
        assertEquals(-1, recorder.startRecording(listener));
        assertFalse(recorder.isRecording());

        Files.write(new File(CARDS, "card3-0.pcm").toPath(), input);
        assertEquals(0, recorder.startRecording(listener));
        // A second start while recording is also refused with -1, and the first recording keeps
        // running.
        assertEquals(-1, recorder.startRecording(listener));
        assertTrue(recorder.isRecording());
        recorder.stopRecording();
    }

    @Test
    public void aCardThatOpensTooLateIsClosedAgain() throws Exception {
        File card = new File(CARDS, "card4-0.pcm");
        card.delete();
        // Opening a FIFO for reading blocks until a writer opens it, so the recorder's open cannot
        // finish before startRecording returns -1.
        new ProcessBuilder("mkfifo", card.getPath()).start().waitFor();
        AlsaRecorder recorder = AlsaRecorder.createInstance(4, 16000);
        assertEquals(-1, recorder.startRecording(listener));

        // The writer lets the open finish; once the late handle is closed, writes break the pipe.
        try (FileOutputStream writer = new FileOutputStream(card)) {
            waitFor(() -> {
                try {
                    writer.write(0);
                    return false;
                } catch (IOException e) {
                    return true;
                }
            });
        }
    }

    @Test
    public void readSizeMinusOneTakesHalfTheDeviceBuffer() throws Exception {
        AlsaRecorder recorder = AlsaRecorder.createInstance(2, 0, 2, 16000, 1536, 8, 0, -1);

        assertEquals(0, recorder.startRecording(listener));
        waitFor(() -> recorded.size() > 0);
        recorder.stopRecording();

        // 1536 * 8 * 2 * 2 = 49152 bytes, and half of that is 24576. The recorder must report this
        // as its buffer size and deliver chunks of exactly this size.
        int halfBuffer = 1536 * 8 * 2 * 2 / 2;
        assertEquals(halfBuffer, recorder.getBufferSize());
        assertEquals(Set.of(halfBuffer), chunkSizes);
    }

    @Test
    public void aStalledListenerHearsOfDroppedData() throws Exception {
        AlsaRecorder recorder = AlsaRecorder.createInstance(2, 16000);
        // A count of 1 holds the callback from the first chunk until countDown.
        stall = new CountDownLatch(1);

        assertEquals(0, recorder.startRecording(listener));
        waitFor(() -> !errors.isEmpty());
        // The latch is released before stopping so the blocked callback thread can return.
        stall.countDown();
        recorder.stopRecording();

        // Over the whole stall, exactly one error must arrive, with code -105.
        assertEquals(List.of("-105 buffer full, data dropped"), errors);
    }

    @Test
    public void stopClosesTheDeviceAndRecordingStartsAgain() throws Exception {
        AlsaRecorder recorder = AlsaRecorder.createInstance(2, 16000);
        // Calling stop before any start must be harmless and must not prevent the start below.
        recorder.stopRecording();

        assertEquals(0, recorder.startRecording(listener));
        waitFor(() -> recorded.size() > 0);
        recorder.stopRecording();
        assertFalse(recorder.isRecording());
        int size = recorded.size();
        // After a 200 ms pause, the size must be unchanged, which shows no chunk arrives after
        // stopRecording.
        Thread.sleep(200);
        assertEquals(size, recorded.size());

        // The buffer is reset so the second run is checked from its own first byte.
        recorded.reset();
        assertEquals(0, recorder.startRecording(listener));
        waitFor(() -> recorded.size() >= input.length);
        // The data checked below was all captured before destroy was called.
        recorder.destroy();
        assertRecordedInput();
    }
}
