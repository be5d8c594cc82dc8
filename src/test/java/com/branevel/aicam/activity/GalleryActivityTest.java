/*
 * Checks GalleryActivity's history grid against the Backend server: listing newest first, opening
 * the viewer, paging, refreshing, and the failed and empty states. signIn creates a fresh device
 * user before each test. Tests fill history through AiService.edit, open the activity, and use
 * waitFor to let the io loads land in the grid.
 */
package com.branevel.aicam.activity;

import static com.branevel.aicam.Views.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.branevel.aicam.Views;
import com.branevel.aicam.ai.AiResult;
import com.branevel.aicam.ai.AiService;
import com.branevel.aicam.core.Points;
import com.branevel.aicam.core.Session;
import com.branevel.aicam.core.Util;
import com.branevel.aicam.stubs.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The history gallery against the stand-in backend in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    @Before
    public void signIn() throws Exception {
        // Starts the backend with its default config; the token and user from the sign-in let the
        // edits and the history request run as this device.
        Session.setServerBase(Backend.start());
        AiResult<AiResult.AuthData> r = AiService.deviceAuth("device-g", "Pixel", "15", "1.0.1");
        Session.setToken(r.data.token);
        Points.applyUser(r.data.user);
    }

    @After
    public void stopBackend() {
        Backend.stop();
    }

    @Test
    public void listsTheHistoryPageAndOpensTheViewerOnATap() throws Exception {
        // 10 points cover the two edits below: background at 3 and person at 5.
        Backend.credit(Session.uid(), 10);
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        String photo = Util.bitmapToBase64Jpeg(b, 1600, 82);
        for (String task : new String[]{"background", "person"}) {
            // Each edit gets a fresh uuid, so the two become separate history entries.
            assertTrue(AiService.edit(task, photo, "", "", "", null, 0.8f, "hd", Util.uuid()).ok);
        }
        Activity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        final View root = a.getWindow().getDecorView();
        final GridView grid = Views.find(root, GridView.class);
        // Waits for both the adapter count and the created cells, because the text checks and the
        // click below read child views.
        waitFor(() -> grid.getAdapter().getCount() == 2 && grid.getChildCount() == 2);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Newest first, as the backend pages them.
        assertTrue(Views.texts(grid).startsWith("换人物 · "));
        assertNotNull(Views.find(root, "已加载全部 2 张作品"));

        // Child 1 is the older item, the background edit, because the grid lists newest first.
        grid.getChildAt(1).performClick();
        Dialog viewer = ShadowDialog.getShownDialogs().get(0);
        final ImageView image = Views.find(viewer.getWindow().getDecorView(), ImageView.class);
        assertTrue(Views.texts(viewer.getWindow().getDecorView()).startsWith("换背景 · "));
        // The viewer shows its text at once and loads the image afterwards, so the drawable is
        // awaited; its width, 64, matches the uploaded photo.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The loading dialog that covered the download is gone; the viewer stays.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }

    @Test
    public void aRefreshWhileTheNextPageLoadsStartsAgainFromTheFirst() throws Exception {
        // 63 = 21 × 3, one background edit each, giving one item more than a first page of 20.
        Backend.credit(Session.uid(), 63);
        String photo = Util.bitmapToBase64Jpeg(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 1600, 82);
        for (int i = 0; i < 21; i++) {
            assertTrue(AiService.edit("background", photo, "", "", "", null, 0.8f, "hd", Util.uuid()).ok);
        }
        Activity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        final View root = a.getWindow().getDecorView();
        final GridView grid = Views.find(root, GridView.class);
        waitFor(() -> grid.getAdapter().getCount() == 20);
        // Reports a scroll to the end (first visible 16, 4 visible, 20 in all, so item 19 is
        // showing), which starts the next-page load.
        shadowOf(grid).getOnScrollListener().onScroll(grid, 16, 4, 20);
        // A refresh during that load must drop it: the grid ends with only the first page of 20
        // and the load-more hint, not 21 items.
        Views.click(root, "刷新");
        Views.settle();
        assertEquals(20, grid.getAdapter().getCount());
        assertNotNull(Views.find(root, "上滑加载更多"));
    }

    @Test
    public void showsTheEmptyMessageWithoutHistoryAfterAFailedLoadIsRefreshed() throws Exception {
        String base = Session.serverBase();
        // Points the app at an unreachable address so the first load fails and shows the failure
        // text.
        Session.setServerBase("http://127.0.0.1:1");
        Activity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        final View root = a.getWindow().getDecorView();
        waitFor(() -> Views.find(root, "加载失败：") != null);
        // The real base is restored before refreshing, so the retry reaches the server, which has
        // no history for this new user.
        Session.setServerBase(base);
        Views.click(root, "刷新");
        waitFor(() -> Views.find(root, "还没有 AI 作品") != null);
        assertEquals(View.VISIBLE, Views.find(root, "还没有 AI 作品").getVisibility());
        assertEquals(View.GONE, Views.find(root, GridView.class).getVisibility());
    }
}
