/*
 * Opens ImageGalleryActivity on two local pictures and drives its navigator with direct onFling
 * calls to check paging. A leftward fling moves to the next picture and updates the path the
 * activity shows. Flings at either end keep the position in range, and the position survives a
 * recreate. open passes the ImageData list and the start index as intent extras; shownFile reads
 * the path from the activity's url label.
 */
package com.syvorio.wowsearch.widget.image;

import android.content.Intent;
import android.widget.TextView;

import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.ImageGalleryActivity;
import com.syvorio.wowsearch.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/** The picture gallery's paging. */
public class GalleryTest extends AppTestCase {

    /**
     * Each entry is a local ImageData whose native file is root/a.png or root/b.png, so the shown
     * path can be compared with File.getPath.
     */
    private ActivityController<ImageGalleryActivity> open(int position) {
        ArrayList<ImageData> datas = new ArrayList<ImageData>();
        for (String name : new String[] {"a.png", "b.png"}) {
            ImageData local = new ImageData(true);
            local.setNativeFile(new File(root, name).getPath());
            datas.add(local);
        }
        // The list and start index travel as the image_datas and image_position extras; setup()
        // takes the activity through create, start and resume.
        Intent intent = new Intent(context, ImageGalleryActivity.class).putExtra("image_datas", datas)
                .putExtra("image_position", position);
        return Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup();
    }

    private static String shownFile(ImageGalleryActivity gallery) {
        return ((TextView) gallery.findViewById(R.id.image_download_url)).getText().toString();
    }

    // The flings are given as the gesture detector reports them: Robolectric's velocity tracker is
    // not reliable enough to make one from events.
    @Test
    public void aFlingShowsTheNextPicture() {
        ImageGalleryActivity gallery = open(0).get();
        ImageNavigatorView navigator = (ImageNavigatorView) gallery.findViewById(R.id.image_navigator);
        assertEquals(new File(root, "a.png").getPath(), shownFile(gallery));

        // A negative x velocity (-2000) is a fling to the left, which moves from index 0 to 1.
        navigator.onFling(null, null, -2000f, 0f);
        assertEquals(1, navigator.getSelectedItemPosition());
        assertEquals(new File(root, "b.png").getPath(), shownFile(gallery));
    }

    @Test
    public void aFlingPastEitherEndStaysOnThePicture() {
        ImageGalleryActivity gallery = open(1).get();
        ImageNavigatorView navigator = (ImageNavigatorView) gallery.findViewById(R.id.image_navigator);
        // Starting on the last picture, a further left fling keeps index 1; two right flings reach
        // 0, and the second keeps it there.
        navigator.onFling(null, null, -2000f, 0f);
        assertEquals(1, navigator.getSelectedItemPosition());
        navigator.onFling(null, null, 2000f, 0f);
        navigator.onFling(null, null, 2000f, 0f);
        assertEquals(0, navigator.getSelectedItemPosition());
    }

    @Test
    public void theShownPictureSurvivesARecreate() {
        ActivityController<ImageGalleryActivity> controller = open(0);
        ((ImageNavigatorView) controller.get().findViewById(R.id.image_navigator)).onFling(null, null, -2000f, 0f);
        // recreate() destroys and rebuilds the activity with its saved state, so the new navigator
        // must come back on index 1 rather than on the intent's 0.
        controller.recreate();
        ImageNavigatorView navigator = (ImageNavigatorView) controller.get().findViewById(R.id.image_navigator);
        assertEquals(1, navigator.getSelectedItemPosition());
    }
}
