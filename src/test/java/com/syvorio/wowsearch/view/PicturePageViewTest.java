/*
 * Starts the main screen with the picture_list URI extra and waits for the picture grid to fill.
 * It then checks the names of all cells against the four sets the server serves. It also checks
 * that the promotion slider holds a single item, which is Ink Gardens, the third entry of the
 * grid.
 */
package com.syvorio.wowsearch.view;

import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.TextView;

import com.syvorio.android.widget.SlideFlow;
import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.adapter.PromotionThumbAdapterListItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The picture list. */
public class PicturePageViewTest extends AppTestCase {

    @Test
    public void thePictureListShowsTheServersPicturesAndPromotions() throws Exception {
        final View decor = startMain(new Intent().putExtra("com.syvorio.wowsearch.EXTRA_URI", "picture_list"))
                .get().getWindow().getDecorView();
        // The grid and a non-zero count are both awaited, because the list fills only after the
        // activity has started.
        waitFor("the pictures", () -> decor.findViewById(R.id.grid_view) != null
                && ((GridView) decor.findViewById(R.id.grid_view)).getAdapter().getCount() > 0);
        GridView grid = (GridView) decor.findViewById(R.id.grid_view);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each cell is built by the adapter with no convert view, so positions that are not
            // laid out on screen are read too.
            View cell = grid.getAdapter().getView(i, null, grid);
            names.add(((TextView) cell.findViewById(R.id.video_view_name)).getText().toString());
        }
        assertEquals(Arrays.asList("Misty Ridges", "Tidepool Friends", "Ink Gardens", "山水小景"), names);
        Adapter promotions = ((SlideFlow) decor.findViewById(R.id.sf_promotion)).getAdapter();
        assertEquals(1, promotions.getCount());
        // The slider's items wrap a promotion object, so the name is read from that object rather
        // than from any view text.
        assertEquals("Ink Gardens", ((PromotionThumbAdapterListItem) promotions.getItem(0)).getPromotion().getName());
    }
}
