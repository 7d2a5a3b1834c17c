/*
 * Checks, on a started main activity, that more is visible on the Hot apps block and gone on Top
 * pictures, and that an app item's download flag follows the download status observable while the
 * home page is shown but keeps its value after more has opened the app list.
 */
package com.syvorio.wowsearch.widget;

import android.view.View;

import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.adapter.ThumbAdapterListItem;
import com.syvorio.wowsearch.data.letou.LtGameOrSoftItem;
import com.syvorio.wowsearch.observer.DownloadStatusObservable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The home page's blocks. */
public class CommonViewTest extends AppTestCase {

    @Test
    public void onlyABlockWithAMoreActionShowsMoreAndAnAppBlockFollowsDownloadsUntilHomeGoes() throws Exception {
        final View decor = startMain(null).get().getWindow().getDecorView();
        final DynamicView blocks = homeBlocks(decor);
        // Also waits for Hot apps' adapter to fill, since its item 1 is read below.
        waitFor("the home blocks", () -> blocks.isExist("Top pictures")
                && blocks.getCommonView("Hot apps").getAdapter().getCount() > 0);
        CommonView apps = blocks.getCommonView("Hot apps");
        assertEquals(View.GONE, blocks.getCommonView("Top pictures").findViewById(R.id.common_view_more).getVisibility());
        View more = apps.findViewById(R.id.common_view_more);
        assertEquals(View.VISIBLE, more.getVisibility());

        ThumbAdapterListItem item = apps.getAdapter().getItem(1);
        String pkg = ((LtGameOrSoftItem) item.getItem()).getPackage();
        // The update keyed by package name reaches item 1 and sets its flag to 2.
        DownloadStatusObservable.getInstance().updateDownloadStatus(pkg, 2);
        assertEquals(2, item.getDownloadFlag());

        more.performClick();
        waitFor("the app list", () -> {
            View list = decor.findViewById(R.id.home_list_container);
            return list != null && list.isShown();
        });
        // Once the app list has replaced the home page, an update keyed by category and id (to 3)
        // must leave the flag at 2.
        DownloadStatusObservable.getInstance().updateDownloadStatus(item.getCategory(), item.getId(), 3);
        assertEquals(2, item.getDownloadFlag());
    }
}
