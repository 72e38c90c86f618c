/*
 * Bridges a method-call channel and a PCM event stream to the Android audio stack.
 * "startRecording" opens a 16 kHz mono 16-bit AudioRecord on the voice-communication source and a
 * matching AudioTrack. It attaches the platform echo, noise and gain effects and, when its native
 * library loads, an AEC3 bridge, then starts a capture thread. "playTtsMp3" decodes base64 MP3
 * through MediaExtractor and MediaCodec into 16 kHz mono PCM with 1.6× gain, feeds it to the AEC3
 * bridge as far-end reference and queues it for a playback thread. Worker threads get this engine
 * and share its public fields; the AudioTrack exists only between "startRecording" and the next
 * stopCapture, so TTS playback needs a recording session.
 */
package app.audio;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.cookpal.app.MainActivity;
import com.cookpal.app.SonoraAec3Bridge;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import task.CaptureTask;
import task.TtsPlaybackTask;

import channel.EventSink;
import channel.MethodCall;
import channel.MethodCallHandler;
import channel.Result;
import channel.StreamHandler;

/**
 * One instance serves as both the method-call handler and the event-stream handler, so every
 * channel call and subscription acts on the same fields.
 */
public final class AudioEngine implements MethodCallHandler, StreamHandler {

    private static final String TAG = "AudioEngine";

    /**
     * Supplies the cache directory for the temporary MP3 file and the AudioManager; when null the
     * temp file goes to the default temporary directory and no AudioManager is fetched.
     */
    public MainActivity activity;
    /**
     * Replaced by onListen and set to null by onCancel; public, so tasks given this engine can
     * reach it.
     */
    public EventSink pcmSink;
    /**
     * Created in "startRecording" and stopped, released and set to null in stopCapture; null
     * between sessions or after an initialization failure.
     */
    public AudioRecord audioRecord;
    /**
     * Created next to the recorder and released by stopCapture, so "playTtsMp3" answers
     * TRACK_NOT_ACTIVE after "stopRecording" until the next "startRecording".
     */
    public AudioTrack audioTrack;

    /** FIFO queue of decoded PCM buffers, drained by the TTS playback thread. */
    public final LinkedBlockingQueue<byte[]> ttsQueue = new LinkedBlockingQueue<>();
    /**
     * Started lazily by "playTtsMp3" when null or no longer alive, and interrupted, joined and
     * cleared by "stopTts".
     */
    public Thread ttsThread;
    /**
     * Volatile because it is written on the method-call thread and may be read from the worker
     * threads; set true on every enqueue, false in "stopTts".
     */
    public volatile boolean ttsPlaying;
    /**
     * Set by "stopTts" and reset to false only just before a new playback thread is started.
     */
    public volatile boolean ttsCancelled;
    /**
     * Bound to the main looper at construction, so anything posted through it runs on the main
     * thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Fetched lazily on the first "startRecording" and kept for later calls.
     */
    public AudioManager audioManager;
    /**
     * Set true only after the recorder has started, and cleared first thing in stopCapture; a
     * second "startRecording" checks it to tear the old session down.
     */
    public boolean recording;
    public Thread captureThread;
    
    // System-level audio effects on the recording session
    public AcousticEchoCanceler echoCanceler;
    /**
     * Each effect is created on the recorder's session id and released in stopCapture; any of them
     * may stay null when the device lacks it.
     */
    public NoiseSuppressor noiseSuppressor;
    public AutomaticGainControl gainControl;
    /**
     * The three active flags are reset to false at the start of each "startRecording" and set true
     * only when the matching create call returns an object; stopCapture does not reset them, so
     * "getAecStatus" still reports the last session.
     */
    public boolean aecActive;
    public boolean nsActive;
    public boolean agcActive;
    
    /**
     * Non-null only after the bridge's create() returned true; it receives far-end frames through
     * render() in "playTtsMp3" and is released in stopCapture.
     */
    public SonoraAec3Bridge aec3Bridge;
    /**
     * True only while aec3Bridge holds a created bridge; it gates the far-end feed in
     * "playTtsMp3".
     */
    public boolean sonoraFallbackActive;

