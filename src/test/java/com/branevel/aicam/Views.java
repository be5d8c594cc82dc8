package com.branevel.aicam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Test helper: finds and taps views by their text, and lets the app's background work settle. */
public final class Views {
    private Views() {}

    /** All texts of the TextViews under root, joined by newlines. */
    public static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /** The first view under root (root included) of the given type, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T t = find(((ViewGroup) root).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** The first TextView under root whose text contains the given text, or null. */
    public static TextView find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks the first view showing text, walking up to the nearest clickable parent. */
    public static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no view shows \"" + text + "\"");
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** Clicks the view whose text is exactly the given one. */
    public static void tap(View root, String text) {
        if (!tapExact(root, text)) throw new AssertionError("no view reads \"" + text + "\"");
    }

    private static boolean tapExact(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v.performClick();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tapExact(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The decor view of the latest dialog, or null when none is showing. */
    public static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
    }

    /** Lets the app's io work and the main-thread hops it posts run to the end. */
    public static void settle() throws Exception {
        for (int i = 0; i < 5; i++) {
            CountDownLatch done = new CountDownLatch(1);
            App.io(done::countDown);
            assertTrue(done.await(30, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles the main looper until done holds (at most 5 s), then asserts it, naming the last toast. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast(), done.call());
    }
}
