package com.dradetro.selfiecamera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Opens the saved pictures: the newest picture of a folder in the image viewer.
 */
public class OpenGalleryActivity {

	public void openPath(Activity activity, String path) {
		File newest = null;
		// listFiles gives null when the path is not a readable folder. Folders inside it are
		// skipped, and on equal times the first file listed wins.
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && (newest == null || f.lastModified() > newest.lastModified())) {
					newest = f;
				}
			}
		}
		// with no picture there is nothing to open
		if (newest != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(newest), "image/*");
			activity.startActivity(intent);
		}
	}
}
