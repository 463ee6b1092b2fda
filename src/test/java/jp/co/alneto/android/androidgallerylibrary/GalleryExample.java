/*
 * Calls every list, count and folder method of AndroidGalleryBridge over a real folder and reads
 * each answer off UnityPlayer's queue right after its call. It then feeds the image and video
 * entries it got back into the rotation and thumbnail calls. Every bridge call must be followed by
 * exactly one show or answer. MediaFixture.answer takes the next queued message and asserts which
 * callback sent it, so a skipped read would pair later answers with the wrong calls.
 */
package jp.co.alneto.android.androidgallerylibrary;

import static jp.co.alneto.android.androidgallerylibrary.MediaFixture.PROJECTION;

import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the game's part: indexes the folder given by -Dgallery.dir=DIR into the media store
 * stand-in, then calls the bridge as the game does: lists, counts and folders, then rotations and
 * thumbnails of the images and videos listed. The Unity stand-in prints each answer as the
 * game receives it; after a list, the example prints the paths it names (for folders, their
 * names), decoded from Base64.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryExample {
	private static final String SORT = "date_added DESC";

	private static List<String> show(String call) throws InterruptedException {
		// Counts answer through MediaNativeMaxCountCallback and lists through MediaNativeCallback.
		// A count is consumed but not parsed, so show returns null for it.
		String answer = MediaFixture.answer(call.contains("MaxCount") ? "MediaNativeMaxCountCallback" : "MediaNativeCallback");
		if (call.contains("MaxCount")) {
			return null;
		}
		List<String> names = new ArrayList<String>();
		for (String entry : MediaFixture.entries(answer)) {
			// Folder entries are shown by _display_name because their _data is a file inside the
			// folder (see MediaListTest). Other entries are shown by full path.
			names.add(MediaFixture.field(entry, call.contains("Folders") ? "_display_name" : "_data"));
		}
		System.out.println("  " + call + " -> " + names);
		return MediaFixture.entries(answer);
	}

	private static void showThumbnailPaths() throws InterruptedException {
		// An entry with no _data had no thumbnail made, and it then carries no width, height or
		// orientation.
		for (String entry : MediaFixture.entries(MediaFixture.answer("ThumbNativeCallback"))) {
			System.out.println("  position " + MediaFixture.field(entry, "position") + ", _id " + MediaFixture.field(entry, "_id") + " -> "
					+ (MediaFixture.field(entry, "_data") == null ? "no thumbnail" : MediaFixture.field(entry, "_data") + " "
					+ MediaFixture.field(entry, "width") + "x" + MediaFixture.field(entry, "height") + ", orientation " + MediaFixture.field(entry, "orientation")));
		}
	}

	@Test
	public void run() throws Exception {
		File dir = new File(System.getProperty("gallery.dir"));
		MediaFixture.start(dir);
		// An empty path puts no folder limit on the calls, as MediaListTest shows.
		String path = "";
		int[] imagesAndVideos = { FileColumns.MEDIA_TYPE_IMAGE, FileColumns.MEDIA_TYPE_VIDEO };
		int[] others = { FileColumns.MEDIA_TYPE_NONE };
		// MIME types are passed as quoted SQL string literals, as the tests always do.
		String[] pngs = { "'image/png'" };
		// Used as the projection of the folder calls, it yields one entry per folder, per
		// MediaListTest.
		String[] folder = { " DISTINCT parent" };

		System.out.println("getDeciceInfo: " + Arrays.toString(AndroidGalleryBridge.getDeciceInfo()));

		AndroidGalleryBridge.getImageFiles("external", path, PROJECTION, SORT, 0, 100);
		List<String> images = show("getImageFiles");
		AndroidGalleryBridge.getImageFilesMaxCount("external", path);
		show("getImageFilesMaxCount");
		AndroidGalleryBridge.getVideoFiles("external", path, PROJECTION, SORT, 0, 100);
		List<String> videos = show("getVideoFiles");
		AndroidGalleryBridge.getVideoFilesMaxCount("external", path);
		show("getVideoFilesMaxCount");
		AndroidGalleryBridge.getAudioFiles("external", path, PROJECTION, SORT, 0, 100);
		show("getAudioFiles");
		AndroidGalleryBridge.getAudioFilesMaxCount("external", path);
		show("getAudioFilesMaxCount");
		AndroidGalleryBridge.getImageAndVideoFiles("external", path, PROJECTION, SORT, 0, 100);
		show("getImageAndVideoFiles");
		AndroidGalleryBridge.getImageAndVideoFilesMaxCount("external", path);
		show("getImageAndVideoFilesMaxCount");
		AndroidGalleryBridge.getOtherFiles("external", path, PROJECTION, SORT, 0, 100);
		show("getOtherFiles");
		AndroidGalleryBridge.getOtherFilesMaxCount("external", path);
		show("getOtherFilesMaxCount");
		AndroidGalleryBridge.getPlaylistFiles("external", path, PROJECTION, SORT, 0, 100);
		show("getPlaylistFiles");
		AndroidGalleryBridge.getPlaylistFilesMaxCount("external", path);
		show("getPlaylistFilesMaxCount");
		AndroidGalleryBridge.getFiles("external", path, imagesAndVideos, PROJECTION, SORT, 0, 100);
		show("getFiles (images and videos)");
		AndroidGalleryBridge.getFilesMaxCount("external", path, imagesAndVideos);
		show("getFilesMaxCount (images and videos)");
		// With MEDIA_TYPE_NONE and no MIME types only PDFs are listed, not folders or other
		// untyped files.
		AndroidGalleryBridge.getFiles("external", path, others, new String[0], PROJECTION, SORT, 0, 100);
		show("getFiles (no media type, PDFs)");
		AndroidGalleryBridge.getFilesMaxCount("external", path, others, new String[0]);
		show("getFilesMaxCount (no media type, PDFs)");
		AndroidGalleryBridge.getAllFolders("external", path, folder, SORT, 0, 100);
		show("getAllFolders");
		AndroidGalleryBridge.getAllFoldersMaxCount("external", path);
		show("getAllFoldersMaxCount");
		AndroidGalleryBridge.getAllFolders("external", path, imagesAndVideos, pngs, folder, SORT, 0, 100);
		show("getAllFolders (PNG images)");
		AndroidGalleryBridge.getAllFoldersMaxCount("external", path, imagesAndVideos, pngs);
		show("getAllFoldersMaxCount (PNG images)");
	
		// Only entries the bridge actually listed are used. Each entry's index in this combined
		// list serves as its position.
		List<String> media = new ArrayList<String>(images);
		media.addAll(videos);
		int[] positions = new int[media.size()];
		int[] ids = new int[media.size()];
		int[] types = new int[media.size()];
		for (int i = 0; i < media.size(); i++) {
			String entry = media.get(i);
			String file = MediaFixture.field(entry, "_data");
			positions[i] = i;
			// _id and media_type come back as decimal text and are parsed into the arrays the
			// thumbnail calls take.
			ids[i] = Integer.parseInt(MediaFixture.field(entry, "_id"));
			types[i] = Integer.parseInt(MediaFixture.field(entry, "media_type"));
			System.out.println("getFileRotation(" + file + "): " + AndroidGalleryBridge.getFileRotation("external", ids[i], file, types[i]));
			// getImageRotation takes a file URI and is asked only for images.
			if (types[i] == FileColumns.MEDIA_TYPE_IMAGE) {
				Uri uri = Uri.fromFile(new File(file));
				System.out.println("getImageRotation(" + uri + "): " + AndroidGalleryBridge.getImageRotation(AndroidGalleryBridge.getCurrentActivity(), uri));
			}
			byte[] pixels = AndroidGalleryBridge.getThumbnail(ids[i], types[i], MediaStore.Images.Thumbnails.MINI_KIND);
			// getThumbnail gives null for a file it cannot decode. Otherwise there are 4 bytes per
			// pixel in B,G,R,A order, and & 0xff prints them as 0 to 255 instead of signed.
			System.out.println("getThumbnail(" + file + "): " + (pixels == null ? "null"
					: pixels.length + " bytes, first pixel B,G,R,A " + Arrays.toString(new int[] { pixels[0] & 0xff, pixels[1] & 0xff, pixels[2] & 0xff, pixels[3] & 0xff })));
		}

		// The single call needs ids[0], so it runs only when something was listed.
		if (!media.isEmpty()) {
			AndroidGalleryBridge.getThumbnailPath(0, ids[0], types[0], MediaStore.Images.Thumbnails.MICRO_KIND);
			System.out.println("getThumbnailPath (one, micro):");
			showThumbnailPaths();
		}
		// The batch call gets every entry back in one answer, in input order.
		AndroidGalleryBridge.getThumbnailPath(positions, ids, types, MediaStore.Images.Thumbnails.MINI_KIND);
		System.out.println("getThumbnailPath (batch, mini):");
		showThumbnailPaths();
	}
}
