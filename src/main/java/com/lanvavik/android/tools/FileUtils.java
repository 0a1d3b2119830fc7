/*
 * Resolves storage paths and reads files for the app. getFileCachePath prefers a hidden cache
 * folder on mounted external storage and otherwise uses the app's internal files directory; the
 * other helpers return the external root, clear a directory, read an asset as one string, and look
 * up a picked image's file path through MediaStore.
 */
package com.lanvavik.android.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class FileUtils {

  private static final String FILE_CACHE_DIR = "files/cache/";
	/**
	 * Joined after the external storage root: root + SD_FILE_DIR + FILE_CACHE_DIR.
	 */
	private static final String SD_FILE_DIR    = "/.youkong/";
	
	
	/**
	 * 获取存放文件cache的路径
	 * 
	 * @return 缓存文件的路径
	 */
	public static String getFileCachePath(Context context) {
		String filePath = "";
		boolean sdCardExist = Environment.getExternalStorageState()
				.equals(android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			File sdDir = Environment.getExternalStorageDirectory();
			filePath = sdDir.toString() + SD_FILE_DIR + FILE_CACHE_DIR;
			File file = new File(filePath);
			if (!file.exists()) {
				// Creates the whole chain of missing folders; the path is returned whether or not
				// creation succeeds.
				file.mkdirs();
			}

		} else {
			// The internal fallback has no cache subfolder, ends with a separator, and is empty
			// when context is null.
			filePath = getApplicationFilesDir(context);
		}

		return filePath;
	}
	
	/**
	 * 获得SD卡根目录
	 * 
	 * @return 存在SD卡时返回SD卡的路径，否则返回null
	 */
	public static String getSdCardPath(Context context) {
		String s = null;
		boolean sdCardExist = Environment.getExternalStorageState()
				.equals(android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			s = Environment.getExternalStorageDirectory().toString();
			// Adds a trailing separator so callers can append a file name directly.
			if (!s.endsWith(File.separator)) {
				s = s + File.separator;
			}
		}
		return s;
	}
	public static boolean sdCardInstalled(){
	  return Environment.getExternalStorageState()
        .equals(android.os.Environment.MEDIA_MOUNTED);
	}

	public static void deleteFilesInDir(String path) {
		File dir = new File(path);
		if (dir != null) {
			// listFiles returns null when the path is not a readable directory, and then nothing
			// is deleted; only direct children are removed, and File.delete fails on a non-empty
			// subdirectory.
			File[] files = dir.listFiles();

			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}
		}
	}

	public static String getApplicationFilesDir(Context context) {
		String filePath = "";
		if (context != null) {
			filePath = context.getApplicationContext().getFilesDir()
					.getAbsolutePath();

			if (!filePath.endsWith(File.separator)) {
				filePath = filePath + File.separator;
			}
		}
		return filePath;
	}
	
	public static String getFromAssets(Context context,String filename){
		String result = "";
		try (BufferedReader bufReader = new BufferedReader(new InputStreamReader(
				context.getResources().getAssets().open(filename)))) {
			String line="";
			// readLine strips line endings, so the lines are joined with nothing between them; any
			// failure yields an empty string.
			while((line = bufReader.readLine()) != null){
				result += line;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return result;
	}

	/**
	 * The file path of a picked image, read from its MediaStore DATA column, since the scaling step
	 * takes a path. Null when the provider gives no cursor, no row or no such column.
	 */
	public static String getPickedImagePath(Context context, Uri uri) {
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
		String path = null;
		if (cursor != null) {
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			if (cursor.moveToFirst() && columnIndex >= 0) path = cursor.getString(columnIndex);
			cursor.close();
		}
		return path;
	}
}
