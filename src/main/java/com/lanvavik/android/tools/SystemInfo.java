package com.lanvavik.android.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lanvavik.android.CCTXPriApplication;
import com.lanvavik.android.activity.TakePhotoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static helpers around the device: network state, soft keyboard, photo scaling, phone calls and
 * SMS.
 */
public class SystemInfo {

	private SystemInfo() {
	}

	/**
	 * 判断当前是否有可用的网络连接
	 * 
	 * Uses the application context, so it can be called before any activity exists.
	 */
	public static boolean isNetWorkAvailable() {
		Context context = CCTXPriApplication.getContext();
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 隐藏软键盘. Any view of the window that holds the focus will do, e.g. the button just tapped.
	 */
	public static void hideIME(View view) {
		if (view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Decodes the photo at sourcePath down-sampled to about width pixels wide (never up-scaled),
	 * turns it upright by its EXIF orientation and writes it to destPath as JPEG, quality 80.
	 * 
	 * @return true when the photo was decoded; false when sourcePath is not a readable image or
	 *         memory ran out.
	 */
	public static boolean zoomImageAuto(final String sourcePath, final String destPath, int width) {
		boolean retOK = false;
		if (TextUtils.isEmpty(sourcePath) || TextUtils.isEmpty(destPath) || width <= 0) {
			return retOK;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(sourcePath, opts);

		if (opts.outWidth > 0) {
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = 1;

			// An image narrower than width gives 0 and is kept at full size.
			int sampleRatio = opts.outWidth / width;
			if (sampleRatio > 0) {
				opts.inSampleSize = sampleRatio;
			}

			try {
				Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, opts);
				if (bitmap != null) {
					FileOutputStream out = null;
					try {
						int angle = TakePhotoActivity.getBitmapDegree(sourcePath);
						Bitmap newbitmap = TakePhotoActivity.rotateBitmapByDegree(bitmap, angle);
						out = new FileOutputStream(new File(destPath));
						if (newbitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
							out.flush();
						}
						newbitmap.recycle();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

					System.gc();
					retOK = true;
				}
			} catch (OutOfMemoryError err) {
				D.loge("zoomImageAuto out of memory: " + sourcePath);
			}
		}
		return retOK;
	}

	/**
	 * 拨打电话. Calls the number directly when CALL_PHONE is granted; otherwise opens the dialer
	 * with the number filled in, which needs no permission.
	 */
	public static void callPhone(Context context, String number) {
		if (context == null || TextUtils.isEmpty(number)) {
			return;
		}
		Uri uri = Uri.parse("tel:" + number.trim());
		boolean canCall = context.checkCallingOrSelfPermission(android.Manifest.permission.CALL_PHONE)
				== PackageManager.PERMISSION_GRANTED;
		Intent intent = new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, uri);
		startIntent(context, intent);
	}

	/**
	 * 发送短信: opens the SMS app addressed to number with text filled in; the user sends it.
	 */
	public static void sendSMS(Context context, String number, String text) {
		if (context == null) {
			return;
		}
		String to = TextUtils.isEmpty(number) ? "" : number.trim();
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + to));
		intent.putExtra("sms_body", text);
		startIntent(context, intent);
	}

	/**
	 * A context that is not an activity (e.g. the application) needs a new task to start one.
	 */
	private static void startIntent(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			D.loge("no activity for " + intent);
		} catch (SecurityException e) {
			D.loge("not allowed: " + intent);
		}
	}
}
