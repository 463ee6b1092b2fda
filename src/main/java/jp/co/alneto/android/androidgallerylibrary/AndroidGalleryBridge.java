/*
 * Bridges Android's MediaStore to a Unity scene: it lists media files, folders and thumbnail paths
 * and sends the results as strings to the Unity object "AndroidGalleryManager". Each public query
 * method builds a SQL selection from media types, optional mime types and an optional path prefix,
 * then passes it to an AndroidGalleryQueryHandler whose callback turns the cursor into strings. In
 * those strings "&div.;" separates a key from its value, "&sep.;" separates fields, and "&arr.;"
 * separates rows. Count methods report through MediaNativeMaxCountCallback, and thumbnail lookups
 * run on a shared eight-thread pool that reports through ThumbNativeCallback. Overloads without a
 * Context take one from UnityPlayer.currentActivity, so a current activity must exist.
 */
package jp.co.alneto.android.androidgallerylibrary;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AndroidGalleryBridge {
	private final static String CONTENT_AUTHORITY_SLASH = "content://" + AndroidGalleryBridge.AUTHORITY + "/";
	
	/**
	 * Core size equals maximum size and the work queue is unbounded, so the pool never runs more
	 * than 8 threads and extra tasks wait in the queue.
	 */
	private final static int CORE_POOL_SIZE = 8;
	private final static int MAXIMUM_POOL_SIZE = 8;
	/**
	 * Keep-alive only affects threads above the core size, and this pool never creates any.
	 */
	private final static int KEEP_ALIVE_TIME = 1;
	private final static TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
	/**
	 * Created lazily on the first getThumbnailPath call and then reused for every later batch.
	 */
	private static ThreadPoolExecutor mThumbnailThreadPool = null;
	private static ThreadPoolExecutor mQueryThreadPool = null;

	/**
	 * Unbounded queue backing the thumbnail pool; queued batches wait here until one of the 8
	 * threads is free.
	 */
	private final static BlockingQueue<Runnable> mThumbnailWorkQueue = new LinkedBlockingQueue<Runnable>();
	private final static BlockingQueue<Runnable> mQueryWorkQueue = new LinkedBlockingQueue<Runnable>();

	private static final String TAG = "AndroidGalleryBridge";

	public static final String AUTHORITY = "media";
	public static final String DATA = "_data";
	public static final String KIND = "kind";
	public static final String VIDEO_ID = "video_id";
	public static final Uri EXTERNAL_CONTENT_URI = AndroidGalleryBridge.getContentUri("external"); 
	
	private final Uri videoSourceUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	private final Uri imageSourceUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	
	/**
	 * Joins the rows with "&arr.;" and sends them to Unity; for example, ["a","b"] becomes
	 * "a&arr.;b". A null or empty array sends "". A null element is appended as the text "null" by
	 * StringBuilder, which is what happens for folder rows that found no sample file.
	 */
	public static void MediaNativeCallback(final String[] array) {
		StringBuilder sb = new StringBuilder();
		if(array != null) {
			for (int i = 0, len = array.length; i < len; i++) {
				sb.append(array[i]);
				if(i + 1 < len) {
					sb.append("&arr.;");	
				}
			}
		}
		
		// UnitySendMessage addresses the GameObject "AndroidGalleryManager" and calls its
		// MediaNativeCallback method with the single joined string.
		UnityPlayer.UnitySendMessage("AndroidGalleryManager", "MediaNativeCallback", sb.toString());
	}

	/**
	 * Count methods end here, passing the count already converted to decimal text.
	 */
	public static void MediaNativeMaxCountCallback(final String count) {
		UnityPlayer.UnitySendMessage("AndroidGalleryManager", "MediaNativeMaxCountCallback", count);
	}

	/**
	 * Same "&arr.;" join as MediaNativeCallback, but delivered to the ThumbNativeCallback method;
	 * an array of thumbnail results arrives as one string.
	 */
	public static void ThumbNativeCallback(final String[] array) {
		StringBuilder sb = new StringBuilder();
		if(array != null) {
			for (int i = 0, len = array.length; i < len; i++) {
				sb.append(array[i]);
				if(i + 1 < len) {
					sb.append("&arr.;");	
				}
			}
		}
		
		UnityPlayer.UnitySendMessage("AndroidGalleryManager", "ThumbNativeCallback", sb.toString());
	}

	/**
	 * Maps only the three pure rotation orientations to degrees. Normal, undefined, mirrored and
	 * transposed values all give 0.
	 */
	private static int exifToDegrees(final int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}

		return 0;
	}

	/**
	 * Encodes the string's bytes in the platform default charset as Base64. The Base64 alphabet
	 * contains no '&' or ';', so a path or name can never produce the "&div.;", "&sep.;" or
	 * "&arr.;" separators. With Base64.DEFAULT the encoder also adds line breaks, including a
	 * trailing newline, which the receiver must tolerate. A null input returns null.
	 */
	public static String get64Str(String base) {
		if (base == null) {
			return null;
		}

		byte[] buf = Base64.encode(base.getBytes(), Base64.DEFAULT);
		if (buf == null) {
			return base;
		}

		try {
			// Base64 output is pure ASCII, so reading it back as UTF-8 gives exactly the encoded
			// characters.
			return new String(buf, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return base;
		}
	}

	/**
	 * Lists one sample entry per parent folder. The selection is built only from mediaTypes, and
	 * the incoming path value is replaced by it. For example, {1,3} (image, video) gives
	 * "media_type=1 OR media_type=3", and an empty array gives the same image-or-video default.
	 * The caller's projection must yield a "parent" column, because the callback reads it for
	 * every row. sortOrder should be non-null, because it is concatenated into the per-folder
	 * query.
	 */
	public static void getAllFolders(final Context context, final String storage, String path, int[] mediaTypes, final String[] projection, final String sortOrder, final int offset, final int limit)
	{
		StringBuilder where = new StringBuilder();
		int mediaTypesLength = mediaTypes.length;

		if(mediaTypesLength > 0) {
			for(int i = 0; i < mediaTypesLength; i++)
			{
				where.append(MediaStore.Files.FileColumns.MEDIA_TYPE + "=");
				where.append(mediaTypes[i]);

				if(i + 1 < mediaTypesLength) {
					where.append(" OR ");
				}
			}

			path = where.toString();
		}
		else {
			path = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
					 + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		}

		// The folder query's cursor arrives here. For each row, the callback runs a second,
		// blocking query in the same thread to find the first file of that folder in sortOrder.
		final AndroidGalleryQueryHandler handler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			public void onQueryComplete(Cursor cursor) {
				String[] out = null;

				if (cursor != null) {
					int parentIndex = cursor.getColumnIndex("parent");
					String query_selection = "";

					int count = cursor.getCount();
					Uri uri_media = MediaStore.Files.getContentUri(storage);
					
					// out has one slot per parent row. i advances on every row, even when no
					// sample was found, so slot positions always match row positions.
					out = new String[count];
					
					int i = 0;
					
					while (cursor.moveToNext()) {
						query_selection = MediaStore.Files.FileColumns.PARENT + "=" + cursor.getInt(parentIndex);

						// Appending " LIMIT 1" to the sort order makes the provider's SQL return
						// at most one file, the first one in the requested order.
						CursorLoader loader = new CursorLoader(context, uri_media, null, query_selection, null, sortOrder + " LIMIT 1");
						Cursor firstFileCursor = null;

						try {
							// A SecurityException leaves firstFileCursor null. The slot stays
							// null, and Unity then receives the text "null".
							firstFileCursor = loader.loadInBackground();	
						} catch(SecurityException localSecurityException) {}
						
						if(firstFileCursor != null) {
							if (firstFileCursor.moveToFirst()) {
								String _id = firstFileCursor.getString(firstFileCursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
								String _data = firstFileCursor.getString(firstFileCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
								// The folder name is the second-to-last path segment; for example,
								// "/storage/emulated/0/DCIM/Camera/a.jpg" gives "Camera". _data
								// needs at least one '/' before the file name, otherwise index
								// length-2 is out of range.
								String dirs[] = _data.split("/");
								String dirName = dirs[dirs.length - 2];
									
								StringBuilder sb = new StringBuilder();				
								sb.append(MediaStore.Files.FileColumns._ID + "&div.;" + _id);
								// Because of the LIMIT 1, this count is at most 1. It is not the
								// number of files in the folder.
								sb.append("&sep.;_count&div.;" + firstFileCursor.getCount());
								sb.append("&sep.;" + MediaStore.MediaColumns.DATA + "&div.;" + get64Str(_data));
								// Media type is always reported as MEDIA_TYPE_NONE for folder
								// entries, whatever the sample file's type is.
								sb.append("&sep.;" + MediaStore.Files.FileColumns.MEDIA_TYPE + "&div.;" + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);	
								sb.append("&sep.;" + MediaStore.Files.FileColumns.DISPLAY_NAME + "&div.;" + get64Str(dirName));
								sb.append("&sep.;" + MediaStore.Files.FileColumns.TITLE + "&div.;" + get64Str(dirName));
								// Tests the sample file's path on disk, so for an ordinary file
								// this reports false even though the entry stands for a folder.
								sb.append("&sep.;is_directory&div.;" + isDirectory(_data));
								
								out[i] = sb.toString();
							}
	
							firstFileCursor.close();
						}
						i++;
					}

					cursor.close();
				}

				// If the folder cursor was null, out is still null and Unity receives an empty
				// string.
				MediaNativeCallback(out);
			}
		});

		// Paging travels as an encoded "limit" query parameter on the Files URI; for example,
		// offset 20 and limit 10 give "limit=20,10". The selection built above is passed without
		// arguments.
		handler.query(context, MediaStore.Files.getContentUri(storage).buildUpon().encodedQuery("limit=" + offset + "," + limit).build(),	projection, path, null,	sortOrder);
	}

	/**
	 * Same per-folder listing, but the media-type clause is ANDed with a mime-type clause. Each
	 * mimeTypes entry is spliced verbatim after "mime_type=", so it must already be a valid SQL
	 * value. An empty mimeTypes array falls back to the two PDF mime types.
	 */
	public static void getAllFolders(final Context context, final String storage, String path, int[] mediaTypes, String mimeTypes[], final String[] projection, final String sortOrder, final int offset, final int limit)
	{
		StringBuilder where = new StringBuilder();
		int mediaTypesLength = mediaTypes.length;

		if(mediaTypesLength > 0) {
			for(int i = 0; i < mediaTypesLength; i++)
			{
				where.append(MediaStore.Files.FileColumns.MEDIA_TYPE + "=");
				where.append(mediaTypes[i]);

				if(i + 1 < mediaTypesLength) {
					where.append(" OR ");
				}
			}

			path = where.toString();
		}
		else {
			path = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
					 + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		}

		where = new StringBuilder();
		int mimeTypesLength = mimeTypes.length;

		if(mimeTypesLength > 0) {
			for(int i = 0; i < mimeTypesLength; i++)
			{
				where.append(MediaStore.Files.FileColumns.MIME_TYPE + "=");
				where.append(mimeTypes[i]);

				if(i + 1 < mimeTypesLength) {
					where.append(" OR ");
				}
			}

			// Both OR lists are parenthesized so that AND joins the two groups as wholes; for
			// example, "(media_type=1 OR media_type=3) AND (mime_type=X OR mime_type=Y)".
			path = "(" + path + ") AND (" + where.toString() + ")";
		}
		else {
			path = "(" + path + ") AND (" + MediaStore.Files.FileColumns.MIME_TYPE + "='application/pdf' OR " + MediaStore.Files.FileColumns.MIME_TYPE + "='application/x-pdf')";
		}

		// The callback does the same per-folder sampling as the first overload: one LIMIT 1 query
		// per parent row and one output slot per row.
		final AndroidGalleryQueryHandler handler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			public void onQueryComplete(Cursor cursor) {
				String[] out = null;

				if (cursor != null) {
					int parentIndex = cursor.getColumnIndex("parent");
					String query_selection = "";

					int count = cursor.getCount();
					Uri uri_media = MediaStore.Files.getContentUri(storage);
					
					out = new String[count];
					
					int i = 0;
					
					while (cursor.moveToNext()) {
						query_selection = MediaStore.Files.FileColumns.PARENT + "=" + cursor.getInt(parentIndex);

						CursorLoader loader = new CursorLoader(context, uri_media, null, query_selection, null, sortOrder + " LIMIT 1");
						Cursor firstFileCursor = null;

						try {
							firstFileCursor = loader.loadInBackground();	
						} catch(SecurityException localSecurityException) {}
						
						if(firstFileCursor != null) {
							if (firstFileCursor.moveToFirst()) {
								String _id = firstFileCursor.getString(firstFileCursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
								String _data = firstFileCursor.getString(firstFileCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
								String dirs[] = _data.split("/");
								String dirName = dirs[dirs.length - 2];
									
								StringBuilder sb = new StringBuilder();				
								sb.append(MediaStore.Files.FileColumns._ID + "&div.;" + _id);
								sb.append("&sep.;_count&div.;" + firstFileCursor.getCount());
								sb.append("&sep.;" + MediaStore.MediaColumns.DATA + "&div.;" + get64Str(_data));
								sb.append("&sep.;" + MediaStore.Files.FileColumns.MEDIA_TYPE + "&div.;" + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);	
								sb.append("&sep.;" + MediaStore.Files.FileColumns.DISPLAY_NAME + "&div.;" + get64Str(dirName));
								sb.append("&sep.;" + MediaStore.Files.FileColumns.TITLE + "&div.;" + get64Str(dirName));
								sb.append("&sep.;is_directory&div.;" + isDirectory(_data));
								
								out[i] = sb.toString();
							}
	
							firstFileCursor.close();
						}
						i++;
					}

					cursor.close();
				}

				MediaNativeCallback(out);
			}
		});

		handler.query(context, MediaStore.Files.getContentUri(storage).buildUpon().encodedQuery("limit=" + offset + "," + limit).build(),	projection, path, null,	sortOrder);
	}

	/**
	 * Supplies image and video as the media types. The non-empty array means the overload it calls
	 * builds its own selection, and path does not reach the query.
	 */
	public static void getAllFolders(Context context, final String storage, final String path, final String[] projection, final String sortOrder, final int offset, final int limit)
	{
		int mediaTypes[] = new int[2];
		mediaTypes[0] = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
		mediaTypes[1] = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

		getAllFolders(context, storage, path, mediaTypes, projection, sortOrder, offset, limit);
	}
	
	/**
	 * Context-free overloads use the current activity's application context; they throw if no
	 * activity is current.
	 */
	public static void getAllFolders(String storage, String path, int[] mediaTypes, String[] projection, String sortOrder, int offset, int limit) {
		getAllFolders(getApplicationContext(), storage, path, mediaTypes, projection, sortOrder, offset, limit);
	}

	public static void getAllFolders(String storage, String path, int[] mediaTypes, String[] mimeTypes, String[] projection, String sortOrder, int offset, int limit) {
		getAllFolders(getApplicationContext(), storage, path, mediaTypes, mimeTypes, projection, sortOrder, offset, limit);
	}

	public static void getAllFolders(String storage, String path, String[] projection, String sortOrder, int offset, int limit) {
		getAllFolders(getApplicationContext(), storage, path, projection, sortOrder, offset, limit);
	}

	/**
	 * Counts folders rather than files. The projection " DISTINCT parent" turns the provider's
	 * SELECT into "SELECT DISTINCT parent", giving one row per folder, so the row count is the
	 * folder count. For example, matching files spread over 3 folders give 3. The URI carries no
	 * limit, so all folders are counted.
	 */
	public static void getAllFoldersMaxCount(Context context, String storage, String path, int[] mediaTypes) {
		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().build();
		String projection[] = {" DISTINCT parent"};

		StringBuilder where = new StringBuilder();
		int mediaTypesLength = mediaTypes.length;

		if(mediaTypesLength > 0) {
			for(int i = 0; i < mediaTypesLength; i++)
			{
				where.append(MediaStore.Files.FileColumns.MEDIA_TYPE + "=");
				where.append(mediaTypes[i]);

				if(i + 1 < mediaTypesLength) {
					where.append(" OR ");
				}
			}

			path = where.toString();
		}
		else {
			path = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
					 + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		}

		AndroidGalleryQueryHandler handler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			public void onQueryComplete(Cursor cursor) {
				int count = 0;

				if (cursor != null) {
					// getCount is the number of distinct parents. A null cursor reports 0.
					count = cursor.getCount();
					cursor.close();
				}

				MediaNativeMaxCountCallback(String.valueOf(count));
			}
		});

		handler.query(context, uri, projection, path, null, null);
	}

	/**
	 * Folder count filtered by both media types and mime types. It uses the same clause building,
	 * and the same PDF default for an empty mimeTypes array, as the matching getAllFolders
	 * overload.
	 */
	public static void getAllFoldersMaxCount(Context context, String storage, String path, int[] mediaTypes, String[] mimeTypes) {
		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().build();
		String projection[] = {" DISTINCT parent"};

		StringBuilder where = new StringBuilder();
		int mediaTypesLength = mediaTypes.length;

		if(mediaTypesLength > 0) {
			for (int i = 0; i < mediaTypesLength; i++) {
				where.append(MediaStore.Files.FileColumns.MEDIA_TYPE + "=");
				where.append(mediaTypes[i]);

				if ((i + 1) < mediaTypesLength) {
					where.append(" OR ");
				}
			}

			path = where.toString();
		}
		else {
			path = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
					 + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		}

		where = new StringBuilder();
		int mimeTypesLength = mimeTypes.length;
		
		if(mimeTypesLength > 0) {
			for (int i = 0; i < mimeTypesLength; i++) {
				where.append(MediaStore.Files.FileColumns.MIME_TYPE + "=");
				where.append(mimeTypes[i]);
	
				if ((i + 1) < mimeTypesLength) {
					where.append(" OR ");
				}
			}
		
			path = "(" + path + ") AND (" + where.toString() + ")";
		}
		else {
			path = "(" + path + ") AND (" + MediaStore.Files.FileColumns.MIME_TYPE + "='application/pdf' OR " + MediaStore.Files.FileColumns.MIME_TYPE + "='application/x-pdf')";
		}

		AndroidGalleryQueryHandler handler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			public void onQueryComplete(Cursor cursor) {
				int count = 0;

				if (cursor != null) {
					count = cursor.getCount();
					cursor.close();
				}

				MediaNativeMaxCountCallback(String.valueOf(count));
			}
		});

		handler.query(context, uri, projection, path, null, null);
	}

	/**
	 * Defaults to image and video. These count overloads pass the activity itself as the Context,
	 * not its application context.
	 */
	public static void getAllFoldersMaxCount(String storage, String path) {
		int[] mediaTypes = new int[2];
		mediaTypes[0] = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
		mediaTypes[1] = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                       
		getAllFoldersMaxCount(getCurrentActivity(), storage, path, mediaTypes);
	}
	
	public static void getAllFoldersMaxCount(String storage, String path, int[] mediaTypes) {
		getAllFoldersMaxCount(getCurrentActivity(), storage, path, mediaTypes);
	}

	public static void getAllFoldersMaxCount(String storage, String path, int[] mediaTypes, String[] mimeTypes) {
		getAllFoldersMaxCount(getCurrentActivity(), storage, path, mediaTypes, mimeTypes);
	}

	/**
	 * Depends on UnityPlayer.currentActivity being set; a null activity throws here.
	 */
	public static Context getApplicationContext() {
		return getCurrentActivity().getApplicationContext();
	}

	/**
	 * Lists audio files. A non-empty path becomes a bound LIKE argument with "%" appended, so
	 * "/sdcard/Music" matches every _data value that starts with that text. A null or empty path
	 * selects all audio. The cursor is serialized by query(Context, String, Cursor, int, int) and
	 * sent through MediaNativeCallback.
	 */
	public static void getAudioFiles(final Context context, final String storage, String path, final String[] projection, final String sortOrder, final int offset, final int limit) {
		String[] selectionArgs = null;

		if (path == null || TextUtils.isEmpty(path)) {
			path = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
		}
		else {
			selectionArgs = new String[] { path + "%" };
			path = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO + ") AND (" + MediaStore.Files.FileColumns.DATA + " like ?)";
		}

		AndroidGalleryQueryHandler handler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			public void onQueryComplete(Cursor cursor) {
				MediaNativeCallback(query(context, storage, cursor, offset, limit));
			}
		});
		handler.query(context, MediaStore.Files.getContentUri(storage).buildUpon().encodedQuery("limit=" + offset + "," + limit).build(), projection, path, selectionArgs, sortOrder);
	}
	
	public static void getAudioFiles(String storage, String path, String[] projection, String sortOrder, int offset, int limit) {
		getAudioFiles(getApplicationContext(), storage, path, projection, sortOrder, offset, limit);
	}
	
	/**
	 * Counts audio files with the same selection as getAudioFiles. The projection "count(*) AS
	 * count" makes the result a single row holding the total in column 0.
	 */
	public static void getAudioFilesMaxCount(Context context, String storage, String path) {
		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().build();
		String projection[] = {"count(*) AS count"};
		String[] selectionArgs = null;

		if(path == null || TextUtils.isEmpty(path)) {
			path = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
		}
		else {
			selectionArgs = new String[] { path + "%" };
			path = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO + ")" + " AND (" + MediaStore.Files.FileColumns.DATA + " like ?)";
		}
		
		AndroidGalleryQueryHandler handler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			public void onQueryComplete(Cursor cursor) {
				int count = 0;

				if (cursor != null) {
					// An aggregate count(*) always yields exactly one row, so column 0 of the
					// first row holds the total.
					cursor.moveToFirst();
					count = cursor.getInt(0);
					cursor.close();
				}

				MediaNativeMaxCountCallback(String.valueOf(count));
			}
		});

		handler.query(context, uri, projection, path, selectionArgs, null);
	}
	
	public static void getAudioFilesMaxCount(String storage, String path) {
		getAudioFilesMaxCount(getCurrentActivity(), storage, path);
	}
	
	public static Uri getContentUri(String volumeName) {
		return Uri.parse(CONTENT_AUTHORITY_SLASH + volumeName + "/" + "video" + "/" + "thumbnails");
	}

	/**
	 * Null until Unity has an activity. Every context-free overload depends on it.
	 */
	public static Activity getCurrentActivity() {
		return UnityPlayer.currentActivity;
	}
	
	/**
	 * Returns two elements: model, brand and device joined with "&sep.;", then the app's version
	 * name.
	 */
	public static String[] getDeciceInfo() {
		return new String[] { Build.MODEL + "&sep.;" + Build.BRAND + "&sep.;" + Build.DEVICE, getVersion() };
	}

	public static int getFileRotation(String storage, int id, String path, int type) {
		return getFileRotation(getApplicationContext(), storage, id, path, type);
	}

	/**
	 * Images take their rotation from the MediaStore orientation column, looked up by id. The
	 * storage value "external" selects the external images table, and any other value selects the
	 * internal table. A null storage throws on equals. All other types read the rotation metadata
	 * of the file at path, so path must point to a readable media file.
	 */
	public static int getFileRotation(Context context, String storage, int id, String path, int type) {
		int rotation = 0;
		
		if(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == type) 
		{
			Uri uri;
			
			if(storage.equals("external")) {
				uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
				rotation = getRotationFromMediaStore(context, uri); 
		
			} else {
				uri = ContentUris.withAppendedId(MediaStore.Images.Media.INTERNAL_CONTENT_URI, id);
				rotation = getRotationFromMediaStore(context, uri); 
			}
		}
		else 
		{
			rotation = getRotationFromMediaMetadataRetriever(path);
		}
		
		return rotation;
	}

	/**
	 * Lists files of the given media types, optionally limited to a path prefix. With mediaTypes
	 * {3} and path "/a", the selection is "(media_type=3) AND (_data like ?)" with the argument
	 * "/a%". With an empty path it is only the media-type clause. An empty mediaTypes array means
	 * image or video.
	 */
	public static void getFiles(final Context context, final String storage, String path, int[] mediaTypes, final String[] projection, final String sortOrder, final int offset, final int limit) {
		String where = "";
		StringBuilder buf = new StringBuilder();
		int mediaTypesLength = mediaTypes.length;

		if(mediaTypesLength > 0) {
			for(int i = 0; i < mediaTypesLength; i++)
			{
				buf.append(MediaStore.Files.FileColumns.MEDIA_TYPE + "=");
				buf.append(mediaTypes[i]);

				if(i + 1 < mediaTypesLength) {
					buf.append(" OR ");
				}
			}

			where = buf.toString();
		}
		else {
			where = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
					 + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		}

		String[] selectionArgs = null;
		// TextUtils.isEmpty already returns true for null, so the null test repeats it; either way
		// null and "" both mean no prefix filter.
		boolean hasQueryString = !(path == null || TextUtils.isEmpty(path));

		if (hasQueryString) {
			selectionArgs = new String[] { path + "%" };
			path = "(" + where + ") AND (" + MediaStore.Files.FileColumns.DATA + " like ?)";
		}
		else {
			path = where;
		}

		AndroidGalleryQueryHandler handler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			public void onQueryComplete(Cursor cursor) {
				MediaNativeCallback(query(context, storage, cursor, offset, limit));
			}
		});
		handler.query(context, MediaStore.Files.getContentUri(storage).buildUpon().encodedQuery("limit=" + offset + "," + limit).build(), projection, path, selectionArgs, sortOrder);
	}

	/**
	 * Adds a mime-type clause to getFiles. Entries are spliced verbatim, and an empty mimeTypes
	 * array falls back to the two PDF types. Because where is already parenthesized at this point,
	 * the prefix test is appended without new parentheses; for example, "(media_type=1) AND
	 * (mime_type=X) AND (_data like ?)".
	 */
	public static void getFiles(final Context context, final String storage, String path, int[] mediaTypes, String[] mimeTypes, final String[] projection, final String sortOrder, final int offset, final int limit) {
		String where = "";
		StringBuilder buf = new StringBuilder();
		int mediaTypesLength = mediaTypes.length;

		if(mediaTypesLength > 0) {
			for(int i = 0; i < mediaTypesLength; i++)
			{
				buf.append(MediaStore.Files.FileColumns.MEDIA_TYPE + "=");
				buf.append(mediaTypes[i]);

				if(i + 1 < mediaTypesLength) {
					buf.append(" OR ");
				}
			}

			where = buf.toString();
		}
		else {
			where = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
					 + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		}

		buf = new StringBuilder();
		int mimeTypesLength = mimeTypes.length;

		if(mimeTypesLength > 0) {
			for(int i = 0; i < mimeTypesLength; i++)
			{
				buf.append(MediaStore.Files.FileColumns.MIME_TYPE + "=");
				buf.append(mimeTypes[i]);

				if(i + 1 < mimeTypesLength) {
					buf.append(" OR ");
				}
			}

			where = "(" + where + ") AND (" + buf.toString() + ")";
		}
		else {
			where = "(" + where + ") AND (" + MediaStore.Files.FileColumns.MIME_TYPE + "='application/pdf' OR " + MediaStore.Files.FileColumns.MIME_TYPE + "='application/x-pdf')";
		}

		String[] selectionArgs = null;
		boolean hasQueryString = !(path == null || TextUtils.isEmpty(path));

		if (hasQueryString) {
			selectionArgs = new String[] { path + "%" };
			path = where + " AND (" + MediaStore.Files.FileColumns.DATA + " like ?)";
		}
		else {
			path = where;
		}

		AndroidGalleryQueryHandler handler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			public void onQueryComplete(Cursor cursor) {
				MediaNativeCallback(query(context, storage, cursor, offset, limit));
			}
		});
		handler.query(context, MediaStore.Files.getContentUri(storage).buildUpon().encodedQuery("limit=" + offset + "," + limit).build(), projection, path, selectionArgs, sortOrder);
	}
	
	public static void getFiles(String storage, String path, int[] mediaTypes, String[] projection, String sortOrder, int offset, int limit) {
		getFiles(getApplicationContext(), storage, path, mediaTypes, projection, sortOrder, offset, limit);
	}

	public static void getFiles(String storage, String path, int[] mediaTypes, String[] mimeTypes, String[] projection, String sortOrder, int offset, int limit) {
		getFiles(getApplicationContext(), storage, path, mediaTypes, mimeTypes, projection, sortOrder, offset, limit);
	}

	/**
	 * Counts files for the same selection that getFiles builds with these arguments, but with no
	 * paging limit. The single count(*) row is read at column 0.
	 */
	public static void getFilesMaxCount(Context context, String storage, String path, int[] mediaTypes) {
		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().build();
		String projection[] = {"count(*) AS count"};

		StringBuilder where = new StringBuilder();
		int mediaTypesLength = mediaTypes.length;
		String selection;

		if(mediaTypesLength > 0) {
			for (int i = 0; i < mediaTypesLength; i++) {
				where.append(MediaStore.Files.FileColumns.MEDIA_TYPE + "=");
				where.append(mediaTypes[i]);

				if ((i + 1) < mediaTypesLength) {
					where.append(" OR ");
				}
			}

			selection = where.toString();
		}
		else {
			selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
					 + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		}

		String[] selectionArgs = null;

		if(path == null || TextUtils.isEmpty(path)) {
			path = selection;
		}
		else {
			selectionArgs = new String[] { path + "%" };
			path = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like ?)";
		}

		AndroidGalleryQueryHandler handler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			public void onQueryComplete(Cursor cursor) {
				int count = 0;

				if (cursor != null) {
					cursor.moveToFirst();
					count = cursor.getInt(0);
					cursor.close();
				}

				MediaNativeMaxCountCallback(String.valueOf(count));
			}
		});

		handler.query(context, uri, projection, path, selectionArgs, null);
	}

	/**
	 * Counts files for the same selection as the mime-type getFiles overload, including the PDF
	 * default for an empty mimeTypes array.
	 */
	public static void getFilesMaxCount(Context context, String storage, String path, int[] mediaTypes, String[] mimeTypes) {
		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().build();
		String projection[] = {"count(*) AS count"};

		StringBuilder where = new StringBuilder();
		int mediaTypesLength = mediaTypes.length;
		String selection;

		if(mediaTypesLength > 0) {
			for (int i = 0; i < mediaTypesLength; i++) {
				where.append(MediaStore.Files.FileColumns.MEDIA_TYPE + "=");
				where.append(mediaTypes[i]);

				if ((i + 1) < mediaTypesLength) {
					where.append(" OR ");
				}
			}

			selection = where.toString();
		}
		else {
			selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
					 + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		}

		where = new StringBuilder();
		int mimeTypesLength = mimeTypes.length;

		if(mimeTypesLength > 0) {
			for (int i = 0; i < mimeTypesLength; i++) {
				where.append(MediaStore.Files.FileColumns.MIME_TYPE + "=");
				where.append(mimeTypes[i]);
	
				if ((i + 1) < mimeTypesLength) {
					where.append(" OR ");
				}
			}
		
			selection = "(" + selection + ") AND (" + where.toString() + ")";
		}
		else {
			selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.MIME_TYPE + "='application/pdf' OR " + MediaStore.Files.FileColumns.MIME_TYPE + "='application/x-pdf')";
		}

		String[] selectionArgs = null;

		if(path == null || TextUtils.isEmpty(path)) {
			path = selection;
		}
		else {
			selectionArgs = new String[] { path + "%" };
			path = selection + " AND (" + MediaStore.Files.FileColumns.DATA + " like ?)";
		}

		AndroidGalleryQueryHandler handler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			public void onQueryComplete(Cursor cursor) {
				int count = 0;

				if (cursor != null) {
					cursor.moveToFirst();
					count = cursor.getInt(0);
					cursor.close();
				}

				MediaNativeMaxCountCallback(String.valueOf(count));
			}
		});

		handler.query(context, uri, projection, path, selectionArgs, null);
	}

	public static void getFilesMaxCount(String storage, String path, int[] mediaTypes) {
		getFilesMaxCount(getCurrentActivity(), storage, path, mediaTypes);
	}

	public static void getFilesMaxCount(String storage, String path, int[] mediaTypes, String[] mimeTypes) {
		getFilesMaxCount(getCurrentActivity(), storage, path, mediaTypes, mimeTypes);
	}

	/**
	 * Lists images and videos together. When a path prefix is given, the OR pair is parenthesized
	 * before the LIKE test is added, so AND applies to both types.
	 */
	public static void getImageAndVideoFiles(final Context context, final String storage, String path, final String[] projection, final String sortOrder, final int offset, final int limit) {
		String[] selectionArgs = null;

		if (path == null || TextUtils.isEmpty(path)) {
			path = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
					 + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		}
		else {
			selectionArgs = new String[] { path + "%" };
			path = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
					 + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
					 + ") AND (" + MediaStore.Files.FileColumns.DATA + " like ?)";
		}

		AndroidGalleryQueryHandler handler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			public void onQueryComplete(Cursor cursor) {
				MediaNativeCallback(query(context, storage, cursor, offset, limit));
			}
		});
		handler.query(context, MediaStore.Files.getContentUri(storage).buildUpon().encodedQuery("limit=" + offset + "," + limit).build(), projection, path, selectionArgs, sortOrder);
	}

	public static void getImageAndVideoFiles(String storage, String path, String[] projection, String sortOrder, int offset, int limit) {
		getImageAndVideoFiles(getApplicationContext(), storage, path, projection, sortOrder, offset, limit);
	}
	
    /**
     * Count for getImageAndVideoFiles: the same selection, no paging, and the total read from the
     * single count(*) row.
     */
    public static void getImageAndVideoFilesMaxCount(Context context, String storage, String path) {
		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().build();
		String projection[] = {"count(*) AS count"};
		String[] selectionArgs = null;

		if(path == null || TextUtils.isEmpty(path)) {
			path = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
				 " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		}
		else {
			selectionArgs = new String[] { path + "%" };
			path = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
			(" OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) +
			 ") AND (" + MediaStore.Files.FileColumns.DATA + " like ?)";
		}

		AndroidGalleryQueryHandler handler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			public void onQueryComplete(Cursor cursor) {
				int count = 0;

				if (cursor != null) {
					cursor.moveToFirst();
					count = cursor.getInt(0);
					cursor.close();
				}

				MediaNativeMaxCountCallback(String.valueOf(count));
			}
		});

		handler.query(context, uri, projection, path, selectionArgs, null);
    }
    
    public static void getImageAndVideoFilesMaxCount(String storage, String path) {
		getImageAndVideoFilesMaxCount(getCurrentActivity(), storage, path);
    }
    
	/**
	 * Lists images only, with the same optional "_data like prefix%" filter and encoded limit
	 * parameter as the other list methods.
	 */
	public static void getImageFiles(final Context context, final String storage, String path, final String[] projection, final String sortOrder, final int offset, final int limit) {
		String[] selectionArgs = null;

		if(path == null || TextUtils.isEmpty(path)) {
			path = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
		}
		else {
			selectionArgs = new String[] { path + "%" };
			path = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
					") AND (" + MediaStore.Files.FileColumns.DATA + " like ?)";
		}

		AndroidGalleryQueryHandler handler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			public void onQueryComplete(Cursor cursor) {
				MediaNativeCallback(query(context, storage, cursor, offset, limit));
			}
		});
		handler.query(context, MediaStore.Files.getContentUri(storage).buildUpon().encodedQuery("limit=" + offset + "," + limit).build(), projection, path, selectionArgs, sortOrder);
	}

	public static void getImageFiles(String storage, String path, String[] projection, String sortOrder, int offset, int limit) {
		getImageFiles(getApplicationContext(), storage, path, projection, sortOrder, offset, limit);		
	}

	/**
	 * Counts images with the same selection as getImageFiles.
	 */
	public static void getImageFilesMaxCount(Context context, String storage, String path) {
		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().build();
		String projection[] = {"count(*) AS count"};
		String[] selectionArgs = null;

		if(path == null || TextUtils.isEmpty(path)) {
			path = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
		}
		else {
			selectionArgs = new String[] { path + "%" };
			path = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
					") AND (" + MediaStore.Files.FileColumns.DATA + " like ?)";
		}

		AndroidGalleryQueryHandler handler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			public void onQueryComplete(Cursor cursor) {
				int count = 0;

				if (cursor != null) {
					cursor.moveToFirst();
					count = cursor.getInt(0);
					cursor.close();
				}

				MediaNativeMaxCountCallback(String.valueOf(count));
			}
		});

		handler.query(context, uri, projection, path, selectionArgs, null);
	}
	
	public static void getImageFilesMaxCount(String storage, String path) {
		getImageFilesMaxCount(getCurrentActivity(), storage, path);
	}
	
	/**
	 * If the EXIF data cannot be read and an IOException is thrown, the rotation is reported as 0.
	 */
	public static int getImageRotation(Context context, Uri imageUri) {
		int rotation = 0;

		try {
			// Reads EXIF from the URI's path component, so this only works for a URI whose path is
			// the file on disk. An undefined orientation falls back to the MediaStore value.
			ExifInterface exif = new ExifInterface(imageUri.getPath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
				// A defined EXIF orientation wins over MediaStore; for example,
				// ORIENTATION_ROTATE_90 yields 90, and a mirrored value yields 0.
				rotation = exifToDegrees(orientation);
			}
			else {
				rotation = getRotationFromMediaStore(context, imageUri);
			}
		} catch (IOException e) {
			rotation = 0;
		}

		return rotation;
	}

	/**
	 * Lists entries whose media type is MEDIA_TYPE_NONE, meaning entries MediaStore did not
	 * classify as image, audio, video or playlist.
	 */
	public static void getOtherFiles(final Context context, final String storage, String path, final String[] projection, final String sortOrder, final int offset, final int limit) {
		String[] selectionArgs = null;

		if(path == null || TextUtils.isEmpty(path)) {
			path = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
		}
		else {
			selectionArgs = new String[] { path + "%" };
			path = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE +
					") AND (" + MediaStore.Files.FileColumns.DATA + " like ?)";
		}

		AndroidGalleryQueryHandler handler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			public void onQueryComplete(Cursor cursor) {
				MediaNativeCallback(query(context, storage, cursor, offset, limit));
			}
		});
		handler.query(context, MediaStore.Files.getContentUri(storage).buildUpon().encodedQuery("limit=" + offset + "," + limit).build(), projection, path, selectionArgs, sortOrder);
	}

	public static void getOtherFiles(String storage, String path, String[] projection, String sortOrder, int offset, int limit) {
		getOtherFiles(getApplicationContext(), storage, path, projection, sortOrder, offset, limit);
	}
	
	/**
	 * Counts MEDIA_TYPE_NONE entries with the same selection as getOtherFiles.
	 */
	public static void getOtherFilesMaxCount(Context context, String storage, String path) {
		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().build();
		String projection[] = {"count(*) AS count"};
		String[] selectionArgs = null;

		if(path == null || TextUtils.isEmpty(path)) {
			path = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
		}
		else {
			selectionArgs = new String[] { path + "%" };
			path = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE +
					") AND (" + MediaStore.Files.FileColumns.DATA + " like ?)";
		}

		AndroidGalleryQueryHandler handler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			public void onQueryComplete(Cursor cursor) {
				int count = 0;

				if (cursor != null) {
					cursor.moveToFirst();
					count = cursor.getInt(0);
					cursor.close();
				}

				MediaNativeMaxCountCallback(String.valueOf(count));
			}
		});

		handler.query(context, uri, projection, path, selectionArgs, null);

	}
	
	public static void getOtherFilesMaxCount(String storage, String path) {
		getOtherFilesMaxCount(getCurrentActivity(), storage, path);
	}
	
	/**
	 * Lists playlist entries, with the same optional path-prefix filter and paging as the other
	 * list methods.
	 */
	public static void getPlaylistFiles(final Context context, final String storage, String path, final String[] projection, final String sortOrder, final int offset, final int limit) {
		String[] selectionArgs = null;

		if (path == null || TextUtils.isEmpty(path)) {
			path = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST;
		}
		else {
			selectionArgs = new String[] { path + "%" };
			path = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST +
				    ") AND (" + MediaStore.Files.FileColumns.DATA + " like ?)";
		}

		AndroidGalleryQueryHandler handler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			public void onQueryComplete(Cursor cursor) {
				MediaNativeCallback(query(context, storage, cursor, offset, limit));
			}
		});
		handler.query(context, MediaStore.Files.getContentUri(storage).buildUpon().encodedQuery("limit=" + offset + "," + limit).build(), projection, path, selectionArgs, sortOrder);
	}

	public static void getPlaylistFiles(String storage, String path, String[] projection, String sortOrder, int offset, int limit) {
		getPlaylistFiles(getApplicationContext(), storage, path, projection, sortOrder, offset, limit);
	}

	/**
	 * Counts playlist entries with the same selection as getPlaylistFiles.
	 */
	public static void getPlaylistFilesMaxCount(Context context, String storage, String path) {
		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().build();
		String projection[] = {"count(*) AS count"};
		String[] selectionArgs = null;

		if(path == null || TextUtils.isEmpty(path)) {
			path = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST;
		}
		else {
			selectionArgs = new String[] { path + "%" };
			path = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST +
					") AND (" + MediaStore.Files.FileColumns.DATA + " like ?)";
		}

		AndroidGalleryQueryHandler handler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			public void onQueryComplete(Cursor cursor) {
				int count = 0;

				if (cursor != null) {
					cursor.moveToFirst();
					count = cursor.getInt(0);
					cursor.close();
				}

				MediaNativeMaxCountCallback(String.valueOf(count));
			}
		});

		handler.query(context, uri, projection, path, selectionArgs, null);

	}
	
	public static void getPlaylistFilesMaxCount(String storage, String path) {
		getPlaylistFilesMaxCount(getCurrentActivity(), storage, path);
	}
	
	public static int getRotationFromMediaMetadataRetriever(String path) {
		// release() declares IOException on newer SDKs; any failure is passed on unchecked
		try {
			int degree = 0;
			MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			// An unreadable path throws here. The retriever is released and the error propagates.
			try {
				mediaMetadataRetriever.setDataSource(path);
			} catch (RuntimeException e) {
				mediaMetadataRetriever.release();
				throw e;
			}
			
			try {
				// extractMetadata returns text such as "90". A missing value is null, and
				// Integer.valueOf then throws NumberFormatException, which is swallowed so the
				// degree stays 0.
				degree = Integer.valueOf(mediaMetadataRetriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
			} catch(Exception e) {
			}

			// Released on the success path as well, so the retriever's native resources are always
			// freed before returning.
			mediaMetadataRetriever.release();
			return degree;
		} catch (Throwable t) {
			// sneakyThrow rethrows the original Throwable unchanged, so checked exceptions pass
			// through without being declared or wrapped.
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Returns the orientation column of the first row the URI matches. A null cursor gives 0. The
	 * URI is expected to match a row, because the result of moveToFirst is not checked before the
	 * read.
	 */
	public static int getRotationFromMediaStore(Context context, Uri uri) {
		String[] imageColumns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION };
		String imageOrderBy = null;

		Cursor cursor = context.getContentResolver().query(uri, imageColumns, null, null, imageOrderBy);

		if (cursor == null) {
			return 0;
		}

		cursor.moveToFirst();
		int orientationColumnIndex = cursor.getColumnIndex(imageColumns[1]);
		int orientation = cursor.getInt(orientationColumnIndex);

		cursor.close();
		return orientation;
	}

	public static byte[] getThumbnail(int id, int type, int thumbSize) {
		return getThumbnail(getApplicationContext(), id, type, thumbSize);
	}
	
	/**
	 * Returns raw pixels, not an encoded image: the array is the bitmap's getByteCount bytes, for
	 * example 96×96 ARGB_8888 gives 36864. Width, height and pixel format are not returned.
	 * thumbSize is passed as the MediaStore thumbnail kind. It returns null when MediaStore
	 * produces no bitmap.
	 */
	public static byte[] getThumbnail(Context context, int id, int type, int thumbSize) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		
		if(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == type) {
			bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, thumbSize, options);
		}
		else {
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, thumbSize, options);
		}
		
		byte[] data = null;
		
		if(bitmap != null) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
			bitmap.copyPixelsToBuffer(byteBuffer);
			// array() returns the ByteBuffer's own heap array, which remains valid after the
			// bitmap is recycled on the next line.
			data = byteBuffer.array();
			bitmap.recycle();
		}
		
		return data;
	}
	
	public static void getThumbnailPath(int position, int id, int type, int thumbSize) {
		getThumbnailPath(getApplicationContext(), position, id, type, thumbSize);
	}
	
	/**
	 * Wraps a single request in one-element arrays. Unity still receives it through
	 * ThumbNativeCallback, as a one-entry result.
	 */
	public static void getThumbnailPath(final Context context, final int position, final int id, final int type, final int thumbSize) {
		getThumbnailPath(context, new int[] {position}, new int[] {id}, new int[] {type}, thumbSize);
	}
	
	/**
	 * positions, ids and types must each be at least as long as positions. Every index below comes
	 * from positions.length. All results come back in one ThumbNativeCallback, in input order.
	 */
	public static void getThumbnailPath(final Context context, final int[] positions, final int[] ids, final int[] types, final int thumbSize) {
		if (mThumbnailThreadPool == null) {
			mThumbnailThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
					KEEP_ALIVE_TIME_UNIT, mThumbnailWorkQueue);
		}

		// The whole batch is one pool task, so its items are processed one after another on a
		// single thread. Separate batches can run in parallel, up to 8 at once.
		mThumbnailThreadPool.execute(new Runnable() {
			public void run() {
				String[] array = new String[positions.length];
				
				for (int i = 0, len = positions.length; i < len; i++) {
					String[] data = getThumbnailPathInternal(context, positions[i], ids[i], types[i], thumbSize);
					
					// When MediaStore has no stored thumbnail, makeThumbnail asks MediaStore to
					// generate one, and the lookup is retried once. If it still finds nothing, the
					// entry carries only the position and _id.
					if(data == null || data[0] == null) {
						makeThumbnail(context, ids[i], types[i], thumbSize);
						data = getThumbnailPathInternal(context, positions[i], ids[i], types[i], thumbSize);
					}
					
					StringBuilder sb = new StringBuilder();
					// Produces entries such as
					// "position&div.;3&sep.;_id&div.;42&sep.;_data&div.;<base64>&sep.;width&div.;96&sep.;height&div.;96&sep.;orientation&div.;0".
					sb.append("position&div.;");
					sb.append(positions[i]);
					sb.append("&sep.;");
					sb.append(MediaStore.Files.FileColumns._ID + "&div.;");
					sb.append(ids[i]);

					if(data != null) {
						sb.append("&sep.;" + MediaStore.MediaColumns.DATA + "&div.;");
						sb.append(get64Str(data[0]));
						sb.append("&sep.;" + MediaStore.MediaColumns.WIDTH + "&div.;");
						sb.append(data[1]);
						sb.append("&sep.;" + MediaStore.MediaColumns.HEIGHT + "&div.;");
						sb.append(data[2]);
						sb.append("&sep.;" + MediaStore.MediaColumns.ORIENTATION + "&div.;");
						sb.append(data[3]);
					}
					
					array[i] = sb.toString();
				}

				ThumbNativeCallback(array);
			}
		});
	}

	public static void getThumbnailPath(int[] positions, int[] ids, int[] types, int thumbSize) {
		getThumbnailPath(getApplicationContext(), positions, ids, types, thumbSize);
	}

	/**
	 * Returns {path, width, height, orientation} for the stored thumbnail, or null when no
	 * thumbnail row exists. The video branch queries the video thumbnails table by video_id and
	 * kind, and always reports orientation "0". The image branch uses the platform mini-thumbnail
	 * query, and reads the orientation from the external images table by id, whatever volume the
	 * image is on.
	 */
	public static String[] getThumbnailPathInternal(Context context, int position, int id, int type, int thumbSize) {
		String[] data = null;

		if(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == type) {
			final Cursor cursor = queryMiniThumbnail(context.getContentResolver(), id, thumbSize, null);

			if(cursor != null && cursor.getCount() > 0) {
				data = new String[4];
				cursor.moveToFirst();

				int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
				int widthColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH);
				int heightColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT);

				data[0] = cursor.getString(dataColumnIndex);
				data[1] = cursor.getString(widthColumnIndex);
				data[2] = cursor.getString(heightColumnIndex);
				data[3] = "0";
			}

			if (cursor != null) {
				cursor.close();
			}
		} else {
			// thumbSize acts as the thumbnail kind in this lookup, as in the video branch.
			final Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), id, thumbSize, null);

			if (cursor != null && cursor.getCount() > 0) {
				data = new String[4];
				cursor.moveToFirst();

				int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
				int widthColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH);
				int heightColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT);

				data[0] = cursor.getString(dataColumnIndex);
				data[1] = cursor.getString(widthColumnIndex);
				data[2] = cursor.getString(heightColumnIndex);

				Uri imageSource = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
				data[3] = String.valueOf(getRotationFromMediaStore(context, imageSource));
			}

			if (cursor != null) {
				cursor.close();
			}
		}

		return data;
	}
	
	public static String getVersion() {
		return getVersionName(getApplicationContext());
	}
	
	/**
	 * Returns 0 when the package cannot be found.
	 */
	public static int getVersionCode(Context context) {
		int v = 0;
		try {
			v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return v;
	}
	
	/**
	 * Returns "" when the package cannot be found; getVersion and getDeciceInfo pass this value
	 * on.
	 */
	public static String getVersionName(Context context) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, ""+e);
		}
		return version;
	}
	
	/**
	 * Lists videos, with the same optional "_data like prefix%" filter and encoded limit parameter
	 * as the other list methods.
	 */
	public static void getVideoFiles(final Context context, final String storage, String path, final String[] projection, final String sortOrder, final int offset, final int limit) {
		String[] selectionArgs = null;

		if (path == null || TextUtils.isEmpty(path)) {
			path = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		}
		else {
			selectionArgs = new String[] { path + "%" };
			path = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO +
					") AND (" + MediaStore.Files.FileColumns.DATA + " like ?)";
		}

		AndroidGalleryQueryHandler handler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			public void onQueryComplete(Cursor cursor) {
				MediaNativeCallback(query(context, storage, cursor, offset, limit));
			}
		});

		handler.query(context, MediaStore.Files.getContentUri(storage).buildUpon().encodedQuery("limit=" + offset + "," + limit).build(), projection, path, selectionArgs, sortOrder);
	}
	
	public static void getVideoFiles(String storage, String path, String[] projection, String sortOrder, int offset, int limit) {
		getVideoFiles(getApplicationContext(), storage, path, projection, sortOrder, offset, limit);
	}

	/**
	 * Counts videos with the same selection as getVideoFiles.
	 */
	public static void getVideoFilesMaxCount(Context context, String storage, String path) {
		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().build();
		String projection[] = {"count(*) AS count"};
		String[] selectionArgs = null;

		if(path == null || TextUtils.isEmpty(path)) {
			path = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		}
		else {
			selectionArgs = new String[] { path + "%" };
			path = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO +
					") AND (" + MediaStore.Files.FileColumns.DATA + " like ?)";
		}

		AndroidGalleryQueryHandler handler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			public void onQueryComplete(Cursor cursor) {
				int count = 0;

				if (cursor != null) {
					cursor.moveToFirst();
					count = cursor.getInt(0);
					cursor.close();
				}

				MediaNativeMaxCountCallback(String.valueOf(count));
			}
		});

		handler.query(context, uri, projection, path, selectionArgs, null);
	}
	
	public static void getVideoFilesMaxCount(String storage, String path) {
		getVideoFilesMaxCount(getCurrentActivity(), storage, path);
	}
	
	/**
	 * Checks the local filesystem directly, so a missing or unreadable path gives false.
	 */
	private static boolean isDirectory(String url) {
		return new File(url).isDirectory();
	}
	
	/**
	 * Called only for its side effect: asking MediaStore for the thumbnail makes it create and
	 * store one, which getThumbnailPathInternal can then find. The bitmap itself is recycled
	 * immediately.
	 */
	public static void makeThumbnail(Context context, int id, int type, int thumbSize) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		
		if(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == type) {
			bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, thumbSize, options);
		}
		else {
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, thumbSize, options);
		}
		
		if(bitmap != null) {
			bitmap.recycle();
		}
	}
	
	/**
	 * Serializes every row as "_count&div.;N" followed by one "name&div.;value" field per column,
	 * separated by "&sep.;". For example, columns [_id, _data] give
	 * "_count&div.;2&sep.;_id&div.;5&sep.;_data&div.;<base64>&sep.;is_directory&div.;false". A
	 * null cursor returns null, which MediaNativeCallback sends as "".
	 */
	private static String[] query(Context context, String storage, Cursor cursor, int offset, int limit) {
		String[] out = null;
		
		if (cursor != null) {
			int columnCount = cursor.getColumnCount();
			int count = cursor.getCount();
			out = new String[count];
			int i = 0;
			
			while (cursor.moveToNext()) {
				StringBuilder sb = new StringBuilder();	
				// _count is the total number of rows in the cursor, repeated on every row.
				sb.append("_count&div.;" + cursor.getCount());
				sb.append("&sep.;");
				
				for (int j = 0; j < columnCount; j++) {
					String cName = cursor.getColumnName(j);
					
					sb.append(cName + "&div.;");

					// The orientation column is always written as 0, whatever value the cursor
					// holds.
					if (cName.equals(MediaStore.Images.ImageColumns.ORIENTATION)) {
						sb.append(0);
					}
					else if (cName.equals(MediaStore.MediaColumns.DATE_TAKEN) || 
							cName.equals(MediaStore.MediaColumns.DATE_ADDED) || 
							cName.equals(MediaStore.MediaColumns.DATE_MODIFIED)) {
						// Date columns are written with getLong, as whole numbers. datetaken holds
						// milliseconds, which overflow an int.
						sb.append(cursor.getLong(j));
					}
					else {
						// These text columns are Base64-encoded so that their contents cannot
						// clash with the separators. Other columns are written as raw text, and a
						// SQL NULL becomes "null".
						if(cName.equals(MediaStore.MediaColumns.DATA) || 
								cName.equals(MediaStore.Files.FileColumns.DISPLAY_NAME) || 
								cName.equals(MediaStore.Files.FileColumns.TITLE)) {
							sb.append(get64Str(cursor.getString(j)));
						}
						else {	
							sb.append(cursor.getString(j));
						}
						
						// An is_directory field is inserted right after _data, so the output has
						// one more field than the cursor has columns.
						if(cName.equals(MediaStore.MediaColumns.DATA)) {
							sb.append("&sep.;is_directory&div.;" + isDirectory(cursor.getString(j)));
						}
					}
					
					if (j + 1 < columnCount) {
						sb.append("&sep.;");
					}
				}
				
				out[i] = sb.toString();
				i++;
				
				// Stops once every slot of out is filled, so i never exceeds the array length that
				// was fixed from getCount.
				if(i >= count) {
					break;
				}
			}
			
			cursor.close();
		}
		
		return out;
	}

	/**
	 * Synchronous variant: the cursor comes from queryInternal on the calling thread instead of
	 * from a handler callback.
	 */
	private static String[] query(Context context, String storage, String[] projection, String selection, String[] selectionArgs, String sortOrder, int offset, int limit) {
		Cursor cursor = queryInternal(context, storage, projection, selection, selectionArgs, sortOrder, offset, limit);
		return query(context, storage, cursor, offset, limit);
	}

	private static String[] query(String storage, String[] projection, String selection, String[] selectionArgs, String sortOrder, int offset, int limit) {
		return query(getApplicationContext(), storage, projection, selection, selectionArgs, sortOrder, offset, limit);
	}

	/**
	 * Calls CursorLoader.loadInBackground directly, which runs the query synchronously on the
	 * current thread. A SecurityException is logged and null is returned. The projection,
	 * selection, arguments and sort order are passed through unchanged.
	 */
	private static Cursor queryInternal(Context context, String storage, String[] projection, String selection, String[] selectionArgs, String sortOrder, int offset, int limit) {
		Uri uri_media = MediaStore.Files.getContentUri(storage);
		CursorLoader loader = new CursorLoader(context, uri_media, projection, selection, selectionArgs, sortOrder);
		Cursor cursor = null;
		
		try {
			cursor = loader.loadInBackground();
		} catch(SecurityException e) {
			Log.e(TAG, ""+e);
		}
		
		return cursor;
	}

	private static Cursor queryInternal(String storage, String[] projection, String selection, String[] selectionArgs, String sortOrder, int offset, int limit) {
		return queryInternal(getApplicationContext(), storage, projection, selection, selectionArgs, sortOrder, offset, limit);
	}

    /**
     * Builds the selection as literal text; for example, origId 42 and kind 1 give "video_id = 42
     * AND kind = 1", queried against EXTERNAL_CONTENT_URI.
     */
    public static final Cursor queryMiniThumbnail(ContentResolver cr, long origId, int kind, String[] projection) {
        return cr.query(EXTERNAL_CONTENT_URI, projection, VIDEO_ID + " = " + origId + " AND " + KIND + " = " + kind, null, null);
    }

	/**
	 * Generic erasure turns the cast into a no-op, and at a call site with no throws clause T is
	 * inferred as RuntimeException. The original Throwable is therefore thrown as it is. The
	 * return type only lets callers write "throw sneakyThrow(t)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
