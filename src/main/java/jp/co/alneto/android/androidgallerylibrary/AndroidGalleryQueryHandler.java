/*
 * Lets a caller receive an asynchronous query's result through QueryCallback instead of
 * subclassing AsyncQueryHandler. The handler must be built on a thread that has a Looper, because
 * AsyncQueryHandler delivers onQueryComplete there.
 */
package jp.co.alneto.android.androidgallerylibrary;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Runs a query on AsyncQueryHandler's worker thread and hands the cursor to the callback.
 */
public class AndroidGalleryQueryHandler extends AsyncQueryHandler {
	public interface QueryCallback {
		void onQueryComplete(Cursor cursor);
	}

	private final QueryCallback mCallback;

	public AndroidGalleryQueryHandler(ContentResolver contentResolver, QueryCallback callback) {
		super(contentResolver);
		mCallback = callback;
	}

	public void query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Every query uses token 0 and no cookie. onQueryComplete ignores both, so each result
		// goes to the one callback.
		startQuery(0, null, uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// The cursor is passed on unclosed, so closing it is left to the callback.
		mCallback.onQueryComplete(cursor);
	}
}
