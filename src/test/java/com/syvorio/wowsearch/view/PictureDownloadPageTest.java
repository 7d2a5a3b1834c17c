/*
 * Drives the download page of picture set p401, opened from the detail page's download button
 * through the base class helpers. One test unticks the second part and starts the download. It
 * checks the toast count, checks each written file byte for byte against what the server serves,
 * and checks that the unticked part was never written. The other test gives the root a filesystem
 * with no free space and checks that the selection is refused with the space toast and that
 * nothing is queued.
 */
package com.syvorio.wowsearch.view;

import android.view.ViewGroup;

import com.syvorio.wowsearch.DownloadTestCase;
import com.syvorio.wowsearch.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The picture download page queues the selected parts, which land in a folder named after the set. */
public class PictureDownloadPageTest extends DownloadTestCase {

    @Test
    public void theSelectedPartsAreDownloadedIntoTheSetsFolder() throws Exception {
        openDownloadPage("picture_detail", "picture", "p401", R.id.download_btn);
        ((ViewGroup) shown(R.id.lv_download_video_list)).getChildAt(1).findViewById(R.id.vds_button).performClick();
        shown(R.id.btn_download_selected_video).performClick();
        assertEquals(context.getString(R.string.tips_download_pic, "3"), lastToast());

        final File set = new File(root, "wowResource/picture/Misty Ridges");
        // Waiting for an empty task list and the last file makes sure all three downloads have
        // finished before any file is compared.
        waitFor("the three pictures", () -> tasks().isEmpty() && new File(set, "p401_4.png").exists());
        for (String picture : Arrays.asList("p401_1.png", "p401_3.png", "p401_4.png")) {
            // substring(5) strips the "p401_" prefix, so "p401_3.png" is compared with the served
            // file ".../p401/3.png".
            assertArrayEquals(picture, served("http://content.example/files/pic/p401/" + picture.substring(5)),
                    Files.readAllBytes(new File(set, picture).toPath()));
        }
        assertFalse(new File(set, "p401_2.png").exists());
    }

    @Test
    public void withoutSpaceForTheSelectionNothingIsQueued() throws Exception {
        // Registers the root with zero free and zero available blocks, so the space check fails
        // for any non-empty selection.
        ShadowStatFs.registerStats(root, 100000, 0, 0);
        openDownloadPage("picture_detail", "picture", "p401", R.id.download_btn);
        shown(R.id.btn_download_selected_video).performClick();

        assertEquals(context.getString(R.string.tips_download_space_not_enough), lastToast());
        assertTrue(tasks().isEmpty());
    }
}
