package com.example.zhimiaudioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivitec.app.host.ExampleHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerModuleTest {
    private static final String MUSIC = "zhimiMusicPlayerModule.";
    private final ExampleHost host = new ExampleHost();

    @After
    public void destroyPage() throws Exception {
        host.exec("destroy");
    }

    @Test
    public void deniedPermissionsShowTheToastAndPlayNothing() throws Exception {
        host.exec(MUSIC + "musicCallback");
        host.exec("permissions deny");
        host.exec(MUSIC + "playerAudioUrl example/music.wav");
        host.exec("wait 0.3");

        assertTrue(host.printed.contains("toast: 麦克风权限被禁止啦！"));
        assertNull(ReflectionHelpers.getField(host.module("zhimiMusicPlayerModule"), "mediaPlayer"));
        assertEquals(List.of(), Events.of(host, "duration"));
        assertEquals(List.of(), Events.of(host, "recorderPower"));
    }

    @Test
    public void destroyWhilePlayingStopsTheTimersAndTellsTheCallback() throws Exception {
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            host.exec(MUSIC + "musicCallback");
            host.exec(MUSIC + "playerAudioUrl example/music.wav");
            host.exec("wait 0.3");
            host.exec("destroy");
            host.exec("wait 0.1");
            int printed = host.printed.size();
            host.exec("wait 1.2");

            assertTrue(host.printed.contains(MUSIC + "musicCallback -> onActivityDestroy"));
            assertEquals(printed, host.printed.size());
            assertEquals(List.of(), thrown);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
