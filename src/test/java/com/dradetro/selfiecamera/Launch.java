package com.dradetro.selfiecamera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.FileOutputStream;

/**
 * The start: Robolectric, the app's host here, launches MainActivity as the launcher does, with
 * two cameras and the preview surface played, prints what is on screen and writes
 * target/launch.png. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// This is the launcher's intent, so the manifest's launcher entry is what starts.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		MainActivity activity = MainActivityTest.start(intent, 2).get();
		// Without a surface the camera has no preview size to print.
		MainActivityTest.showSurface(activity);

		Camera.Size size = MainActivityTest.camera(activity).getParameters().getPreviewSize();
		System.out.println("camera: " + (ShadowCamera.getLastOpenedCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back"));
		System.out.println("preview: " + size.width + "x" + size.height);
		System.out.println("on screen: " + shown(activity.findViewById(R.id.camera_preview).getRootView()));

		View root = activity.getWindow().getDecorView();
		// NATIVE graphics mode draws real pixels into this bitmap.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The path is relative to the working directory. A missing target folder makes this throw.
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/launch.png");
	}

	// The app's own views that are shown, by id
	private static String shown(View view) {
		// A hidden view's children are skipped too.
		if (view.getVisibility() != View.VISIBLE) return "";
		// NO_ID is -1. Only ids whose top byte is 0x7f, the app's own resources, are named.
		String names = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) + " " : "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				names += shown(((ViewGroup) view).getChildAt(i));
			}
		}
		return names;
	}
}
