package com.branevel.aicam.activity;

import static com.branevel.aicam.Views.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;

import com.branevel.aicam.App;
import com.branevel.aicam.Views;
import com.branevel.aicam.ai.RealtimeSession;
import com.branevel.aicam.core.Config;
import com.branevel.aicam.core.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The GPU beauty path where the host has no GPU: Robolectric fakes EGL/GLES success, so the GL
 * classes must notice and answer null, and the callers' unfiltered fallbacks must finish the job.
 */
@RunWith(RobolectricTestRunner.class)
public class GpuFallbackTest {

    private static final int BLUE = 0xFF3366CC;

    /** The server's config as the app applies it: no AI provider (Config is static across tests). */
    @Before
    public void demoConfig() {
        Config.update("{\"aiReady\":false}");
    }

    private static byte[] jpeg() {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static void assertNearBlue(int c) {
        assertTrue(Integer.toHexString(c), Math.abs(((c >> 16) & 255) - 0x33) < 12
                && Math.abs(((c >> 8) & 255) - 0x66) < 12 && Math.abs((c & 255) - 0xCC) < 12);
    }

    @Test
    public void photoWithAStyleIsSavedUnfiltered() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The default style ("natural") is not identity, so onPhoto asks the renderer first.
        a.onPhoto(jpeg(), 0);
        settle();
        assertNotNull(Views.find(a.getWindow().getDecorView(), "照片已保存"));
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        Bitmap thumb = BitmapFactory.decodeFile(Session.galleryThumbPath());
        assertNearBlue(thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2));
    }

    @Test
    public void editorBeautyPreviewAndSaveFallBackToTheUnfilteredImage() throws Exception {
        File f = new File(App.ctx().getCacheDir(), "in.jpg");
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(jpeg()); }
        Intent i = new Intent().putExtra(EditorActivity.EXTRA_IMAGE_PATH, f.getPath())
                .putExtra(EditorActivity.EXTRA_TASK, "beautify");
        EditorActivity e = Robolectric.buildActivity(EditorActivity.class, i).setup().get();
        View root = e.getWindow().getDecorView();
        Views.click(root, "应用预览");
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
        Views.click(root, "保存");
        settle();
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        Bitmap thumb = BitmapFactory.decodeFile(Session.galleryThumbPath());
        assertNearBlue(thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2));
    }

    @Test
    public void localBackgroundLoopKeepsTickingWhenSnapshotsAreNull() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without AI configured, the background tab starts local matting at once.
        Views.click(a.getWindow().getDecorView(), "换背景");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(Views.find(a.getWindow().getDecorView(), "已开启"));
        RealtimeSession s = (RealtimeSession) field(a, "realtimeSession");
        assertTrue(s.isRunning());
        // Every tick's snapshot was answered (null), so no frame is left in flight.
        assertFalse((Boolean) field(s, "busy"));
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
