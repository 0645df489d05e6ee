/*
 * Plays an audio URL while recording the microphone, and pushes events to one JS callback set by
 * musicCallback: duration, currentTime, playerPower from an FFT capture, recorderPower from the
 * recorder's amplitude, finish and error. playerAudioUrl gets permissions through PermissionUtil,
 * then playerUrl tears down any previous player, visualizer, recorder and timers before starting
 * new ones. play, pause and seek act on the player that playerUrl created; dealloc and
 * onActivityDestroy stop what is running. musicCallback must be called first, because playback
 * paths call the stored callback without a null check.
 */
package com.example.zhimiaudioplayer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class zhimiMusicPlayerModule extends UniModule {

    private MediaPlayer mediaPlayer;
    private Visualizer mVisualizer;
    /**
     * One kept-alive JS callback receives every event; each musicCallback call replaces it.
     */
    private UniJSCallback mTakeCallback;
    /**
     * Progress timer pair, created by startProgressTimer and cleared together by
     * stopProgressTimer.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;
    private MediaRecorder mMediaRecorder = null;
    private static final int REQUEST_RECORD_AUDIO = 1;
    private static final int REQUEST_READ_STORAGE = 1;
    /**
     * Microphone-level timer pair, created by updateMicStatus and cleared by stopRecorderTimer.
     */
    private Timer rTimer;
    private TimerTask rTimerTask;
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mTakeCallback.invokeAndKeepAlive(msg.obj);
        }
    };

    /**
     * Timers are stopped before the player and recorder are released, so no timer tick reads a
     * released object. The script is then told "onActivityDestroy".
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        stopProgressTimer();
        stopRecorderTimer();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mMediaRecorder != null) {
            mMediaRecorder.stop();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }
        if (mTakeCallback != null) {
            mTakeCallback.invokeAndKeepAlive("onActivityDestroy");
        }
    }

    @UniJSMethod
    public void musicCallback(UniJSCallback jsCallback) {
        if (jsCallback != null) {
            mTakeCallback = jsCallback;
            mTakeCallback.invokeAndKeepAlive("musicCallback");
        }
    }

    @UniJSMethod
    public void dealloc() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
        }
        if (mMediaRecorder != null) {
            mMediaRecorder.stop();
        }
        stopProgressTimer();
        stopRecorderTimer();
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * Kept in a field so the permission listener can reach the URL after the call returns.
     */
    String finalUrl;

    @UniJSMethod
    public void playerAudioUrl(String url) {
        mTakeCallback.invokeAndKeepAlive("playerAudioUrl");
        Activity activity = (Activity) mUniSDKInstance.getContext();
        finalUrl = url;
        PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
            @Override
            public void onCompleted(boolean isPass, String permission) {
                if (isPass) {
                    playerUrl(finalUrl);
                } else {
                    Toast.makeText(mUniSDKInstance.getContext(), permission, Toast.LENGTH_SHORT).show();
                }
            }
        });


        PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
            @Override
            public void onCompleted(boolean isPass, String permission) {
                if (isPass) {
                    playerUrl(finalUrl);
                } else {
                    Toast.makeText(mUniSDKInstance.getContext(), permission, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Every permission result is forwarded to the shared PermissionUtil. This is the only way the
     * listeners from playerAudioUrl and checkPermissions get called after a dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * If the context is not an Activity, nothing happens and jsCallback is never called. On denial
     * only a toast appears; jsCallback is invoked once, with "success1", only on success.
     */
    @UniJSMethod
    public void checkPermissions(final UniJSCallback jsCallback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            PermissionUtil.getInstance().requestPermissions(activity,
                    new PermissionUtil.OnPermissionListener() {
                        @Override
                        public void onCompleted(boolean isPass, String permission) {
                            if (isPass) {
                                jsCallback.invoke("success1");
                            } else {
                                Toast.makeText(mUniSDKInstance.getContext(), permission, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }


    /**
     * After teardown, a new recording starts before the player, so recorderPower events already
     * flow while prepare() blocks this thread loading the URL.
     */
    private void playerUrl(String url) {
        // Only a playing player is reset here; a paused one goes straight to release below.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.reset();
        }
        if (mVisualizer != null) {
            mVisualizer.release();
        }
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
        }
        stopProgressTimer();
        stopRecorderTimer();
        // Released once the timers, whose ticks read them, are stopped.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
        }

        startRecorder();

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepare();
            mediaPlayer.start();

            JSONObject js = new JSONObject();
            js.put("type", "duration");
            // getDuration is in milliseconds, and dividing by 1000.0 keeps the fraction: 185432 ms
            // becomes 185.432 seconds.
            js.put("data", mediaPlayer.getDuration() / 1000.0);
            mTakeCallback.invokeAndKeepAlive(js);

            // On natural end the script gets "finish", both timers stop and the recorder is
            // stopped.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    JSONObject json = new JSONObject();
                    json.put("type", "finish");
                    mTakeCallback.invokeAndKeepAlive(json);
                    stopProgressTimer();
                    stopRecorderTimer();
                    stopRecorder();

                }
            });

            // Returning false makes MediaPlayer also call the completion listener, so a playback
            // error is followed by "finish" and the timer shutdown there.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    JSONObject json = new JSONObject();
                    json.put("type", "error");
                    mTakeCallback.invokeAndKeepAlive(json);
                    stopRecorder();
                    return false;
                }
            });

            startProgressTimer();

        } catch (IOException e) {
            e.printStackTrace();
            // The URL could not be loaded: the script hears error then finish, as for a playback
            // error, and the recording stops.
            JSONObject error = new JSONObject();
            error.put("type", "error");
            mTakeCallback.invokeAndKeepAlive(error);
            JSONObject finish = new JSONObject();
            finish.put("type", "finish");
            mTakeCallback.invokeAndKeepAlive(finish);
            stopRecorderTimer();
            stopRecorder();
        }


        //初始化Visualizer
        mVisualizer = new Visualizer(mediaPlayer.getAudioSessionId());
        //使用最大的采样大小
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        // FFT captures arrive at half the maximum capture rate; waveform capture is requested as
        // well, but its handler does nothing.
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform,
                                              int samplingRate) {

            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {

                // max starts as the signed fft[0] and then takes the largest absolute value of
                // bytes 1 to 14, so data ranges up to 128. Example: fft[0] = -5 and a largest
                // |fft[i]| of 42 give playerPower 42.0.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    double max = fft[0]; //保存最大值
                    for (int i = 1; i < 15; i += 1) {
                        double x = Math.abs(fft[i]);
                        if (max < x) {
                            max = x;
                        }
                    }
                    JSONObject json = new JSONObject();
                    json.put("type", "playerPower");
                    json.put("data", max);
                    mTakeCallback.invokeAndKeepAlive(json);
                }
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, true);

        mVisualizer.setEnabled(true);
    }

    /**
     * The first tick runs at once, then one every 1000 ms on the Timer thread. The position is
     * integer-divided to whole seconds, so 65999 ms reports 65.
     */
    private void startProgressTimer() {
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {

                JSONObject json = new JSONObject();
                json.put("type", "currentTime");
                json.put("data", mediaPlayer.getCurrentPosition() / 1000);
                mTakeCallback.invokeAndKeepAlive(json);

            }
        };
        mTimer.schedule(mTimerTask, 0, 1000);
    }


    /**
     * Records the microphone into the same file, music_test.mp3, under an app-specific directory,
     * replacing it on each call. If prepare or start throws IOException, the recorder is released
     * and nulled, so no level timer starts and stopRecorder later does nothing.
     */
    private void startRecorder() {
        mMediaRecorder = new MediaRecorder();
        //从麦克风源进行录音
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        //设置输出格式
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        //设置编码格式
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        // Both names stay "" if the lookup throws, which leaves empty segments in the path.
        String applicationPackageName = "";
        String packageName = "";
        try {
            packageName = mUniSDKInstance.getContext().getPackageManager().getPackageInfo(mUniSDKInstance.getContext().getPackageName(), 0).packageName;
            applicationPackageName = mUniSDKInstance.getContext().getApplicationInfo().packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For a package name p, the directory is /storage/emulated/0/Android/data/p/apps/p/doc/.
        String sdCardPath = "/storage/emulated/0/Android/data/" + packageName + "/apps/" + applicationPackageName + "/doc/";

        File dir = new File(sdCardPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        //创建录音文件
        File audioFile = new File(dir.getPath() + File.separator + "music_test.mp3");

        mMediaRecorder.setOutputFile(audioFile.getAbsolutePath());

        try {
            //准备录制
            mMediaRecorder.prepare();
            //开始录制
            mMediaRecorder.start();

            //每次录制时， 刷新录音框中的音量
            updateMicStatus();
        } catch (IOException e) {
            e.printStackTrace();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * Clearing the field makes a still-running level task skip its ticks, because that task checks
     * the recorder for null.
     */
    private void stopRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.stop();
            mMediaRecorder = null;
        }
    }

    private void stopProgressTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * getMaxAmplitude gives the peak since the previous call, from 0 to 32767, and db = 20·log10
     * of it: 1000 gives 60, and 32767 gives about 90.3. Values of 0 or 1 report 0, so log10 of
     * zero is never taken. The recorder is polled every 100 ms.
     */
    private void updateMicStatus() {

        rTimer = new Timer();
        rTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (mMediaRecorder != null) {
                    double ratio = mMediaRecorder.getMaxAmplitude();
                    double db = 0;// 分贝
                    if (ratio > 1)
                        db = 20 * Math.log10(ratio);
                    JSONObject json = new JSONObject();
                    json.put("type", "recorderPower");
                    json.put("data", db);
                    Log.d("~~~~~~~~~", "run: " + json);
                    mTakeCallback.invokeAndKeepAlive(json);
                }
            }
        };
        rTimer.schedule(rTimerTask, 0, 100);

    }

    private void stopRecorderTimer() {
        if (rTimer != null) {
            rTimer.cancel();
            rTimer = null;
        }
        if (rTimerTask != null) {
            rTimerTask.cancel();
            rTimerTask = null;
        }
    }

    @UniJSMethod
    public void play() {
        // Assumes playerUrl has already created mediaPlayer and mVisualizer.
        if (!mediaPlayer.isPlaying()) {
            // Resuming restarts what pause stopped: the visualizer, a new recording to the same
            // file (which also starts the level timer), and the progress timer.
            mediaPlayer.start();
            mVisualizer.setEnabled(true);
            startRecorder();
            startProgressTimer();
        }
    }

    @UniJSMethod
    public void pause() {
        // The recorder and both timers are stopped even when the player was not playing.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if (mVisualizer != null) {
                mVisualizer.setEnabled(false);
            }
        }
        stopRecorder();
        stopProgressTimer();
        stopRecorderTimer();
    }

    @UniJSMethod
    public void seek(int to) {
        // The script passes seconds and MediaPlayer expects milliseconds, so 90 becomes 90000.
        mediaPlayer.seekTo(to * 1000);
    }


}
