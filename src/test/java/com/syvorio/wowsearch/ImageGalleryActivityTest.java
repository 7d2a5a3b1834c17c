/*
 * Drives the picture gallery from the detail page of picture set p401. openPartTwo starts the main
 * screen on that set's deep link, waits until its thumbnail grid holds at least two parts, taps
 * the second and returns the intent the tap started. The first two tests build the gallery from
 * that intent, so they depend on the stub server serving /files/pic/p401/2.png. The third test
 * builds the gallery from a hand-made list of one local image instead.
 */
package com.syvorio.wowsearch;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.syvorio.wowsearch.widget.image.ImageData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A picture part opens in the gallery, and its save button writes the picture. */
public class ImageGalleryActivityTest extends AppTestCase {

    @Test
    public void openingAPicturePartShowsItAndSavingWritesTheFile() throws Exception {
        Intent open = openPartTwo();
        // The tap must have started the gallery itself; the component is checked before the intent
        // is reused to build it.
        assertEquals(ImageGalleryActivity.class.getName(), open.getComponent().getClassName());
        final ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, open).setup().get();
        // Index 1 is the tapped second part. The wait ends when that entry has a measurement and
        // the loading view is GONE.
        waitFor("the full picture", () -> gallery.getImageDatas().get(1).getMeasurement() != null
                && gallery.findViewById(R.id.image_loading).getVisibility() == View.GONE);
        assertEquals("http://content.example/files/pic/p401/2.png",
                ((TextView) gallery.findViewById(R.id.image_download_url)).getText().toString());

        gallery.findViewById(R.id.image_save).performClick();
        // Saving writes into root/wowResource/picture under the set's title; exactly one file is
        // expected there.
        String[] saved = new File(root, "wowResource/picture/Misty Ridges").list();
        assertEquals(1, saved.length);
        // The saved name is the part number 2, an underscore, twelve digits and .png, as in 2_
        // followed by twelve digits.
        assertTrue(saved[0], saved[0].matches("2_\\d{12}\\.png"));
    }

    /** A picture whose transfer breaks off shows the failure, and opening it again shows the whole picture. */
    @Test
    public void aPictureCutShortIsNotKeptAndOpensWholeTheNextTime() throws Exception {
        // the gallery asks for the picture twice, a check of its status and then the transfer: both break off
        StubServer.cutNext("/files/pic/p401/2.png", 100);
        // Queued twice because both requests for the picture are to break off; one cut would leave
        // the transfer whole.
        StubServer.cutNext("/files/pic/p401/2.png", 100);
        Intent open = openPartTwo();

        ActivityController<ImageGalleryActivity> first = Robolectric.buildActivity(ImageGalleryActivity.class, open).setup();
        // Any toast counts as the failure. The first gallery is fully torn down before a second
        // one is built from the same intent.
        waitFor("the failure", () -> ShadowToast.shownToastCount() > 0);
        first.pause().stop().destroy();

        final ImageGalleryActivity again = Robolectric.buildActivity(ImageGalleryActivity.class, open).setup().get();
        waitFor("the full picture", () -> again.getImageDatas().get(1).getMeasurement() != null
                && again.findViewById(R.id.image_loading).getVisibility() == View.GONE);
    }

    /** Opens picture set p401's detail page, taps its second part and gives the gallery intent that the tap starts. */
    private Intent openPartTwo() throws Exception {
        final WowSearchMain main = startMain(detailLink("picture_detail", "picture", "p401")).get();
        final View decor = main.getWindow().getDecorView();
        waitFor("the picture parts", () -> {
            GridView parts = (GridView) decor.findViewById(R.id.thumb_gv);
            // The grid needs an adapter with more than one item before position 1 can be clicked.
            return parts != null && parts.getAdapter() != null && parts.getAdapter().getCount() > 1;
        });
        ((GridView) decor.findViewById(R.id.thumb_gv)).performItemClick(null, 1, 1);
        // Robolectric hands back the intent the item click started, or null if the click started
        // nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void aLocalPictureOffersNoSave() {
        ImageData local = new ImageData(true);
        // Only a file path is set, with no URL; the file is never written, and the save button is
        // expected to be hidden.
        local.setNativeFile(new File(root, "a.png").getPath());
        ArrayList<ImageData> datas = new ArrayList<ImageData>();
        datas.add(local);
        Intent open = new Intent(context, ImageGalleryActivity.class).putExtra("image_datas", datas);
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, open).setup().get();
        assertEquals(View.GONE, gallery.findViewById(R.id.image_save).getVisibility());
    }
}
