// Stand-in for the simple-crop-image library's CropImage activity, written for this project.
// No UI: in onCreate it decodes the image at the "image-path" extra, crops its centre to
// aspectX:aspectY (whole image when either is missing), scales the crop to outputX x outputY
// (when both are given), writes it back to the same path as JPEG and finishes with RESULT_OK and
// "image-path". If the image can't be read or written it finishes with RESULT_CANCELED.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

	private static final String IMAGE_PATH = "image-path";
	private static final String ASPECT_X = "aspectX";
	private static final String ASPECT_Y = "aspectY";
	private static final String OUTPUT_X = "outputX";
	private static final String OUTPUT_Y = "outputY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String path = intent.getStringExtra(IMAGE_PATH);
		if (path != null && crop(path, intent.getIntExtra(ASPECT_X, 0), intent.getIntExtra(ASPECT_Y, 0),
				intent.getIntExtra(OUTPUT_X, 0), intent.getIntExtra(OUTPUT_Y, 0))) {
			Intent data = new Intent();
			data.putExtra(IMAGE_PATH, path);
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private static boolean crop(String path, int aspectX, int aspectY, int outputX, int outputY) {
		byte[] bytes = read(path);
		Bitmap source = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (source == null || source.getWidth() == 0 || source.getHeight() == 0) {
			return false;
		}
		int w = source.getWidth();
		int h = source.getHeight();
		int cropW = w;
		int cropH = h;
		if (aspectX > 0 && aspectY > 0) {
			if ((long) w * aspectY > (long) h * aspectX) {
				cropW = Math.max(1, (int) ((long) h * aspectX / aspectY));
			} else {
				cropH = Math.max(1, (int) ((long) w * aspectY / aspectX));
			}
		}
		Bitmap result = Bitmap.createBitmap(source, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
		if (outputX > 0 && outputY > 0) {
			result = Bitmap.createScaledBitmap(result, outputX, outputY, true);
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			return result.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// already written or failed
				}
			}
		}
	}

	/** The file's bytes, or null if it can't be read. */
	private static byte[] read(String path) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
	}
}
