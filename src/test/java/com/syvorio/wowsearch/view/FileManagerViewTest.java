/*
 * Robolectric tests of the local files pages reached from the manager tab. Before each test, a
 * tree of fake files is written under the test root. It holds a video album whose part was saved
 * as numbered segments with icons and a .CL marker, an empty video folder, and a picture album
 * with its icon. Each test taps through to Videos or Pictures and opens an album. It then checks
 * the intent that playing or viewing starts, or deletes through the confirm dialog and checks the
 * files and the page. One test instead downloads a film and then reads it back from the local
 * page.
 */
package com.syvorio.wowsearch.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.syvorio.wowsearch.DownloadTestCase;
import com.syvorio.wowsearch.ImageGalleryActivity;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMain;
import com.syvorio.wowsearch.uri.UriManager;
import com.syvorio.wowsearch.uri.impl.FileLocalResourceManagerUri;
import com.syvorio.wowsearch.widget.image.ImageData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local video and picture folders, their albums, playing and showing their files, and deleting them. */
public class FileManagerViewTest extends DownloadTestCase {
    /**
     * Roots of the local video and picture trees under the test root, set before each test.
     */
    private File video;
    private File picture;
    /**
     * The main activity whose started intents the tests read; set once the local page is opened.
     */
    private WowSearchMain main;

    @Before
    public void localFiles() throws Exception {
        ManagerViewFactory.getInstance().onDestroy(); // the manager views of an earlier test's screen
        video = new File(root, "wowResource/video");
        picture = new File(root, "wowResource/picture");
        // a video album of one part, downloaded as segments, with the album's and the part's icons
        for (String seg : new String[] {"v305_a_1_1.mp4", "v305_a_1_10.mp4", "v305_a_1_2.mp4"}) {
            file(video, "PaperKites/Diamondkite/" + seg);
        }
        // An icon sits beside its folder with the .WOWICON suffix, one for the album and one for
        // the part.
        icon(video, "PaperKites.WOWICON");
        icon(video, "PaperKites/Diamondkite.WOWICON");
        // A .CL marker beside the part folder; the delete test expects it to go with the last
        // part.
        file(video, "PaperKites/Diamondkite.CL");
        // An empty video folder, still listed once PaperKites is deleted; another test gives it an
        // empty part folder.
        new File(video, "Lanterns").mkdirs();
        // Two pictures and the album's icon, written as real PNGs; the file names are what the
        // album page shows.
        icon(picture, "InkGardens/1_201301010900.jpg");
        icon(picture, "InkGardens/2_201301010901.jpg");
        icon(picture, "InkGardens.WOWICON");
    }

