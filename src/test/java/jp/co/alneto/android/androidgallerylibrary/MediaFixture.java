/*
 * Gives the tests the game's side of the bridge. start installs the activity and
 * MediaStoreProvider and indexes a folder, and the bridge's answers, sent through UnityPlayer, are
 * then taken apart. An answer is entries joined by "&arr.;"; each entry is fields joined by
 * "&sep.;"; each field is a name and a value split at "&div.;".
 */
package jp.co.alneto.android.androidgallerylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mediastore.MediaStoreProvider;

/** The game's side of the bridge, over a folder indexed into the media store stand-in. */
final class MediaFixture {
	static final String[] PROJECTION = { "_id", "_data", "_display_name", "media_type", "mime_type", "date_added" };

	private MediaFixture() {
	}

	/** Sets the game's activity, registers the media store stand-in and indexes root into "external". */
	static MediaStoreProvider start(File root) {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// Cleared so that messages left by an earlier test are not read as this test's answers.
		UnityPlayer.sentMessages.clear();
		// "media" is the MediaStore authority, so MediaStore URIs resolve to this provider.
		MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		provider.scan("external", root);
		return provider;
	}

	/** Makes a file with some bytes, modified at the given second so that date order is known. */
	static File file(File folder, String name, long modifiedSeconds) throws IOException {
		folder.mkdirs();
		File file = new File(folder, name);
		Files.write(file.toPath(), name.getBytes());
		// File takes milliseconds. MediaListTest reads the same seconds back as date_added, so
		// 1000 gives "1000".
		file.setLastModified(modifiedSeconds * 1000);
		return file;
	}

	/** The next message the game receives, which must come from the given method. */
	static String answer(String method) throws InterruptedException {
		// Waits up to 10 seconds for the next message, and none arriving fails the test.
		String[] message = UnityPlayer.sentMessages.poll(10, TimeUnit.SECONDS);
		assertNotNull("the game got no answer", message);
		assertEquals("AndroidGalleryManager", message[0]);
		assertEquals(method, message[1]);
		return message[2];
	}

	static List<String> entries(String answer) {
		// An empty answer gives an empty list, where split alone would give one empty entry.
		return answer.isEmpty() ? new ArrayList<String>() : Arrays.asList(answer.split("&arr\\.;"));
	}

	/** A field of an entry, decoded where the bridge sends it in Base64. */
	static String field(String entry, String name) {
		for (String field : entry.split("&sep\\.;")) {
			// Limit 2 splits only at the first "&div.;". For example,
			// field("position&div.;6&sep.;_id&div.;42", "_id") gives "42", and a name that is
			// absent gives null.
			String[] pair = field.split("&div\\.;", 2);
			if (pair[0].equals(name)) {
				boolean base64 = name.equals("_data") || name.equals("_display_name") || name.equals("title");
				return base64 ? new String(Base64.decode(pair[1], Base64.DEFAULT)) : pair[1];
			}
		}
		return null;
	}

	/** The display names of a list answer, in order. */
	static List<String> names(String answer) {
		List<String> names = new ArrayList<String>();
		for (String entry : entries(answer)) {
			names.add(field(entry, "_display_name"));
		}
		return names;
	}
}
