/*
 * Drives AudioEngine through MainActivity as the Dart side does, under Robolectric with shadowed
 * audio effects, microphone and speaker. setUp registers three device effects, a microphone that
 * fills each read with MIC_SAMPLE after sleeping for the read's real duration, and a speaker
 * listener that records written bytes and can block on holdWrites. call() passes one method call
 * through MainActivity, idles the main looper and returns the reply as text such as "success true"
 * or "error CODE". Capture and playback threads post to the main looper, so tests use waitFor or
 * runMainLooper to let real time pass while those posts run.
 */
package app.audio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiofx.AudioEffect;

import channel.MethodCall;
import channel.Result;

import com.cookpal.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {

    /** The value of every sample that the microphone gives. */
    private static final short MIC_SAMPLE = 1234;

    private MainActivity activity;
    private AudioManager audioManager;
    /** Each AudioRecord that the microphone was read through, in order. */
    private final List<AudioRecord> records = new CopyOnWriteArrayList<>();
    /** The PCM events, as the Dart side receives them. */
    private final List<byte[]> events = new ArrayList<>();
    /** What was written to the AudioTrack: what the speaker played. */
    private final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
    /** While set, each write to the speaker blocks, until released or interrupted. */
    private volatile CountDownLatch holdWrites;

    /**
     * The shadows are registered before the activity is built, so the engine sees the effects,
     * microphone and speaker from its first call.
     */
    @Before
    public void setUp() {
        // A phone with echo cancelling, noise suppression and gain control.
        for (UUID type : new UUID[] {AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_NS,
                AudioEffect.EFFECT_TYPE_AGC}) {
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(),
                    UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, type.toString(), "device"));
        }
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                // Each AudioRecord is kept in the order of its first read; the list is
                // copy-on-write because the capture thread adds to it while the test thread reads
                // it.
                if (!records.contains(record)) {
                    records.add(record);
                }
                try {
                    // At 16 samples per millisecond, a 320-sample read sleeps 20 ms, so reads are
                    // paced like a real 16 kHz microphone.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    // Returning 0 makes CaptureTask leave its loop, since it stops on any read of
                    // zero or less.
                    return 0;
                }
                Arrays.fill(audioData, offset, offset + size, MIC_SAMPLE);
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            speaker.writeBytes(data);
            // While holdWrites is set, the playback thread waits inside its write, so a test can
            // check state while playback is in progress.
            CountDownLatch hold = holdWrites;
            if (hold != null) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the playback thread still sees the interrupt
                    // that ended the wait.
                    Thread.currentThread().interrupt();
                }
            }
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        audioManager = activity.getSystemService(AudioManager.class);
        // Every PCM event must arrive on the main thread, where CaptureTask posts it.
        activity.onListen(event -> {
            assertSame(getMainLooper().getThread(), Thread.currentThread());
            events.add((byte[]) event);
        });
    }

    /**
     * Stops both background loops so that no thread from one test keeps writing into the lists of
     * the next.
     */
    @After
    public void tearDown() {
        call("stopTts");
        call("stopRecording");
    }

    @Test
    public void capturedPcmPassesSonoraAndReachesListenerUntilCancel() throws Exception {
        assertEquals("success true", call("startRecording"));
        // The Sonora AEC3 fallback is expected to be active even though the device offers its own
        // echo cancelling.
        assertTrue(call("getAecStatus").endsWith("sonoraAec3Available=true, sonoraAec3Active=true}"));
        waitFor(() -> events.size() >= 3);
        // Each chunk is 20 ms of 16 kHz mono, little-endian, as the microphone gave it.
        for (byte[] chunk : events) {
            // 640 bytes is 20 ms times 16 samples per millisecond times 2 bytes per sample.
            assertEquals(640, chunk.length);
            ShortBuffer samples = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            while (samples.hasRemaining()) {
                assertEquals(MIC_SAMPLE, samples.get());
            }
        }

        activity.onCancel();
        int received = events.size();
        // 200 ms is time for about ten more 20 ms chunks; none of them may reach the cancelled
        // listener.
        runMainLooper(200);
        assertEquals(received, events.size());
    }

    @Test
    public void startRecordingTakesSpeakerAttachesEffectsAndReplacesOldSession() throws Exception {
        assertEquals("success true", call("startRecording"));
        assertTrue(audioManager.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        // The effects are enabled and available, so needsAec3Fallback is false, yet Sonora AEC3 is
        // still active.
        assertEquals(status(true, true, true), call("getAecStatus"));
        waitFor(() -> records.size() == 1);

        // Called again while recording, it releases the old session and records anew.
        assertEquals("success true", call("startRecording"));
        // An uninitialized state means the first AudioRecord has been released.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, records.get(0).getState());
        waitFor(() -> records.size() == 2);
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, records.get(1).getRecordingState());
    }

    @Test
    public void stopRecordingReleasesSessionAndRestoresNormalMode() throws Exception {
        call("startRecording");
        waitFor(() -> !events.isEmpty());
        // Switching the mode first makes the return to MODE_NORMAL observable.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        assertEquals("success true", call("stopRecording"));
        assertEquals(AudioRecord.STATE_UNINITIALIZED, records.get(0).getState());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
        assertTrue(call("getAecStatus").endsWith("sonoraAec3Active=false}"));
        // Once recording has stopped, TTS playback is refused.
        assertEquals("error TRACK_NOT_ACTIVE", call("playTtsMp3", mp3(tone())));
        int received = events.size();
        runMainLooper(100);
        assertEquals(received, events.size());
    }

    @Test
    public void getAecStatusReportsMissingDeviceEffectsInOrder() {
        // Removes the registered effects, so the device offers none.
        ShadowAudioEffect.reset();
        assertEquals(status(false, false, false), call("getAecStatus"));
        // Without the device's effects, recording runs on Sonora AEC3 alone.
        assertEquals("success true", call("startRecording"));
        assertEquals(status(false, false, true), call("getAecStatus"));
    }

    @Test
    public void otherCallsReplyAsTheChannelExpects() {
        assertEquals("success null", call("setPcmEventHandler"));
        assertEquals("notImplemented", call("bogus"));
        assertEquals("notImplemented", call(null));
    }

    @Test
    public void playTtsMp3PlaysAmplifiedSpeechAtSixteenKilohertz() throws Exception {
        call("startRecording");
        // Blocks the first write, so isTtsPlaying is still true when it is checked.
        holdWrites = new CountDownLatch(1);
        assertEquals("success true", call("playTtsMp3", mp3(tone())));
        assertEquals("success true", call("isTtsPlaying"));

        holdWrites.countDown();
        waitFor(() -> call("isTtsPlaying").equals("success false"));
        // 0.55 s of 44.1 kHz stereo becomes 0.55 s of 16 kHz mono: 17600 bytes, give or take the
        // MP3's padding.
        byte[] played = speaker.toByteArray();
        assertEquals(17600, played.length, 1000);
        // The tone peaks at half scale; with 1.6x gain it peaks near 26200.
        short[] samples = new short[played.length / 2];
        ByteBuffer.wrap(played).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        int peak = 0;
        for (short s : samples) {
            peak = Math.max(peak, Math.abs(s));
        }
        // Half scale is 16384, and 16384 times 1.6 is about 26214; the margin allows for decoding
        // and resampling error.
        assertEquals(26200, peak, 1500);
    }

    @Test
    public void stopTtsDropsQueuedSpeechAndLaterPlaybackPlays() throws Exception {
        call("startRecording");
        holdWrites = new CountDownLatch(1);
        call("playTtsMp3", mp3(tone()));
        // The listener records bytes before it waits, so oneTone is the size of the held first
        // write.
        waitFor(() -> speaker.size() > 0);
        int oneTone = speaker.size();
        // Queued behind the write in progress.
        call("playTtsMp3", mp3(tone()));

        // stopTts is expected to drop the queued second tone and clear the playing flag at once.
        assertEquals("success true", call("stopTts"));
        assertEquals("success false", call("isTtsPlaying"));
        // The old latch is never counted down; the interrupt from stopTts is what frees the held
        // write, and clearing the field lets the next playback run unblocked.
        holdWrites = null;
        assertEquals("success true", call("playTtsMp3", mp3(tone())));
        waitFor(() -> call("isTtsPlaying").equals("success false"));
        // Expects the held first tone plus the later one, with the dropped tone never written,
        // which holds only if each tone reaches the speaker in one write of oneTone bytes.
        assertEquals(2 * oneTone, speaker.size());
    }

    @Test
    public void playTtsMp3RejectsMissingArgumentAndUndecodableAudio() {
        // Checked before recording starts: a call without mp3Base64 is rejected first.
        assertEquals("error INVALID_ARGS", call("playTtsMp3"));
        call("startRecording");
        assertEquals("error MP3_DECODE_EMPTY", call("playTtsMp3", mp3("not an mp3".getBytes())));
        assertEquals(0, speaker.size());
    }

    @Test
    public void amplifyPcmTruncatesTowardZeroClampsAndDropsOddByte() {
        // Worked: 1000 times 1.6 is 1600, -3 times 1.6 is -4.8 and truncates to -4, 40000 clamps
        // to 32767, -40000 clamps to -32768, and the trailing byte 7 is dropped.
        assertArrayEquals(pcm(1600, -4, 32767, -32768), AudioEngine.amplifyPcm(
                concat(pcm(1000, -3, 25000, -25000), new byte[] {7})));
        byte[] empty = new byte[0];
        // An empty input comes back as the same array instance.
        assertSame(empty, AudioEngine.amplifyPcm(empty));
    }

    @Test
    public void resamplePcmAveragesStereoAndInterpolatesToSixteenKilohertz() {
        // Loud stereo pairs average without overflow; the unpaired last sample and odd byte drop.
        assertArrayEquals(pcm(30000, -30000, 5), AudioEngine.resamplePcm(
                concat(pcm(30000, 30000, -30000, -30000, 4, 7, 99), new byte[] {1}), 16000, 2));
        // 32 kHz halves the length; 24 kHz blends neighbours by the fractional position.
        assertArrayEquals(pcm(0, 200), AudioEngine.resamplePcm(pcm(0, 100, 200, 300), 32000, 1));
        // Worked: with a step of 1.5, positions 0, 1.5 and 3 give 0, 150 and 300, and five inputs
        // divided by 1.5 truncate to three outputs.
        assertArrayEquals(pcm(0, 150, 300), AudioEngine.resamplePcm(pcm(0, 100, 200, 300, 400), 24000, 1));
        // Any channel count but 2 counts as mono; the length truncates (4410 / 2.75625 = 1600).
        assertEquals(3200, AudioEngine.resamplePcm(new byte[8820], 44100, 1).length);
        // 8820 bytes are 4410 samples, which become 1600 samples, or 3200 bytes.
        assertEquals(3200, AudioEngine.resamplePcm(new byte[8820], 44100, 6).length);
    }

    /** Makes one call through MainActivity, as the Dart side does, and returns its reply. */
    private String call(String method, Map<String, Object> arguments) {
        // The reply stays empty if the engine has not posted one by the time the looper is idled.
        StringBuilder reply = new StringBuilder();
        activity.onMethodCall(new MethodCall(method, arguments), new Result() {
            @Override
            public void success(Object result) {
                reply.append("success ").append(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.append("error ").append(errorCode);
            }

            @Override
            public void notImplemented() {
                reply.append("notImplemented");
            }
        });
        // ResultWrapper posts each reply to the main looper, so idling it runs the reply before
        // the text is returned.
        shadowOf(getMainLooper()).idle();
        return reply.toString();
    }

    private String call(String method) {
        // With the empty map, each argument the engine looks up comes back null.
        return call(method, Map.of());
    }

    private static String status(boolean enabled, boolean available, boolean sonoraActive) {
        // Argument 1 fills all three enabled flags, argument 2 all three available flags, argument
        // 3 is the negation of enabled and fills needsAec3Fallback, and argument 4 fills
        // sonoraAec3Active; for example, status(false, false, true) gives needsAec3Fallback=true.
        return String.format("success {aecEnabled=%1$s, nsEnabled=%1$s, agcEnabled=%1$s, "
                + "aecAvailable=%2$s, nsAvailable=%2$s, agcAvailable=%2$s, manufacturer=robolectric, "
                + "model=robolectric, sdkVersion=35, needsAec3Fallback=%3$s, "
                + "sonoraAec3Available=true, sonoraAec3Active=%4$s}", enabled, available, !enabled, sonoraActive);
    }

    /** Half a second of a 440 Hz tone at half scale, as a 44.1 kHz stereo MP3. */
    private static byte[] tone() throws Exception {
        return AudioEngineTest.class.getResourceAsStream("/tone.mp3").readAllBytes();
    }

    private static Map<String, Object> mp3(byte[] mp3) {
        // playTtsMp3 reads its MP3 as a base64 string under this key.
        return Map.of("mp3Base64", Base64.getEncoder().encodeToString(mp3));
    }

    private static byte[] pcm(int... samples) {
        // Each int is cast to short, which keeps only its low 16 bits, and is written
        // little-endian, as the engine reads PCM.
        ByteBuffer out = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int s : samples) {
            out.putShort((short) s);
        }
        return out.array();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Runs the main looper while real time passes, as the app's main thread does. */
    private static void runMainLooper(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Idles about every 10 ms, so posts from the capture and playback threads run as they
        // arrive, as they would on a live main thread.
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 5 seconds, running the main looper between checks, and fails with "timed
        // out" if the condition is still false.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            runMainLooper(10);
        }
    }
}