    @Test
    public void theVideoFoldersShowTheirIconsAndAFolderOfPartsPlaysThemInOrder() throws Exception {
        openLocal("Videos");
        BitmapDrawable icon = (BitmapDrawable) ((ImageView) row("PaperKites").findViewById(R.id.portrait)).getDrawable();
        // The row shows the 8-pixel-wide PNG that icon wrote, decoded as a bitmap.
        assertEquals(8, icon.getBitmap().getWidth());

        openAlbum("PaperKites", "Diamondkite");
        ((View) withText(decor, "Diamondkite").getParent()).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals("letou.intent.action.VIEW_PLAYLIST", play.getAction());
        String part = new File(video, "PaperKites/Diamondkite").getAbsolutePath() + "/v305_a_1_";
        // Ordered by number, 1, 2, 10, instead of the 1, 10, 2 of plain string order.
        assertArrayEquals(new String[] {part + "1.mp4", part + "2.mp4", part + "10.mp4"},
                play.getStringArrayExtra("letou.intent.extra.PLAYLIST"));
        assertEquals("Diamondkite", play.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void aDownloadedVideoWithBlanksInItsNameIsOneFolderWithItsIconThatPlays() throws Exception {
        openDownloadPage("video_detail", "video", "v302", R.id.btn_free_download);
        shown(R.id.btn_download_selected_video).performClick();
        // The film is done when its task has left the list and the last toast is the finished
        // message for the part named Full film.
        final String finished = context.getString(R.string.download_task_finished_toast, "Full film");
        waitFor("the film", () -> tasks().isEmpty() && finished.equals(lastToast()));
        // Set from the title view's context, since this test does not go through openLocal.
        main = (WowSearchMain) decor.findViewById(R.id.title).getContext();
        showLocal("Videos");

        // The album folder is saved with the blanks removed, as TheQuietOrchard, and its part as
        // Fullfilm.
        assertFalse(new File(video, "The Quiet Orchard").exists());
        assertTrue(((ImageView) row("TheQuietOrchard").findViewById(R.id.portrait)).getDrawable() instanceof BitmapDrawable);
        openAlbum("TheQuietOrchard", "Fullfilm");
        ((View) withText(decor, "Fullfilm").getParent()).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        // The downloaded part plays as four segments, and its .CL marker has been written beside
        // it.
        assertEquals(4, play.getStringArrayExtra("letou.intent.extra.PLAYLIST").length);
        assertTrue(new File(video, "TheQuietOrchard/Fullfilm.CL").exists());
    }

    @Test
    public void aPictureOfAnAlbumOpensInTheGalleryAtItsPlace() throws Exception {
        openLocal("Pictures");
        openAlbum("InkGardens", "2_201301010901.jpg");
        ((View) withText(decor, "2_201301010901.jpg").getParent()).findViewById(R.id.image).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The second of the album's two pictures opens at zero-based position 1 of the image list
        // passed to the gallery.
        assertEquals(1, gallery.getIntExtra("image_position", -1));
        @SuppressWarnings("unchecked")
        List<ImageData> images = (List<ImageData>) gallery.getSerializableExtra("image_datas");
        assertEquals(new File(picture, "InkGardens/2_201301010901.jpg").getAbsolutePath(),
                new File(images.get(1).getNativeFile()).getAbsolutePath());
        assertEquals(2, images.size());
    }

    @Test
    public void aPictureOnTheAlbumsSecondPageOpensAtItsPlaceInTheAlbum() throws Exception {
        // Writes 01.jpg to 26.jpg; %02d pads the number, so string order matches number order.
        for (int i = 1; i <= 26; i++) {
            file(picture, String.format("Lake/%02d.jpg", i));
        }
        openLocal("Pictures");
        openAlbum("Lake", "01.jpg");
        drawFrames(); // the album slides in; its first frame tells the slide view that more pages follow
        // The slide view's first child is the scrolling page that gets pulled.
        ScrollView page = (ScrollView) ((ViewGroup) decor.findViewById(R.id.slideview)).getChildAt(0);
        page.scrollTo(0, page.getChildAt(0).getHeight()); // the user scrolls to the page's end, then pulls
        Pages.pullToNextPage(decor);
        waitFor("the second page", () -> withText(decor, "25.jpg") != null);
        ((View) withText(decor, "25.jpg").getParent()).findViewById(R.id.image).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivity();
        // 25.jpg is the 25th of 26 pictures, so it opens at zero-based position 24 of the whole
        // album, not of the second page.
        assertEquals(24, gallery.getIntExtra("image_position", -1));
    }

    @Test
    public void deletingAFolderRemovesItAndItsIcon() throws Exception {
        openLocal("Pictures");
        // Deletes the whole InkGardens folder from its row, then confirms the dialog.
        row("InkGardens").findViewById(R.id.delete).performClick();
        confirm();
        assertFalse(new File(picture, "InkGardens").exists());
        assertFalse(new File(picture, "InkGardens.WOWICON").exists());
        assertNull(withText(decor, "InkGardens"));
        // With InkGardens gone the pictures folder is empty, so the page shows its no-resources
        // text.
        assertTrue(withText(decor, context.getString(R.string.no_local_resource)) != null);
    }

    @Test
    public void deletingTheLastPartOfAnAlbumRemovesItsMarkerAndTheAlbumAndGoesBackToTheFolders() throws Exception {
        openLocal("Videos");
        openAlbum("PaperKites", "Diamondkite");
        ((View) withText(decor, "Diamondkite").getParent().getParent()).findViewById(R.id.video_del).performClick();
        confirm();
        assertFalse(new File(video, "PaperKites/Diamondkite.CL").exists());
        assertFalse(new File(video, "PaperKites").exists());
        assertFalse(new File(video, "PaperKites.WOWICON").exists());
        // The main screen's URI manager is read by reflection. A last URI of the local resource
        // manager kind means the page went back to the folder list.
        UriManager uris = (UriManager) ReflectionHelpers.getField(main, "mUriManager");
        assertEquals(FileLocalResourceManagerUri.class, uris.getLastUri().getClass());
        // Lanterns is the only video folder left.
        waitFor("the folders again", () -> withText(decor, "Lanterns") != null);
    }

    @Test
    public void anEmptyPartFolderSaysSoInsteadOfPlaying() throws Exception {
        new File(video, "Lanterns/Night1").mkdirs();
        openLocal("Videos");
        openAlbum("Lanterns", "Night1");
        ((View) withText(decor, "Night1").getParent()).performClick();
        // An empty part folder starts no player and shows a toast instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(context.getString(R.string.str_video_player_force_skip_to_galley), lastToast());
    }

    /** Opens the right panel's local files of that kind, as the user does from the manager tab. */
    private void openLocal(final String kind) throws Exception {
        startMainWithDownloads();
        main = (WowSearchMain) decor.findViewById(R.id.title).getContext();
        showLocal(kind);
    }

    private void showLocal(final String kind) throws Exception {
        tap("Manager");
        tap("Local files");
        tap(kind);
        // A known folder whose row shows that the list has loaded: PaperKites for videos,
        // InkGardens otherwise.
        final String folder = kind.equals("Videos") ? "PaperKites" : "InkGardens";
        waitFor("the folders", () -> withText(decor, folder) != null);
    }

    private void openAlbum(String album, final String item) throws Exception {
        row(album).findViewById(R.id.portrait).performClick();
        runHost();
        waitFor("the album", () -> withText(decor, item) != null);
    }

    /** Draws the frames of the running animations (the host's part: Robolectric draws none itself). */
    private void drawFrames() {
        // Each frame is drawn into a bitmap the size of the decor. Twenty steps of 50 ms advance
        // the main looper by one second in all.
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(new Canvas(frame));
        }
    }

    private View row(String name) {
        // The name's text view sits directly in its row, so its parent is the row with the
        // portrait and delete buttons.
        return (View) withText(decor, name).getParent();
    }

    private void confirm() throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Presses the positive button of the latest alert dialog, then runs the host so the
        // deletion completes before the asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runHost();
    }

    private static void file(File dir, String name) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            // Each file holds its own relative name as UTF-8 bytes, so every file is non-empty and
            // distinct.
            out.write(name.getBytes("UTF-8"));
        }
    }

    /** A PNG file, written by the JDK: the host's graphics do not write real images. */
    private static void icon(File dir, String name) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        // The icon is an 8 by 8 RGB image; the video test checks that width on the page.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f);
    }
}
