import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.media.audiofx.AudioEffect;
import android.os.Looper;

import channel.MethodCall;
import channel.Result;

import com.cookpal.app.MainActivity;

import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

/**
 * Stand-in for the app's Dart side, which calls the engine over its channels. It launches
 * MainActivity under Robolectric, listens to the PCM stream, then makes the calls in -Dcalls, in
 * order, separated by spaces: NAME (no arguments), playTtsMp3:FILE (the file, base64, as
 * mp3Base64), wait:MS (time passes and the main looper runs) and cancel (ends the PCM stream).
 * It prints one line a call and, at the end, the PCM events received and the bytes played.
 * The microphone plays -Dmic (a 16 kHz mono 16-bit WAV) in real time, then silence; the device
 * offers echo cancelling, noise suppression and gain control, as a typical phone does.
 * Run: mvn -q test -Dtest=DartSide -Dcalls="..." [-Dmic=FILE.wav]
 */
@RunWith(RobolectricTestRunner.class)
public class DartSide {

    private long pcmEvents;
    private long pcmBytes;
    private final AtomicLong played = new AtomicLong();

    @Test
    public void run() throws Exception {
        ShadowLog.stream = new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                if (line.contains("/AudioEngine: ")) {
                    super.println(line);
                }
            }
        };
        for (UUID type : new UUID[] {AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_NS,
                AudioEffect.EFFECT_TYPE_AGC}) {
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(),
                    UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, type.toString(), "device"));
        }
        String mic = System.getProperty("mic", "");
        short[] voice = new short[0];
        if (!mic.isEmpty()) {
            byte[] bytes = AudioSystem.getAudioInputStream(new File(mic)).readAllBytes();
            voice = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(voice);
        }
        short[] micSamples = voice;
        // Robolectric asks for the source at every read: each AudioRecord keeps its own microphone.
        Map<AudioRecord, Microphone> microphones = new ConcurrentHashMap<>();
        ShadowAudioRecord.setSourceProvider(
                record -> microphones.computeIfAbsent(record, r -> new Microphone(micSamples)));
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onListen(event -> {
            pcmEvents++;
            pcmBytes += ((byte[]) event).length;
        });

        for (String call : System.getProperty("calls", "").trim().split("\\s+")) {
            if (call.isEmpty()) {
                continue;
            }
            if (call.startsWith("wait:")) {
                long end = System.currentTimeMillis() + Long.parseLong(call.substring(5));
                while (System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(10);
                }
            } else if (call.equals("cancel")) {
                activity.onCancel();
            } else {
                String[] parts = call.split(":", 2);
                Map<String, Object> arguments = parts.length == 1 ? Map.of() : Map.of("mp3Base64",
                        Base64.getEncoder().encodeToString(Files.readAllBytes(new File(parts[1]).toPath())));
                activity.onMethodCall(new MethodCall(parts[0], arguments), new Reply(call));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("pcm events: " + pcmEvents + " (" + pcmBytes + " bytes)");
        System.out.println("played: " + played.get() + " bytes");
    }

    /** Prints the reply to one call. */
    private static final class Reply implements Result {

        private final String call;

        Reply(String call) {
            this.call = call;
        }

        @Override
        public void success(Object result) {
            System.out.println(call + " -> success " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            System.out.println(call + " -> error " + errorCode + " " + errorMessage);
        }

        @Override
        public void notImplemented() {
            System.out.println(call + " -> notImplemented");
        }
    }

    /** A microphone that plays the given 16 kHz samples in real time from its first read. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {

        private final short[] voice;
        private long start = -1;
        private long delivered;

        Microphone(short[] voice) {
            this.voice = voice;
        }

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts,
                boolean isBlocking) {
            if (start < 0) {
                start = System.nanoTime();
            }
            // isBlocking is ignored: every read waits until its samples are due, unlike a
            // non-blocking AudioRecord read, which returns at once.
            long due = start + (delivered + sizeInShorts) * 1_000_000_000L / 16000;
            try {
                Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
            for (int i = 0; i < sizeInShorts; i++) {
                long n = delivered + i;
                audioData[offsetInShorts + i] = n < voice.length ? voice[(int) n] : 0;
            }
            delivered += sizeInShorts;
            return sizeInShorts;
        }
    }
}
