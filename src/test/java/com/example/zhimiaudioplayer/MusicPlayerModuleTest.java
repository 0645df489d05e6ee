/*
 * Drives the music player module through ExampleHost lines and checks the JSON events it prints.
 * It also checks the player, recorder and Visualizer it holds, which are read by reflection. Tests
 * play a WAV file, a non-audio file or a missing path, let real time pass with wait, and read the
 * events back through Events. The After method destroys the page, so the module's timers stop
 * before the next test.
 */
package com.example.zhimiaudioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;

import com.mivitec.app.host.ExampleHost;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerModuleTest {
    /**
     * The prefix of script calls; the part before the dot is also the name under which the module
     * is registered.
     */
    private static final String MUSIC = "zhimiMusicPlayerModule.";
    private final ExampleHost host = new ExampleHost();

    @After
    public void destroyPage() throws Exception {
        host.exec("destroy");
    }

    /**
     * The field's type is inferred at each call site, so a wrong type shows up as a
     * ClassCastException where the value is used.
     */
    private <T> T field(String name) throws Exception {
        return ReflectionHelpers.getField(host.module("zhimiMusicPlayerModule"), name);
    }

    /**
     * Registers the callback first, so playback's events have somewhere to print, then starts the
     * file and lets 0.3 s of real time pass.
     */
    private void play(String file) throws Exception {
        host.exec(MUSIC + "musicCallback");
        host.exec(MUSIC + "playerAudioUrl " + file);
        host.exec("wait 0.3");
    }

    @Test
    public void playsTheUrlWhileRecordingTheMicrophone() throws Exception {
        host.exec(MUSIC + "musicCallback");
        ((zhimiMusicPlayerModule) host.module("zhimiMusicPlayerModule")).musicCallback(null);
        // The microphone hears voice.wav from before playback starts, so the recorder's levels
        // come from that file.
        host.exec("mic example/voice.wav");
        host.exec(MUSIC + "playerAudioUrl example/music.wav");

        assertEquals(List.of(MUSIC + "musicCallback -> musicCallback", MUSIC + "musicCallback -> playerAudioUrl"),
                host.printed.subList(0, 2));
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field("mMediaRecorder"));
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals("/storage/emulated/0/Android/data/com.mivitec.app/apps/com.mivitec.app/doc/music_test.mp3",
                recorder.getOutputPath());
        // playerPower: the largest of fft[0], taken with its sign, and |fft[1..14]|
        Visualizer visualizer = field("mVisualizer");
        Visualizer.OnDataCaptureListener listener = ReflectionHelpers.getField(Shadow.extract(visualizer), "captureListener");
        byte[] fft = new byte[1024];
        fft[0] = -100;
        fft[15] = 120;
        fft[14] = 40;
        // First frame: the signed fft[0] is -100 and the largest of |fft[1..14]| is 40 at fft[14],
        // so the level is max(-100, 40) = 40; fft[15], at 120, lies outside the range and is
        // ignored.
        listener.onFftDataCapture(visualizer, fft, 8000);
        fft[1] = -60;
        fft[3] = -50;
        // Second frame: |fft[1]| = 60 and |fft[3]| = 50 join the 40 at fft[14], so the level is
        // 60.
        listener.onFftDataCapture(visualizer, fft, 8000);
        assertEquals(List.of(40.0, 60.0), Events.of(host, "playerPower"));

        // 3.7 s covers the 3.5 s file that duration reports below, and assertSilent then shows
        // that no tick follows finish.
        host.exec("wait 3.7");
        Events.assertSilent(host, 0.3);

        assertEquals(List.of(3.5), Events.of(host, "duration"));
        List<Object> times = Events.of(host, "currentTime");
        // The n-th tick, a second after the one before, reads n, or n - 1 where the timer's
        // real-time ticks run a few ms ahead of the host's clock.
        assertTrue(times.toString(), times.size() >= 3 && IntStream.range(0, times.size())
                .allMatch(n -> times.get(n).equals((double) n) || times.get(n).equals(n - 1.0)));
        // Besides the two hand-fed frames, these levels come from the Meter's FFT of music.wav as
        // it plays.
        List<Object> playerPower = Events.of(host, "playerPower");
        assertTrue(playerPower.toString(), playerPower.contains(59.0) && playerPower.contains(6.0));
        List<Object> recorderPower = Events.of(host, "recorderPower");
        // The test expects 20·log10 of the microphone's peak amplitude: a peak of 20000 gives
        // about 86.0 and a peak of 500 about 54.0.
        assertTrue(recorderPower.toString(), recorderPower.contains(20 * Math.log10(20000))
                && recorderPower.contains(20 * Math.log10(500)));
        assertEquals(List.of("duration", "finish"), Events.withoutTicks(host));
    }

    @Test
    public void playbackErrorSendsErrorThenFinish() throws Exception {
        // The script file exists but is not audio, so the Player reports a duration of 0 and
        // schedules an error 1 ms in. The recorder still runs on a silent microphone, so every
        // level is 0.0.
        play("example/sample.script");

        assertEquals(List.of("duration", "error", "finish"), Events.withoutTicks(host));
        assertFalse(Events.of(host, "recorderPower").isEmpty());
        assertTrue(Events.of(host, "recorderPower").stream().allMatch(db -> db.equals(0.0)));
    }

    @Test
    public void aPathThatNamesNoFileSendsErrorThenFinish() throws Exception {
        // A missing path makes setDataSource throw FileNotFoundException, so no duration event
        // comes before error and finish.
        play("example/missing.wav");
        Events.assertSilent(host, 0.3);

        assertEquals(List.of("error", "finish"), Events.withoutTicks(host));
    }

    @Test
    public void pausePlayAndSeek() throws Exception {
        play("example/music.wav");
        host.exec(MUSIC + "pause");
        // Paused, the module prints nothing for 0.5 s and drops its recorder; the counts taken
        // next are the baseline for after play.
        Events.assertSilent(host, 0.5);
        int levels = Events.of(host, "recorderPower").size();
        int times = Events.of(host, "currentTime").size();

        MediaPlayer player = field("mediaPlayer");
        assertFalse(player.isPlaying());
        assertNull(field("mMediaRecorder"));

        host.exec(MUSIC + "play");
        host.exec(MUSIC + "seek 2");
        // seek takes seconds: the argument 2 puts the player at 2000 ms.
        assertEquals(2000, player.getCurrentPosition());
        host.exec("wait 0.3");
        assertTrue(player.isPlaying());
        assertNotNull(field("mMediaRecorder"));
        assertTrue(Events.of(host, "currentTime").size() > times);
        assertTrue(Events.of(host, "recorderPower").size() > levels);
    }

    @Test
    public void checkPermissionsAnswersSuccessOnlyWhenAllAreHeld() throws Exception {
        host.exec("permissions deny");
        host.exec(MUSIC + "checkPermissions");
        assertEquals(List.of("toast: 麦克风权限被禁止啦！"), host.printed);

        host.exec("permissions grant");
        host.exec(MUSIC + "checkPermissions");
        List<Object> once = new ArrayList<>();
        ((zhimiMusicPlayerModule) host.module("zhimiMusicPlayerModule")).checkPermissions(new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                once.add(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
            }
        });
        assertEquals(List.of("success1"), once);
    }

    @Test
    public void deallocStopsPlayerRecorderAndTimers() throws Exception {
        play("example/music.wav");
        MediaRecorder recorder = field("mMediaRecorder");
        host.exec(MUSIC + "dealloc");
        // 1.1 s is longer than the one-second gap between currentTime ticks, so a tick left
        // running would break the silence check.
        Events.assertSilent(host, 1.1);

        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf((MediaPlayer) field("mediaPlayer")).getState());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertNull(field("mMediaRecorder"));
        assertFalse(((Visualizer) field("mVisualizer")).getEnabled());
        // pause after dealloc, with the recorder already released and the field null, must not
        // throw.
        host.exec(MUSIC + "pause");
    }

    @Test
    public void deniedPermissionsShowTheToastAndPlayNothing() throws Exception {
        host.exec("permissions deny");
        play("example/music.wav");

        assertTrue(host.printed.contains("toast: 麦克风权限被禁止啦！"));
        assertNull(field("mediaPlayer"));
        assertEquals(List.of(), Events.of(host, "duration"));
        assertEquals(List.of(), Events.of(host, "recorderPower"));
    }

    /** The player, recorder and Visualizer that the module holds now. */
    private Object[] parts() throws Exception {
        return new Object[] {field("mediaPlayer"), field("mMediaRecorder"), field("mVisualizer")};
    }

    /**
     * State END means release was called on the player; a released Visualizer throws
     * IllegalStateException on getEnabled.
     */
    private static void assertReleased(Object[] parts) {
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) parts[0]).getState());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf((MediaRecorder) parts[1]).getState());
        assertThrows(IllegalStateException.class, ((Visualizer) parts[2])::getEnabled);
    }

    @Test
    public void aNewTrackOrDestroyReleasesWhatPlayedAndStopsTheTimers() throws Exception {
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Timer threads report uncaught exceptions only through the default handler, so it is
        // swapped to collect them. A tick that touches a released part would show up in thrown.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            play("example/music.wav");
            Object[] first = parts();
            // A second playerAudioUrl must release the first player, recorder and Visualizer
            // before it creates new ones.
            host.exec(MUSIC + "playerAudioUrl example/music.wav");
            assertReleased(first);

            Object[] second = parts();
            host.exec("destroy");
            // 1.2 s covers more than one tick period after destroy.
            Events.assertSilent(host, 1.2);

            assertReleased(second);
            assertTrue(host.printed.contains(MUSIC + "musicCallback -> onActivityDestroy"));
            assertEquals(List.of(), thrown);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
