/*
 * Takes a photo with the system camera into a cache file, then shrinks it, turns it upright using
 * its EXIF orientation and saves it as a second JPEG. That JPEG's path goes back to the caller
 * under KEY_FILE_NAME. onCreate starts the camera unless the saved state says a capture already
 * happened, in which case it shows the processed image instead. onActivityResult runs
 * zoomImageAuto, which uses getBitmapDegree and rotateBitmapByDegree, and finishes with RESULT_OK
 * only when the JPEG was written.
 */
package com.lanvavik.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.lanvavik.android.R;
import com.lanvavik.android.tools.D;
import com.lanvavik.android.tools.FileUtils;
import com.lanvavik.android.tools.UiUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TakePhotoActivity extends BaseActivity {
	public static final String KEY_FILE_NAME = "file_name";
	/**
	 * Both names are appended to the cache directory, so the raw capture and the processed copy
	 * sit side by side and are overwritten on every capture.
	 */
	private static final String DEF_CAPTURE_NAME = "imgsource.jpg";
	private static final String DEF_ZOOM_NAME = "imgzoom.jpg";
	private static final String KEY_CAPTURED = "captured";
	private static final int REQ_CAMERA = 101;
	private ImageView photoView;
	private String mCapturedImg;
	private String mDestPath;
	private String mImgDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.take_photo_activity);		
		D.loge("TakePhotoActivity onCreate....");
		photoView = (ImageView) this.findViewById(R.id.photo_view);
		mImgDir = FileUtils.getFileCachePath(mContext);
		// The cache path is joined to the file names with no separator added.
		mCapturedImg = mImgDir + DEF_CAPTURE_NAME;
		mDestPath = mImgDir + DEF_ZOOM_NAME;

		boolean toCapture = true;
		if (savedInstanceState != null) {
			int tag = savedInstanceState.getInt(KEY_CAPTURED, 0);
			// onSaveInstanceState always stores 1, so any recreation from saved state skips
			// relaunching the camera and shows the last processed image instead.
			if (tag == 1) {
				savedInstanceState.remove(KEY_CAPTURED);
				toCapture = false;
				// The image loader takes a URI, so the absolute path gets a file scheme prefix.
				String localFile = "file://" + mDestPath;
				D.loge("image path:"+localFile);
				ImageLoader.getInstance().displayImage(localFile, photoView);				
			} 
		}

		if (toCapture) {
			this.startCamera(mCapturedImg);
		}
	}
	
	private void startCamera(String capturePath){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = new File(capturePath);
		Uri outputFileUri = Uri.fromFile(file);
		intent.putExtra("android.intent.extra.screenOrientation", false);
		// With EXTRA_OUTPUT the camera writes the full image to capturePath, which is why
		// onActivityResult reads that file and ignores the returned intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		startActivityForResult(intent, REQ_CAMERA);		
	}

	/**
	 * Returns a rotated copy and recycles the input, so callers must use only the returned bitmap.
	 * If the copy runs out of memory, the input comes back unrotated.
	 */
	public static Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
		Bitmap returnBm = null;
		// 根据旋转角度，生成旋转矩阵
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// 将原始图片按照旋转矩阵进行旋转，并得到新的图片
		try {
			returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
					bm.getHeight(), matrix, false);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		if (returnBm == null) {
			returnBm = bm;
		}
		// createBitmap can hand back the source itself, for example at 0 degrees, and recycling it
		// then would destroy the bitmap being returned.
		if (bm != returnBm) {
			bm.recycle();
		}
		return returnBm;
	}

	/**
	 * 
	 * 获取图片的旋转角度
	 * 
	 * @param path
	 * 
	 *            图片的绝对路径
	 * 
	 * @return 图片的旋转角度
	 */

	public static int getBitmapDegree(String path) {
		int degree = 0;
		try {
			// 从指定路径下读取图片，并获取其EXIF信息

			ExifInterface exifInterface = new ExifInterface(path);

			// 获取图片的旋转信息

			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			// Only the three pure rotations map to degrees; any other value, or a missing tag,
			// keeps 0.
			switch (orientation) {

			case ExifInterface.ORIENTATION_ROTATE_90:

				degree = 90;

				break;

			case ExifInterface.ORIENTATION_ROTATE_180:

				degree = 180;

				break;

			case ExifInterface.ORIENTATION_ROTATE_270:

				degree = 270;

				break;

			}

		} catch (IOException e) {

			e.printStackTrace();

		}

		return degree;

	}
	
	/**
	 * Decodes in two passes: the first reads only the size, the second decodes a subsampled
	 * bitmap. Returns true only when the rotated JPEG was reported written.
	 */
	private boolean zoomImageAuto(final String sourcePath, final String destPath) {
		boolean retOK = false;
		final int minWidth = 800;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(sourcePath, opts);

		// outWidth stays at 0 or below when the file is missing or cannot be decoded, and the
		// method then returns false.
		if (opts.outWidth > 0) {
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = 1;

			// Integer division: a width of 3264 gives 4, so about 816 pixels are decoded. Any
			// width under 800 gives 0, which leaves the sample size at 1.
			int sampleRatio = opts.outWidth / minWidth;
			if (sampleRatio > 0) {
				opts.inSampleSize = sampleRatio;
			}

			try {
				Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, opts);
				if (bitmap != null) {
					try {
						// The orientation is read from the source file because the decoded bitmap
						// carries no EXIF data.
						int angle = getBitmapDegree(sourcePath);
						Bitmap newbitmap = rotateBitmapByDegree(bitmap, angle);
						FileOutputStream out = new FileOutputStream(new File(
								destPath));
						boolean written = false;
						try {
							// JPEG at quality 80. An exception from here on leaves retOK false.
							written = newbitmap.compress(Bitmap.CompressFormat.JPEG, 80,
									out);
							out.flush();
						} finally {
							out.close();
						}
						retOK = written;
						newbitmap.recycle();
					} catch (Exception e) {
						e.printStackTrace();
					}

					System.gc();
				}
			} catch (OutOfMemoryError err) {

			}
		}
		return retOK;
	}


	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Set before the camera can push this activity into the background, so that recreation in
		// onCreate knows a capture is under way.
		outState.putInt(KEY_CAPTURED, 1);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == REQ_CAMERA) {
			File destFile = new File(mDestPath);
			// Removing the old output means a failed run cannot leave the previous capture behind
			// as if it were new.
			if (destFile.exists()){
				destFile.delete();
			}
			if (zoomImageAuto(mCapturedImg, mDestPath)) {
				D.loge("image ok.....");
				Intent retVal = new Intent();
				retVal.putExtra(KEY_FILE_NAME, mDestPath);
				setResult(Activity.RESULT_OK, retVal);
				finish();
			} else {
				// On failure the activity stays open and sets no result.
				UiUtils.showCrouton(this, "error....", Style.ALERT);
			}

		} else if (requestCode == REQ_CAMERA) {
			// The camera was cancelled or failed, so the cancellation is passed on to the caller.
			setResult(Activity.RESULT_CANCELED);
			finish();
		}

	}


}
