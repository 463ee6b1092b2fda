/*
 * Checks the bridge's device and version answers under Robolectric. Device info is model, brand
 * and device joined by "&sep.;", followed by the version name. A package that is not installed
 * gives an empty version name.
 */
package jp.co.alneto.android.androidgallerylibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
	@Test
	public void deviceInfoGivesModelBrandDeviceAndManifestVersion() {
		// getDeciceInfo takes no context, so the activity is set on UnityPlayer.currentActivity
		// before the call.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

		assertArrayEquals(new String[] { Build.MODEL + "&sep.;" + Build.BRAND + "&sep.;" + Build.DEVICE, "1.0" },
				AndroidGalleryBridge.getDeciceInfo());
		assertEquals(1, AndroidGalleryBridge.getVersionCode(UnityPlayer.currentActivity));
	}

	@Test
	public void versionNameOfAPackageNotInstalledIsEmpty() {
		Context context = Robolectric.buildActivity(Activity.class).setup().get();
		Context notInstalled = new ContextWrapper(context) {
			@Override
			public String getPackageName() {
				return "jp.co.alneto.not.installed";
			}
		};

		assertEquals("", AndroidGalleryBridge.getVersionName(notInstalled));
	}
}
