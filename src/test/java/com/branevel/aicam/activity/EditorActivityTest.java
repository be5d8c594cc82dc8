/*
 * Drives the real EditorActivity through its tasks against a Backend server started fresh for each
 * test: opening from intent extras, cloud and local background edits, beauty sliders, product
 * picks, recognition with speech, and the guard on leaving unsaved work. Each test builds a photo
 * with photo() and opens the editor with open(). It then clicks by visible text through Views and
 * calls settle() so io work and the main-thread steps it posts finish before toasts, points and
 * saved pixels are asserted. startBackend and stopBackend bracket every test because Session,
 * Points and Config are static and carry the server address, token, balance and config from one
 * test to the next.
 */
package com.branevel.aicam.activity;

import static com.branevel.aicam.Views.dialog;
import static com.branevel.aicam.Views.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.branevel.aicam.App;
import com.branevel.aicam.Views;
import com.branevel.aicam.ai.AiResult;
import com.branevel.aicam.ai.AiService;
import com.branevel.aicam.core.Api;
import com.branevel.aicam.core.Config;
import com.branevel.aicam.core.Points;
import com.branevel.aicam.core.Session;
import com.branevel.aicam.core.Util;
import com.branevel.aicam.stubs.Backend;
import com.branevel.aicam.ui.CompareView;
import com.branevel.aicam.ui.PopupView;
import com.branevel.aicam.ui.SliderView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * The editor's jobs through the real EditorActivity against the backend stand-in. The GPU is
 * missing here, so beauty renders answer null and the editor's unfiltered fallbacks run.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    /**
     * Opaque ARGB colours of the test photo; pixel checks compare against them with distance() and
     * a threshold, never by equality, because the photo passes through JPEG.
     */
    private static final int GREEN = 0xFF3CA046, RED = 0xFFC82828;

    @Before
    public void startBackend() throws Exception {
        // Passing null keeps stubs/config.json; a test that needs another config calls serve again
        // with its JSON, which starts the backend anew with it.
        serve(null);
    }

    @After
    public void stopBackend() {
        Backend.stop();
    }

    /** Starts the stand-in (stubs/config.json or the given JSON), signs in and applies its config. */
    private static void serve(String json) throws Exception {
        // The default is a path relative to the test's working directory; custom JSON is written
        // to a temp file so Backend.start reads both cases the same way, by path.
        String cfg = "stubs/config.json";
        if (json != null) {
            File f = File.createTempFile("cfg", ".json");
            Files.write(f.toPath(), json.getBytes("UTF-8"));
            cfg = f.getPath();
        }
        // Whatever base Backend.start returns becomes the app's server address, so every AiService
        // call below goes to this server.
        Session.setServerBase(Backend.start(cfg, 0));
        // Order matters: sign-in comes first, its token is stored in Session before the config
        // fetch, and Points starts from the returned user, which has 0 points for a new device, as
        // the refusal test relies on.
        AiResult<AiResult.AuthData> r = AiService.deviceAuth("device-1", "Pixel", "15", "1.0.1");
        Session.setToken(r.data.token);
        Points.applyUser(r.data.user);
        Config.update(AiService.fetchConfig(3000).rawText);
    }

    private static void credit(int n) throws Exception {
        // Credits the user on the server, then reloads that user so the local Points balance
        // matches the one the server charges against.
        Backend.credit(Session.uid(), n);
        Points.applyUser(AiService.fetchMe().body().getJSONObject("user"));
    }

    /** A 400×300 green photo with a red subject in the middle, as a JPEG file. */
    private static File photo(String name) throws Exception {
        // The 400×300 canvas is painted GREEN, then a 160×120 RED block is written at (120, 90);
        // since (400-160)/2 = 120 and (300-120)/2 = 90, the block sits exactly in the centre,
        // where the tests look for the kept subject.
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(GREEN);
        int[] px = new int[160 * 120];
        Arrays.fill(px, RED);
        b.setPixels(px, 0, 160, 120, 90, 160, 120);
        File f = new File(App.ctx().getCacheDir(), name);
        // Quality 95 still shifts colours slightly, which is why every pixel check allows a
        // distance margin.
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 95, o); }
        return f;
    }

    /**
     * Builds the intent the camera screen would send, with any extra allowed to be null, and runs
     * create, start and resume through setup(), so layout is done and any auto-generate is
     * scheduled before returning.
     */
    private static EditorActivity open(String path, String task, String preset, String prompt, boolean auto) {
        Intent i = new Intent().putExtra(EditorActivity.EXTRA_IMAGE_PATH, path)
                .putExtra(EditorActivity.EXTRA_TASK, task).putExtra(EditorActivity.EXTRA_AUTO_GENERATE, auto)
                .putExtra(EditorActivity.EXTRA_PRESET_KEY, preset).putExtra(EditorActivity.EXTRA_PROMPT, prompt);
        return Robolectric.buildActivity(EditorActivity.class, i).setup().get();
    }

    private static EditorActivity open(String task) throws Exception {
        // Writes a fresh in.jpg on each call and opens it with no preset, prompt or auto-generate.
        return open(photo("in.jpg").getPath(), task, null, null, false);
    }

    private static View root(EditorActivity e) {
        return e.getWindow().getDecorView();
    }

    /** Where MediaStore's first inserted image of this test is written. */
    private static ByteArrayOutputStream galleryImage() {
        // Must be called before the save runs; the buffer then receives the JPEG bytes the editor
        // writes, ready for decoding.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(App.ctx().getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), out);
        return out;
    }

    /**
     * Sum of the absolute red, green and blue differences, from 0 to 765, ignoring alpha; GREEN
     * against RED gives 140 + 120 + 30 = 290.
     */
    private static int distance(int a, int b) {
        return Math.abs((a >> 16 & 255) - (b >> 16 & 255)) + Math.abs((a >> 8 & 255) - (b >> 8 & 255))
                + Math.abs((a & 255) - (b & 255));
    }

    /**
     * Depth-first walk in child order, so out lists matches in layout order; the beauty test
     * relies on that order to address sliders by index.
     */
    private static void collect(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    /**
     * Only a down event is sent: the slider jumps to the touched x and the pick layer places its
     * marker on the down alone, so no up is needed.
     */
    private static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        v.dispatchTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void opensOnThePhotoAndTaskFromItsExtrasAndSwitchesTabs() throws Exception {
        // The extras must show up in the UI: the cloth tab's heading, its cost of 5 points, and
        // the prompt field filled with the prompt text.
        EditorActivity e = open(photo("in.jpg").getPath(), "cloth", "hanfu", "红色汉服", false);
        View root = root(e);
        assertNotNull(Views.find(root, "换装 · 选择预设"));
        assertNotNull(Views.find(root, "消耗 5 积分"));
        assertEquals("红色汉服", Views.find(root, "红色汉服").getText().toString());
        // Each tab click swaps the panel, and the check looks for the new tab's heading.
        Views.click(root, "识万物");
        assertNotNull(Views.find(root, "AI 识万物"));
        Views.click(root, "美颜");
        assertNotNull(Views.find(root, "美颜风格 · 实时预览"));
        // Without a path or with an unreadable file the editor closes at once.
        assertTrue(open(null, null, null, null, false).isFinishing());
        // Without a path the editor finishes during setup and leaves a toast; the unreadable case
        // uses a cache file that was never created.
        assertEquals("图片路径无效", ShadowToast.getTextOfLatestToast());
        assertTrue(open(new File(App.ctx().getCacheDir(), "none.jpg").getPath(), null, null, null, false).isFinishing());
        assertEquals("图片读取失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoGenerateIsRefusedAtZeroPointsThenTheCloudEditIsShownOnceCredited() throws Exception {
        EditorActivity e = open(photo("in.jpg").getPath(), "background", "beach", "海边", true);
        // Auto-generate starts after a delay on the main looper, so 400 ms of simulated time must
        // pass before the refusal dialog exists; the device holds 0 points against the background
        // cost of 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNotNull(Views.find(dialog(), "积分不足（本次需 3 积分）"));
        Views.click(dialog(), "去充值");
        // The recharge button starts PointsActivity; Robolectric only records the intent, so the
        // editor stays in front.
        assertEquals(PointsActivity.class.getName(),
                shadowOf(e).getNextStartedActivity().getComponent().getClassName());
        // 5 points cover one background edit at 3.
        credit(5);
        Views.click(root(e), "开始生成");
        settle();
        assertEquals("生成完成，可长按对比原图", ShadowToast.getTextOfLatestToast());
        // 5 - 3 = 2 left, so the cloud edit charged the background cost exactly once.
        assertEquals(2, Points.get());
        AiResult<AiResult.HistoryPage> h = AiService.history(1, 20);
        assertEquals(1, h.data.total);
        assertEquals("background", h.data.items.get(0).task);
        // The preset from the extras coloured the server's result around the subject.
        Bitmap result = Util.decodeBytes(Api.download(h.data.items.get(0).mediaUrl, 20000), 400);
        assertTrue(distance(result.getPixel(10, 10), 0xFF2A7F9E) < 60);
    }

    @Test
    public void localBackgroundComposesAResultThatSaveWritesToTheGallery() throws Exception {
        // Only 3 points are credited, and the balance still reads 3 after generating, which shows
        // the local path charges nothing.
        credit(3);
        EditorActivity e = open("background");
        View root = root(e);
        // Selects on-device matting, so no cloud edit is sent.
        Views.click(root, "本地快速");
        Views.click(root, "开始生成");
        settle();
        assertEquals("本地抠像合成完成（纯色/简单背景效果最佳）", ShadowToast.getTextOfLatestToast());
        assertEquals(3, Points.get());
        // Registered before the save so the saved JPEG lands in this buffer.
        ByteArrayOutputStream gallery = galleryImage();
        Views.click(root, "保存");
        settle();
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        Bitmap saved = BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size());
        // The composed result: the subject kept, the green around it replaced.
        assertTrue(distance(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2), RED) < 60);
        // A distance over 120 at the corner means the green was replaced, not merely recompressed.
        assertTrue(distance(saved.getPixel(10, 10), GREEN) > 120);
        // A new result after the save asks before leaving; saved again, it leaves without asking.
        Views.click(root, "开始生成");
        settle();
        // The regenerated result counts as unsaved, so back opens the discard dialog instead of
        // finishing.
        e.onBackPressed();
        assertNotNull(Views.find(dialog(), "放弃编辑？"));
        Views.click(dialog(), "继续编辑");
        // Saving again clears the unsaved state, so the next back finishes at once.
        Views.click(root, "保存");
        settle();
        e.onBackPressed();
        assertTrue(e.isFinishing());
    }

    @Test
    public void backgroundFallsBackToLocalWhenTheServerHasNoAi() throws Exception {
        // Restarts the backend with a config that reports no AI; the editor reads it when it opens
        // and shows the demo banner for local matting.
        serve("{\"aiReady\":false,\"payEnabled\":false}");
        credit(3);
        EditorActivity e = open("background");
        assertNotNull(Views.find(root(e), "演示模式：本地快速抠像"));
        Views.click(root(e), "开始生成");
        settle();
        assertEquals("本地抠像合成完成（纯色/简单背景效果最佳）", ShadowToast.getTextOfLatestToast());
        // A config that still claims AI sends the cloud edit; AI_NOT_CONFIGURED falls back.
        Config.update("{\"aiReady\":true}");
        // showedToast searches every toast shown, because the demo notice is followed by the
        // local-completion toast, which becomes the latest.
        Views.click(root(e), "开始生成");
        settle();
        assertTrue(ShadowToast.showedToast("演示模式：使用本地抠像合成"));
        assertEquals("本地抠像合成完成（纯色/简单背景效果最佳）", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void beautyStyleFillsTheSlidersAndResetClearsThem() throws Exception {
        // The sliders need neither points nor a server call.
        EditorActivity e = open("beautify");
        View root = root(e);
        List<View> sliders = new ArrayList<>();
        collect(root, SliderView.class, sliders);
        // A style choice is stored in Session and loads its values into the sliders; the second
        // slider takes 0.55 from this style.
        Views.click(root, "白皙");
        assertEquals("white", Session.lastBeautyStyle());
        assertEquals(0.55f, ((SliderView) sliders.get(1)).getValue(), 0.001f);
        SliderView smooth = (SliderView) sliders.get(0);
        // A down on the slider's last pixel maps to the top of its range, 1.
        touch(smooth, smooth.getWidth() - 1, smooth.getHeight() / 2f);
        assertEquals(1f, smooth.getValue(), 0.001f);
        // Reset returns all five sliders to neutral: the first three to 0 and the last two to
        // their 0.5 midpoint.
        Views.click(root, "重置参数");
        settle();
        float[] neutral = {0, 0, 0, 0.5f, 0.5f};
        for (int i = 0; i < 5; i++) assertEquals(neutral[i], ((SliderView) sliders.get(i)).getValue(), 0.001f);
        // Neutral params have no fallback copy: without a GPU the preview reports failure.
        assertEquals("渲染失败，请重试", ShadowToast.getTextOfLatestToast());
        // With the photo gone and no result to fall back on, 保存 reports failure and lifts the spinner.
        new File(e.getIntent().getStringExtra(EditorActivity.EXTRA_IMAGE_PATH)).delete();
        // With the source file deleted and no result from the reset, there is nothing to export,
        // so the save must toast a failure and dismiss its loading dialog, as the null dialog()
        // check shows.
        Views.click(root, "保存");
        settle();
        assertEquals("导出失败，请重试", ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
    }

    @Test
    public void productPointAndReferenceImageGoWithTheEdit() throws Exception {
        // 4 points cover one product edit at 4.
        credit(4);
        EditorActivity e = open("product");
        View root = root(e);
        Views.click(root, "点选产品位置");
        assertEquals("请在图片上点选产品位置", ShadowToast.getTextOfLatestToast());
        // The pick layer lies over the compare view.
        ViewGroup pick = (ViewGroup) ((ViewGroup) Views.find(root, CompareView.class).getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, pick.getVisibility());
        // Idling lets layout run, so the pick layer has a real size before the touch point is
        // worked out from it.
        shadowOf(Looper.getMainLooper()).idle();
        // Taps at the horizontal centre, a quarter of the way down; the marker, the layer's first
        // child, becomes visible.
        touch(pick, pick.getWidth() / 2f, pick.getHeight() / 4f);
        assertEquals(View.VISIBLE, pick.getChildAt(0).getVisibility());
        Views.click(root, "选择产品图");
        // The product-image button starts a chooser for a result; feeding a file URI back against
        // that same intent delivers the pick to the editor.
        Intent chooser = shadowOf(e).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(e).receiveResult(chooser, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo("product.jpg"))));
        assertEquals("已选择产品参考图", ShadowToast.getTextOfLatestToast());
        Views.click(root, "开始生成");
        settle();
        assertEquals("生成完成，可长按对比原图", ShadowToast.getTextOfLatestToast());
        // 4 - 4 = 0, so the point and the reference image went with one charged product edit.
        assertEquals(0, Points.get());
    }

    @Test
    public void recognizeShowsThePopupReadsItAndAnswersAQuestion() throws Exception {
        // Makes Chinese available, so the editor's engine accepts its language once it is ready.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        credit(2);
        EditorActivity e = open("recognize");
        // The speech engine reports ready, as the device's would.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Robolectric never calls onInit by itself, and the editor does not speak until it has
        // been told the engine is ready.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Views.click(root(e), "开始识别");
        settle();
        PopupView popup = Views.find(root(e), PopupView.class);
        assertNotNull(Views.find(popup, "绿色为主的画面"));
        // The spoken summary opens with the photo's size from photo(), which shows recognition
        // read the real image.
        assertTrue(shadowOf(tts).getLastSpokenText().startsWith("这张横图为 400×300 像素"));
        Views.find(popup, EditText.class).setText("这是什么");
        Views.click(popup, "提问");
        settle();
        assertNotNull(Views.find(popup, "AI 回答"));
        // The answer to the question is spoken and replaces the summary as the last spoken text.
        assertEquals("好的，进入识万物", shadowOf(tts).getLastSpokenText());
        // The first back closes the popup and keeps the editor open.
        e.onBackPressed();
        assertFalse(popup.isShowing());
        assertFalse(e.isFinishing());
    }

    @Test
    public void unsavedWorkAsksBeforeLeavingUntilRestored() throws Exception {
        EditorActivity e = open("beautify");
        // Applying the preview creates an edited state, which marks the work as unsaved.
        Views.click(root(e), "应用预览");
        settle();
        e.onBackPressed();
        assertNotNull(Views.find(dialog(), "放弃编辑？"));
        Views.click(dialog(), "继续编辑");
        assertNull(dialog());
        assertFalse(e.isFinishing());
        // Restoring the original clears that state, so back now finishes without the dialog.
        Views.click(root(e), "还原");
        assertEquals("已还原到原图", ShadowToast.getTextOfLatestToast());
        e.onBackPressed();
        assertTrue(e.isFinishing());
    }
}
