/*
 * Indexes two folders of dated files, calls each list, count and folder method of
 * AndroidGalleryBridge, and checks the names returned and their order. Each file's modified
 * second, 1000 through 9000 in creation order, comes back as date_added, so an ascending
 * "date_added" sort lists files in the order they are made below. The folders get 100, 200 and
 * 300, earlier than any file. listed and counted each read the next answer, so every bridge call
 * is followed by exactly one of them.
 */
package jp.co.alneto.android.androidgallerylibrary;

import static java.util.Arrays.asList;
import static jp.co.alneto.android.androidgallerylibrary.MediaFixture.PROJECTION;
import static jp.co.alneto.android.androidgallerylibrary.MediaFixture.answer;
import static jp.co.alneto.android.androidgallerylibrary.MediaFixture.entries;
import static jp.co.alneto.android.androidgallerylibrary.MediaFixture.field;
import static jp.co.alneto.android.androidgallerylibrary.MediaFixture.file;
import static jp.co.alneto.android.androidgallerylibrary.MediaFixture.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore.Files.FileColumns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mediastore.MediaStoreProvider;

/** Lists, counts and folders, as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class MediaListTest {
	private static final String LIST = "MediaNativeCallback";
	private static final String COUNT = "MediaNativeMaxCountCallback";
	/**
	 * Used as the projection of getAllFolders, it gives one entry per folder.
	 */
	private static final String[] FOLDER = { " DISTINCT parent" };

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	private File root;
	private File camera;
	private MediaStoreProvider provider;

	@Before
	public void indexTwoFolders() throws Exception {
		root = temporaryFolder.newFolder("storage");
		camera = new File(root, "Camera");
		File downloads = new File(root, "Downloads");
		// Camera holds two images and a video. Downloads holds one file of each other kind plus an
		// image and a video, so filters can match both folders or only one.
		file(camera, "photo.jpg", 1000);
		file(camera, "shot.png", 2000);
		file(camera, "clip.mp4", 3000);
		file(downloads, "song.mp3", 4000);
		file(downloads, "mix.m3u", 5000);
		file(downloads, "paper.pdf", 6000);
		file(downloads, "notes.txt", 7000);
		file(downloads, "pic.jpg", 8000);
		file(downloads, "movie.mp4", 9000);
		// Set after the files are made, since writing a file into a folder changes the folder's
		// modified time.
		root.setLastModified(100 * 1000);
		camera.setLastModified(200 * 1000);
		downloads.setLastModified(300 * 1000);
		provider = MediaFixture.start(root);
	}

	private static List<String> listed() throws InterruptedException {
		return names(answer(LIST));
	}

	private static int counted() throws InterruptedException {
		return Integer.parseInt(answer(COUNT));
	}

	@Test
	public void imageFilesAreListedInSortOrderWithTheirFields() throws Exception {
		AndroidGalleryBridge.getImageFiles("external", "", PROJECTION, "date_added", 0, 100);

		String images = answer(LIST);
		assertEquals(asList("photo.jpg", "shot.png", "pic.jpg"), names(images));
		String first = entries(images).get(0);
		// _count is 3, the number of images in all, even in the first entry.
		assertEquals("3", field(first, "_count"));
		assertEquals(new File(camera, "photo.jpg").getPath(), field(first, "_data"));
		// Every value arrives as text: a boolean as "false", media_type 1 for an image, date_added
		// in seconds.
		assertEquals("false", field(first, "is_directory"));
		assertEquals("photo.jpg", field(first, "_display_name"));
		assertEquals("1", field(first, "media_type"));
		assertEquals("image/jpeg", field(first, "mime_type"));
		assertEquals("1000", field(first, "date_added"));
	}

	@Test
	public void dateTakenIsSentInWholeMilliseconds() throws Exception {
		File album = temporaryFolder.newFolder("album");
		// 1700000000 s × 1000 gives 1700000000000 ms. That is above Integer.MAX_VALUE, so the
		// expected datetaken is met only if it is carried as a long.
		file(album, "2023.jpg", 1700000000L);
		// Scanned into the same volume as root, so the album path then limits the list to this one
		// file.
		provider.scan("external", album);

		AndroidGalleryBridge.getImageFiles("external", album.getPath(), new String[] { "_display_name", "datetaken" }, "date_added", 0, 100);
		assertEquals("1700000000000", field(entries(answer(LIST)).get(0), "datetaken"));
	}

	@Test
	public void aFolderPrefixNarrowsAListAndItsCount() throws Exception {
		// A folder path keeps only the rows under it. Camera holds photo.jpg and shot.png, but not
		// Downloads' pic.jpg.
		AndroidGalleryBridge.getImageFiles("external", camera.getPath(), PROJECTION, "date_added", 0, 100);
		assertEquals(asList("photo.jpg", "shot.png"), listed());

		AndroidGalleryBridge.getImageFilesMaxCount("external", camera.getPath());
		assertEquals(2, counted());
	}

	@Test
	public void offsetAndLimitPageAList() throws Exception {
		// Sorted ascending, the images and videos are photo, shot, clip, pic and movie. Offset 1
		// skips photo, and limit 2 takes shot and clip.
		AndroidGalleryBridge.getImageAndVideoFiles("external", "", PROJECTION, "date_added", 1, 2);
		assertEquals(asList("shot.png", "clip.mp4"), listed());
	}

	@Test
	public void eachKindIsListed() throws Exception {
		AndroidGalleryBridge.getVideoFiles("external", "", PROJECTION, "date_added", 0, 100);
		assertEquals(asList("clip.mp4", "movie.mp4"), listed());

		AndroidGalleryBridge.getAudioFiles("external", "", PROJECTION, "date_added", 0, 100);
		// mix.m3u is a playlist, so it is not among the audio files.
		assertEquals(asList("song.mp3"), listed());

		AndroidGalleryBridge.getImageAndVideoFiles("external", "", PROJECTION, "date_added", 0, 100);
		assertEquals(asList("photo.jpg", "shot.png", "clip.mp4", "pic.jpg", "movie.mp4"), listed());

		// Folders are indexed as files of no media type, as on a device.
		AndroidGalleryBridge.getOtherFiles("external", "", PROJECTION, "date_added", 0, 100);
		// The folders come first because their dates, 100 to 300, precede every file's.
		assertEquals(asList("storage", "Camera", "Downloads", "paper.pdf", "notes.txt"), listed());

		AndroidGalleryBridge.getPlaylistFiles("external", "", PROJECTION, "date_added", 0, 100);
		assertEquals(asList("mix.m3u"), listed());
	}

	@Test
	public void filesAreListedByMediaTypesAndByMimeTypes() throws Exception {
		AndroidGalleryBridge.getFiles("external", "", new int[] { FileColumns.MEDIA_TYPE_VIDEO, FileColumns.MEDIA_TYPE_AUDIO }, PROJECTION, "date_added", 0, 100);
		// Both media types match, merged in date order: clip at 3000, song at 4000, movie at 9000.
		assertEquals(asList("clip.mp4", "song.mp3", "movie.mp4"), listed());

		AndroidGalleryBridge.getFiles("external", "", new int[] { FileColumns.MEDIA_TYPE_IMAGE }, new String[] { "'image/png'" }, PROJECTION, "date_added", 0, 100);
		// The MIME list narrows the media type, so of the three images only the PNG remains.
		assertEquals(asList("shot.png"), listed());

		// With no MIME types, PDFs are listed.
		AndroidGalleryBridge.getFiles("external", "", new int[] { FileColumns.MEDIA_TYPE_NONE }, new String[0], PROJECTION, "date_added", 0, 100);
		// Unlike getOtherFiles, this leaves out the folders and notes.txt.
		assertEquals(asList("paper.pdf"), listed());

		AndroidGalleryBridge.getFiles("external", camera.getPath(), new int[] { FileColumns.MEDIA_TYPE_IMAGE }, new String[] { "'image/jpeg'" }, PROJECTION, "date_added", 0, 100);
		// Path, media type and MIME type all apply. pic.jpg is a JPEG too, but it lies in
		// Downloads.
		assertEquals(asList("photo.jpg"), listed());
	}

	@Test
	public void countsMatchTheLists() throws Exception {
		AndroidGalleryBridge.getImageFilesMaxCount("external", "");
		assertEquals(3, counted());
		// A null path counts like an empty one, giving both videos.
		AndroidGalleryBridge.getVideoFilesMaxCount("external", null);
		assertEquals(2, counted());
		AndroidGalleryBridge.getAudioFilesMaxCount("external", "");
		assertEquals(1, counted());
		AndroidGalleryBridge.getImageAndVideoFilesMaxCount("external", "");
		assertEquals(5, counted());
		AndroidGalleryBridge.getOtherFilesMaxCount("external", "");
		// Five: the same three folders and two untyped files that getOtherFiles lists.
		assertEquals(5, counted());
		AndroidGalleryBridge.getPlaylistFilesMaxCount("external", "");
		assertEquals(1, counted());
		AndroidGalleryBridge.getFilesMaxCount("external", "", new int[] { FileColumns.MEDIA_TYPE_VIDEO, FileColumns.MEDIA_TYPE_AUDIO });
		assertEquals(3, counted());
		AndroidGalleryBridge.getFilesMaxCount("external", "", new int[] { FileColumns.MEDIA_TYPE_NONE }, new String[0]);
		assertEquals(1, counted());
		AndroidGalleryBridge.getFilesMaxCount("external", camera.getPath(), new int[] { FileColumns.MEDIA_TYPE_IMAGE }, new String[] { "'image/jpeg'" });
		assertEquals(1, counted());
	}

	/**
	 * Folder order is not checked, so names are sorted before comparing.
	 */
	private static List<String> sortedNames(String answer) {
		List<String> names = new ArrayList<String>(names(answer));
		Collections.sort(names);
		return names;
	}

	@Test
	public void foldersAreListedOncePerFolderWithTheirNames() throws Exception {
		AndroidGalleryBridge.getAllFolders("external", "", FOLDER, "date_added DESC", 0, 100);
		String folders = answer(LIST);
		assertEquals(asList("Camera", "Downloads"), sortedNames(folders));
		for (String entry : entries(folders)) {
			// With date_added DESC, each folder's _data is its newest file: clip.mp4 (3000) in
			// Camera and movie.mp4 (9000) in Downloads.
			String newest = field(entry, "_display_name").equals("Camera") ? "clip.mp4" : "movie.mp4";
			assertTrue(field(entry, "_data").endsWith("/" + field(entry, "_display_name") + "/" + newest));
			assertEquals("Base64 title", field(entry, "_display_name"), field(entry, "title"));
		}

		AndroidGalleryBridge.getAllFolders("external", "", new int[] { FileColumns.MEDIA_TYPE_IMAGE }, new String[] { "'image/png'" }, FOLDER, "date_added DESC", 0, 100);
		// Only Camera holds a PNG.
		assertEquals(asList("Camera"), sortedNames(answer(LIST)));

		AndroidGalleryBridge.getAllFolders("external", "", new int[] { FileColumns.MEDIA_TYPE_NONE }, new String[0], FOLDER, "date_added DESC", 0, 100);
		// Only Downloads holds a PDF.
		assertEquals(asList("Downloads"), sortedNames(answer(LIST)));
	}

	@Test
	public void folderCountsAreTheNumberOfFolders() throws Exception {
		AndroidGalleryBridge.getAllFoldersMaxCount("external", "");
		// Two, the same Camera and Downloads the folder list gives. storage, which holds only the
		// two folder rows, is not counted.
		assertEquals(2, counted());
		AndroidGalleryBridge.getAllFoldersMaxCount("external", "", new int[] { FileColumns.MEDIA_TYPE_IMAGE }, new String[] { "'image/png'" });
		assertEquals(1, counted());
	}
}
