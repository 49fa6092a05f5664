/*
 * Recorder operations RecordImage calls: prepare, start, stop, read amplitude, report or delete
 * the file.
 */
package com.priderel.app.infox.myview;

public interface RecordStrategy {
	void ready();

	void start();

	String getFileName();

	String getFilePath();

	void deleteOldFile();

	void stop();
	
	double getAmplitude();
}
