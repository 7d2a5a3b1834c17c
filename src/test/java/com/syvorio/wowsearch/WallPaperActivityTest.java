/*
 * Runs WallPaperActivity on a PNG written under root, with the WallpaperManager shadow below
 * replacing the system service. The activity is expected to start the crop screen for a result,
 * asking for the shadow's 960x800 size, with the output file given both as the intent's data and
 * as its output extra. The first test then writes a smaller PNG into that file and delivers the
 * result. startWith marks external storage mounted first; the no-card test marks it removed
 * instead.
 */
package com.syvorio.wowsearch;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A picture is cropped to the wallpaper's size by the system's crop screen and set as the wallpaper. */
@Config(shadows = WallPaperActivityTest.WallpaperService.class)
public class WallPaperActivityTest extends AppTestCase {

    /**
     * The system's wallpaper service: keeps the wallpaper set and asks for 960x800. (Robolectric's
     * own WallpaperManager shadow names a class of SDK 36 and cannot load on SDK 35.)
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperService {
        /**
         * Static so the tests can read it without the manager instance; noWallpaper resets it to
         * null before each test, so null means nothing was set.
         */
        static Bitmap sWallpaper;

        @Implementation
        protected void setBitmap(Bitmap bitmap) {
            sWallpaper = bitmap;
        }

        @Implementation
        protected int getDesiredMinimumWidth() {
            // These two sizes are what the crop intent must carry as outputX and outputY.
            return 960;
        }

        @Implementation
        protected int getDesiredMinimumHeight() {
            return 800;
        }
    }

    @Before
    public void noWallpaper() {
        WallpaperService.sWallpaper = null;
    }

    @Test
    public void thePictureIsCroppedToTheWallpaperSizeAndSet() throws Exception {
        WallPaperActivity activity = startWith(picture("sea.png", 40, 30));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(960, crop.intent.getIntExtra("outputX", -1));
        assertEquals(800, crop.intent.getIntExtra("outputY", -1));
        // Only aspectX is checked, and it equals the desired width, 960.
        assertEquals(960, crop.intent.getIntExtra("aspectX", -1));
        Uri output = crop.intent.getParcelableExtra("output");
        assertEquals(crop.intent.getData(), output);
        // The output file already exists before the crop screen runs.
        assertTrue(new File(output.getPath()).exists());

        write(new File(output.getPath()), 20, 10); // what the crop screen leaves in the output file
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // The wallpaper comes from the 20x10 file written just above, not the 40x30 source, so its
        // width is 20.
        assertEquals(20, WallpaperService.sWallpaper.getWidth());
        assertEquals(context.getString(R.string.wallpaper_set_success), ShadowToast.getTextOfLatestToast());
        // The crop output file is deleted once it has been used.
        assertFalse(new File(output.getPath()).exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCancelledCropLeavesTheWallpaper() throws Exception {
        WallPaperActivity activity = startWith(picture("sea.png", 40, 30));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result with null data: no wallpaper is set, yet the activity still finishes.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertNull(WallpaperService.sWallpaper);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAnSdCardItSaysSoAndCropsNothing() throws Exception {
        File picture = picture("sea.png", 40, 30);
        // Set before the build because setup runs the activity's start, where the storage state is
        // checked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        WallPaperActivity activity = Robolectric.buildActivity(WallPaperActivity.class,
                new Intent().putExtra("wallpaper", picture.getPath())).setup().get();
        // No crop screen is started when storage is removed.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(context.getString(R.string.wallpaper_no_sdcard), ShadowToast.getTextOfLatestToast());
    }

    private WallPaperActivity startWith(File picture) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.buildActivity(WallPaperActivity.class, new Intent().putExtra("wallpaper", picture.getPath()))
                .setup().get();
    }

    private File picture(String name, int width, int height) throws Exception {
        File f = new File(root, name);
        write(f, width, height);
        return f;
    }

    /** A PNG file, written by the JDK: the host's graphics do not write real images. */
    private static void write(File f, int width, int height) throws Exception {
        // A TYPE_INT_RGB image with every pixel zero; the tests compare only its width.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", f);
    }
}
