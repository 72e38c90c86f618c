import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the device's MP3 decoding under Robolectric: a MediaExtractor shadow that decodes
 * the MP3 file given to setDataSource(path) with JLayer and offers it as one audio/mpeg track of
 * 16-bit little-endian PCM at the MP3's own sample rate and channel count. Robolectric's
 * pass-through MediaCodec then hands that PCM on as the decoder's output. A file that is not an
 * MP3 gives no track. Registered with shadows= in robolectric.properties.
 */
@Implements(MediaExtractor.class)
public class Mp3MediaExtractor extends ShadowMediaExtractor {

    @Implementation
    @Override
    protected void setDataSource(String path) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        int sampleRate = 0;
        int channels = 0;
        try (InputStream in = new FileInputStream(path)) {
            Bitstream bitstream = new Bitstream(in);
            Decoder decoder = new Decoder();
            Header header;
            while ((header = bitstream.readFrame()) != null) {
                SampleBuffer frame = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                sampleRate = frame.getSampleFrequency();
                channels = frame.getChannelCount();
                short[] samples = frame.getBuffer();
                for (int i = 0; i < frame.getBufferLength(); i++) {
                    pcm.write(samples[i]);
                    pcm.write(samples[i] >> 8);
                }
                bitstream.closeFrame();
            }
        } catch (IOException | JavaLayerException e) {
            pcm.reset();
        }
        if (pcm.size() > 0) {
            // Unlike the platform MediaExtractor, whose audio/mpeg track yields compressed MP3
            // frames, this track holds already decoded PCM.
            addTrack(DataSource.toDataSource(path),
                    MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, sampleRate, channels),
                    pcm.toByteArray());
        }
        super.setDataSource(path);
    }
}
