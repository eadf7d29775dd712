/*
 * Drives MainActivity under Robolectric against shadow cameras and checks camera choice, preview
 * sizing, flash and zoom controls, the capture and review states, the menu, and pause and resume.
 * The static helpers at the top set up the device side and read the activity's state, and the
 * other test classes import them too. A test first calls start to register cameras and bring the
 * activity up, then reads state through findViewById, Robolectric shadows and reflection on
 * private fields. showSurface fires the surface callbacks that CameraPreview needs before it sets
 * the preview size.
 */
package com.dradetro.selfiecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	// The device's part: how many cameras there are, then MainActivity started to resumed
	public static ActivityController<MainActivity> start(Intent intent, int cameras) {
		// Each id's facing equals the id, so id 0 is CAMERA_FACING_BACK and id 1 is
		// CAMERA_FACING_FRONT. Two cameras give both, one camera gives only the back one, and zero
		// gives none.
		for (int id = 0; id < cameras; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
		}
		// setup() runs create, start, post-create, resume and visible. Callers use the returned
		// controller only to pause or resume later.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	// The preview surface is created and given a size, as the window would
	static void showSurface(Activity activity) {
		FrameLayout frame = activity.findViewById(R.id.camera_preview);
		// The CameraPreview must be the frame's first child, and Robolectric's fake holder keeps
		// the callbacks registered on it.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((CameraPreview) frame.getChildAt(0)).getFakeSurfaceHolder();
		// surfaceCreated is fired by hand for every registered callback, and in CameraPreview this
		// attaches the holder and starts the preview.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// This reaches CameraPreview.surfaceChanged as w=1080 and h=1920, so the size search uses
		// long side 1920 and short side 1080, a ratio of about 1.78.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);
		idle(1000);
	}

	public static void idle(long millis) {
		// Advances the main looper's clock without real waiting and runs every task that falls
		// due, delayed ones included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static Camera camera(Activity activity) {
		// Reads the private field maCamera by reflection, so renaming that field breaks these
		// tests at run time rather than at compile time.
		return ReflectionHelpers.getField(activity, "maCamera");
	}

	public static int visibility(Activity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	// Every capture control is shown and the ad is not
	static void assertCaptureControls(Activity activity) {
		for (int id : new int[] {R.id.btn_freeze, R.id.btn_freeze_container, R.id.camera_properties, R.id.thumbnail_container}) {
			assertEquals(View.VISIBLE, visibility(activity, id));
		}
		assertEquals(View.GONE, visibility(activity, R.id.btns_layout));
		ViewGroup ad = activity.findViewById(R.id.AdLayout);
		// Either no ad view was ever added, or the one that was added is GONE, and both count as
		// hidden.
		assertTrue(ad.getChildCount() == 0 || ad.getChildAt(0).getVisibility() == View.GONE);
	}

	private static int flashIcon(Activity activity) {
		ImageView flash = activity.findViewById(R.id.camera_flash);
		// Compares the resource id the shadow drawable was created from, because drawables cannot
		// be compared by value.
		return shadowOf(flash.getDrawable()).getCreatedFromResId();
	}

	private static void pressKey(Activity activity, int keyCode) {
		// Both the down and up events must be reported as handled, so the activity has to consume
		// the volume keys.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
	}

	private static void setZoom(Camera camera, int zoom, int maxZoom) {
		// No setParameters call follows, so this relies on the shadow camera returning the same
		// Parameters object from every getParameters call.
		Camera.Parameters p = camera.getParameters();
		p.set("zoom-supported", "true");
		p.set("max-zoom", maxZoom);
		p.setZoom(zoom);
	}

	@Test
	public void startsInPortraitOnTheFrontCameraAndSizesTheFrameToThePreview() {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN), 2).get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());

		showSurface(activity);
		ShadowCamera camera = shadowOf(camera(activity));
		assertTrue(camera.isPreviewing());
		assertNotNull(camera.getPreviewDisplay());
		assertEquals(90, camera.getDisplayOrientation());
		// 640x480 fits a 1080x1920 surface best of 320x240 and 640x480
		assertEquals(640, camera(activity).getParameters().getPreviewSize().width);
		assertEquals(640, activity.findViewById(R.id.camera_preview).getLayoutParams().height);
	}

	@Test
	public void withOneCameraTheBackCameraOpensAndTheSwitchIsGone() {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN), 1).get();
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
		// Without a front camera there is nothing to switch to.
		assertEquals(View.GONE, visibility(activity, R.id.camera_rotation));
	}

	@Test
	public void switchClosesTheCameraAndOpensTheOther() {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN), 2).get();
		Camera front = camera(activity);
		click(activity, R.id.camera_rotation);
		// The old camera must be released, and the frame must end with exactly one child, so the
		// old preview is replaced rather than stacked.
		assertTrue(shadowOf(front).isReleased());
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildCount());
		showSurface(activity);
		assertTrue(shadowOf(camera(activity)).isPreviewing());

		click(activity, R.id.camera_rotation);
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void flashCyclesTheSupportedModesAndShowsTheirIcons() {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN), 2).get();
		// Index 0 checks the starting mode without a click, and the cycle wraps from the last mode
		// back to auto.
		String[] modes = {"auto", "on", "off", "auto"};
		int[] icons = {R.drawable.flash_auto, R.drawable.flash_on, R.drawable.flash_off, R.drawable.flash_auto};
		for (int i = 0; i < modes.length; i++) {
			if (i > 0) click(activity, R.id.camera_flash);
			assertEquals(modes[i], camera(activity).getParameters().getFlashMode());
			assertEquals(icons[i], flashIcon(activity));
		}
	}

	@Test
	public void flashSkipsTorchAndIsHiddenWithOneMode() {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN), 2).get();
		// setUIProperties is called by reflection so the activity re-reads the supported modes,
		// and renaming that method breaks the test.
		shadowOf(camera(activity).getParameters()).setSupportedFlashModes("off", "torch", "red-eye");
		ReflectionHelpers.callInstanceMethod(activity, "setUIProperties");
		// From off, torch is passed over and red-eye comes next, and the click after that wraps
		// back to off.
		click(activity, R.id.camera_flash);
		assertEquals("red-eye", camera(activity).getParameters().getFlashMode());
		assertEquals(R.drawable.flash_red_eye, flashIcon(activity));
		click(activity, R.id.camera_flash);
		assertEquals("off", camera(activity).getParameters().getFlashMode());

		shadowOf(camera(activity).getParameters()).setSupportedFlashModes("off");
		ReflectionHelpers.callInstanceMethod(activity, "setUIProperties");
		assertEquals(View.GONE, visibility(activity, R.id.camera_flash));
	}

	@Test
	public void volumeKeysStepTheZoomByThreeWithinZeroAndMax() {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN), 2).get();
		setZoom(camera(activity), 0, 7);
		// The zoom steps by 3 from 0 with a maximum of 7: 3, 6, then 9 clamped to 7, then 7 again.
		// Going down: 4, 1, then -2 clamped to 0, then 0 again.
		int[] zoomIn = {3, 6, 7, 7};
		for (int zoom : zoomIn) {
			pressKey(activity, KeyEvent.KEYCODE_VOLUME_UP);
			assertEquals(zoom, camera(activity).getParameters().getZoom());
		}
		int[] zoomOut = {4, 1, 0, 0};
		for (int zoom : zoomOut) {
			pressKey(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
			assertEquals(zoom, camera(activity).getParameters().getZoom());
		}
	}

	@Test
	public void pinchOnTheOverlayZoomsInAndOut() {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN), 2).get();
		setZoom(camera(activity), 0, 30);
		// The overlay must pass its touches to the detector held in mScaleGestureDetector, and
		// this is proven by the identical MotionEvent reaching it.
		ScaleGestureDetector detector = ReflectionHelpers.getField(activity, "mScaleGestureDetector");
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
		activity.findViewById(R.id.camera_preview_over_layout).dispatchTouchEvent(touch);
		assertSame(touch, shadowOf(detector).getOnTouchEventMotionEvent());

		ScaleGestureDetector.OnScaleGestureListener listener = shadowOf(detector).getListener();
		// The listener is called directly, with onScaleBegin first as the detector would call it.
		listener.onScaleBegin(detector);
		float[] spread = {1.2f, 1.5f, 1.3f};
		// A spread of 1.3 after 1.5 expects 3 again, so the zoom must follow the current factor
		// down as well as up.
		int[] zoom = {3, 6, 3};
		for (int i = 0; i < spread.length; i++) {
			shadowOf(detector).setScaleFactor(spread[i]);
			listener.onScale(detector);
			assertEquals(zoom[i], camera(activity).getParameters().getZoom());
		}
	}

	@Test
	public void withoutZoomSupportTheNoZoomToastShowsOnce() {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN), 2).get();
		pressKey(activity, KeyEvent.KEYCODE_VOLUME_UP);
		pressKey(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		// Nothing set zoom support here, and two presses must still give a single toast.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.no_zoom), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void captureClicksTakesThePictureAndShowsTheReviewBarAndAd() {
		List<MediaPlayer> players = new ArrayList<>();
		// Every data source gets a 40 ms duration so the shadow player accepts any sound the
		// activity loads, and the listener collects each player created.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(40, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN), 2).get();
		click(activity, R.id.btn_freeze);

		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		// mData must be set after the click, and must be null again once the capture is discarded.
		assertNotNull(ReflectionHelpers.getField(activity, "mData"));
		for (int id : new int[] {R.id.btn_freeze, R.id.btn_freeze_container, R.id.camera_properties, R.id.thumbnail_container}) {
			assertEquals(View.GONE, visibility(activity, id));
		}
		assertEquals(View.VISIBLE, visibility(activity, R.id.btns_layout));
		View ad = ((ViewGroup) activity.findViewById(R.id.AdLayout)).getChildAt(0);
		assertTrue(ad instanceof AdView);
		assertEquals(View.VISIBLE, ad.getVisibility());
	}

	@Test
	public void cancelAndBackDiscardTheCaptureAndBringEveryControlBack() {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN), 2).get();
		click(activity, R.id.btn_freeze);
		click(activity, R.id.btn_cancel);
		assertCaptureControls(activity);
		assertTrue(shadowOf(camera(activity)).isPreviewing());
		assertNull(ReflectionHelpers.getField(activity, "mData"));

		click(activity, R.id.btn_freeze);
		// Back during review acts like cancel and must not finish the activity.
		activity.onBackPressed();
		assertCaptureControls(activity);
		assertNull(ReflectionHelpers.getField(activity, "mData"));
		assertFalse(activity.isFinishing());

		activity.onBackPressed(); // no capture: Back leaves
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuSharesTheAppAndRatesItInTheStoreOrOnTheWeb() {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN), 2).get();
		String link = "details?id=com.dradetro.selfiecamera";
		assertTrue(shadowOf(activity).clickMenuItem(R.id.mi_share_app));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

		// no store app answers: the web link, for a browser
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		String web = "http://play.google.com/store/apps/" + link;
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.mi_rate_app));
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());

		// a store app answers: the market link
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + link));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
		shadowOf(activity).clickMenuItem(R.id.mi_rate_app);
		// Once the market intent resolves, it is started instead of the web link.
		assertEquals("market://" + link, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void pauseReleasesTheCameraAndResumeReopensTheSameOne() {
		ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN), 2);
		MainActivity activity = controller.get();
		// The back camera is chosen first so the test can see resume reopen the last camera used
		// rather than the front one.
		click(activity, R.id.camera_rotation); // now the back camera
		Camera back = camera(activity);
		controller.pause();
		assertTrue(shadowOf(back).isReleased());
		// Only a request to stop some service is checked.
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());

		controller.resume();
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
		// A new Camera object is expected, and it previews only after the surface callbacks run
		// again.
		assertNotEquals(back, camera(activity));
		showSurface(activity);
		assertTrue(shadowOf(camera(activity)).isPreviewing());
	}
}
