package com.dradetro.selfiecamera.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Listens to the microphone and broadcasts "whistledetectionservice.whistle_detected" once for
 * each whistle: a clear, steady tone between about 1 and 4 kHz, loud enough and held for about a
 * third of a second.
 */
public class WhistleDetectionService extends Service {

	private static final int SAMPLE_RATE = 44100;
	private static final int FRAME = 1024; // samples examined at a time, about 23 ms
	private static final int MIN_FREQ = 1000;
	private static final int MAX_FREQ = 4000;
	private static final double MIN_RMS = 1000; // loud enough, of 32767
	private static final double MIN_TONE_SHARE = 0.5; // share of the frame's energy around the peak
	private static final int HOLD_FRAMES = 14; // about a third of a second

	private AudioRecord mRecorder;
	private Thread mThread;
	private volatile boolean mRunning = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mThread != null) return START_STICKY; // already listening
		try {
			// The size is in bytes. If the device minimum is smaller, FRAME * 4 is used: 4096
			// bytes, two frames of 16-bit samples.
			int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 4);
			mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			mRecorder.startRecording();
			// startRecording can return without recording, so the state is checked and handled
			// with the other failures.
			if (mRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IllegalStateException("not recording");
		} catch (Exception e) {
			// no microphone, or the permission is refused
			e.printStackTrace();
			stopSelf();
			return START_NOT_STICKY;
		}
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		mRunning = true;
		mThread = new Thread(new Runnable() {
			public void run() {
				short[] frame = new short[FRAME];
				int heldFrames = 0;
				int lastPeak = -1;
				boolean sent = false;
				// The loop also ends when a read comes back short of a full frame.
				while (mRunning && mRecorder.read(frame, 0, FRAME) == FRAME) {
					int peak = whistlePeak(frame);
					if (peak < 0) { // the whistle has stopped
						heldFrames = 0;
						sent = false;
					} else if (heldFrames > 0 && Math.abs(peak - lastPeak) > 2) { // not steady: a new tone starts
						// A jump of more than 2 bins, about 86 Hz, restarts the count at this
						// frame. sent stays set, so only a frame without a peak allows another
						// broadcast.
						heldFrames = 1;
					} else if (++heldFrames >= HOLD_FRAMES && !sent) {
						sent = true;
						// The broadcast is posted to the main thread and sent there.
						mainHandler.post(new Runnable() {
							public void run() {
								sendBroadcast(new Intent("whistledetectionservice.whistle_detected"));
							}
						});
					}
					lastPeak = peak;
				}
			}
		});
		mThread.start();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mRunning = false;
		if (mThread != null) {
			try {
				// The thread is joined before release, so the recorder is never released during a
				// read.
				mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (mRecorder != null) {
			mRecorder.release();
		}
		super.onDestroy();
	}

	// The strongest frequency bin of the whistle range when the tone around it holds most of a loud
	// enough frame, else -1. Each bin's power comes from the Goertzel algorithm.
	private static int whistlePeak(short[] frame) {
		double energy = 0;
		for (short x : frame) energy += (double) x * x;
		// An RMS under 1000 means an energy under 1000² × 1024.
		if (energy < MIN_RMS * MIN_RMS * FRAME) return -1;

		// Bins are 44100 / 1024 ≈ 43 Hz wide: 1000 Hz is bin 23 and 4000 Hz is bin 92.
		int first = MIN_FREQ * FRAME / SAMPLE_RATE;
		int last = MAX_FREQ * FRAME / SAMPLE_RATE;
		double[] share = new double[last + 2];
		// One bin either side is computed too, so the peak's neighbours exist when the peak is 23
		// or 92.
		for (int k = first - 1; k <= last + 1; k++) {
			double coeff = 2 * Math.cos(2 * Math.PI * k / FRAME);
			double s1 = 0, s2 = 0;
			for (short x : frame) {
				double s = x + coeff * s1 - s2;
				s2 = s1;
				s1 = s;
			}
			// This is normalised so a steady tone centred on bin k gives a share near 1 there.
			share[k] = 2 * (s1 * s1 + s2 * s2 - coeff * s1 * s2) / (FRAME * energy);
		}
		int peak = first;
		for (int k = first; k <= last; k++) {
			if (share[k] > share[peak]) peak = k;
		}
		return share[peak - 1] + share[peak] + share[peak + 1] >= MIN_TONE_SHARE ? peak : -1;
	}
}
