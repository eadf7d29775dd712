package com.dradetro.selfiecamera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Shows the camera's live preview. Once the surface has a size, the best fitting supported
 * preview size is set and returned by getPreviewSize (null before).
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera mCamera;
	private Camera.Size mPreviewSize = null;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		getHolder().addCallback(this);
	}

	public Camera.Size getPreviewSize() {
		return mPreviewSize;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// The preview is stopped first, because the camera may not take a new preview size while
		// it is previewing.
		mCamera.stopPreview();
		Camera.Parameters p = mCamera.getParameters();
		// Camera sizes are given landscape, so the surface's long side is matched to their width.
		// For a 1080x1920 surface, 320x240 and 640x480 share the ratio 1.33, and 640 is nearer
		// 1920.
		Camera.Size size = getBestPreviewSize(p.getSupportedPreviewSizes(), Math.max(w, h), Math.min(w, h));
		p.setPreviewSize(size.width, size.height);
		mCamera.setParameters(p);
		mCamera.setDisplayOrientation(90); // the app runs in portrait
		mCamera.startPreview();
		// This is set last, so getPreviewSize only returns a size that has been applied.
		mPreviewSize = size;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// the activity stops and releases the camera
	}

	// The size whose aspect ratio is nearest the surface's, then whose long side is nearest
	private Camera.Size getBestPreviewSize(List<Camera.Size> sizes, int longSide, int shortSide) {
		Camera.Size best = null;
		double bestRatioDiff = 0;
		int bestSideDiff = 0;
		for (Camera.Size size : sizes) {
			double ratioDiff = Math.abs((double) size.width / size.height - (double) longSide / shortSide);
			int sideDiff = Math.abs(size.width - longSide);
			// On a full tie the size listed first is kept. An empty list gives null.
			if (best == null || ratioDiff < bestRatioDiff || (ratioDiff == bestRatioDiff && sideDiff < bestSideDiff)) {
				best = size;
				bestRatioDiff = ratioDiff;
				bestSideDiff = sideDiff;
			}
		}
		return best;
	}
}
