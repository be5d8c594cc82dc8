/*
 * Tests GalleryActivity's viewer saving a history image to the gallery, and the grid's thumbnail
 * binding under fast scrolling. history() creates the edits on the Backend server before the
 * activity opens. settle waits for io work and the main-thread steps it posts. The scrolling test
 * blocks the io queue with a latch, so thumbnail loads finish only after their cells have been
 * recycled.
 */
package com.branevel.aicam.activity;

import static com.branevel.aicam.Views.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.branevel.aicam.App;
import com.branevel.aicam.Views;
import com.branevel.aicam.ai.AiResult;
import com.branevel.aicam.ai.AiService;
import com.branevel.aicam.core.Points;
import com.branevel.aicam.core.Session;
import com.branevel.aicam.core.Util;
import com.branevel.aicam.stubs.Backend;
import com.branevel.aicam.ui.RoundImageView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The history screen's saving from the viewer and its grid under fast scrolling, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GalleryViewerTest {

    @Before
    public void startBackend() throws Exception {
        Session.setServerBase(Backend.start());
        AiResult<AiResult.AuthData> r = AiService.deviceAuth("device-1", "Pixel", "15", "1.0.1");
        Session.setToken(r.data.token);
        Points.applyUser(r.data.user);
    }

    @After
    public void stopBackend() {
        Backend.stop();
    }

    /**
     * A solid 64×48 image as base64 JPEG, the form AiService.edit takes.
     */
    private static String photo(int color) {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return Util.bitmapToBase64Jpeg(b, 1600, 82);
    }

    /** One background edit per colour, kept whole by a white mask; the history lists the newest first. */
    private static void history(int... colors) throws Exception {
        // 3 points per colour pay for one background edit each.
        Backend.credit(Session.uid(), 3 * colors.length);
        for (int c : colors) {
            // Edits go in argument order, so the last colour is the newest and lands at grid
            // position 0.
            assertTrue(AiService.edit("background", photo(c), photo(Color.WHITE), "", "beach", null, 0.8f,
                    "hd", Util.uuid()).ok);
        }
    }

    private static GridView grid(GalleryActivity g) {
        // The content frame's first child is the screen root, and that root's second child is the
        // grid; a change to the layout's child order breaks this lookup.
        ViewGroup root = (ViewGroup) ((ViewGroup) g.findViewById(android.R.id.content)).getChildAt(0);
        return (GridView) root.getChildAt(1);
    }

    private static int distance(int a, int b) {
        return Math.abs((a >> 16 & 255) - (b >> 16 & 255)) + Math.abs((a >> 8 & 255) - (b >> 8 & 255))
                + Math.abs((a & 255) - (b & 255));
    }

    @Test
    public void viewerSavesTheHistoryImageToTheGallery() throws Exception {
        history(Color.BLUE);
        GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        settle();
        grid(g).getChildAt(0).performClick();
        settle();
        View viewer = null;
        // Every shown dialog is scanned because a loading dialog can be listed too; the viewer is
        // the one that has the save button.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (Views.find(d.getWindow().getDecorView(), "保存到相册") != null) viewer = d.getWindow().getDecorView();
        }
        assertNotNull(viewer);
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // Registered before the save, so the bytes of the first image inserted into MediaStore
        // arrive here.
        shadowOf(App.ctx().getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery);
        Views.click(viewer, "保存到相册");
        settle();
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        Bitmap saved = BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size());
        // Width 64 and a centre near BLUE show the saved file is the history image itself.
        assertEquals(64, saved.getWidth());
        assertTrue(distance(saved.getPixel(32, 24), Color.BLUE) < 40);
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void fastScrollingNeverLeavesACellWithAnotherItemsThumbnail() throws Exception {
        // Nine colours make nine items, three rows of three, which is more than the small screen
        // set by the qualifier shows.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA,
                0xFF800000, 0xFF008000, 0xFF000080};
        history(colors);
        GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        settle();
        GridView grid = grid(g);
        // At this size one row of 3 cells is visible.
        assertEquals(3, grid.getChildCount());
        // The io thread is held while the grid scrolls to the last row and back, so the thumbnails
        // asked for on the way arrive after their recycled cells show the first row again.
        CountDownLatch hold = new CountDownLatch(1);
        App.io(() -> { try { hold.await(); } catch (InterruptedException ignored) { } });
        // Scrolls 20 px at a time until position 6, the start of the last row, is first visible,
        // then back up while upward scrolling is possible; both loops stop after 20 steps so a
        // stuck grid cannot spin forever.
        for (int i = 0; i < 20 && grid.getFirstVisiblePosition() < 6; i++) grid.scrollListBy(20);
        for (int i = 0; i < 20 && grid.canScrollList(-1); i++) grid.scrollListBy(-20);
        // Releasing the latch lets the queued thumbnail loads run, and settle delivers them to
        // whichever cells now hold their views.
        hold.countDown();
        settle();
        // Legacy graphics draw nothing here, so the bitmap each cell holds is read directly.
        Field shown = RoundImageView.class.getDeclaredField("bitmap");
        shown.setAccessible(true);
        for (int i = 0; i < grid.getChildCount(); i++) {
            Bitmap b = (Bitmap) shown.get(((ViewGroup) grid.getChildAt(i)).getChildAt(0));
            // Newest first means position p shows colors[length - 1 - p]; position 0 holds
            // colors[8].
            int item = colors.length - 1 - (grid.getFirstVisiblePosition() + i);
            // Each visible cell must match its own item's colour within 40, so a late thumbnail
            // for an item the cell showed earlier must not have replaced it.
            assertTrue("cell " + i, distance(b.getPixel(b.getWidth() / 2, b.getHeight() / 2), colors[item]) < 40);
        }
    }
}
