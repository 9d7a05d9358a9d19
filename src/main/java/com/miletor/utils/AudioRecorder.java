package com.miletor.utils;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Records the microphone into one file; each start() begins a new recording of that file.
 */
public class AudioRecorder {
	private final String path;
	private MediaRecorder recorder;

	public AudioRecorder(String path) {
		this.path = path;
	}

	public void start() throws IOException {
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(path);
		recorder.prepare();
		recorder.start();
	}

	public void stop() {
		try {
			recorder.stop();
		} finally {
			recorder.release();
			recorder = null;
		}
	}
}
