/*
 * Drives the recorder module through ExampleHost and checks the MediaRecorder it holds, read by
 * reflection, and the recorderPower events it prints. The host's microphone hears a WAV file or
 * silence, and wait lets real time pass so the level timer ticks. Each test destroys the page
 * afterwards.
 */
package com.example.zhimiaudioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Environment;

import com.mivitec.app.host.ExampleHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecorderModuleTest {
    private static final String RECORDER = "zhimiRecorderModule.";
    private final ExampleHost host = new ExampleHost();

    @After
    public void destroyPage() throws Exception {
        host.exec("destroy");
    }

    private MediaRecorder recorder() throws Exception {
        return ReflectionHelpers.getField(host.module("zhimiRecorderModule"), "mMediaRecorder");
    }

    @Test
    public void startRecorderRecordsTheDefaultSourceAsAmr() throws Exception {
        host.exec(RECORDER + "startRecorder");
        // The WAV is heard only after recording starts; the levels expected below come from its
        // peaks.
        host.exec("mic example/voice.wav");
        host.exec("wait 0.2");
        // The callback is registered after recording has begun, and later ticks must still reach
        // it.
        host.exec(RECORDER + "recorderCallback");
        host.exec("wait 1.2");

        ShadowMediaRecorder recorder = shadowOf(recorder());
        assertEquals(MediaRecorder.AudioSource.DEFAULT, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/test.mp3", recorder.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        List<Object> levels = Events.of(host, "recorderPower");
        // 20·log10 of the peaks 20000 and 500 gives about 86.0 and 54.0.
        assertTrue(levels.toString(), levels.contains(20 * Math.log10(20000)) && levels.contains(20 * Math.log10(500)));
    }

    @Test
    public void deniedPermissionsShowTheToastAndRecordNothing() throws Exception {
        host.exec(RECORDER + "recorderCallback");
        host.exec("permissions deny");
        // With permissions denied, the toast is the only line printed and no recorder is made.
        host.exec(RECORDER + "startRecorder");

        assertEquals(List.of("toast: 麦克风权限被禁止啦！"), host.printed);
        assertNull(recorder());
    }

    @Test
    public void pausePlayDeallocAndDestroy() throws Exception {
        host.exec(RECORDER + "recorderCallback");
        host.exec(RECORDER + "startRecorder");
        host.exec("wait 0.3");
        host.exec(RECORDER + "pause");
        Events.assertSilent(host, 0.3);
        int paused = host.printed.size();
        // pause stops the level events but leaves the recorder in the recording state.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder()).getState());

        host.exec(RECORDER + "play");
        host.exec("wait 0.3");
        List<Object> levels = Events.of(host, "recorderPower");
        assertTrue(levels.size() > paused);
        // This test never names a WAV, so the microphone is silent and every level is 0.0.
        assertTrue(levels.stream().allMatch(db -> db.equals(0.0)));

        MediaRecorder recorder = recorder();
        host.exec(RECORDER + "dealloc");
        Events.assertSilent(host, 0.3);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        // dealloc releases the recorder and clears the field.
        assertNull(recorder());

        // A second dealloc on a released recorder must not throw, and destroy must still reach the
        // callback.
        host.exec(RECORDER + "dealloc");
        host.exec("destroy");
        assertEquals(RECORDER + "recorderCallback -> onActivityDestroy", host.printed.get(host.printed.size() - 1));
    }
}
