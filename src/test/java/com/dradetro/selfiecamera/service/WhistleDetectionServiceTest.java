/*
 * Runs WhistleDetectionService on sound that the test computes and serves to its AudioRecord
 * through Robolectric's audio source, then counts the whistle broadcasts. The last test follows
 * one broadcast into MainActivity's count-down and capture. The service's reading thread runs for
 * real, so listen waits on a shared counter until every sample is read before it destroys the
 * service and runs the broadcasts posted to the main looper.
 */
package com.dradetro.selfiecamera.service;

import static com.dradetro.selfiecamera.MainActivityTest.idle;
import static com.dradetro.selfiecamera.MainActivityTest.start;
import static com.dradetro.selfiecamera.MainActivityTest.visibility;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import com.dradetro.selfiecamera.MainActivity;
import com.dradetro.selfiecamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Random;
import java.util.function.IntUnaryOperator;

@RunWith(RobolectricTestRunner.class)
public class WhistleDetectionServiceTest {

	private static final String WHISTLE = "whistledetectionservice.whistle_detected";

	private static IntUnaryOperator tone(double hertz) {
		// An amplitude of 8000 gives an RMS of about 5657, well above the service's MIN_RMS of
		// 1000.
		return n -> (int) (8000 * Math.sin(2 * Math.PI * hertz * n / 44100));
	}

	// Runs the service while the microphone gives that many samples of the sound, then counts the
	// whistle broadcasts
	private static int listen(IntUnaryOperator sound, int samples) throws InterruptedException {
		int[] read = {0};
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				// Samples past the count are silence, and notify wakes the test thread waiting
				// below.
				synchronized (read) {
					for (int i = 0; i < size; i++) {
						data[offset + i] = (short) (read[0] < samples ? sound.applyAsInt(read[0]++) : 0);
					}
					read.notify();
				}
				return size;
			}
		});
		ServiceController<WhistleDetectionService> service = Robolectric.buildService(WhistleDetectionService.class).create().startCommand(0, 1);
		synchronized (read) {
			// Waits up to 20 seconds of real time for the reading thread to consume every sample.
			long end = System.currentTimeMillis() + 20000;
			while (read[0] < samples && System.currentTimeMillis() < end) read.wait(100);
		}
		// destroy stops and joins the reading thread, and idle then delivers the broadcasts it
		// posted, which otherwise would not be counted yet.
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// The count covers every whistle broadcast of the test so far, not only those of this run.
		return (int) shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().filter(i -> WHISTLE.equals(i.getAction())).count();
	}

	@Test
	public void aSteadyWhistleIsBroadcastOnceAndAgainAfterItStops() throws InterruptedException {
		// Samples 44100 to 55125 are silent, 11025 samples or about 10 frames, and silent frames
		// reset the held count and the sent flag, so the second whistle broadcasts again.
		IntUnaryOperator second = tone(2000);
		// a second of whistle, a quarter second of silence, then a second of whistle again
		assertEquals(2, listen(n -> n < 44100 || n > 55125 ? second.applyAsInt(n) : 0, 2 * 44100 + 11025));
	}

	@Test
	public void silenceNoiseALowHumAndAQuietShortOrWarblingToneAreNoWhistle() throws InterruptedException {
		Random random = new Random(1);
		// Each sound fails a different check. Silence and the quiet tone (amplitude 160, RMS about
		// 113) fall under MIN_RMS. Noise and the 300 Hz hum leave too little energy around a peak
		// in bins 23 to 92. 8000 samples make under 8 frames, short of 14. The warble switches
		// between bins near 35 and 70 with each 1024-sample frame, so the held count restarts.
		IntUnaryOperator[] sounds = {
			n -> 0,
			n -> random.nextInt(16000) - 8000,
			tone(300),
			n -> tone(2000).applyAsInt(n) / 50, // too quiet
			n -> n < 8000 ? tone(2000).applyAsInt(n) : 0, // under a fifth of a second
			n -> tone(n / 1024 % 2 == 0 ? 1500 : 3000).applyAsInt(n), // jumps every frame
		};
		for (IntUnaryOperator sound : sounds) {
			assertEquals(0, listen(sound, 44100));
		}
	}

	@Test
	public void aWhistleCountsDownAloudAndCaptures() throws InterruptedException {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN), 2).get();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(WhistleDetectionService.class.getName(), started.getComponent().getClassName());
		// listen builds its own service instance, yet its broadcast still reaches the resumed
		// activity.
		assertEquals(1, listen(tone(2500), 44100)); // the broadcast reaches the resumed activity

		TextView countDown = activity.findViewById(R.id.CountDownTxt);
		// Each number shows for one second of looper time while the capture button stays hidden.
		for (String number : new String[] {"3", "2", "1"}) {
			assertEquals(number, countDown.getText().toString());
			assertEquals(View.GONE, visibility(activity, R.id.btn_freeze));
			idle(1000);
		}
		TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertEquals(Arrays.asList("3", "2", "1"), shadowOf(speech).getSpokenTextList());
		assertEquals(View.GONE, countDown.getVisibility());
		assertEquals(View.VISIBLE, visibility(activity, R.id.btns_layout));

		// A whistle during review starts no new count-down: four seconds later nothing new is
		// shown or spoken.
		activity.sendBroadcast(new Intent(WHISTLE)); // ignored during review
		idle(4000);
		assertEquals(View.GONE, countDown.getVisibility());
		assertEquals(3, shadowOf(speech).getSpokenTextList().size());
	}
}
