/*
 * Wraps one MediaRecorder per take. ready() picks a new timestamped name and configures a
 * recorder, start() prepares and starts it, stop() ends the take and releases it, and
 * getAmplitude() reports the level in between. A failure in ready or start releases the recorder
 * and clears the name, which turns later start, stop and amplitude calls into no-ops.
 */
package com.priderel.app.infox.myview;

import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * 录音：records AMR-NB from the microphone to &lt;external storage&gt;/infox/&lt;time&gt;.amr. getFileName
 * stays null until ready() and again after deleteOldFile().
 */
public class AudioRecorder implements RecordStrategy {

	final String TAG = "AudioRecorder";
	private final String fileFolder = Environment.getExternalStorageDirectory().getPath() + "/infox/";
	private MediaRecorder recorder;
	private String fileName;
	private boolean recording;

	public AudioRecorder() {
	}

	@Override
	public synchronized void ready() {
		File folder = new File(fileFolder);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		fileName = System.currentTimeMillis() + ".amr";
		recorder = new MediaRecorder();
		try {
			// MediaRecorder requires this order (source, then output format, then encoder and
			// output file), or the calls throw IllegalStateException.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(getFilePath());
		} catch (RuntimeException e) {
			// no microphone, or no permission to use it
			Log.e(TAG, e.getMessage(), e);
			fail();
		}
	}

	private void fail() {
		recorder.release();
		recorder = null;
		fileName = null;
	}

	@Override
	public synchronized void start() {
		if (recorder == null) {
			return;
		}
		try {
			recorder.prepare();
			recorder.start();
			// Set only after start succeeds, so stop skips MediaRecorder.stop when recording never
			// began.
			recording = true;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			fail();
		}
	}

	/**
	 * MediaRecorder.stop throws when almost nothing was recorded; the recorder is released
	 * either way.
	 */
	@Override
	public synchronized void stop() {
		if (recorder == null) {
			return;
		}
		if (recording) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		recorder.release();
		recorder = null;
		recording = false;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public String getFilePath() {
		// Returns null whenever no name is set, so callers must check before opening the path.
		return fileName == null ? null : fileFolder + fileName;
	}

	@Override
	public void deleteOldFile() {
		if (fileName != null) {
			new File(getFilePath()).delete();
			fileName = null;
		}
	}

	/** 0-32767 while recording, 0 otherwise. */
	@Override
	public synchronized double getAmplitude() {
		if (!recording || recorder == null) {
			return 0;
		}
		// getMaxAmplitude reports the peak since its previous call, so polling at a steady rate
		// gives the level for each interval.
		return recorder.getMaxAmplitude();
	}
}
