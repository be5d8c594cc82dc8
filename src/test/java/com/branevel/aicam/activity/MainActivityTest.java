/*
 * Exercises the real MainActivity camera screen against a Backend server. It covers camera
 * opening, switching and error recovery, flash, self-timer, grid and ratio, zoom and focus, mode
 * costs, beauty styles, video, recognition with speech, handoff to the editor, realtime preview,
 * back handling and permissions. init grants permissions, starts the backend, applies a no-AI
 * config and sets 0 points. open() registers two shadow cameras and hands over a preview texture
 * so the real controller opens the back one. Private fields are read by reflection through get(),
 * and settle() drains io work, the camera handler thread and the main looper in turn.
 */
package com.branevel.aicam.activity;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.branevel.aicam.App;
import com.branevel.aicam.Views;
import com.branevel.aicam.ai.AiResult;
import com.branevel.aicam.ai.AiService;
import com.branevel.aicam.camera.GlCameraView;
import com.branevel.aicam.core.Config;
import com.branevel.aicam.core.Points;
import com.branevel.aicam.core.Session;
import com.branevel.aicam.fx.BeautyShader;
import com.branevel.aicam.stubs.Backend;
import com.branevel.aicam.ui.IconButton;
import com.branevel.aicam.ui.PopupView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The camera screen's jobs through the real MainActivity against the backend stand-in. The camera
 * device is played by Robolectric's CameraManager shadow (a back and a front camera that the real
 * CameraController2 opens) once the GPU's part, handing over the preview texture, is played.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Opaque colour of the jpeg() photos, which near() compares against.
     */
    static final int BLUE = 0xFF3366CC;

    @Before
    public void setUp() throws Exception {
        init();
    }

    /** Permissions granted, the stand-in started with the app pointed at it, demo config, 0 points. */
    static void init() throws Exception {
        // Both permissions are granted before any screen is built, so the screen goes straight to
        // the preview path; the permission test denies CAMERA itself afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Session.setServerBase(Backend.start());
        // Config is static, so each test starts with AI off whatever an earlier test applied;
        // signIn replaces it with the server's config.
        Config.update("{\"aiReady\":false}");
        // A balance of 0 makes the refusal checks hold until a test credits points.
        Points.setBalance(0);
        // Lets the screen's TextToSpeech accept Chinese once speaking() reports it ready.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    // ---------- helpers ----------

    static MainActivity start() {
        // setup() runs create, start and resume, so layout and the screen's first requests happen
        // before returning.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the screen with a back and a front camera and lets the controller open the back one. */
    static MainActivity open() throws Exception {
        // Both cameras must be registered before the screen starts, because the controller picks
        // one from those it can find; id "0" is the back camera.
        camera("0", LENS_FACING_BACK);
        camera("1", LENS_FACING_FRONT);
        MainActivity a = start();
        // The GPU's part: GlCameraView hands its camera texture to the activity's listener.
        ((GlCameraView.Listener) get(get(a, "glView"), "listener")).onSurfaceTextureReady(new SurfaceTexture(0));
        settle();
        return a;
    }

    /** The speech engine's part: the screen's TextToSpeech reports ready. */
    static ShadowTextToSpeech speaking() {
        // Takes the most recently created engine, the one the screen just made, so call it after
        // the screen has started.
        ShadowTextToSpeech t = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        t.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return t;
    }

    private static void camera(String id, int facing) {
        // Each camera reports a flash, 4× digital zoom, a 4000×3000 active array and one 1920×1080
        // output; the focus test's rectangles are in this 4000×3000 array.
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1920, 1080)).build());
        shadowOf((CameraManager) App.ctx().getSystemService(Context.CAMERA_SERVICE)).addCamera(id, c);
    }

    /** Signs in on the stand-in and applies its config (AI on). */
    static void signIn() {
        // Applies the server's config, with AI on, then signs in, so later edits and realtime
        // calls carry a token; screens built before this call pick up the change only on resume.
        Config.update(AiService.fetchConfig(3000).rawText);
        AiResult<AiResult.AuthData> r = AiService.deviceAuth("device-1", "Pixel", "15", "1.0.1");
        Session.setToken(r.data.token);
        Points.applyUser(r.data.user);
    }

    static void credit(int n) throws Exception {
        Backend.credit(Session.uid(), n);
        // Reloads the user after crediting, so the local balance matches the one the server
        // charges.
        Points.applyUser(AiService.fetchMe().body().getJSONObject("user"));
    }

    /** Lets io work, camera-thread work and the main-thread hops they post run to the end. */
    static void settle() throws Exception {
        // Four rounds, each waiting for io, then for the camera thread, then idling the main
        // looper; a chain that hops io, camera and main more than once needs several rounds, and
        // four is enough for the chains in these tests.
        for (int i = 0; i < 4; i++) {
            CountDownLatch io = new CountDownLatch(1);
            App.io(io::countDown);
            // If io does not drain within 20 s the test fails instead of hanging.
            assertTrue(io.await(20, TimeUnit.SECONDS));
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Only the camera's HandlerThread, found by its name, is waited on; if the post
                // fails because that looper has quit, there is no wait.
                if (!(t instanceof HandlerThread) || !"wn-camera".equals(t.getName())) continue;
                CountDownLatch l = new CountDownLatch(1);
                // The empty runnable runs only after all work posted earlier on the camera thread,
                // so its latch marks that thread as drained.
                if (new Handler(((HandlerThread) t).getLooper()).post(l::countDown)) l.await(10, TimeUnit.SECONDS);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void idle(long ms) {
        // Advances simulated time on the main looper, running delayed steps such as timers, reopen
        // delays and menu animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static View view(MainActivity a, String name) throws Exception {
        return (View) get(a, name);
    }

    static String status(MainActivity a) throws Exception {
        return ((TextView) get(a, "statusView")).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String started(Activity a) {
        // Each call takes the next recorded start off the queue, so repeated calls see successive
        // intents.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** The IconButton under v whose drawn label is the given text. */
    static View button(View v, String label) throws Exception {
        // Matches on the IconButton's private label field, because that label is drawn and is not
        // a TextView child that Views.find could reach; the search is depth-first and gives the
        // first match or null.
        if (v instanceof IconButton && label.equals(get(v, "label"))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View b = button(((ViewGroup) v).getChildAt(i), label);
            if (b != null) return b;
        }
        return null;
    }

    static byte[] jpeg() {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    static boolean near(int want, int c) {
        // Checks the blue, green and red bytes (shifts 0, 8 and 16) within 8 each and ignores
        // alpha, which leaves room for JPEG rounding.
        for (int sh = 0; sh < 24; sh += 8) if (Math.abs((want >> sh & 255) - (c >> sh & 255)) > 8) return false;
        return true;
    }

    /** A touch event with one pointer per x, all at y 200. */
    private static MotionEvent touch(long t, int action, float... xs) {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            p[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the order of the arguments, so the second x is pointer 1, the one
            // the pointer-down and pointer-up actions name.
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xs[i];
            c[i].y = 200;
        }
        // Each pointer has pressure and size 1 and the event has no meta state; t is used as the
        // event time, and the down time is 0.
        return MotionEvent.obtain(0, t, action, xs.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    // ---------- jobs ----------

    @Test
    public void cameraErrorShowsInTheStatusLineAndTheCameraIsOpenedAgain() throws Exception {
        MainActivity a = open();
        assertEquals("后置摄像头", status(a));
        // The error both sets the status line and toasts the message.
        a.onCameraError("disconnected", "相机连接已断开");
        assertEquals("相机连接已断开", status(a));
        assertEquals("相机连接已断开", toast());
        // The screen reopens the camera after a delay; 1200 ms of simulated time covers it, and
        // settle lets the reopen finish so the status shows the back camera again.
        idle(1200);
        settle();
        assertEquals("后置摄像头", status(a));
    }

    @Test
    public void switchButtonOpensTheOtherCamera() throws Exception {
        MainActivity a = open();
        view(a, "switchBtn").performClick();
        // The status changes at once, before the camera thread finishes; only after settle does it
        // name the front camera.
        assertEquals("正在切换摄像头…", status(a));
        settle();
        assertEquals("前置摄像头", status(a));
    }

    @Test
    public void demoBadgeAndPointsPillFollowTheServerAndThePillOpensPoints() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // Visible because init applied a config with AI off.
        assertEquals(View.VISIBLE, view(a, "demoBadge").getVisibility());
        signIn();
        Backend.credit(Session.uid(), 7);
        // Pausing and resuming makes the screen fetch config and balance again, which hides the
        // badge and shows 7 points.
        c.pause().resume();
        settle();
        assertEquals(View.GONE, view(a, "demoBadge").getVisibility());
        Views.click(a.getWindow().getDecorView(), "7 积分");
        assertEquals(PointsActivity.class.getName(), started(a));
    }

    /** The pixels of the mark itself are not checked: Robolectric's legacy graphics draws nothing on a Canvas. */
    @Test
    public void watermarkPillTogglesIsKeptAndTheNextPhotoIsSavedWithoutIt() throws Exception {
        // Tapping the watermark pill on a first screen turns it off and stores that in Session;
        // the second screen starts in the off state.
        Views.click(start().getWindow().getDecorView(), "AI生成内容");
        assertFalse(Session.watermarkOn());
        MainActivity a = start();
        assertNotNull(Views.find(a.getWindow().getDecorView(), "水印已关"));
        a.onPhoto(jpeg(), 0);
        settle();
        assertEquals("已保存到相册", toast());
        Bitmap thumb = (Bitmap) get(a, "lastThumbBitmap");
        // A solid photo with no mark drawn keeps its thumbnail blue at (150, 100).
        assertTrue(near(BLUE, thumb.getPixel(150, 100)));
    }

    @Test
    public void flashCyclesOffAutoOnTorch() throws Exception {
        MainActivity a = open();
        View flash = view(a, "flashBtn");
        // Each press moves one step, and the label changes once the camera thread has applied it;
        // four presses return to the first label.
        for (String label : new String[] {"自动", "打开", "常亮", "关闭"}) {
            flash.performClick();
            settle();
            assertEquals(label, get(flash, "label"));
        }
    }

    /** Issue 7: a second press while the timer runs starts no second countdown and no second photo. */
    @Test
    public void selfTimerCountsDownAndASecondPressDuringItTakesOnePhoto() throws Exception {
        MainActivity a = start();
        View timer = view(a, "timerBtn");
        // Four presses cycle 3s, 10s, off and back to 3s, ending on the 3-second toast.
        for (String label : new String[] {"3s", "10s", "定时", "3s"}) {
            timer.performClick();
            assertEquals(label, get(timer, "label"));
        }
        assertEquals("定时 3 秒", toast());
        // The camera's part; no device is open here, so each photo request answers "not ready".
        a.onCameraOpened(false, 1920, 1080, 90);
        TextView count = (TextView) get(a, "countdownView");
        view(a, "shutter").performClick();
        assertEquals("3", count.getText().toString());
        idle(1000);
        // A second press during the countdown leaves it at 2 rather than restarting it at 3.
        view(a, "shutter").performClick();
        assertEquals("2", count.getText().toString());
        // The toast count is read before the countdown ends, so exactly one new toast shows
        // exactly one photo request.
        int toasts = ShadowToast.shownToastCount();
        idle(4000);
        settle();
        assertEquals(View.GONE, count.getVisibility());
        assertEquals(1, ShadowToast.shownToastCount() - toasts);
        assertEquals("相机尚未就绪", toast());
    }

    @Test
    public void gridToggleAndRatioReshapeThePreview() throws Exception {
        MainActivity a = start();
        View grid = view(a, "gridBtn"), ratio = view(a, "ratioBtn");
        grid.performClick();
        assertEquals(true, get(get(a, "gridOverlay"), "gridVisible"));
        grid.performClick();
        assertEquals(false, get(get(a, "gridOverlay"), "gridVisible"));
        int w = App.screenWidth();
        // Expected height after each ratio press: 3:4 is the width × 4/3 rounded (a width of 320
        // gives 427), 1:1 equals the width, and 9:16 fills the parent.
        int[] heights = {Math.round(w * 4f / 3f), w, ViewGroup.LayoutParams.MATCH_PARENT};
        String[] labels = {"3:4", "1:1", "9:16"};
        for (int i = 0; i < 3; i++) {
            ratio.performClick();
            assertEquals(labels[i], get(ratio, "label"));
            assertEquals(heights[i], view(a, "previewBox").getLayoutParams().height);
        }
    }

    @Test
    public void zoomBarPinchAndTapToFocus() throws Exception {
        MainActivity a = open();
        // The 2x chip sets zoom to 2 before the pinch.
        Views.click(view(a, "zoomBar"), "2x");
        settle();
        assertEquals(2f, (Float) get(a, "zoom"), 0.01f);
        View t = view(a, "touchLayer");
        t.dispatchTouchEvent(touch(0, ACTION_DOWN, 60));
        t.dispatchTouchEvent(touch(10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 260));
        // The pointers start 200 apart (60 and 260) and each moves 40 outward per step for four
        // steps, ending at -100 and 420, 520 apart; this spread must raise zoom above 2.5.
        for (int i = 1; i <= 4; i++) t.dispatchTouchEvent(touch(10 + 20 * i, ACTION_MOVE, 60 - 40 * i, 260 + 40 * i));
        t.dispatchTouchEvent(touch(120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -100, 420));
        t.dispatchTouchEvent(touch(130, ACTION_UP, -100));
        settle();
        assertTrue((Float) get(a, "zoom") > 2.5f);
        // A short single-pointer tap starts the focus ring's animation.
        t.dispatchTouchEvent(touch(0, ACTION_DOWN, 100));
        t.dispatchTouchEvent(touch(50, ACTION_UP, 100));
        assertTrue(((android.animation.ValueAnimator) get(get(a, "focusRing"), "anim")).isStarted());
        // Issue 18: with sensors at 90 a tap left of centre focuses on the lower half of the back
        // array, and on the upper half of the front one (turned the other way, then mirrored).
        Method focus = get(a, "camera").getClass().getDeclaredMethod("focusRect", float.class, float.class);
        focus.setAccessible(true);
        // For the back camera, a tap at (0.25, 0.5) maps to a 500×500 region centred at (2000,
        // 2250) in the 4000×3000 array.
        assertEquals(new Rect(1750, 2000, 2250, 2500), focus.invoke(get(a, "camera"), 0.25f, 0.5f));
        view(a, "switchBtn").performClick();
        settle();
        // After the switch, the same tap gives the same x and a centre y of 750, mirrored about
        // the array's middle at 1500.
        assertEquals(new Rect(1750, 500, 2250, 1000), focus.invoke(get(a, "camera"), 0.25f, 0.5f));
    }

    @Test
    public void modeTabsShowTheirCostsAndTheFunctionMenuSwitchesModeAndOpensPages() throws Exception {
        MainActivity a = start();
        View bar = view(a, "modeBar"), menu = view(a, "functionMenu");
        // The bar lists the modes in order, with point costs on the paid ones: recognition 2,
        // background 3, person and cloth 5, product 4.
        assertEquals("拍照\n录像\n识万物 2分\n美颜\n换背景 3分\n换人物 5分\n换装 5分\n换产品 4分\n", Views.texts(bar));
        Views.click(bar, "识万物");
        assertEquals("对准物体按快门识别 · 消耗2积分", status(a));
        Views.click(bar, "换产品");
        // With AI off, a service mode shows the demo notice along with its cost.
        assertEquals("演示模式：需管理员配置AI · 消耗4积分", status(a));
        View more = button(a.getWindow().getDecorView(), "功能");
        more.performClick();
        Views.click(menu, "录像");
        // The menu hides with an animation, and 300 ms lets it reach GONE.
        idle(300);
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals("录像", ((TextView) get(a, "modeTitleView")).getText().toString());
        String[][] pages = {{"相册", GalleryActivity.class.getName()}, {"我的", ProfileActivity.class.getName()},
                {"积分", PointsActivity.class.getName()}};
        // Each menu entry starts its page; started() consumes the intent, so each loop reads its
        // own.
        for (String[] p : pages) {
            more.performClick();
            Views.click(menu, p[0]);
            assertEquals(p[1], started(a));
        }
    }

    @Test
    public void styleCarouselAndBeautySliderSetTheBeautyParams() throws Exception {
        MainActivity a = start();
        Views.click(view(a, "styleBar"), "港风");
        assertEquals("hk", Session.lastBeautyStyle());
        // This is the params object the screen keeps, so slider changes can be read straight from
        // it.
        BeautyShader.Params p = (BeautyShader.Params) get(a, "beautyParams");
        float vignette = Config.current().beautyStyle("hk").vignette;
        assertEquals(vignette, p.vignette, 1e-4);
        View slider = view(a, "beautySlider");
        // A touch at the left edge sets the strength to 0, which makes the params identity; at the
        // full width they become twice the style's vignette.
        slider.dispatchTouchEvent(touch(0, ACTION_DOWN, 0));
        assertTrue(p.isIdentity());
        slider.dispatchTouchEvent(touch(0, ACTION_DOWN, slider.getWidth()));
        assertEquals(2 * vignette, p.vignette, 1e-4);
        // A new screen restores the last style it finds stored.
        assertEquals("hk", get(start(), "currentStyleKey"));
    }

    @Test
    public void videoIsRecordedAndSavedAndTheCameraCannotSwitchMeanwhile() throws Exception {
        MainActivity a = open();
        Views.click(view(a, "modeBar"), "录像");
        // In video mode the shutter starts recording once the camera thread has set it up.
        view(a, "shutter").performClick();
        settle();
        assertEquals("REC 录制中… 点击快门结束", status(a));
        // Switching cameras is refused while recording.
        view(a, "switchBtn").performClick();
        assertEquals("请先结束录像", toast());
        // MediaRecorder's part: Robolectric's recorder writes no file.
        Files.write(((File) get(a, "recordFile")).toPath(), new byte[] {0, 0, 0, 24});
        // The second shutter stops recording and saves the file written above.
        view(a, "shutter").performClick();
        settle();
        assertEquals("录像已保存到相册", toast());
    }

    @Test
    public void recognizeIsRefusedAtZeroPointsThenShowsThePopupWithItsActions() throws Exception {
        signIn();
        MainActivity a = open();
        ShadowTextToSpeech tts = speaking();
        // A question asked before any recognition opens the answer sheet with working actions.
        a.onAskRequested("帮我问一下明天天气");
        settle();
        PopupView ask = (PopupView) get(a, "popup");
        // Cleared so the next check sees only what the read-aloud button speaks.
        tts.clearLastSpokenText();
        Views.click(ask, "朗读");
        assertTrue(tts.getLastSpokenText().contains("帮我问一下明天天气"));
        Views.find(ask, EditText.class).setText("后天呢");
        Views.click(ask, "提问");
        settle();
        assertTrue(tts.getLastSpokenText().contains("后天呢"));
        Views.click(view(a, "modeBar"), "识万物");
        // With 0 points, a recognition photo is refused with the insufficient-points dialog.
        a.onPhoto(jpeg(), 0);
        settle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(Views.find(dialog, "积分不足"));
        Views.click(dialog, "去充值");
        assertEquals(PointsActivity.class.getName(), started(a));
        credit(10);
        a.onPhoto(jpeg(), 0);
        settle();
        PopupView popup = (PopupView) get(a, "popup");
        assertNotNull(Views.find(popup, "蓝色为主的画面"));
        assertTrue(tts.getLastSpokenText().startsWith("这张横图为 400×300 像素"));
        tts.clearLastSpokenText();
        Views.click(popup, "朗读");
        assertTrue(tts.getLastSpokenText().startsWith("这张横图"));
        Views.click(popup, "保存");
        settle();
        assertEquals("已保存到相册", toast());
        // Recognizing again closes the popup and puts the status back to capturing.
        Views.click(popup, "重新识别");
        assertFalse(popup.isShowing());
        assertEquals("拍摄中…", status(a));
        a.onPhoto(jpeg(), 0);
        settle();
        Views.find(popup, EditText.class).setText("这是什么");
        Views.click(popup, "提问");
        settle();
        assertNotNull(Views.find(popup, "AI 回答"));
        // 10 - 2 - 2 = 6: the two recognitions were charged and the question left the balance
        // unchanged.
        assertEquals(6, Points.get());
    }

    @Test
    public void captureInTheFourServiceModesOpensTheEditorToGenerate() throws Exception {
        MainActivity a = start();
        String[][] modes = {{"换背景", "background"}, {"换人物", "person"}, {"换装", "cloth"}, {"换产品", "product"}};
        // In each service mode the capture writes the photo to a file and starts the editor with
        // the matching task and auto-generate on.
        for (String[] m : modes) {
            Views.click(view(a, "modeBar"), m[0]);
            a.onPhoto(jpeg(), 0);
            settle();
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(EditorActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(m[1], i.getStringExtra(EditorActivity.EXTRA_TASK));
            assertTrue(i.getBooleanExtra(EditorActivity.EXTRA_AUTO_GENERATE, false));
            assertTrue(new File(i.getStringExtra(EditorActivity.EXTRA_IMAGE_PATH)).isFile());
        }
    }

    /** Issue 7: the preset picked on the camera screen is the one the editor sends to the server. */
    @Test
    public void presetChosenOnTheCameraScreenReachesTheEditorsRequest() throws Exception {
        signIn();
        credit(10);
        MainActivity a = start();
        Views.click(view(a, "modeBar"), "换背景");
        Views.click(view(a, "styleBar"), "海边");
        // The preset picked from the style bar shows in the status and travels in the intent's
        // preset extra.
        assertEquals("已选 海边 · 按快门生成", status(a));
        a.onPhoto(jpeg(), 0);
        settle();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("beach", i.getStringExtra(EditorActivity.EXTRA_PRESET_KEY));
        // The editor opened from that intent auto-generates after a delay, so 400 ms are idled,
        // and two settles let the cloud edit and the result download finish.
        EditorActivity e = Robolectric.buildActivity(EditorActivity.class, i).setup().get();
        idle(400);
        settle();
        settle();
        Bitmap out = (Bitmap) get(e, "current");
        // The stand-in paints the masked-out corner in the colour of the preset it was sent.
        assertTrue(near(0xFF2A7F9E, out.getPixel(2, 2)));
        // 10 - 3 = 7, one background edit charged.
        assertEquals(7, Points.get());
    }

    @Test
    public void cloudRealtimeStartsAndStopsAgainstTheServer() throws Exception {
        signIn();
        MainActivity a = start();
        Views.click(view(a, "modeBar"), "换人物");
        TextView chip = (TextView) get(a, "realtimeChip");
        // After signIn the config has AI on, so the chip starts cloud realtime in person mode; the
        // second click stops it at once, without settling.
        chip.performClick();
        settle();
        assertEquals("云端实时预览中", status(a));
        assertEquals("已开启", chip.getText().toString());
        chip.performClick();
        assertEquals("已停止实时预览", status(a));
        assertEquals("开启", chip.getText().toString());
    }

    @Test
    public void backClosesMenuPopupRecordingAndRealtimeThenExitsOnTheSecondPress() throws Exception {
        MainActivity a = start();
        View menu = view(a, "functionMenu");
        button(a.getWindow().getDecorView(), "功能").performClick();
        // Back first closes the function menu, which needs 300 ms of animation to reach GONE.
        a.onBackPressed();
        idle(300);
        assertEquals(View.GONE, menu.getVisibility());
        a.onAskAnswer("你好", "你好，我是相机助手");
        PopupView popup = (PopupView) get(a, "popup");
        assertTrue(popup.isShowing());
        // With the menu closed, back closes the popup next.
        a.onBackPressed();
        assertFalse(popup.isShowing());
        a.onMediaRecorderStarted();
        // During recording, back stops it and begins saving rather than leaving.
        a.onBackPressed();
        assertEquals("正在保存录像…", status(a));
        settle();
        Views.click(view(a, "modeBar"), "换背景");
        // With AI off, the background tab starts local realtime by itself, and the next back stops
        // it.
        assertEquals("已开启", ((TextView) get(a, "realtimeChip")).getText().toString());
        a.onBackPressed();
        assertEquals("已停止实时预览", status(a));
        // With nothing left open, the first back only warns and the second finishes the screen.
        a.onBackPressed();
        assertEquals("再按一次退出", toast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void refusedPermissionShowsTheOverlayAndALaterGrantClosesIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        View overlay = view(a, "deniedOverlay");
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, r.requestedPermissions[0]);
        // Every requested permission is reported denied, so the overlay shows.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, denied);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Retrying after the grant hides the overlay without a new permission result.
        Views.click(overlay, "重新授权");
        assertEquals(View.GONE, overlay.getVisibility());
        // Refused again, then granted in the system settings while the screen was away.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, denied);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Pause and resume check the permission again, which catches a grant made while the screen
        // was away.
        c.pause().resume();
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
