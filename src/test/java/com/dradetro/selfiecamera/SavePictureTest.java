/*
 * Checks what becomes of a captured picture: saved to external storage, shared, handed back to
 * another app that asked for an image, and kept as a thumbnail of the last one. Each test feeds a
 * JPEG it drew itself into the activity's picture callback and clicks a review button. It then
 * idles the main looper so posted work finishes before files, toasts, intents and results are
 * checked. Native graphics mode makes Bitmap encoding and decoding produce real pixels, which the
 * rotation and size checks depend on.
 */
package com.dradetro.selfiecamera;

import static com.dradetro.selfiecamera.MainActivityTest.assertCaptureControls;
import static com.dradetro.selfiecamera.MainActivityTest.click;
import static com.dradetro.selfiecamera.MainActivityTest.idle;
import static com.dradetro.selfiecamera.MainActivityTest.start;
import static com.dradetro.selfiecamera.MainActivityTest.visibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavePictureTest {

	// Captures a 640x480 JPEG with a red top-left corner, as the camera hands it to the activity's callback
	private static void capture(MainActivity activity) {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);
		// Only the 100x100 top-left square is painted, so its position after saving shows how the
		// picture was turned.
		canvas.clipRect(0, 0, 100, 100);
		canvas.drawColor(Color.RED);
		frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The capture button is clicked first to enter review, then the callback read from
		// mPicture receives the JPEG directly, without a camera.
		click(activity, R.id.btn_freeze);
		Camera.PictureCallback callback = ReflectionHelpers.getField(activity, "mPicture");
		callback.onPictureTaken(jpeg.toByteArray(), null);
	}

	private static File[] savedPictures() {
		File folder = new File(Environment.getExternalStorageDirectory(), "SelfieCamera/media/Pictures");
		File[] files = folder.listFiles();
		// listFiles gives null when the folder is missing or is a file, and that counts as no
		// pictures.
		return files == null ? new File[0] : files;
	}

	private static Intent imageCapture(Uri output) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		return output == null ? intent : intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
	}

	private static boolean isRed(Bitmap picture, int x, int y) {
		// Thresholds are used instead of exact values because JPEG shifts colours slightly.
		return Color.red(picture.getPixel(x, y)) > 200 && Color.green(picture.getPixel(x, y)) < 50;
	}

	@Test
	public void saveWritesTheRotatedPictureScansItAndKeepsAThumbnail() throws Exception {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN), 2).get();
		capture(activity);
		click(activity, R.id.btn_save);
		idle(600);

		File[] saved = savedPictures();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
		// The 640x480 frame is expected to be saved as 480x640.
		assertEquals(480, picture.getWidth()); // portrait: width and height swap
		assertEquals(640, picture.getHeight());
		// (50, 590) is the middle of the 100-pixel square in the bottom-left corner: 590 = 640 -
		// 50.
		assertTrue(isRed(picture, 50, 590)); // the front camera's corner turns to the bottom left
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));

		Bitmap thumb = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "lastThumb.png").getPath());
		// 60x80 keeps the 3:4 shape at one eighth of 480x640.
		assertEquals(60, thumb.getWidth());
		assertEquals(80, thumb.getHeight());
		assertEquals(View.VISIBLE, visibility(activity, R.id.thumbnail));
		assertEquals(activity.getString(R.string.picture_saved), ShadowToast.getTextOfLatestToast());
		assertCaptureControls(activity);
		assertNull(ReflectionHelpers.getField(activity, "mData"));

		// the back camera's sensor is turned the other way: its corner turns to the top right
		saved[0].delete();
		click(activity, R.id.camera_rotation);
		capture(activity);
		click(activity, R.id.btn_save);
		idle(600);
		// (430, 50) is the middle of the square in the top-right corner: 430 = 480 - 50.
		assertTrue(isRed(BitmapFactory.decodeFile(savedPictures()[0].getPath()), 430, 50));

		// the folder cannot be written: the user is told so
		savedPictures()[0].delete();
		File folder = saved[0].getParentFile();
		// delete succeeds only on an empty folder, and a file then takes its name so nothing can
		// be written beneath it.
		assertTrue(folder.delete() && folder.createNewFile());
		capture(activity);
		click(activity, R.id.btn_save);
		idle(600);
		assertEquals(activity.getString(R.string.picture_not_saved), ShadowToast.getTextOfLatestToast());
		assertCaptureControls(activity);
	}

	@Test
	public void shareSavesAndSendsTheFileThroughAChooser() {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN), 2).get();
		capture(activity);
		click(activity, R.id.btn_share);
		idle(600);

		assertEquals(1, savedPictures().length);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", share.getType());
		assertEquals(Uri.fromFile(savedPictures()[0]), share.getParcelableExtra(Intent.EXTRA_STREAM));
		// Sharing shows no toast at all.
		assertEquals(0, ShadowToast.shownToastCount());
		assertCaptureControls(activity);
	}

	@Test
	public void aPictureForAnotherAppGoesToItsOutputOrInlineAndNeverIntoThisAppsData() throws Exception {
		File output = new File(Environment.getExternalStorageDirectory(), "caller/out.jpg");
		File inside = new File(RuntimeEnvironment.getApplication().getFilesDir(), "out.jpg");
		File blocked = new File(Environment.getExternalStorageDirectory(), "file/out.jpg");
		assertTrue(blocked.getParentFile().createNewFile()); // a file where its folder should be
		Uri content = Uri.parse("content://caller/out.jpg");
		ByteArrayOutputStream provider = new ByteArrayOutputStream();
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(content, provider);
		// There are five cases: a file on external storage, no output, a content URI backed by the
		// registered stream, a file inside this app's data, and a path whose parent is a file.
		Uri[] outputs = {Uri.fromFile(output), null, content, Uri.fromFile(inside), Uri.fromFile(blocked)};
		for (Uri out : outputs) {
			Activity activity = start(imageCapture(out), 2).get();
			assertEquals(View.GONE, visibility(activity, R.id.btn_share));
			capture((MainActivity) activity);
			click(activity, R.id.btn_save);
			idle(600);
			assertTrue(activity.isFinishing());
			Intent result = shadowOf(activity).getResultIntent();
			// The branches compare by identity, which works because out comes from this same
			// array, null included.
			if (out == outputs[0]) {
				assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
				assertEquals(480, BitmapFactory.decodeFile(output.getPath()).getWidth());
			} else if (out == null) { // inline, small enough for the binder
				assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
				// The inline bitmap is smaller than the saved picture: 320 is half of the 640
				// height.
				assertEquals(320, ((Bitmap) result.getParcelableExtra("data")).getHeight());
			} else if (out == content) {
				assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
				byte[] jpeg = provider.toByteArray();
				assertEquals(480, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
			} else { // inside this app's data, or where no file can be made
				assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
				// Both refused cases end canceled, and no file appears in this app's data.
				assertFalse(inside.exists());
			}
		}
	}

	@Test
	public void theLastThumbnailShowsAtStartAndItsTapViewsTheNewestPicture() {
		MainActivity first = start(new Intent(Intent.ACTION_MAIN), 2).get();
		// Before any save the pictures folder is missing, so the tap starts nothing.
		click(first, R.id.thumbnail); // no picture yet: nothing opens
		assertNull(shadowOf(first).getNextStartedActivity());
		capture(first);
		click(first, R.id.btn_save);
		idle(600);

		// A second activity, even with no cameras, must show the thumbnail that the first activity
		// stored.
		MainActivity next = start(new Intent(Intent.ACTION_MAIN), 0).get();
		ImageView thumbnail = next.findViewById(R.id.thumbnail);
		assertEquals(View.VISIBLE, thumbnail.getVisibility());
		assertNotNull(thumbnail.getDrawable());
		thumbnail.performClick();
		Intent view = shadowOf(next).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(savedPictures()[0]), view.getData());
		assertEquals("image/*", view.getType());
	}
}