    /**
     * Apply software gain (1.6×) to PCM 16-bit mono audio.
     * Clamps to avoid int16 overflow.
     */
    public static byte[] amplifyPcm(byte[] pcm) {
        // Empty input is returned as the same array; any other input yields a new array.
        if (pcm.length == 0) return pcm;
        // A trailing odd byte is dropped: 5 bytes give 2 samples and a 4-byte result.
        int sampleCount = pcm.length / 2;
        short[] samples = new short[sampleCount];
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
                  .asShortBuffer().get(samples);
        for (int i = 0; i < sampleCount; i++) {
            // The float product is truncated toward zero and then clamped: 20000 gives 32000,
            // 25000 gives 40000 clamped to 32767, -30000 gives -48000 clamped to -32768, and 3
            // gives 4.8 truncated to 4.
            int amplified = (int)(samples[i] * 1.6f);
            if (amplified > Short.MAX_VALUE) amplified = Short.MAX_VALUE;
            else if (amplified < Short.MIN_VALUE) amplified = Short.MIN_VALUE;
            samples[i] = (short) amplified;
        }
        byte[] out = new byte[sampleCount * 2];
        ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
                  .asShortBuffer().put(samples);
        return out;
    }

    /**
     * Linear-interpolation resample to 16kHz mono.
     * Input: signed 16-bit PCM, any sample rate, mono or stereo.
     * Output: signed 16-bit PCM, 16kHz mono.
     */
    public static byte[] resamplePcm(byte[] pcm, int srcRate, int numChannels) {
        // Input is read as little-endian shorts; an odd trailing byte is ignored.
        int srcSamples = pcm.length / 2;
        short[] src = new short[srcSamples];
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
                  .asShortBuffer().get(src);

        // Convert stereo to mono first (average L and R)
        short[] mono;
        // Only a count of exactly 2 is treated as interleaved left/right pairs; every other count
        // passes the samples through as mono.
        if (numChannels == 2) {
            int monoSamples = srcSamples / 2;
            mono = new short[monoSamples];
            for (int i = 0; i < monoSamples; i++) {
                // Summed as int so two full-scale samples do not wrap: 32767 + 32767 = 65534,
                // halved back to 32767.
                int leftRight = src[i * 2] + src[i * 2 + 1];
                mono[i] = (short)(leftRight / 2);
            }
        } else {
            mono = src;
        }

        // Resample from srcRate to 16000 Hz
        double ratio = (double) srcRate / 16000.0;
        // Truncated: 4410 mono samples at 44100 Hz give 4410 / 2.75625 = 1600 output samples,
        // exactly 0.1 s at 16 kHz.
        int dstSamples = (int)(mono.length / ratio);
        short[] dst = new short[dstSamples];

        for (int i = 0; i < dstSamples; i++) {
            // For 44100 Hz and i = 1, srcPos is 2.75625, so srcIdx is 2, frac is 0.75625, and the
            // output lies 75.6% of the way from mono[2] to mono[3].
            double srcPos = i * ratio;
            int srcIdx = (int) srcPos;
            double frac = srcPos - srcIdx;
            // Interpolation needs a right neighbour; a position on the last source sample copies
            // it unchanged.
            if (srcIdx + 1 < mono.length) {
                dst[i] = (short)(mono[srcIdx] + frac * (mono[srcIdx + 1] - mono[srcIdx]));
            } else if (srcIdx < mono.length) {
                dst[i] = mono[srcIdx];
            }
        }

        // Pack back to bytes (16-bit LE)
        byte[] out = new byte[dst.length * 2];
        ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
                  .asShortBuffer().put(dst);
        return out;
    }

