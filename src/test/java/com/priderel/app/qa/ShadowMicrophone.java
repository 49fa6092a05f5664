package com.priderel.app.qa;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The host's part, the device's microphone: Robolectric's MediaRecorder keeps its settings but records nothing.
 * Here a recording from the microphone in AMR-NB is silence: when it stops, the output file gets the AMR header
 * and one empty (no-data) frame per 20 ms recorded.
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
	private long started;

	@Override
	@Implementation
	protected void start() {
		super.start();
		started = System.currentTimeMillis();
	}

	@Override
	@Implementation
	protected void stop() {
		super.stop();
		if (getAudioSource() != MediaRecorder.AudioSource.MIC || getOutputFormat() != MediaRecorder.OutputFormat.AMR_NB) {
			return;
		}
		try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
			out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
			for (long ms = started; ms < System.currentTimeMillis(); ms += 20) {
				out.write(0x7C);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
