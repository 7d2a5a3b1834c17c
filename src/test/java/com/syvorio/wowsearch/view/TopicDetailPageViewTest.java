/*
 * Opens the detail page of topic t504 from a picture detail link and checks the topic's items in
 * the grid and the related topics in the slider. It then clicks a related topic and waits for the
 * server to see a request for that topic. The second test keeps the page open, starts the core,
 * and installs a package in Robolectric's package manager. It broadcasts the package's arrival and
 * then checks that the grid is still shown with its three items.
 */
package com.syvorio.wowsearch.view;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.TextView;

import com.syvorio.android.widget.SlideFlow;
import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.adapter.TopicThumbAdapterListItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A topic's detail page. */
public class TopicDetailPageViewTest extends AppTestCase {

    @Test
    public void theDetailListsTheTopicsItemsAndRelatedTopicsAndARelatedTopicOpens() throws Exception {
        Intent detail = detailLink("topic_detail", "picture", "t504");
        final View decor = startMain(detail).get().getWindow().getDecorView();
        // The grid and a non-empty adapter are both awaited, because the items arrive after the
        // activity starts.
        waitFor("the topic", () -> decor.findViewById(R.id.topic_detail_grid) != null
                && ((GridView) decor.findViewById(R.id.topic_detail_grid)).getAdapter().getCount() > 0);
        GridView grid = (GridView) decor.findViewById(R.id.topic_detail_grid);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The adapter builds each cell fresh, so every item is read whether or not it is laid
            // out.
            View cell = grid.getAdapter().getView(i, null, grid);
            items.add(((TextView) cell.findViewById(R.id.video_view_name)).getText().toString());
        }
        assertEquals(Arrays.asList("Misty Ridges", "Ink Gardens", "山水小景"), items);

        SlideFlow related = (SlideFlow) decor.findViewById(R.id.sf_widget);
        Adapter topics = related.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < topics.getCount(); i++) {
            // Related topics are read from the topic objects in the adapter items, not from view
            // text.
            names.add(((TopicThumbAdapterListItem) topics.getItem(i)).getTopic().getName());
        }
        assertEquals(Arrays.asList("Pocket helpers", "Rainy day puzzles", "Binge this week"), names);

        // Clicks the second related topic, "Rainy day puzzles", at position 1 with id 1, using a
        // view the adapter builds; the wait below expects topic_id=t502 for it.
        related.performItemClick(topics.getView(1, null, related), 1, 1);
        waitFor("the related topic", () -> {
            // Scans every request the server has logged, so the wait ends as soon as any request
            // names t502.
            for (String request : StubServer.requests()) {
                if (request.contains("topic_id=t502")) {
                    return true;
                }
            }
            return false;
        });
    }

    /** An app installed while a picture topic shows leaves the topic's pictures on the screen. */
    @Test
    public void anAppInstalledWhileAPictureTopicShowsKeepsThePictures() throws Exception {
        final View decor = startMain(detailLink("topic_detail", "picture", "t504")).get().getWindow().getDecorView();
        waitFor("the topic", () -> decor.findViewById(R.id.topic_detail_grid) != null
                && ((GridView) decor.findViewById(R.id.topic_detail_grid)).getAdapter().getCount() > 0);
        startTheCore();
        PackageInfo fresh = new PackageInfo();
        fresh.packageName = "com.example.fresh";
        fresh.applicationInfo = new ApplicationInfo();
        fresh.applicationInfo.packageName = fresh.packageName;
        // The package is registered with the shadow package manager before the broadcast, so a
        // lookup made while handling the broadcast finds it.
        shadowOf(context.getPackageManager()).installPackage(fresh);
        // The data URI is "package:com.example.fresh", the form ACTION_PACKAGE_ADDED carries on a
        // device.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", fresh.packageName, null)));
        // The grid is read only after runHost, so the checks see the page after the broadcast has
        // been handled.
        runHost();
        GridView grid = (GridView) decor.findViewById(R.id.topic_detail_grid);
        assertTrue(grid.isShown());
        // Three is the number of items the first test lists for t504, so the count is unchanged by
        // the install.
        assertEquals(3, grid.getAdapter().getCount());
    }
}