    /**
     * Decode MP3 bytes to signed 16-bit little-endian PCM at 16 kHz mono
     * using MediaCodec, with 1.6× gain applied. Returns an empty array if
     * no audio track is found.
     */
    public final byte[] decodeMp3ToPcm(byte[] mp3Bytes) throws IOException {
        // Write MP3 bytes to a temp file — MediaExtractor requires a real file.
        File tmp = File.createTempFile("tts_", ".mp3",
                activity != null ? activity.getCacheDir() : null);
        // The MP3 bytes are written and the stream closed before the extractor opens the path; the
        // finally block below deletes the file.
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp)) {
            fos.write(mp3Bytes);
        }
        MediaExtractor extractor = null;
        MediaCodec codec = null;
        try {
            // Created inside the try so a setDataSource failure still reaches the finally block
            // that deletes the temp file.
            extractor = new MediaExtractor();
            extractor.setDataSource(tmp.getAbsolutePath());

            // Find first audio track
            int audioTrackIndex = -1;
            // Takes the first track whose MIME type starts with "audio/"; later tracks are
            // ignored.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat fmt = extractor.getTrackFormat(i);
                String mime = fmt.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    audioTrackIndex = i;
                    break;
                }
            }

            if (audioTrackIndex < 0) {
                Log.e(TAG, "No audio track found in MP3");
                // The caller turns this empty result into MP3_DECODE_EMPTY; the finally block
                // still releases the extractor and deletes the file.
                return new byte[0];
            }

            extractor.selectTrack(audioTrackIndex);
            MediaFormat sourceFormat = extractor.getTrackFormat(audioTrackIndex);
            String srcMime = sourceFormat.getString(MediaFormat.KEY_MIME);
            if (srcMime == null) return new byte[0];

            // Get source sample rate and channel count
            int srcSampleRate = sourceFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int srcChannels = sourceFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            Log.d(TAG, "MP3 format: mime=" + srcMime
                    + ", sampleRate=" + srcSampleRate + ", channels=" + srcChannels);

            // Create decoder
            codec = MediaCodec.createDecoderByType(srcMime);
            // Set max input buffer size for decoder
            sourceFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mp3Bytes.length + 8192);
            codec.configure(sourceFormat, null, null, 0);
            codec.start();

            // Collect decoded PCM chunks
            java.util.List<byte[]> chunks = new java.util.ArrayList<>();
            MediaCodec.BufferInfo decInfo = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            // Start from the container's values and are replaced when the decoder reports
            // INFO_OUTPUT_FORMAT_CHANGED, so later chunks are resampled from the rate actually
            // produced.
            int decodedSampleRate = srcSampleRate;
            int decodedChannels = srcChannels;

            // Each pass feeds at most one input buffer and drains at most one output buffer; the
            // loop ends only when an output buffer carries the end-of-stream flag.
            while (!outputDone) {
                // Feed input
                if (!inputDone) {
                    // The timeout is in microseconds, so each wait lasts at most 10 ms; a negative
                    // index just means no buffer was free yet.
                    int idx = codec.dequeueInputBuffer(10_000L);
                    if (idx >= 0) {
                        ByteBuffer buf = codec.getInputBuffer(idx);
                        if (buf == null) {
                            // Skips draining for this pass; the next pass asks for an input buffer
                            // again.
                            continue;
                        }
                        int size = extractor.readSampleData(buf, 0);
                        // A negative size means the extractor has no more samples; one empty
                        // buffer flagged end-of-stream is queued and feeding stops.
                        if (size < 0) {
                            codec.queueInputBuffer(idx, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(idx, 0, size,
                                    extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }

                // Drain output
                int outIdx = codec.dequeueOutputBuffer(decInfo, 10_000L);
                // A buffer flagged end-of-stream can still hold data, so it is copied like any
                // other before the loop exits.
                if (outIdx >= 0) {
                    if ((decInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                    ByteBuffer buf = codec.getOutputBuffer(outIdx);
                    if (buf != null) {
                        byte[] chunk = new byte[decInfo.size];
                        // Narrows the buffer to the valid region the decoder reported, so the copy
                        // takes exactly decInfo.size bytes.
                        buf.position(decInfo.offset);
                        buf.limit(decInfo.offset + decInfo.size);
                        buf.get(chunk);

                        // Resample to 16kHz mono when source rate/channels differ
                        if (decodedSampleRate != 16000 || decodedChannels != 1) {
                            chunk = resamplePcm(chunk, decodedSampleRate, decodedChannels);
                        }

                        // Apply 1.6× software gain to decoded PCM
                        chunk = amplifyPcm(chunk);

                        chunks.add(chunk);
                        // The buffer goes back to the codec only after its bytes have been copied
                        // out.
                        codec.releaseOutputBuffer(outIdx, false);
                    }
                } else if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Update sample rate and channel count from actual decoder output
                    MediaFormat newFmt = codec.getOutputFormat();
                    decodedSampleRate = newFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    decodedChannels = newFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    Log.d(TAG, "Decoder output format changed: " + newFmt);
                }
            }

            // The codec is stopped on the normal path. It and the extractor are released, and the
            // temp file is removed, in the finally block either way.
            codec.stop();

            // Coalesce chunks
            int totalSize = 0;
            // Two passes: the first sums the chunk lengths to size one array, the second copies
            // each chunk at a running offset.
            for (byte[] c : chunks) totalSize += c.length;
            byte[] pcm = new byte[totalSize];
            int offset = 0;
            for (byte[] c : chunks) {
                System.arraycopy(c, 0, pcm, offset, c.length);
                offset += c.length;
            }

            Log.d(TAG, "MP3 decoded to PCM: " + pcm.length + " bytes");
            return pcm;

        } finally {
            // Runs on every exit, including the early empty returns and thrown exceptions; the
            // null checks cover failures before either object was created.
            if (codec != null) codec.release();
            if (extractor != null) extractor.release();
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
        }
    }

    /**
     * Tears down one recording session; every resource is null-checked, so calling it with nothing
     * open only logs. The recording flag is cleared first, the capture thread is interrupted and
     * awaited, then the recorder, the playback track, the three effects and the AEC3 bridge are
     * released and nulled. Releasing the track here means TTS playback cannot resume until the
     * next "startRecording".
     */
    public final void stopCapture() {
        // Cleared before the thread is interrupted and the recorder it reads from is released.
        recording = false;

        // Join the capture thread with a timeout.
        if (captureThread != null) {
            try {
                captureThread.interrupt();
                // Waits at most 500 ms; after that the reference is dropped whether or not the
                // thread has finished.
                captureThread.join(500);
            } catch (Exception e) {
                Log.w(TAG, "Capture thread join interrupted: " + e.getMessage());
            }
            captureThread = null;
        }

        if (audioRecord != null) {
            try {
                // stop() throws IllegalStateException if the recorder is not recording; catching
                // it lets release() still run.
                audioRecord.stop();
            } catch (Exception e) {
                Log.w(TAG, "AudioRecord stop error: " + e.getMessage());
            }
            audioRecord.release();
            audioRecord = null;
        }

        if (audioTrack != null) {
            try {
                // Same pattern as the recorder: a failing stop is logged and release() still runs.
                audioTrack.stop();
            } catch (Exception e) {
                Log.w(TAG, "AudioTrack stop error: " + e.getMessage());
            }
            audioTrack.release();
            audioTrack = null;
        }

        // Each effect is released before being nulled, so a later session creates fresh instances.
        if (echoCanceler != null) {
            echoCanceler.release();
            echoCanceler = null;
        }
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
        if (gainControl != null) {
            gainControl.release();
            gainControl = null;
        }

        // Release Sonora AEC3 fallback resources
        if (aec3Bridge != null) {
            aec3Bridge.release();
            aec3Bridge = null;
        }
        // Cleared even when no bridge existed, so it cannot outlive the session.
        sonoraFallbackActive = false;
        Log.d(TAG, "Sonora AEC3 fallback released");

        Log.d(TAG, "System DSP effects released");
        Log.d(TAG, "Recording stopped, resources released");
    }

    /**
     * EventChannel StreamHandler: receives the PCM event sink when Dart
     * subscribes to the EventChannel.
     */
    @Override
    public void onListen(EventSink sink) {
        // Replaces any earlier sink; only the latest subscriber is held.
        this.pcmSink = sink;
        Log.d(TAG, "PCM EventChannel: onListen registered");
    }

    @Override
    public void onCancel() {
        // After this, pcmSink stays null until the next onListen.
        this.pcmSink = null;
        Log.d(TAG, "PCM EventChannel: onCancel");
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        switch (call.method) {
            case "startRecording":
                Log.d(TAG, "startRecording called");

                // Guard against double-create: if already recording, stop first.
                if (recording) {
                    // stopCapture releases the old recorder, track, effects and bridge before new
                    // ones are created, so two sessions never overlap.
                    Log.w(TAG, "Already recording, stopping previous session first");
                    stopCapture();
                }

                // Looked up only once; if activity is null it stays null and the mode and speaker
                // steps are skipped.
                if (audioManager == null) {
                    Object amObj = (activity != null) ? activity.getSystemService(Context.AUDIO_SERVICE) : null;
                    audioManager = (amObj instanceof AudioManager) ? (AudioManager) amObj : null;
                }

                // Stay at MODE_NORMAL with speakerphone on.
                if (audioManager != null) {
                    // Normal mode with the speakerphone forced on routes playback to the
                    // loudspeaker while recording.
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(true);
                }
                Log.d(TAG, "AudioManager mode set to MODE_NORMAL, speakerOn=true");

                // AudioRecord setup:
                //   Source: VOICE_COMMUNICATION
                //   Rate:   16 kHz mono
                //   Fmt:    16-bit PCM
                //   Buf:    min * 3
                int bufferSize = AudioRecord.getMinBufferSize(16000,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
                    Log.e(TAG, "❌ Invalid buffer size for AudioRecord configuration");
                    result.error("BUFFER_SIZE_ERROR", "Invalid buffer size for AudioRecord", null);
                    return;
                }

                // Three times the minimum: if the minimum were 1280 bytes the buffer would be 3840
                // bytes, which is 120 ms at 32000 bytes per second.
                audioRecord = new AudioRecord(
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        16000,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize * 3);
                // A failed construction can still return an object, so its state is checked; on
                // failure it is released and no track, effects or thread are created, and
                // recording stays false.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.e(TAG, "❌ AudioRecord not initialized");
                    audioRecord.release();
                    audioRecord = null;
                    result.error("RECORD_INIT_FAILED", "AudioRecord failed to initialize", null);
                    return;
                }

                // All three platform effects attach to this session id, so they act on the
                // captured audio, not on playback.
                int sessionId = audioRecord.getAudioSessionId();
                Log.d(TAG, "AudioRecord created: sessionId=" + sessionId
                        + ", source=VOICE_COMMUNICATION");

                // Create AudioTrack for TTS playback with USAGE_MEDIA.
                int trackBufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // AUDIO_SESSION_ID_GENERATE gives the track its own session, separate from the
                // recorder's effect session; the buffer is twice the minimum for 16 kHz mono
                // 16-bit.
                audioTrack = new AudioTrack(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build(),
                        new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(16000)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build(),
                        trackBufferSize * 2,
                        AudioTrack.MODE_STREAM,
                        AudioManager.AUDIO_SESSION_ID_GENERATE);

                // Set AudioTrack volume to max
                audioTrack.setVolume(AudioTrack.getMaxVolume());

                int trackSessionId = audioTrack.getAudioSessionId();
                Log.d(TAG, "AudioTrack created: sessionId=" + trackSessionId
                        + ", usage=USAGE_MEDIA");

                // Log device/SDK info for debugging system effect availability
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                int sdkInt = Build.VERSION.SDK_INT;
                Log.d(TAG, "Device: " + manufacturer + " " + model + " (SDK " + sdkInt + ")");

                // Enable AcousticEchoCanceler on the recording session.
                // Logs ✅/⚠️ based on whether the effect was actually instantiated.
                aecActive = false;
                if (AcousticEchoCanceler.isAvailable()) {
                    // isAvailable() only reports device support; create() can still return null,
                    // so the flag is set only on a non-null result.
                    echoCanceler = AcousticEchoCanceler.create(sessionId);
                    if (echoCanceler != null) {
                        aecActive = true;
                        Log.d(TAG, "✅ AcousticEchoCanceler enabled on session " + sessionId);
                    } else {
                        Log.w(TAG, "⚠️ AcousticEchoCanceler.create returned null (device=" +
                                manufacturer + ")");
                    }
                } else {
                    Log.w(TAG, "⚠️ AcousticEchoCanceler not available on this device (" +
                            manufacturer + " " + model + ")");
                }

                nsActive = false;
                if (NoiseSuppressor.isAvailable()) {
                    // Same availability check, null check and flag handling as the echo canceler.
                    noiseSuppressor = NoiseSuppressor.create(sessionId);
                    if (noiseSuppressor != null) {
                        nsActive = true;
                        Log.d(TAG, "✅ NoiseSuppressor enabled on session " + sessionId);
                    } else {
                        Log.w(TAG, "⚠️ NoiseSuppressor.create returned null (device=" +
                                manufacturer + ")");
                    }
                } else {
                    Log.w(TAG, "⚠️ NoiseSuppressor not available on this device (" +
                            manufacturer + " " + model + ")");
                }

                agcActive = false;
                if (AutomaticGainControl.isAvailable()) {
                    // Same pattern again, for automatic gain control.
                    gainControl = AutomaticGainControl.create(sessionId);
                    if (gainControl != null) {
                        agcActive = true;
                        Log.d(TAG, "✅ AutomaticGainControl enabled on session " + sessionId);
                    } else {
                        Log.w(TAG, "⚠️ AutomaticGainControl.create returned null (device=" +
                                manufacturer + ")");
                    }
                } else {
                    Log.w(TAG, "⚠️ AutomaticGainControl not available on this device (" +
                            manufacturer + " " + model + ")");
                }

                // Sonora AEC3 software echo cancellation, activated whenever its
                // native library can be loaded.
                boolean sonoraLibraryLoaded;
                // A load that throws UnsatisfiedLinkError means the native bridge library cannot
                // be used on this device.
                try {
                    System.loadLibrary("sonora_aec3_bridge");
                    sonoraLibraryLoaded = true;
                } catch (UnsatisfiedLinkError e) {
                    sonoraLibraryLoaded = false;
                }
                if (sonoraLibraryLoaded) {
                    Log.d(TAG, "Activating Sonora AEC3 (required for USAGE_MEDIA audio path)");
                    try {
                        boolean libraryLoaded = false;
                        try {
                            System.loadLibrary("sonora_aec3_bridge");
                            libraryLoaded = true;
                        } catch (UnsatisfiedLinkError e) {
                            // handled below
                        }
                        if (!libraryLoaded) {
                            Log.e(TAG, "Sonora AEC3 native library not available, "
                                    + "skipping fallback");
                            sonoraFallbackActive = false;
                        } else {
                            // The bridge is kept only when create() returns true; on false both
                            // the field and the flag stay cleared.
                            SonoraAec3Bridge bridge = new SonoraAec3Bridge();
                            if (!bridge.create()) {
                                Log.e(TAG, "Sonora AEC3 processor creation failed, "
                                        + "skipping fallback");
                                sonoraFallbackActive = false;
                            } else {
                                aec3Bridge = bridge;
                                sonoraFallbackActive = true;
                                Log.d(TAG, "Sonora AEC3 fallback activated "
                                        + "(software AEC3+NS+AGC2+HPF)");
                            }
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "Sonora AEC3 fallback failed: " + t.getMessage());
                        sonoraFallbackActive = false;
                        aec3Bridge = null;
                    }
                } else if (!aecActive) {
                    Log.w(TAG, "System AEC NOT effective and Sonora not available on "
                            + manufacturer + " " + model + "!");
                } else {
                    Log.d(TAG, "System AEC effective, Sonora not available "
                            + "but not needed");
                }

                // Start recording
                audioRecord.startRecording();
                recording = true;

                // Capture thread, joined in stopCapture.
                captureThread = new Thread(new CaptureTask(20, this), "AudioEngineCaptureThread");
                captureThread.start();

                Log.d(TAG, "✅ Recording started with AEC+NS+AGC (VOICE_COMMUNICATION source)");
                result.success(true);
                break;

            case "stopRecording":
                Log.d(TAG, "stopRecording called");
                // Releases the whole session, including the playback track; the TTS thread and
                // queue are left to "stopTts".
                stopCapture();

                // Restore audio mode and turn speakerphone off.
                if (audioManager != null) {
                    // Mode is set back to normal and the speakerphone forced off, undoing
                    // "startRecording"; both steps are skipped when no AudioManager was ever
                    // fetched.
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
                if (audioManager != null) {
                    audioManager.setSpeakerphoneOn(false);
                }
                Log.d(TAG, "AudioManager mode restored to MODE_NORMAL");
                result.success(true);
                break;

            case "setPcmEventHandler":
                // No-op: the EventChannel sink is managed by onListen/onCancel.
                Log.d(TAG, "setPcmEventHandler called (no-op, EventChannel sink managed by onListen)");
                // Replies with null success so the caller's future completes.
                result.success(null);
                break;

            case "playTtsMp3":
                // Play TTS via MP3 decode → 16kHz PCM → AudioTrack.
                String base64Mp3 = (String) call.argument("mp3Base64");
                if (base64Mp3 == null) {
                    result.error("INVALID_ARGS", "Expected mp3Base64 argument", null);
                    break;
                }

                // The track exists and is initialized only after a successful "startRecording" and
                // before the next stopCapture.
                if (audioTrack == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                    Log.w(TAG, "⚠️ playTtsMp3 called but AudioTrack not active");
                    result.error("TRACK_NOT_ACTIVE",
                            "AudioTrack not initialized; TTS cannot play via native pipeline", null);
                    break;
                }

                // Decode base64 → raw MP3 bytes
                byte[] mp3Bytes = Base64.decode(base64Mp3, Base64.DEFAULT);
                Log.d(TAG, "playTtsMp3: " + mp3Bytes.length
                        + " bytes, sessionId=" + audioTrack.getAudioSessionId());

                // Decode MP3 → PCM using MediaCodec
                byte[] pcm;
                try {
                    // Any exception from decoding, including the IOException from the temp file,
                    // is reported as MP3_DECODE_FAILED.
                    pcm = decodeMp3ToPcm(mp3Bytes);
                    if (pcm.length == 0) {
                        Log.w(TAG, "⚠️ MP3 decode produced no PCM data");
                        result.error("MP3_DECODE_EMPTY", "MP3 decode produced no PCM data", null);
                        break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "❌ MP3 decode failed: " + e.getMessage());
                    result.error("MP3_DECODE_FAILED",
                            "Failed to decode MP3: " + e.getMessage(), null);
                    break;
                }

                // Feed TTS PCM to Sonora AEC3 as far-end reference,
                // in 10ms frames (160 samples @ 16kHz).
                if (sonoraFallbackActive && pcm.length >= 2) {
                    int totalSamples = pcm.length / 2;
                    short[] allSamples = new short[totalSamples];
                    ByteBuffer.wrap(pcm)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .asShortBuffer().get(allSamples);
                    // Sent frame by frame in order, before the PCM is queued for playback.
                    if (sonoraFallbackActive && aec3Bridge != null) {
                        int offset = 0;
                        while (offset + 160 <= totalSamples) {
                            short[] frame = java.util.Arrays.copyOfRange(allSamples, offset, offset + 160);
                            aec3Bridge.render(frame);
                            offset += 160;
                        }
                    }
                    Log.d(TAG, "Fed " + totalSamples + " TTS samples to Sonora render (far-end reference)");
                }

                // 1.6× software gain is already applied per chunk inside
                // decodeMp3ToPcm() before PCM was coalesced into a single byte array.

                // Hand off to dedicated playback thread.
                ttsQueue.add(pcm);
                ttsPlaying = true;
                Log.d(TAG, "TTS PCM enqueued: " + pcm.length + " bytes, queueSize=" + ttsQueue.size());

                // Start playback thread if not already running
                if (ttsThread == null || !ttsThread.isAlive()) {
                    ttsCancelled = false;
                    ttsThread = new Thread(new TtsPlaybackTask(11, audioTrack, this), "AudioEngineTtsPlayback");
                    ttsThread.start();
                }

                result.success(true);
                break;

            case "getAecStatus":
                // Return current AEC/NS/AGC status for diagnostics
                {
                    // Reflects whether the library loads at call time, independent of whether the
                    // bridge is active in this session.
                    boolean sonoraAvailable = true;
                    try {
                        System.loadLibrary("sonora_aec3_bridge");
                    } catch (UnsatisfiedLinkError e) {
                        sonoraAvailable = false;
                    }
                    // Kotlin's mapOf builds a read-only map from the pairs; the booleans and SDK
                    // level are boxed as values.
                    Map<String, Object> status = MapsKt.mapOf(
                        new Pair<>("aecEnabled", aecActive),
                        new Pair<>("nsEnabled", nsActive),
                        new Pair<>("agcEnabled", agcActive),
                        new Pair<>("aecAvailable", AcousticEchoCanceler.isAvailable()),
                        new Pair<>("nsAvailable", NoiseSuppressor.isAvailable()),
                        new Pair<>("agcAvailable", AutomaticGainControl.isAvailable()),
                        new Pair<>("manufacturer", Build.MANUFACTURER),
                        new Pair<>("model", Build.MODEL),
                        new Pair<>("sdkVersion", Build.VERSION.SDK_INT),
                        // Sonora AEC3 status
                        new Pair<>("needsAec3Fallback", !aecActive),
                        new Pair<>("sonoraAec3Available", sonoraAvailable),
                        new Pair<>("sonoraAec3Active", sonoraFallbackActive)
                    );
                    result.success(status);
                }
                break;

            case "stopTts":
                // Cancel any in-flight TTS playback immediately.
                ttsCancelled = true;
                ttsPlaying = false;
                ttsQueue.clear();
                // Join the playback thread with a timeout.
                if (ttsThread != null) {
                    try {
                        ttsThread.interrupt();
                        // Waits at most 500 ms, then the reference is dropped either way.
                        ttsThread.join(500);
                    } catch (Exception e) {
                        Log.w(TAG, "TTS playback thread join interrupted: " + e.getMessage());
                    }
                    ttsThread = null;
                }
                // Stop and flush; errors are logged.
                if (audioTrack != null) {
                    try {
                        // flush() after stop() discards data written but not yet played; the track
                        // is not released, so "playTtsMp3" can still be used afterwards.
                        audioTrack.stop();
                        audioTrack.flush();
                    } catch (Exception e) {
                        Log.w(TAG, "AudioTrack stop error: " + e.getMessage());
                    }
                    Log.d(TAG, "TTS playback stopped");
                }
                result.success(true);
                break;

            case "isTtsPlaying":
                // Returns whether TTS PCM is still queued or being written.
                result.success(ttsPlaying || !ttsQueue.isEmpty());
                break;

            default:
                // Any other method name is reported as not implemented.
                result.notImplemented();
                break;
        }
    }
}
