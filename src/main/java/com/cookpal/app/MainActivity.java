package com.cookpal.app;

import android.app.Activity;
import android.os.Bundle;

import app.audio.AudioEngine;

import channel.EventSink;
import channel.MethodCall;
import channel.MethodCallHandler;
import channel.Result;
import channel.StreamHandler;

import dispatch.ResultWrapper;

/**
 * The app's activity: it makes the AudioEngine and is the channel end that the Dart side calls,
 * handing each call on with its reply wrapped for the main thread.
 */
public class MainActivity extends Activity implements MethodCallHandler, StreamHandler {

    private AudioEngine audioEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioEngine = new AudioEngine();
        // The engine reaches back to the activity through this field, so it is set before any call
        // arrives.
        audioEngine.activity = this;
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // Each reply is wrapped so it reaches the Dart side on the main thread, whatever thread
        // the engine answers from.
        audioEngine.onMethodCall(call, new ResultWrapper(result));
    }

    @Override
    public void onListen(EventSink sink) {
        audioEngine.onListen(sink);
    }

    @Override
    public void onCancel() {
        audioEngine.onCancel();
    }
}
