/*
 * Builds real images with Bitmap and ExifInterface, plus files of plain bytes, and indexes them
 * with MediaFixture.start. It checks the rotations AndroidGalleryBridge reports from the media
 * store row, EXIF or video metadata, the thumbnail pixels it returns as raw bytes, and the
 * thumbnail paths it sends back through UnityPlayer. The .mp4 files hold only their names' bytes,
 * so their rotation and frame are supplied through ShadowMediaMetadataRetriever.
 */
package jp.co.alneto.android.androidgallerylibrary;

import static jp.co.alneto.android.androidgallerylibrary.MediaFixture.answer;
import static jp.co.alneto.android.androidgallerylibrary.MediaFixture.entries;
import static jp.co.alneto.android.androidgallerylibrary.MediaFixture.field;
import static jp.co.alneto.android.androidgallerylibrary.MediaFixture.file;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import mediastore.MediaStoreProvider;

/** Rotations, thumbnails' pixels and thumbnail paths. */
@RunWith(RobolectricTestRunner.class)
public class RotationThumbnailTest {
	/**
	 * Opaque colors with distinct R, G and B values, so any change in channel order shows in the
	 * byte checks.
	 */
	private static final int RED = Color.rgb(200, 30, 60);
	private static final int BLUE = Color.rgb(20, 40, 220);

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	private MediaStoreProvider mediaStore;
	private File rotated;
	private File flat;
	private File clip;
	private File still;
	private File broken;

	private static File image(File folder, String name, int width, int height, int color, Bitmap.CompressFormat format) throws IOException {
		folder.mkdirs();
		File file = new File(folder, name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 100, which PNG ignores.
			bitmap.compress(format, 100, out);
		}
		return file;
	}

	private static File rotatedJpeg(File folder, String name) throws IOException {
		File file = image(folder, name, 200, 100, RED, Bitmap.CompressFormat.JPEG);
		ExifInterface exif = new ExifInterface(file.getPath());
		// Only the EXIF tag marks the image as rotated; its pixels stay 200 wide and 100 high.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		return file;
	}

	@Before
	public void indexImagesAndVideos() throws Exception {
		File camera = temporaryFolder.newFolder("Camera");
		rotated = rotatedJpeg(camera, "rotated.jpg");
		flat = image(camera, "flat.png", 40, 30, BLUE, Bitmap.CompressFormat.PNG);
		// clip, still and broken hold only their names' bytes, so broken.jpg cannot be decoded as
		// an image.
		clip = file(camera, "clip.mp4", 1000);
		still = file(camera, "still.mp4", 1000);
		broken = file(camera, "broken.jpg", 1000);
		mediaStore = MediaFixture.start(camera);
	}

	private static int idOf(File file, String volume) {
		// Finds the _id the scan gave this path in the given volume. A path not indexed there
		// leaves no row for getInt to read.
		Cursor cursor = UnityPlayer.currentActivity.getContentResolver().query(MediaStore.Files.getContentUri(volume),
				new String[] { "_id" }, "_data=?", new String[] { file.getPath() }, null);
		cursor.moveToFirst();
		int id = cursor.getInt(0);
		cursor.close();
		return id;
	}

	@Test
	public void fileRotationOfAnImageComesFromItsMediaStoreRow() throws Exception {
		// The media store row gives 90 for rotated.jpg and 0 for flat.png.
		assertEquals(90, AndroidGalleryBridge.getFileRotation("external", idOf(rotated, "external"), rotated.getPath(), FileColumns.MEDIA_TYPE_IMAGE));
		assertEquals(0, AndroidGalleryBridge.getFileRotation("external", idOf(flat, "external"), flat.getPath(), FileColumns.MEDIA_TYPE_IMAGE));

		// Any storage other than "external" reads the internal volume.
		File ringtones = temporaryFolder.newFolder("Ringtones");
		File internal = rotatedJpeg(ringtones, "cover.jpg");
		// Indexed into the internal volume, so its _id is looked up there as well.
		mediaStore.scan("internal", ringtones);
		assertEquals(90, AndroidGalleryBridge.getFileRotation("internal", idOf(internal, "internal"), internal.getPath(), FileColumns.MEDIA_TYPE_IMAGE));
	}

	@Test
	public void fileRotationOfAVideoComesFromItsMetadata() {
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "270");

