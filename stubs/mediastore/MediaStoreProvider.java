// Stand-in for the device's media store (the provider of authority "media"; the device is not
// rebuilt): an SQLite index of a real folder, filled as a media scanner would, that answers the
// URIs the gallery bridge queries and makes thumbnails when they are asked for.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
	private static final int FILES = 1;
	private static final int IMAGES = 2;
	private static final int IMAGE = 3;
	private static final int VIDEOS = 4;
	private static final int VIDEO = 5;
	private static final int IMAGE_THUMBNAILS = 6;
	private static final int VIDEO_THUMBNAILS = 7;

	/**
	 * Only these image, video and thumbnail URIs are matched, and query throws for any other, such
	 * as an audio or playlist URI, while the platform media store answers those.
	 */
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		URIS.addURI("media", "*/file", FILES);
		URIS.addURI("media", "*/images/media", IMAGES);
		URIS.addURI("media", "*/images/media/#", IMAGE);
		URIS.addURI("media", "*/video/media", VIDEOS);
		URIS.addURI("media", "*/video/media/#", VIDEO);
		URIS.addURI("media", "*/images/thumbnails", IMAGE_THUMBNAILS);
		URIS.addURI("media", "*/video/thumbnails", VIDEO_THUMBNAILS);
	}

	/** File name extension and MIME type, for the kinds of file a gallery meets. */
	private static final String[] MIME_TYPES = {
		"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
		"webp", "image/webp", "bmp", "image/bmp", "heic", "image/heic",
		"mp4", "video/mp4", "m4v", "video/mp4", "3gp", "video/3gpp", "webm", "video/webm",
		"mkv", "video/x-matroska", "mov", "video/quicktime",
		"mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "wav", "audio/x-wav",
		"ogg", "audio/ogg", "flac", "audio/flac",
		"m3u", "audio/x-mpegurl", "m3u8", "audio/x-mpegurl", "pls", "audio/x-scpls",
		"wpl", "application/vnd.ms-wpl",
		"pdf", "application/pdf", "txt", "text/plain", "html", "text/html", "zip", "application/zip",
	};

	private static final List<String> PLAYLIST_TYPES = Arrays.asList("audio/x-mpegurl", "audio/x-scpls", "application/vnd.ms-wpl");

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// The index lives only in memory and stays empty until scan() fills it, unlike the
		// platform media store, which keeps a lasting database and scans storage on its own.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT, parent INTEGER,"
				+ " _display_name TEXT, title TEXT, mime_type TEXT, media_type INTEGER, date_added INTEGER,"
				+ " date_modified INTEGER, datetaken INTEGER, orientation INTEGER)");
		db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT, image_id INTEGER,"
				+ " kind INTEGER, width INTEGER, height INTEGER)");
		db.execSQL("CREATE TABLE videothumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT, video_id INTEGER,"
				+ " kind INTEGER, width INTEGER, height INTEGER)");
		return true;
	}

	/** Indexes root, each folder under it and each file into the volume, as a media scanner does. */
	public void scan(String volume, File root) {
		index(volume, root.getAbsoluteFile(), 0);
	}

	private void index(String volume, File file, long parent) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String mimeType = file.isFile() && dot > 0 ? mimeType(name.substring(dot + 1)) : null;
		int mediaType = mediaType(mimeType);

		ContentValues values = new ContentValues();
		values.put("volume", volume);
		values.put(FileColumns.DATA, file.getPath());
		values.put(FileColumns.PARENT, parent);
		values.put(FileColumns.DISPLAY_NAME, name);
		values.put(FileColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
		values.put(FileColumns.MIME_TYPE, mimeType);
		values.put(FileColumns.MEDIA_TYPE, mediaType);
		values.put(FileColumns.DATE_ADDED, file.lastModified() / 1000);
		values.put(FileColumns.DATE_MODIFIED, file.lastModified() / 1000);
		// The date taken here is the file's modification time in milliseconds, whereas the
		// platform media store reads it from the image or video metadata when the file has it.
		values.put(FileColumns.DATE_TAKEN, file.lastModified());
		values.put("orientation", mediaType == FileColumns.MEDIA_TYPE_IMAGE ? exifDegrees(file) : 0);
		long id = db.insert("files", null, values);

		File[] children = file.listFiles();
		if (children != null) {
			Arrays.sort(children);
			for (File child : children) {
				index(volume, child, id);
			}
		}
	}

	private static String mimeType(String extension) {
		extension = extension.toLowerCase(Locale.ROOT);
		for (int i = 0; i < MIME_TYPES.length; i += 2) {
			if (MIME_TYPES[i].equals(extension)) {
				return MIME_TYPES[i + 1];
			}
		}
		return null;
	}

	private static int mediaType(String mimeType) {
		if (mimeType == null) {
			return FileColumns.MEDIA_TYPE_NONE;
		} else if (PLAYLIST_TYPES.contains(mimeType)) {
			return FileColumns.MEDIA_TYPE_PLAYLIST;
		} else if (mimeType.startsWith("image/")) {
			return FileColumns.MEDIA_TYPE_IMAGE;
		} else if (mimeType.startsWith("video/")) {
			return FileColumns.MEDIA_TYPE_VIDEO;
		} else if (mimeType.startsWith("audio/")) {
			return FileColumns.MEDIA_TYPE_AUDIO;
		}
		return FileColumns.MEDIA_TYPE_NONE;
	}

	private static int exifDegrees(File image) {
		try {
			switch (new ExifInterface(image.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * Passes projection, selection, its arguments and sort order to SQLite as given, and the
	 * URI's "limit" parameter ("offset,limit") as its LIMIT, over the files or, for the
	 * thumbnails URIs, the thumbnails of that kind of media. Only rows of the URI's volume answer.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> args = new ArrayList<String>();
		args.add(uri.getPathSegments().get(0));
		String where = "volume=?";

		int match = URIS.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String table = match == IMAGE_THUMBNAILS ? "thumbnails" : match == VIDEO_THUMBNAILS ? "videothumbnails" : "files";
		if (match == IMAGE || match == VIDEO) {
			where += " AND _id=?";
			args.add(uri.getLastPathSegment());
		}
		if (table.equals("files") && match != FILES) {
			where += " AND media_type=?";
			args.add(String.valueOf(match == IMAGES || match == IMAGE ? FileColumns.MEDIA_TYPE_IMAGE : FileColumns.MEDIA_TYPE_VIDEO));
		}

		if (selection != null && !selection.isEmpty()) {
			where += " AND (" + selection + ")";
		}
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}

		return db.query(table, projection, where, args.toArray(new String[0]), null, null, sortOrder, uri.getQueryParameter("limit"));
	}

	/**
	 * Makes the thumbnail of an image or video row (ContentResolver.loadThumbnail asks for one
	 * with the size in the options), scaled to fit that size; stores it and records its row with
	 * the kind that the size stands for.
	 */
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		int match = URIS.match(uri);
		if (match != IMAGE && match != VIDEO) {
			throw new FileNotFoundException("No thumbnail for " + uri);
		}
		Cursor row = query(uri, new String[] { FileColumns.DATA }, null, null, null);
		String path = row.moveToFirst() ? row.getString(0) : null;
		row.close();
		Bitmap source = path == null ? null : match == IMAGE ? BitmapFactory.decodeFile(path) : videoFrame(path);
		if (source == null) {
			throw new FileNotFoundException("Can't read " + (path == null ? uri : path));
		}

		Point size = opts.getParcelable(ContentResolver.EXTRA_SIZE, Point.class);
		float scale = Math.min(1f, Math.min((float) size.x / source.getWidth(), (float) size.y / source.getHeight()));
		Bitmap thumbnail = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
				Math.max(1, Math.round(source.getHeight() * scale)), true);
		int kind = size.x <= 96 && size.y <= 96 ? MediaStore.Images.Thumbnails.MICRO_KIND : MediaStore.Images.Thumbnails.MINI_KIND;
		String table = match == IMAGE ? "thumbnails" : "videothumbnails";
		String idColumn = match == IMAGE ? "image_id" : "video_id";
		File folder = new File(getContext().getCacheDir(), "thumbnails");
		folder.mkdirs();
		File file = new File(folder, table + "_" + uri.getLastPathSegment() + "_" + kind + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new FileNotFoundException("Can't write " + file + ": " + e);
		}

		String volume = uri.getPathSegments().get(0);
		db.delete(table, "volume=? AND " + idColumn + "=? AND kind=?", new String[] { volume, uri.getLastPathSegment(), String.valueOf(kind) });
		ContentValues values = new ContentValues();
		values.put("volume", volume);
		values.put(FileColumns.DATA, file.getPath());
		values.put(idColumn, Long.parseLong(uri.getLastPathSegment()));
		values.put("kind", kind);
		values.put("width", thumbnail.getWidth());
		values.put("height", thumbnail.getHeight());
		db.insert(table, null, values);
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
	}

	private static Bitmap videoFrame(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			return retriever.getFrameAtTime();
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing held that a failed release leaves open
			}
		}
	}

	@Override
	public String getType(Uri uri) {
		// This stub gives null for every URI, unlike the platform media store, which reports a
		// MIME type for its collection and item URIs.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserting, deleting and updating always throw in this stub, while the platform media
		// store carries them out for apps with the needed access.
		throw new UnsupportedOperationException("The media store stand-in is filled by scan()");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The media store stand-in is filled by scan()");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The media store stand-in is filled by scan()");
	}
}
