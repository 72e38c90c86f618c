package task;

import android.media.AudioRecord;

import app.audio.AudioEngine;

import channel.EventSink;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The capture loop: reads 16 kHz mono PCM from the engine's AudioRecord while it is recording,
 * passes each 10 ms frame through Sonora AEC3 when that is active, and posts each chunk to the
 * PCM sink on the main thread.
 */
public final class CaptureTask implements Runnable {

    /** Samples in one 10 ms frame at 16 kHz, the unit that Sonora AEC3 processes. */
    private static final int FRAME_SAMPLES = 160;

    private final int chunkMs;
    private final AudioEngine engine;

    public CaptureTask(int chunkMs, AudioEngine engine) {
        this.chunkMs = chunkMs;
        this.engine = engine;
    }

    @Override
    public void run() {
        AudioRecord record = engine.audioRecord;
        // 16 samples per ms at 16 kHz: 20 ms gives 320 samples, 640 bytes.
        short[] samples = new short[chunkMs * 16];
        while (engine.recording) {
            int read = record.read(samples, 0, samples.length);
            // A failed or interrupted read ends the loop even while still recording.
            if (read <= 0) {
                break;
            }
            if (engine.sonoraFallbackActive && engine.aec3Bridge != null) {
                // A tail shorter than 160 samples passes through unprocessed.
                for (int offset = 0; offset + FRAME_SAMPLES <= read; offset += FRAME_SAMPLES) {
                    short[] frame = Arrays.copyOfRange(samples, offset, offset + FRAME_SAMPLES);
                    engine.aec3Bridge.processCapture(frame);
                    System.arraycopy(frame, 0, samples, offset, FRAME_SAMPLES);
                }
            }
            // A new array each time, because the posted chunk must outlive the next read into
            // samples.
            byte[] chunk = new byte[read * 2];
            ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, 0, read);
            engine.mainHandler.post(() -> {
                // Read at post time, so a sink cleared meanwhile gets nothing.
                EventSink sink = engine.pcmSink;
                if (sink != null) {
                    sink.success(chunk);
                }
            });
        }
    }
}
