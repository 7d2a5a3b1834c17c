/*
 * Opens the picture detail page for set p401 through a detail link and waits until its thumbnail
 * grid has entries. It then reads the part name of every position from a freshly built cell and
 * compares the list, in order, with the four parts the server serves.
 */
package com.syvorio.wowsearch.view;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** A picture set's detail page. */
public class PictureDetailPageViewTest extends AppTestCase {

    @Test
    public void theDetailListsTheServersParts() throws Exception {
        Intent detail = detailLink("picture_detail", "picture", "p401");
        final View decor = startMain(detail).get().getWindow().getDecorView();
        // The grid may not exist yet, or may still be empty while the page loads, so the wait
        // requires both the lookup and a non-zero count.
        waitFor("the parts", () -> decor.findViewById(R.id.thumb_gv) != null
                && ((GridView) decor.findViewById(R.id.thumb_gv)).getAdapter().getCount() > 0);
        GridView grid = (GridView) decor.findViewById(R.id.thumb_gv);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The adapter builds each cell with no recycled view, so every position is read even
            // if the grid has not laid it out.
            View cell = grid.getAdapter().getView(i, null, grid);
            names.add(((TextView) cell.findViewById(R.id.video_part_name)).getText().toString());
        }
        assertEquals(Arrays.asList("Ridge at dawn", "Valley fog", "Lone pine", "Cloud sea"), names);
    }
}
