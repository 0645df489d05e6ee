/*
 * Records audio to a fixed file and reports its level. startRecorder asks PermissionUtil for
 * permissions, and once they are granted, startRecording replaces any earlier recorder and starts
 * level polling. Permission results reach the listener only because onRequestPermissionsResult
 * forwards them to PermissionUtil. play and pause only start and stop level polling, while dealloc
 * and onActivityDestroy stop and release the recorder.
 */
package com.example.zhimiaudioplayer;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Recorder-only module that streams recorderPower events, in decibels, every 100 ms to the
 * callback set by recorderCallback, from the time it is set.
 */
public class zhimiRecorderModule extends UniModule {

    /**
     * Optional: level ticks check it for null, so recording proceeds even before recorderCallback
     * is called.
     */
    private UniJSCallback mTakeCallback;
    private MediaRecorder mMediaRecorder = null;
    private Timer rTimer;
    private TimerTask rTimerTask;


    /**
     * The level timer is cancelled first, then the recorder is stopped and released, and the
     * script is told "onActivityDestroy" if a callback is set.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        stopRecorderTimer();
        if (mMediaRecorder != null) {
            mMediaRecorder.stop();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mTakeCallback != null) {
            mTakeCallback.invokeAndKeepAlive("onActivityDestroy");
        }
    }

    @UniJSMethod
    public void recorderCallback(UniJSCallback jsCallback) {
        if (jsCallback != null) {
            mTakeCallback = jsCallback;
        }
    }

    /**
     * Each listener runs either at once, when nothing is missing, or later from
     * onRequestPermissionsResult. A denial shows the message from PermissionUtil as a toast and
     * starts nothing.
     */
    @UniJSMethod
    public void startRecorder() {
        Activity activity = (Activity) mUniSDKInstance.getContext();

        PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
            @Override
            public void onCompleted(boolean isPass, String permission) {
                if (isPass) {
                    startRecording();
                } else {
                    Toast.makeText(mUniSDKInstance.getContext(), permission, Toast.LENGTH_SHORT).show();
                }
            }
        });


        PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
            @Override
            public void onCompleted(boolean isPass, String permission) {
                if (isPass) {
                    startRecording();
                } else {
                    Toast.makeText(mUniSDKInstance.getContext(), permission, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Starts recording from the default source to a fixed file in external storage. Any earlier
     * recorder is reset, and its level timer is stopped, before it is released and the new one
     * is created.
     */
    private void startRecording() {

        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
        }
        stopRecorderTimer();
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
        }

        mMediaRecorder = new MediaRecorder();
        //使用默认音源进行录音
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        //设置输出格式
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        //设置编码格式
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        //创建录音文件
        File audioFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/test.mp3");

        // The path is the root of shared external storage, test.mp3, so each recording replaces
        // the previous one.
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
            // The recorder is released and nulled, so no level timer starts, and dealloc and play
            // find nothing to poll or stop.
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * This forwarding is the only path by which a permission dialog's answer reaches the listeners
     * registered in startRecorder.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The recorder is stopped before its level timer is cancelled and before it is released, then
     * the field is cleared.
     */
    @UniJSMethod
    public void dealloc() {
        if (mMediaRecorder != null) {
            mMediaRecorder.stop();
        }
        stopRecorderTimer();
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    @UniJSMethod
    public void play() {
        // Only restarts level polling; the recorder itself is not resumed.
        stopRecorderTimer();
        // Because the task checks the recorder for null, polling restarted after dealloc emits
        // nothing.
        updateMicStatus();
    }

    @UniJSMethod
    public void pause() {
        // Only polling stops; the recorder keeps writing to the file.
        stopRecorderTimer();
    }


    /**
     * Uses the same conversion as the player module: an amplitude of 100 gives 40 dB, and
     * amplitudes of 0 or 1 give 0. Ticks run every 100 ms, starting at once.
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
                    if (mTakeCallback != null)
                        mTakeCallback.invokeAndKeepAlive(json);
                }
            }
        };
        rTimer.schedule(rTimerTask, 0, 100);

    }

    /**
     * Cancels and clears both timer and task so a later updateMicStatus starts fresh; it does
     * nothing when neither is set.
     */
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
}
