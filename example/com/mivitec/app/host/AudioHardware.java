/*
 * Stands in for the phone's audio hardware under Robolectric: the media player plays WAV files,
 * the Visualizer captures the FFT of what a player is playing, and the microphone hears a WAV file.
 */
package com.mivitec.app.host;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class AudioHardware {
    /**
     * Players by audio session id, so a Meter finds the player on its own session. The map is
     * static, so a later player on the same session replaces the earlier one.
     */
    private static final Map<Integer, Player> PLAYERS = new ConcurrentHashMap<>();

    private AudioHardware() {
    }

    /** The first channel of a WAV file as 16-bit samples. */
    static final class Sound {
        final short[] samples;
        final float rate;

        private Sound(short[] samples, float rate) {
            this.samples = samples;
            this.rate = rate;
        }

        /** Null when the file is not readable audio. */
        static Sound read(String path) {
            try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path))) {
                AudioFormat format = in.getFormat();
                // Converts to signed 16-bit little-endian at the same rate and channel count, so
                // the first two bytes of each frame are the first channel.
                byte[] bytes = AudioSystem.getAudioInputStream(new AudioFormat(
                        format.getSampleRate(), 16, format.getChannels(), true, false), in).readAllBytes();
                // Bytes per converted frame: two per channel, so for stereo sample i is read from
                // bytes 4i and 4i+1.
                int frame = 2 * format.getChannels();
                short[] samples = new short[bytes.length / frame];
                for (int i = 0; i < samples.length; i++) {
                    // The low byte is masked to unsigned and the high byte keeps its sign: bytes
                    // 0x10, 0xFF give -240.
                    samples[i] = (short) ((bytes[i * frame] & 0xff) | (bytes[i * frame + 1] << 8));
                }
                return new Sound(samples, format.getSampleRate());
            } catch (UnsupportedAudioFileException | IOException | IllegalArgumentException e) {
                return null;
            }
        }

        /** The index of the sample heard at a time, in milliseconds from the start. */
        int index(long millis) {
            // At 44100 Hz, 500 ms gives index 22050.
            return (int) (millis * rate / 1000);
        }
    }

    /**
     * Plays the WAV file at the path it is given; any other file fails as a stream it can't decode,
     * and a path that names no file fails to load, as on the device.
     */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        Sound sound;

        @Override
        @Implementation
        protected void setDataSource(String path) throws IOException {
            // A missing file throws here, before any MediaInfo exists, so no duration is ever
            // reported for it.
            if (!new File(path).isFile()) {
                throw new FileNotFoundException(path);
            }
            sound = Sound.read(path);
            // Duration in ms: 154350 samples at 44100 Hz give 3500. Audio that can't be read gets
            // duration 0 and an error 1 ms into playback.
            MediaInfo info = new MediaInfo(sound == null ? 0 : (int) (sound.samples.length * 1000L / sound.rate), 0);
            if (sound == null) {
                info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
            }
            // The MediaInfo is registered before super.setDataSource, so the shadow finds it for
            // this path.
            addMediaInfo(DataSource.toDataSource(path), info);
            super.setDataSource(path);
            // Registered only once setDataSource has succeeded, so a Visualizer on this session
            // reads this player.
            PLAYERS.put(getAudioSessionId(), this);
        }
    }

    /**
     * The Visualizer: the device's capture size range and rate, and, while enabled, a capture at the
     * requested rate whose FFT is that of the samples that the player on its audio session plays.
     */
    @Implements(Visualizer.class)
    public static class Meter extends ShadowVisualizer {
        @RealObject
        private Visualizer visualizer;
        private final Handler main = new Handler(Looper.getMainLooper());
        private int session;
        private long period;
        private boolean capturing;

        @Implementation
        protected static int[] getCaptureSizeRange() {
            // The module reads this range and this rate; the rate is in milliHertz, so 20000 is 20
            // captures a second.
            return new int[] {128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }

        @Implementation
        protected int native_setup(Object self, int audioSession, int[] id, Parcel attributionSource) {
            // Kept so native_getFft can find the player on this session.
            session = audioSession;
            return Visualizer.SUCCESS;
        }

        @Override
        @Implementation
        protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate,
                                             boolean waveform, boolean fft) {
            // 20000 mHz gives a 50 ms period; a rate of 0 throws ArithmeticException.
            period = 1000000L / rate; // the rate is in milliHertz
            return super.setDataCaptureListener(listener, rate, waveform, fft);
        }

        @Override
        @Implementation
        protected int native_setEnabled(boolean enabled) {
            int status = super.native_setEnabled(enabled);
            // The capturing flag keeps a second enable from starting a second chain of posts. A
            // period of 0 means no listener was set, so nothing is captured.
            if (enabled && !capturing && period > 0) {
                capturing = true;
                main.postDelayed(this::capture, period);
            }
            return status;
        }

        @Override
        @Implementation
        protected void native_release() {
            // The posted capture sees the flag is off and ends the chain.
            capturing = false;
            super.native_release();
        }

        private void capture() {
            // A disable also ends the chain; a later enable starts a new one through
            // native_setEnabled.
            capturing = capturing && visualizer.getEnabled();
            if (capturing) {
                triggerDataCapture();
                main.postDelayed(this::capture, period);
            }
        }

        /**
         * Visualizer's layout: fft[0] the DC term, fft[1] the Nyquist term, then the real and
         * imaginary parts of each bin, of 8-bit samples, scaled by 1/N.
         */
        @Override
        @Implementation
        protected int native_getFft(byte[] fft) {
            // With no player on the session, or one whose file was not audio, every byte of the
            // FFT is 0.
            Player player = PLAYERS.get(session);
            boolean playing = player != null && player.sound != null;
            short[] samples = playing ? player.sound.samples : new short[0];
            // The window starts at the player's current position; samples past the end of the file
            // count as zero.
            int from = playing ? player.sound.index(player.getCurrentPositionRaw()) : 0;
            int n = fft.length;
            // n bytes hold n/2 + 1 bins. For n = 1024, bins 1 to 511 fill bytes 2 to 1023, and the
            // real-only bins 0 and 512 go in bytes 0 and 1.
            for (int k = 0; k <= n / 2; k++) {
                double re = 0;
                double im = 0;
                for (int j = 0; j < n && from + j < samples.length; j++) {
                    // Dividing by 256 brings a 16-bit sample to the 8-bit range: 32767 becomes
                    // about 128.
                    double x = samples[from + j] / 256.0;
                    re += x * Math.cos(2 * Math.PI * k * j / n);
                    im -= x * Math.sin(2 * Math.PI * k * j / n);
                }
                if (k == 0 || k == n / 2) {
                    fft[k == 0 ? 0 : 1] = toByte(re / n);
                } else {
                    fft[2 * k] = toByte(re / n);
                    fft[2 * k + 1] = toByte(im / n);
                }
            }
            return Visualizer.SUCCESS;
        }

        private static byte toByte(double value) {
            // Clamps to a signed byte: 300.4 gives 127, and -0.6 gives -1.
            return (byte) Math.max(-128, Math.min(127, Math.round(value)));
        }
    }

    /**
     * The microphone: it hears the WAV file that the host gives it, and silence without one, in real
     * time, as the modules' level timers run.
     */
    @Implements(MediaRecorder.class)
    public static class Mic extends ShadowMediaRecorder {
        /**
         * Static, so hear and silence reach every recorder. The host's constructor resets it, so
         * one test's sound doesn't carry into the next.
         */
        private static Sound heard;
        private static long since;
        private int last;

        /** From now on the microphone hears the WAV file at the path. */
        public static void hear(String path) {
            heard = Sound.read(path);
            // Time starts here, so a recorder started later hears the file from that far in.
            since = System.currentTimeMillis();
        }

        /** The microphone hears silence. */
        public static void silence() {
            heard = null;
        }

        private static int now() {
            // Stays at 0 while the mic is silent.
            return heard == null ? 0 : heard.index(System.currentTimeMillis() - since);
        }

        @Override
        @Implementation
        protected void start() {
            super.start();
            // Resets the window, so the first getMaxAmplitude covers only what was heard after
            // start.
            last = now();
        }

        /** As on the device, stop throws unless the recorder is recording. */
        @Override
        @Implementation
        protected void stop() {
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException("stop called in state " + getState());
            }
            super.stop();
        }

        /** The peak absolute sample heard since the previous call. */
        @Implementation
        protected int getMaxAmplitude() {
            int now = now();
            int peak = 0;
            // Past the end of the file, during silence, or after a new hear moves now behind last,
            // the loop runs zero times and the peak is 0.
            for (int i = last; heard != null && i < Math.min(now, heard.samples.length); i++) {
                // Math.abs of a short is an int, so -32768 gives 32768.
                peak = Math.max(peak, Math.abs(heard.samples[i]));
            }
            last = now;
            return peak;
        }
    }
}