		assertEquals(270, AndroidGalleryBridge.getFileRotation("external", idOf(clip, "external"), clip.getPath(), FileColumns.MEDIA_TYPE_VIDEO));
		// still has no rotation metadata, so it falls back to 0.
		assertEquals(0, AndroidGalleryBridge.getFileRotation("external", idOf(still, "external"), still.getPath(), FileColumns.MEDIA_TYPE_VIDEO));
	}

	@Test
	public void imageRotationComesFromExifElseTheMediaStore() {
		assertEquals(90, AndroidGalleryBridge.getImageRotation(UnityPlayer.currentActivity, Uri.fromFile(rotated)));
		// No EXIF orientation: the media store is asked for the file URI, which no provider answers.
		assertEquals(0, AndroidGalleryBridge.getImageRotation(UnityPlayer.currentActivity, Uri.fromFile(flat)));
	}

	@Test
	public void thumbnailGivesTheImagesPixelsAtTheKindsSize() {
		byte[] mini = AndroidGalleryBridge.getThumbnail(idOf(flat, "external"), FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Images.Thumbnails.MINI_KIND);
		// 40 × 30 pixels × 4 bytes = 4800, so the 40 × 30 image comes back at its own size for
		// MINI_KIND.
		assertEquals(40 * 30 * 4, mini.length);
		// BLUE is R 20, G 40, B 220, A 255. The bytes run B, G, R, A, and the casts fit 220 and
		// 255 into signed bytes.
		byte[] blue = { (byte) 220, 40, 20, (byte) 255 };
		assertArrayEquals(blue, Arrays.copyOfRange(mini, 0, 4));
		assertArrayEquals(blue, Arrays.copyOfRange(mini, mini.length - 4, mini.length));

		byte[] micro = AndroidGalleryBridge.getThumbnail(idOf(rotated, "external"), FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Images.Thumbnails.MICRO_KIND);
		// The 200 × 100 image shrinks to 96 × 48, keeping its 2:1 ratio: 96 × 48 × 4 = 18432
		// bytes.
		assertEquals(96 * 48 * 4, micro.length);

		// broken.jpg holds no image data, so no pixels come back.
		assertNull(AndroidGalleryBridge.getThumbnail(idOf(broken, "external"), FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Images.Thumbnails.MINI_KIND));
	}

	@Test
	public void thumbnailPathsAreMadeOnDemandAndAnsweredInInputOrder() throws Exception {
		Bitmap frame = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		frame.eraseColor(RED);
		// Robolectric's getFrameAtTime() gives the frame added at time 1.
		ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 1, frame);

		// The positions are arbitrary numbers that the answer echoes, so they need not start at 0.
		AndroidGalleryBridge.getThumbnailPath(new int[] { 4, 5, 6 }, new int[] { idOf(rotated, "external"), idOf(clip, "external"), idOf(broken, "external") },
				new int[] { FileColumns.MEDIA_TYPE_IMAGE, FileColumns.MEDIA_TYPE_VIDEO, FileColumns.MEDIA_TYPE_IMAGE }, MediaStore.Images.Thumbnails.MINI_KIND);
		List<String> thumbnails = entries(answer("ThumbNativeCallback"));

		// One entry per input, in input order, including the input with no thumbnail.
		assertEquals(3, thumbnails.size());
		String image = thumbnails.get(0);
		assertEquals("4", field(image, "position"));
		assertEquals(String.valueOf(idOf(rotated, "external")), field(image, "_id"));
		assertTrue(new File(field(image, "_data")).isFile());
		// Width and height are the file's stored 200 × 100, and the EXIF 90 is reported as
		// orientation.
		assertEquals("200", field(image, "width"));
		assertEquals("100", field(image, "height"));
		assertEquals("90", field(image, "orientation"));
		String video = thumbnails.get(1);
		assertEquals("5", field(video, "position"));
		assertTrue(new File(field(video, "_data")).isFile());
		// The size comes from the 64 × 32 frame added above, and with no rotation metadata the
		// orientation is 0.
		assertEquals("64", field(video, "width"));
		assertEquals("32", field(video, "height"));
		assertEquals("0", field(video, "orientation"));
		// An entry without a thumbnail holds only position and _id, with no _data, width, height
		// or orientation.
		assertEquals("position&div.;6&sep.;_id&div.;" + idOf(broken, "external"), thumbnails.get(2));

		AndroidGalleryBridge.getThumbnailPath(7, idOf(flat, "external"), FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Images.Thumbnails.MICRO_KIND);
		String one = answer("ThumbNativeCallback");
		assertEquals("7", field(one, "position"));
		// The single-call form answers with one entry carrying the same fields, and flat.png
		// reports 40 × 30.
		assertEquals("40", field(one, "width"));
		assertEquals("30", field(one, "height"));
	}
}
