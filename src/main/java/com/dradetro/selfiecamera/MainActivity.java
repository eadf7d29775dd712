/*
 * Runs a portrait selfie-camera screen. It opens a front or back camera into a preview, then takes
 * a picture either when the freeze button is pressed or after a spoken three-second countdown
 * started by a whistle broadcast. After a capture it shows a review bar to cancel, save or share.
 * The picture callback puts the JPEG bytes in mData; save_picture rotates them by the last coarse
 * orientation, writes them to the external media folder, refreshes a stored thumbnail and answers
 * image-capture intents. The camera, whistle service, receiver and orientation listener start in
 * onResume and stop in onPause, and onResume needs the listener that initializeFirstTime builds in
 * onCreate.
 */
package com.dradetro.selfiecamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.dradetro.selfiecamera.service.WhistleDetectionService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class MainActivity extends Activity implements ScaleGestureDetector.OnScaleGestureListener {

	private Context mContext; // app's context 
	
	private Camera maCamera; // the camera in use
	private CameraPreview maPreview; // the camera preview
	private FrameLayout maLayoutPreview; // Holds the camera preview
	
	private ScaleGestureDetector mScaleGestureDetector = null;
	private float prevScale = 1;	// holds the previous scale 
	private boolean mShowedNoZoomToast = false; // true if "no zoom supported" toast was displayed
	private boolean mSavingPicture = false; // true if we are in the process of saving picture
	/**
	 * Non-null from the JPEG callback until cancel, back or save_picture clears it; onBackPressed
	 * uses it to tell the review state from live preview.
	 */
	private byte[] mData; // holds taken picture
	
	private WhistleReceiver mWhistleReceiver = null; // detects whistle event
	private TextToSpeech ttobj; // text to speaker engine
	
	/**
	 * Starts at -1 until getCameraInstance runs; afterwards it holds a facing constant, which is
	 * also passed to Camera.open as the camera id.
	 */
	private int mCurrentCameraId = -1;  // keeps the current camera in  use (front or back)
	private int mCurrentFlashModeIndex = 0;	// keeps the current flash mode index as exists in mFlashModes
	private List<String> mFlashModes; // holds the supported flash modes
	
	private boolean mFirstTimeInitialized = false;	// true if initializeFirstTime already called
	private OrientationEventListener mOrientationListener = null;  // orientation listener to help detect orientation change without activity UI update
	/**
	 * Always one of 0, 90, 180 or 270; written only by the orientation listener and read by
	 * save_picture to choose the bitmap rotation.
	 */
	private int mLastOrientation  = 0; // holds the last detected orientation
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	/**
	 * Created once by addGoogleAdView and afterwards only shown or hidden.
	 */
	private AdView adView;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		setContentView(R.layout.cameraview);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		LinearLayout btnsLayout = (LinearLayout)findViewById(R.id.btns_layout);   
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // keep screen on while app running
		
		// Create an instance of camera & preview view
		setupPreview();
		
		// register for pinch gesture to zoom
		mScaleGestureDetector = new ScaleGestureDetector(this, this);
		// Zoom and the orientation listener are set up here because onResume, which runs right
		// after onCreate, calls enable on the listener that initializeFirstTime creates.
		enableZoom();
		
		// initialize first time stuff
		initializeFirstTime();
		
		// Text to speaker init
		ttobj = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
		    @Override
		    public void onInit(int status) {
		        // The language is set only on success, to the device's current locale, so the
		        // countdown numbers are spoken in that language.
		        if (status != TextToSpeech.ERROR) {
		            ttobj.setLanguage(getResources().getConfiguration().locale);
		        }
		    }
		});
		
		// listeners for camera properties
		ImageView imgCameraRotation = (ImageView)findViewById(R.id.camera_rotation);
		// With a single camera the switch icon is hidden, and getCameraInstance then always picks
		// the back-facing id.
		if (Camera.getNumberOfCameras() < 2) {
			imgCameraRotation.setVisibility(View.GONE);
		} else {
			imgCameraRotation.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// close current camera and re-open on the other camera
					closeCamera();
					// The flash index is reset because the other camera may list fewer modes;
					// setupPreview then opens the other facing, because getCameraInstance toggles
					// mCurrentCameraId.
					mCurrentFlashModeIndex = 0;
					setupPreview();
				}
			});	
		}
		
		final ImageView btnFreeze = (ImageView)findViewById(R.id.btn_freeze);
		final LinearLayout cameraPropertieslayout = (LinearLayout)findViewById(R.id.camera_properties);
		final RelativeLayout thumbnailContainerLayout = (RelativeLayout)findViewById(R.id.thumbnail_container);
		final RelativeLayout btnFreezeContainer = (RelativeLayout)findViewById(R.id.btn_freeze_container);
		btnFreeze.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSavingPicture) return;  // do nothing while saviung picture taken
				if (maCamera != null) {
					// The camera stops its preview on capture, so the frozen frame stays on screen
					// while the controls hide and the review bar appears; the bytes arrive later
					// in mData.
					takePicture();
					btnFreeze.setVisibility(View.GONE);
					btnFreezeContainer.setVisibility(View.GONE);
					cameraPropertieslayout.setVisibility(View.GONE);
					thumbnailContainerLayout.setVisibility(View.GONE);
					addGoogleAdView((RelativeLayout)findViewById(R.id.AdLayout)); // display ad at bottom
					btnsLayout.setVisibility(View.VISIBLE);
				}	
			}
		});
		
		// setup buttons press listeners
		LinearLayout btn_cancel = (LinearLayout) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnsLayout.setVisibility(View.GONE);
				if (maCamera != null) {
					// The preview is restarted because the capture stopped it; clearing mData at
					// the end means back no longer acts as cancel.
					maCamera.startPreview();
				}
				hideGoogleAdView(); // hide ad at bottom
				
				btnFreeze.setVisibility(View.VISIBLE);
				btnFreezeContainer.setVisibility(View.VISIBLE);
				cameraPropertieslayout.setVisibility(View.VISIBLE);
				thumbnailContainerLayout.setVisibility(View.VISIBLE);
				mData = null;
			}
		});
		
		LinearLayout btn_save = (LinearLayout) findViewById(R.id.btn_save);
		btn_save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnsLayout.setVisibility(View.GONE);
				if (maCamera != null) {
					maCamera.startPreview();
				}
				Handler h = new Handler();  // we need to give time to the camera to start preview before saving image
				h.postDelayed(new Runnable() {
					public void run() { 
						// save_picture(false) toasts the outcome and, for an image-capture intent,
						// also finishes the activity.
						save_picture(false);
						hideGoogleAdView(); // hide ad at bottom
						
						btnFreeze.setVisibility(View.VISIBLE);
						btnFreezeContainer.setVisibility(View.VISIBLE);
						cameraPropertieslayout.setVisibility(View.VISIBLE);
						thumbnailContainerLayout.setVisibility(View.VISIBLE);
					} 
				}, 500);
			}
		});
		
		LinearLayout btn_share = (LinearLayout) findViewById(R.id.btn_share);
		btn_share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnsLayout.setVisibility(View.GONE);
				if (maCamera != null) {
					maCamera.startPreview();
				}
				Handler h = new Handler();  // we need to give time to the camera to start preview before saving image
				h.postDelayed(new Runnable() {
					public void run() { 
						// Same flow as save, except that save_picture(true) opens a share chooser
						// once the file is written and skips the success toast.
						save_picture(true);
						hideGoogleAdView(); // hide ad at bottom
						
						btnFreeze.setVisibility(View.VISIBLE);
						cameraPropertieslayout.setVisibility(View.VISIBLE);
						btnFreezeContainer.setVisibility(View.VISIBLE);
						thumbnailContainerLayout.setVisibility(View.VISIBLE);
					} 
				}, 500);
				
			}
		});
		
		// An image-capture caller gets its result and the activity finishes right after saving, so
		// sharing is not offered.
		if (isImageCaptureIntent()) {
			btn_share.setVisibility(View.GONE);
		}
		
		// handle thumbnail image
		ImageView thumbnail = (ImageView) findViewById(R.id.thumbnail);
		File file = new File(getFilesDir(), "lastThumb.png");
	    try {
			// Shows the thumbnail stored by the last save, sized from the stored bitmap; any
			// failure is swallowed and the thumbnail stays as the layout defines it.
			if (file.exists() == true) {
				thumbnail.setImageURI(Uri.fromFile(file));
				thumbnail.setVisibility(View.VISIBLE);
				thumbnailContainerLayout.setVisibility(View.VISIBLE);
				Bitmap b = BitmapFactory.decodeFile(file.toString());
				thumbnail.setMinimumWidth(b.getWidth());
				thumbnail.setMinimumHeight(b.getHeight());
			}
		}  catch (Exception e) {}

		thumbnail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				// Opens the same folder that getOutputMediaFile writes new pictures into.
				String pictures_save_path = Environment.getExternalStorageDirectory().toString();
				String dstFile = pictures_save_path + "/" +getString(R.string.app_name_folder) + "/media/" + getString(R.string.app_name_folder2);
				OpenGalleryActivity oga = new OpenGalleryActivity();
				oga.openPath(MainActivity.this, dstFile);
	        }
	    });
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {   
	   // A non-null mData means the review bar is showing; back then acts like cancel and stays on
	   // the camera instead of leaving the activity.
	   if (this.mData == null) {
		   super.onBackPressed();
	   } else {
		   final LinearLayout btnsLayout = (LinearLayout)findViewById(R.id.btns_layout);
		   btnsLayout.setVisibility(View.GONE);
		   if (maCamera != null) {
			   maCamera.startPreview();
		   }
		   hideGoogleAdView(); // hide ad at bottom
		   this.findViewById(R.id.btn_freeze).setVisibility(View.VISIBLE);
		   this.findViewById(R.id.btn_freeze_container).setVisibility(View.VISIBLE);
		   this.findViewById(R.id.camera_properties).setVisibility(View.VISIBLE);
		   this.findViewById(R.id.thumbnail_container).setVisibility(View.VISIBLE);
		   this.mData = null;
		   return; // do not call super as we want to leave menu options display
	   }
	}
		
	/**
	 * Turns the JPEG bytes in mData into a saved picture. It writes them to a temp cache file,
	 * decodes and rotates that file, then writes the result as a quality-85 JPEG to a timestamped
	 * file or to the caller's path. It then asks the media scanner to index the file and stores a
	 * thumbnail. mData and mSavingPicture are cleared on every exit. saved records whether the
	 * final JPEG write succeeded and drives the toast, the share and the capture result.
	 */
	private void save_picture(boolean bShare) {
		// Blocks new captures from the freeze button and the countdown until this method returns.
		this.mSavingPicture = true;
		
		// Temp for camera taken image cache
		File outputDir = getCacheDir();
		File pictureFile = null;
		File takenPicture = null;
		boolean saved = false; // true once the picture is written
		
		try {
			Random r = new Random();
			// createTempFile makes the name unique itself; a null suffix gives the default .tmp
			// extension.
			pictureFile = File.createTempFile(String.valueOf(r.nextInt()), null, outputDir);
			// No captured bytes means nothing to save, for example when save is pressed before the
			// JPEG callback has run.
			if (mData == null || pictureFile == null) {
				this.mData = null;
				this.mSavingPicture = false;
				return;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			this.mData = null;
			this.mSavingPicture = false;
			return;
		}
		
		try {
			FileOutputStream fos = new FileOutputStream(pictureFile);
			fos.write(mData);
			fos.close();
			Bitmap bmp = null;
			Bitmap newBitmap = null;
				
			// Decoding the written file gives a bitmap in sensor orientation, which the matrix
			// below turns upright.
			bmp = BitmapFactory.decodeFile(pictureFile.getPath());
			Matrix matrix = new Matrix();  

			// Maps the last coarse device orientation to a bitmap rotation for the front camera:
			// portrait (0) gets 270, 180 gets 90, 90 gets 180 and 270 needs none; the back camera's
			// sensor is turned the other way, so 0 and 180 take a half turn more. Orientation is
			// frozen while the review buttons show, so this matches the moment of capture.
			if (mLastOrientation == 0) {
				matrix.postRotate(270);
			} else if (mLastOrientation == 180) {
				matrix.postRotate(90);
			} else if (mLastOrientation == 90) {
				matrix.postRotate(180);
			} else if (mLastOrientation == 270) {
				matrix.postRotate(0);
			}
			if (mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK && mLastOrientation % 180 == 0) {
				matrix.postRotate(180);
			}
				
			// rotate the Bitmap
			bmp = Bitmap.createBitmap(bmp, 0, 0,bmp.getWidth(), bmp.getHeight(), matrix, true);
				
			// The default destination; an image-capture intent that carries a non-content
			// EXTRA_OUTPUT replaces it below.
			takenPicture = getOutputMediaFile();	
				
			if (isImageCaptureIntent() ) {
				Uri saveUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				if (saveUri != null && "content".equals(saveUri.getScheme())) {
					// A content URI is written through its provider; the file is still written below.
					OutputStream out = getContentResolver().openOutputStream(saveUri);
					bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
					out.close();
					setResult(RESULT_OK);
				} else if (saveUri != null) {
					String path = saveUri.toString();
					if (path.toLowerCase().startsWith("file:")) {
						path = Uri.decode(path.substring(7));
					} 
					takenPicture = new File(path);
					// Writing into the app's own data directory is refused; the IOException
					// reaches the outer catch, so saved stays false and the caller gets
					// RESULT_CANCELED.
					if (isInsideAppData(takenPicture)) {
						throw new IOException("Output location not writable: " + path);
					}
					// Only the parent directory is created; a file already at that path is
					// overwritten by the write below.
					if (!takenPicture.exists()) {
						File mediaStorageDir = new File(takenPicture.getParent());
          
						// Create the storage directory if it does not exist
						if (! mediaStorageDir.exists()){
							mediaStorageDir.mkdirs();
						}
					}
					// The result is set before the file is written; a failed write below turns it
					// back to RESULT_CANCELED.
					setResult(RESULT_OK);
				} else {
					// Without EXTRA_OUTPUT the caller gets the rotated bitmap inline as the "data"
					// extra, scaled to a long side of at most 320 so that it fits through the binder.
					// The file is still written below.
					float scale = Math.min(1f, 320f / Math.max(bmp.getWidth(), bmp.getHeight()));
					// For example, 4000x3000 gives a scale of 0.08 and a 320x240 extra, while a
					// 200x100 picture keeps a scale of 1 and its size.
					setResult(RESULT_OK, new Intent("inline-data").putExtra("data", Bitmap.createScaledBitmap(bmp,
							Math.round(bmp.getWidth() * scale), Math.round(bmp.getHeight() * scale), true)));
				}
				
			}
			
			// saved turns true only after flush and close succeed; failures here are logged and
			// fall through, so the gallery and thumbnail steps still run.
			try {
				FileOutputStream fOut = new FileOutputStream(takenPicture);
				bmp.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
						
				fOut.flush();
				fOut.close();
				saved = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
				
			// make sure we add to library 
			addPicToGallery(takenPicture);
				
			// Save an image for future thumbnail use
			int thWidth = 60;
			// The shorter side is fixed at 60 and the longer side scaled to keep the aspect ratio,
			// e.g. 1920x1080 gives 106x60 after integer division.
			int thHeight = 60;

			if (bmp.getWidth() > bmp.getHeight()) {
				thWidth = bmp.getWidth() * thWidth / bmp.getHeight();	
			} else {
				thHeight = bmp.getHeight() * thHeight / bmp.getWidth();
			}

     		// The thumbnail is cut from the file as written, which ThumbnailUtils center-crops to
     		// the computed size.
     		newBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(takenPicture.toString()),
     			thWidth, thHeight);

     		FileOutputStream thumbnailOut = null;
     		try {
     			// Overwrites lastThumb.png in internal storage, which onCreate loads on the next
     			// start.
     			File file = new File(getFilesDir(), "lastThumb.png");
     			thumbnailOut = new FileOutputStream(file.getPath());
     			newBitmap.compress(Bitmap.CompressFormat.PNG, 100, thumbnailOut);
     		
     			// Fill preview image with thumbnail image allowing user to view it
     			ImageView thumbnail = (ImageView) findViewById(R.id.thumbnail);
     			thumbnail.setVisibility(View.VISIBLE);
     			thumbnail.setImageBitmap(newBitmap);
     		} catch (Exception e) {
     			e.printStackTrace();
     		} finally {
     			if (thumbnailOut != null)  {
     				try {
     					thumbnailOut.close();
     				} catch (IOException e) {
     					e.printStackTrace();
     				}
     			}
     		}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		this.mData = null;
		this.mSavingPicture = false;
		// The temp copy of the raw bytes is no longer needed once the bitmap has been decoded.
		if (pictureFile != null) {
			pictureFile.delete();
		}
		
		// Toast message
		if (bShare == false || saved == false) {
			// A successful share skips the toast because the chooser follows; a failed save always
			// shows the not-saved toast.
			Toast.makeText(mContext, saved ? R.string.picture_saved : R.string.picture_not_saved, Toast.LENGTH_SHORT).show();
		}
		
		// An image-capture caller is finished right after saving; a failed save returns
		// RESULT_CANCELED.
		if (isImageCaptureIntent() ) {
			if (saved == false) {
				setResult(RESULT_CANCELED);
			}
			finish();
		}
		
		if (bShare == true && saved) {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			Uri screenshotUri = Uri.fromFile(takenPicture);
			sharingIntent.setType("image/*");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
			startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_app_options))); 
		}
	}
	
	/**
	 * Compares canonical paths, so .. segments and symlinks are resolved first; adding the
	 * separator keeps a sibling such as /data/data/appX from matching the base /data/data/app.
	 */
	private boolean isInsideAppData(File f) throws IOException {
		String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
		String target = f.getCanonicalPath();
		return target.equals(base) || target.startsWith(base + File.separator);
	}
	
	private void addPicToGallery(File f) {
		String imagePath = f.getAbsolutePath();
		// Asks the media scanner to index the file so that galleries list it; a null MIME type
		// lets the scanner go by the extension, and the completion callback does nothing.
		MediaScannerConnection.scanFile(this, new String[] { imagePath }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri)
					{

					}
				});
	}
	
	/**
	 * Builds the path under external storage from the folder names in string resources and returns
	 * null when the directory can't be created. Names have second precision, so two saves within
	 * the same second share one file name.
	 */
	private File getOutputMediaFile() {
		File mediaStorageDir = null;
		String pictures_save_path = Environment.getExternalStorageDirectory().toString();
		
		mediaStorageDir = new File(pictures_save_path, "/" + getString(R.string.app_name_folder) + "/media/" + getString(R.string.app_name_folder2) + "/");
		
		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()){
				Log.d("MirrorApp", "failed to create directory");
				return null;
			}
		}
		
		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
		return mediaFile;
	}
	
	private void addGoogleAdView(RelativeLayout relativeLayout) {
		// The view is built and its ad requested only on the first call; later calls just show it
		// again.
		if (adView != null) {
			adView.setVisibility(View.VISIBLE);
			return;
		}
		// Add Google AdView at bottom
		adView = new AdView(MainActivity.this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(AD_UNIT_ID);
		relativeLayout.addView(adView);
		// The request marks the emulator and one named device as test devices.
		AdRequest adRequest = new AdRequest.Builder()
		    				  .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		    				  .addTestDevice("EM_TEST1") // test device
		    				  .build();
		adView.loadAd(adRequest);
	}
	
	private void hideGoogleAdView () {
		if (adView != null) {
			adView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Opens the next camera (getCameraInstance toggles the facing), wraps it in a CameraPreview
	 * inside the preview frame and applies the flash controls. getPreviewSize can still be null at
	 * this point, so a runnable retries every 500 ms until it is set and then sizes the frame. An
	 * open failure, such as a camera held elsewhere, lands in the catch and shows a toast.
	 */
	private void setupPreview () {
		try {
			maCamera = getCameraInstance();
			maLayoutPreview = (FrameLayout) findViewById(R.id.camera_preview);
			maPreview = new CameraPreview(this, maCamera);
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {					
					getDisplayWH();						
					Camera.Size layoutPreviewDim = maPreview.getPreviewSize();
					if (layoutPreviewDim != null) {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)maLayoutPreview.getLayoutParams();
						// The screen is portrait, so the longer preview side becomes the frame
						// height; e.g. a 1280x720 preview gives a 1280 px tall frame.
						params.height = Math.max(layoutPreviewDim.height, layoutPreviewDim.width);
						maLayoutPreview.setLayoutParams(params);
					} else {
						handler.postDelayed(this, 500);
					}
				}
			}, 500);
			maLayoutPreview.addView(maPreview);
			setUIProperties();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, R.string.camera_is_used, Toast.LENGTH_LONG).show();
		}
		
	}
	
	private void setUIProperties () {
		// if flash exists, display it, else hide
		final ImageView imgCameraFlash = (ImageView)findViewById(R.id.camera_flash);
		mFlashModes = maCamera.getParameters().getSupportedFlashModes();
		// A single mode offers nothing to cycle through, so the button is hidden, the same as when
		// no list is reported.
		if (mFlashModes == null || mFlashModes.size() == 1) {
			imgCameraFlash.setVisibility(View.GONE);
			mCurrentFlashModeIndex = 0; // none supported -> default shall be 0
		}
		else {
			imgCameraFlash.setVisibility(View.VISIBLE);
			Camera.Parameters p = maCamera.getParameters();
			// Applies the stored index, which is 0 on the first start and after each camera
			// switch.
			p.setFlashMode(mFlashModes.get(mCurrentFlashModeIndex));
			maCamera.setParameters(p);
			
			updateFlashModeIcon(imgCameraFlash);
			
			imgCameraFlash.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Advances the index with wrap-around, at most once per mode, stopping at the
					// first of off, auto, on or red-eye; e.g. modes [off, auto, on, torch] at
					// index 2 skip torch and land on off. If none matches, the index ends where it
					// started and the parameters are left unchanged.
					for (int i = 0; i < mFlashModes.size(); i++) {
						mCurrentFlashModeIndex += 1;
						if (mCurrentFlashModeIndex >= mFlashModes.size()) {
							mCurrentFlashModeIndex = 0;
						}
						String flashMode = mFlashModes.get(mCurrentFlashModeIndex);
						if (flashMode.compareTo(Camera.Parameters.FLASH_MODE_OFF) == 0 || 
							flashMode.compareTo(Camera.Parameters.FLASH_MODE_AUTO) == 0 || 
							flashMode.compareTo(Camera.Parameters.FLASH_MODE_ON) == 0 || 
							flashMode.compareTo(Camera.Parameters.FLASH_MODE_RED_EYE) == 0) {
							Camera.Parameters p = maCamera.getParameters();
							p.setFlashMode(mFlashModes.get(mCurrentFlashModeIndex));
							maCamera.setParameters(p);
							break; 
						}
					}
					updateFlashModeIcon(imgCameraFlash);
				}
			});
		}	
	}
	
	private void updateFlashModeIcon(ImageView imgCameraFlash) {
		// Reads the mode back from the camera's current parameters; any mode other than the four
		// known ones shows the off icon.
		String flashMode = maCamera.getParameters().getFlashMode();
		if (flashMode.compareTo(Camera.Parameters.FLASH_MODE_OFF) == 0) { 
			imgCameraFlash.setImageResource(R.drawable.flash_off);
		} else if (flashMode.compareTo(Camera.Parameters.FLASH_MODE_AUTO) == 0) { 
			imgCameraFlash.setImageResource(R.drawable.flash_auto);
		} else if (flashMode.compareTo(Camera.Parameters.FLASH_MODE_ON) == 0) { 
			imgCameraFlash.setImageResource(R.drawable.flash_on);
		} else if (flashMode.compareTo(Camera.Parameters.FLASH_MODE_RED_EYE) == 0) { 
			imgCameraFlash.setImageResource(R.drawable.flash_red_eye);
		} else {
			imgCameraFlash.setImageResource(R.drawable.flash_off);
		}
	}
	
	private void enableZoom () {		
		// Touches on the overlay above the preview go only to the pinch detector.
		View overlay =findViewById(R.id.camera_preview_over_layout);
		overlay.setOnTouchListener(new View.OnTouchListener() {		
			public boolean onTouch(View v, MotionEvent event) {
				return mScaleGestureDetector.onTouchEvent(event);
			}
		});

	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    // Both the down and up events of the volume keys are consumed, so they never change the
	    // volume; only down events zoom, and holding a key repeats them.
	    int action = event.getAction();
	    int keyCode = event.getKeyCode();
	        switch (keyCode) {
	        case KeyEvent.KEYCODE_VOLUME_UP:
	            if (action == KeyEvent.ACTION_DOWN) {
	            	zoomCamera(true);
	            }
	            return true;
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	            if (action == KeyEvent.ACTION_DOWN) {
	            	zoomCamera(false);
	            }
	            return true;
	        default:
	            return super.dispatchKeyEvent(event);
	        }
	}
	
	/**
	 * Moves zoom by 3 steps, clamped to 0 through getMaxZoom; e.g. with a maximum of 30, zooming
	 * in from 29 gives 30 and zooming out from 2 gives 0. Without zoom support a toast is shown
	 * once per activity instance. The parameters are written back in both cases.
	 */
	public void zoomCamera (boolean zoomInOrOut) {
		if (maCamera != null) {
			Camera.Parameters parameter = maCamera.getParameters();
			if(parameter.isZoomSupported()){
				int MAX_ZOOM = parameter.getMaxZoom();
				int currentZoom = parameter.getZoom();
				if(zoomInOrOut && currentZoom < MAX_ZOOM && currentZoom >= 0){
					currentZoom+=3;
					if(currentZoom > MAX_ZOOM)
						currentZoom = MAX_ZOOM;
					parameter.setZoom(currentZoom);
				}else if(!zoomInOrOut && currentZoom <= MAX_ZOOM && currentZoom > 0){
					currentZoom-=3;
					if(currentZoom < 0)
						currentZoom = 0;
					parameter.setZoom(currentZoom);
				}
			} else {
				if (mShowedNoZoomToast == false) {
					Toast.makeText(mContext, R.string.no_zoom, Toast.LENGTH_LONG).show();
				}
				mShowedNoZoomToast = true;
			}
		
			maCamera.setParameters(parameter);
		}
	}
	
	private Camera getCameraInstance(){
		// Alternates the facing on each call: front goes to back, and anything else, including the
		// starting -1, goes to front; with fewer than two cameras it is always back.
		if (mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT || Camera.getNumberOfCameras() < 2) {
			mCurrentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK; 
		} else {
			mCurrentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
		}
        
	    return Camera.open(mCurrentCameraId); 
	}
	
	@SuppressLint("NewApi")
	private Point getDisplayWH() {
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		d.getMetrics(metrics);
		
		Integer widthPixels = metrics.widthPixels;
		Integer heightPixels = metrics.heightPixels;
        
		if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
			try {
				widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(d);
				heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(d);
        	
			} catch (Exception ignored) {
			}
		}
	
		if (Build.VERSION.SDK_INT >= 17) {
			try {
				android.graphics.Point realSize = new android.graphics.Point();
				Display.class.getMethod("getRealSize", android.graphics.Point.class).invoke(d, realSize);
				widthPixels = realSize.x;
				heightPixels = realSize.y;
			} catch (Exception ignored) {
			}
		} 
		
		return new Point(widthPixels, heightPixels);
	}
	
	/**
	 * Fits cameraDim into displayDim while keeping the camera's aspect ratio, pinning the side
	 * with the smaller ratio. E.g. display 1080x1920 and camera 1280x720 give ratios 0.84 and
	 * 2.67, so the width stays 1080 and the height is 1080*720/1280 = 607. Equal ratios return
	 * null.
	 */
	private android.graphics.Point calcCamPrevDimensions (android.graphics.Point displayDim, Camera.Size cameraDim) {
		android.graphics.Point re = null;
		
		double widthRatio = (double)displayDim.x / cameraDim.width;
		double heightRatio = (double)displayDim.y / cameraDim.height;
		
		if (widthRatio < heightRatio) {
			re = new android.graphics.Point();
			re.x = displayDim.x;
			re.y = displayDim.x * cameraDim.height / cameraDim.width;
		} else if (widthRatio > heightRatio) {
			re = new android.graphics.Point();
			re.x = displayDim.y * cameraDim.width / cameraDim.height;
			re.y = displayDim.y;
		}
		
		return re;
	}
	
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Returning false makes the detector keep accumulating movement, so the factor stays
		// relative to the gesture start. Each event zooms in if the factor grew since the last one
		// and out if it shrank; e.g. 1.05 then 1.12 zoom in twice, and a following 1.08 zooms out.
		float scale = detector.getScaleFactor();
		System.out.println(scale);
		if (scale == 1) {
			prevScale = 1;
		} else {
			zoomCamera(scale > prevScale);	
			prevScale = scale;
		}
		return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Each gesture starts comparing against 1, so the first spread zooms in and the first
		// pinch zooms out.
		prevScale = 1;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		prevScale = 1;
	}

	/**
	 * Removes the preview view first, then stops the preview and clears its callback before
	 * releasing. A null maCamera marks the camera as closed, which onResume checks; a call with no
	 * camera does nothing.
	 */
	private void closeCamera() {
		if (maCamera != null) {
			maLayoutPreview.removeView(maPreview);
			maCamera.stopPreview();
			maCamera.setPreviewCallback(null);
			maCamera.lock();
			maCamera.release();
			maCamera = null;
		}
	}
	
	@Override
	public void onResume(){
		// The camera is released in onPause, so it is reopened here; a repeat open after a failure
		// retries. getCameraInstance toggles, so the id is toggled first to reopen the same camera.
		if (maCamera == null) {  
			// With the front camera in use before the pause, the id becomes back here, and
			// getCameraInstance turns it to front again.
			mCurrentCameraId = (mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			setupPreview();
		}
		
		super.onResume();
		
		// Resumes orientation tracking, which onPause disabled so that it stops while the activity
		// is in the background.
		mOrientationListener.enable();
		
		// Start whistle detection service
		startService(new Intent(this, WhistleDetectionService.class));
		// register receiver for whistle detection 
		if (mWhistleReceiver == null) {
			mWhistleReceiver = new WhistleReceiver();
		}
	    IntentFilter intentFilter = new IntentFilter("whistledetectionservice.whistle_detected");
	    // Registered on each resume and unregistered on each pause, so the single receiver
	    // instance is reused across cycles.
	    registerReceiver(mWhistleReceiver, intentFilter);
	}
	
	@Override
	public void onPause() {
		closeCamera();
		
		// give the camera time to be released, so it is not reported as "camera in use" later
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// release receiver for whistle detection
		if (mWhistleReceiver != null) {
			unregisterReceiver(mWhistleReceiver);
		}
		
		// Stop whistle detection service
		stopService(new Intent(this, WhistleDetectionService.class));
		
		mOrientationListener.disable(); // enabled again on resume
		
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		ttobj.shutdown(); // release the text to speech engine
		super.onDestroy();
	}
	
	private boolean isImageCaptureIntent() {
		String action = getIntent().getAction();
		// Both the image-capture action and the still-image-camera action count, so both get the
		// return-result flow in save_picture.
		return (MediaStore.ACTION_IMAGE_CAPTURE.equals(action) || MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action));
	}
	
	private class WhistleReceiver extends BroadcastReceiver {
		public WhistleReceiver() {
        	super();
        }
        
		@Override
        public void onReceive(Context context, Intent intent) {
			// Ignored unless the freeze button is visible, so a whistle during a countdown or
			// while reviewing does nothing.
			if (intent.getAction().equals("whistledetectionservice.whistle_detected")) {
				ImageView btnFreeze = (ImageView)findViewById(R.id.btn_freeze);
				if (btnFreeze.getVisibility() != View.VISIBLE) return; 
				btnFreeze. setVisibility(View.GONE);
				
				LinearLayout cameraPropertieslayout = (LinearLayout)findViewById(R.id.camera_properties);
				RelativeLayout thumbnailContainerLayout = (RelativeLayout)findViewById(R.id.thumbnail_container);
				
				cameraPropertieslayout.setVisibility(View.GONE);
				thumbnailContainerLayout.setVisibility(View.GONE);
				
				// Starting at 3, the capture happens about three seconds later.
				pictureCountDown(3);
			}
	    }
	 }
	
	/**
	 * Shows and speaks countDown, then reposts itself one second later with one less. At 0 it
	 * hides the text and the freeze container and captures, unless a save is in progress. Starting
	 * at 3, it shows 3, 2 and 1 a second apart and captures at about three seconds; QUEUE_FLUSH
	 * drops any word still being spoken.
	 */
	private void pictureCountDown (final int countDown) {
		TextView countDownTxt = (TextView)findViewById(R.id.CountDownTxt);
		if (countDown <= 0) {
			countDownTxt.setVisibility(View.GONE);
			RelativeLayout btnFreezeContainer = (RelativeLayout)findViewById(R.id.btn_freeze_container);
	    	btnFreezeContainer.setVisibility(View.GONE);
	    	
	    	if (mSavingPicture) return;  // do nothing while saviung picture taken
			final LinearLayout btnsLayout = (LinearLayout)findViewById(R.id.btns_layout);	   
	    	if (maCamera != null) {
					takePicture();
				addGoogleAdView((RelativeLayout)findViewById(R.id.AdLayout)); // display ad at bottom
				btnsLayout.setVisibility(View.VISIBLE);
			}
		} else {
			countDownTxt.setText(String.valueOf(countDown));
			countDownTxt.setVisibility(View.VISIBLE);

			ttobj.speak(String.valueOf(countDown), TextToSpeech.QUEUE_FLUSH, null);
			
			final int newCountDown = countDown - 1;
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				public void run() { 
					pictureCountDown(newCountDown);
				} 
			}, 1000);
		}
		
	}
	
	/**
	 * Plays camera_click.wav from the assets on a new MediaPlayer that releases itself on
	 * completion; a sound failure is only logged and the capture still happens. Only the JPEG
	 * callback is passed, so mPicture receives compressed bytes. Callers check that maCamera is
	 * non-null first.
	 */
	private void takePicture() {
		// Play camera click sound
		MediaPlayer mp = new MediaPlayer();
		if (mp.isPlaying()) {
			mp.stop();
		}
		try {
			mp.reset();	
			AssetFileDescriptor afd;
			afd = getAssets().openFd("camera_click.wav");
			mp.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
			afd.close();
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer player) {
					player.release(); // each click has its own player
				}
			});
			mp.prepare();
			mp.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		maCamera.takePicture(null, null, mPicture);
	}
	
	// picture call back
	Camera.PictureCallback mPicture = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Runs once the JPEG is ready, some time after the capture call; save or share read
			// mData later.
			mData = data;
		}
	};
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Share sends the app's store page as plain text; rate opens the market scheme and falls
		// back to the web store page when starting that activity throws.
		switch (item.getItemId()) {
		case R.id.mi_share_app:
			{
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			    sharingIntent.setType("text/plain");
			    String shareBody = "https://play.google.com/store/apps/details?id=" + getPackageName();
			    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_subject)); 
			    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_app_options))); 
			}
			return true;
		case R.id.mi_rate_app: 
			{
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(goToMarket);
				} catch (Exception e) {
				    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));	
				}
			}
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void initializeFirstTime()
	{
		// The guard makes repeat calls harmless; the listener built here is enabled and disabled
		// by onResume and onPause.
		if (mFirstTimeInitialized)
			return;
		mFirstTimeInitialized = true;
		
		mOrientationListener = new OrientationEventListener(this) {
			public void onOrientationChanged(int orientationInput) {
					
				int neworientation = orientationInput; 
				
				// Treat unknown orientation as portrait
				if (neworientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
					// ORIENTATION_UNKNOWN, as reported when the device lies flat, is treated the
					// same as portrait.
					neworientation = 0;
				}
				
				// 0 is portrait -> 360 is portrait, so more or less the same
				neworientation = neworientation % 360;
				
				// We don't care about fine granularity
				if (neworientation < 45) {
					// Rounds to the nearest quarter turn: 44 gives 0, 100 gives 90, 200 gives 180
					// and 320 gives 0.
					neworientation = 0;
				} else if (neworientation < 135) {
					neworientation = 90;
				} else if (neworientation < 225) {
					neworientation = 180;
				} else if (neworientation < 315) {
					neworientation = 270;
				} else {
					neworientation = 0;
				}
					
				// Detected orientation has changed
				if (mLastOrientation != neworientation) {

					LinearLayout btnsLayout = (LinearLayout)findViewById(R.id.btns_layout);
					final ImageView btnFreeze = (ImageView)findViewById(R.id.btn_freeze);
						   
					//do not allow orientation change after save/share/cancel screen and freeze screen is displayed 
					if (btnsLayout.getVisibility() == View.VISIBLE) return;
					if (btnFreeze.getVisibility() != View.VISIBLE) return;
					
					mLastOrientation = neworientation;
				}	
			}
		};
		
		mOrientationListener.enable();
	}
}
