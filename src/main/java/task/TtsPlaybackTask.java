package task;

import android.media.AudioTrack;

import app.audio.AudioEngine;

import java.util.concurrent.TimeUnit;

/**
 * The TTS playback loop: plays the track and writes each queued PCM buffer to it until the queue
 * stays empty or playback is cancelled, then clears the engine's playing flag.
 */
public final class TtsPlaybackTask implements Runnable {

    /** How long the queue must stay empty before playback counts as finished. */
    private static final long IDLE_MS = 100;

    private final AudioTrack track;
    private final AudioEngine engine;

    /** The first argument is accepted as the caller passes it; nothing here depends on it. */
    public TtsPlaybackTask(int code, AudioTrack track, AudioEngine engine) {
        this.track = track;
        this.engine = engine;
    }

    @Override
    public void run() {
        track.play();
        try {
            byte[] pcm;
            // Ends once the queue stays empty for 100 ms, so buffers queued during playback still
            // play. A cancel is seen only between writes.
            while (!engine.ttsCancelled
                    && (pcm = engine.ttsQueue.poll(IDLE_MS, TimeUnit.MILLISECONDS)) != null) {
                track.write(pcm, 0, pcm.length);
            }
        } catch (InterruptedException e) {
            // stopTts interrupts the thread to end playback at once.
        }
        // Reached on a normal end, a cancel and an interrupt alike.
        engine.ttsPlaying = false;
    }
}
