/*
 * Runs the main camera screen. It builds every view in code and opens the camera through
 * CameraController2 only once camera permission is granted and the GL surface texture exists.
 * Shutter presses are routed by the selected mode index to a gallery save, a recording,
 * recognition or the editor. Style and intensity are merged into one BeautyShader.Params object
 * that is read by the live GL preview, by captured photos and by filtered recordings. Voice text
 * goes through IntentRouter, which calls back into the Host methods here. Realtime sessions put
 * server frames or local masks over the preview, and camera and recorder callbacks keep the ready
 * and recording flags and the status line current.
 */
package com.branevel.aicam.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branevel.aicam.App;
import com.branevel.aicam.ai.AiResult;
import com.branevel.aicam.ai.AiService;
import com.branevel.aicam.ai.RealtimeSession;
import com.branevel.aicam.camera.CameraController2;
import com.branevel.aicam.camera.GlCameraView;
import com.branevel.aicam.camera.GlVideoRecorder;
import com.branevel.aicam.core.Api;
import com.branevel.aicam.core.Config;
import com.branevel.aicam.core.ImageUtil;
import com.branevel.aicam.core.Points;
import com.branevel.aicam.core.Session;
import com.branevel.aicam.core.Util;
import com.branevel.aicam.fx.BackgroundComposer;
import com.branevel.aicam.fx.BeautyShader;
import com.branevel.aicam.fx.FilterRenderer;
import com.branevel.aicam.ui.ChipBar;
import com.branevel.aicam.ui.FocusRing;
import com.branevel.aicam.ui.GridOverlay;
import com.branevel.aicam.ui.IconButton;
import com.branevel.aicam.ui.LoadingDialog;
import com.branevel.aicam.ui.PillView;
import com.branevel.aicam.ui.PopupView;
import com.branevel.aicam.ui.RoundImageView;
import com.branevel.aicam.ui.ShutterButton;
import com.branevel.aicam.ui.SliderView;
import com.branevel.aicam.ui.StyleCarousel;
import com.branevel.aicam.ui.Theme;
import com.branevel.aicam.ui.ZoomBar;
import com.branevel.aicam.voice.IntentRouter;
import com.branevel.aicam.voice.VoiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 主相机页（Camera2 + GLSurface 实时美颜预览）。
 *
 * 模式索引（与 ChipBar.items 一致）：
 *   0 拍照  1 录像  2 识万物  3 美颜  4 换背景  5 换人物  6 换装  7 换产品
 */
public class MainActivity extends Activity
        implements CameraController2.Callback,
        VoiceController.Listener,
        Points.Listener,
        IntentRouter.Host {

    // ---------------- 常量 ----------------
    private static final int REQ_PERMISSIONS = 0x1101;

    // 功能索引（ChipBar.items 顺序）
    private static final int MODE_PHOTO      = 0;
    /**
     * The mode constants are positions in MODE_KEYS, MODE_NAMES, the chip bar and the function
     * menu grid. Code also compares ranges, for example modeIndex >= MODE_BACKGROUND for
     * server-side tasks and index >= MODE_RECOGNIZE for priced modes, so the order of these
     * values matters.
     */
    private static final int MODE_VIDEO      = 1;
    private static final int MODE_RECOGNIZE  = 2;
    private static final int MODE_BEAUTY     = 3;
    private static final int MODE_BACKGROUND = 4;
    private static final int MODE_PERSON     = 5;
    private static final int MODE_CLOTH      = 6;
    private static final int MODE_PRODUCT    = 7;

    // ---------------- 成员 ----------------
    private FrameLayout root;
    /**
     * Holds the GL preview, the realtime overlay, the touch layer, the grid and the focus ring,
     * stacked in the order they are added. Only its height changes, in applyPreviewRatio.
     */
    private FrameLayout previewBox;
    private GlCameraView glView;
    /**
     * Shows result frames from a cloud realtime session over the GL preview. It is hidden and its
     * bitmap cleared whenever a session stops or fails.
     */
    private ImageView realtimeOverlay;
    private View bottomShade;
    private View topShade;

    private LinearLayout topBar;
    private PillView pointsPill;
    private PillView watermarkPill;
    private TextView demoBadge;      // 「演示模式」角标
    private RoundImageView galleryThumb; // 底部相册入口缩略图
    private ShutterButton shutter;
    private IconButton switchBtn;

    private LinearLayout rightColumn;
    private IconButton flashBtn;
    private IconButton timerBtn;
    private IconButton gridBtn;
    private IconButton ratioBtn;
    private ZoomBar zoomBar;
    private GridOverlay gridOverlay;
    private FocusRing focusRing;

    private LinearLayout bubbleView;
    private TextView bubbleText;

    private LinearLayout bottomStack;
    private ChipBar modeBar;
    private LinearLayout functionPanel;   // 右下「功能」面板
    private IconButton voiceBtn;

    private LinearLayout voiceHint;
    private TextView voiceHintText;

    /**
     * Large centred number shown during the self-timer countdown. It is visible only between
     * takePhotoWithTimer and the final tick of countdown.
     */
    private TextView countdownView;

    /**
     * Full-screen panel shown when camera permission is missing or was refused. It offers a
     * re-request and a shortcut to the app's system settings.
     */
    private FrameLayout deniedOverlay;

    // ---------------- 状态 ----------------
    private int modeIndex = MODE_PHOTO;          // 当前功能项
    private boolean gridOn = false;
    private boolean watermarkOn;
    /**
     * Flash state as used by updateFlashButton: 0 off, 1 auto, 2 on, 3 always on. It is
     * overwritten from the camera in onCameraOpened and onFlashChanged, so the button always shows
     * what the controller reports.
     */
    private int flashMode = 0;
    /**
     * Self-timer length in seconds. cycleTimer steps it through 0, 3 and 10, and zero means the
     * photo is taken at once.
     */
    private int timerSeconds = 0;
    private int ratioIndex = 0;                  // 0=9:16 1=3:4 2=1:1

    private boolean frontCamera = false;
    /**
     * Set only in onCameraOpened. It is cleared on pause, close, error and camera switch, and it
     * gates both photo capture and the start of recording.
     */
    private boolean cameraReady = false;
    /**
     * Keeps startCamera from calling camera.start again while an open is still in progress. It is
     * cleared by onCameraOpened, onCameraClosed and onCameraError.
     */
    private boolean cameraStarting = false;
    /**
     * Once set by a refused request or a permission error, startCamera does nothing until the
     * re-authorise button clears it.
     */
    private boolean permissionDenied = false;
    /**
     * True once the GL view has handed over its SurfaceTexture. The camera is never started before
     * this, because the preview needs a target texture.
     */
    private boolean cameraSurfaceReady = false;

    // 录像
    private boolean recording = false;
    /**
     * True from the start request until the recorder reports it has started. The shutter, back key
     * and voice toggle treat it like recording, so a second press stops a recording that is still
     * starting.
     */
    private boolean recordStarting = false;
    /**
     * Target MP4 for the current recording. It is replaced with a new timestamped file on every
     * start, including the fallback start after a filter recorder error.
     */
    private File recordFile;

    // 倒计时
    private boolean countdownActive = false;

    // 缩放
    private float zoom = 1f;
    /**
     * Upper zoom bound reported by the camera. It starts at 1 so zoom is fixed until a camera has
     * opened.
     */
    private float maxZoom = 1f;

    /**
     * Main-thread handler for the countdown ticks, the bubble hide timer, the camera retry after
     * an error and the delayed fallback recording start.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 控制器
    private CameraController2 camera;
    private VoiceController voice;
    private IntentRouter router;
    private LoadingDialog loading;
    private PopupView popup;
    /**
     * Time of the last back press that showed the exit hint. A second press within 2000 ms
     * finishes the activity.
     */
    private long lastBackPressed = 0L;

    // 实时预览会话（云端低帧 / 本地抠像）
    private RealtimeSession realtimeSession;
    /**
     * Becomes true only when the session reports onStarted, not when it is created. stopRealtime
     * uses it to decide whether session.stop() is needed before release.
     */
    private boolean realtimeOn = false;
    /**
     * True when the running session does matting on the device instead of fetching frames from the
     * server.
     */
    private boolean localRealtime = false;

    // 全局功能菜单（右下「功能」打开）
    private FrameLayout functionMenu;

    // 手势
    private ScaleGestureDetector scaleDetector;
    /**
     * Transparent full-size view that receives the preview touches for pinch zoom and
     * tap-to-focus.
     */
    private View touchLayer;
    /**
     * Down position and time of the current gesture, plus whether a pinch happened during it.
     * onTouch uses them on ACTION_UP to tell a tap from a drag or a pinch.
     */
    private float downX, downY;
    private long downTime;
    private boolean scaleHappened;

    // 美颜（当前风格写入该 Params）
    private final BeautyShader.Params beautyParams = new BeautyShader.Params();
    /**
     * Style object resolved from currentStyleKey through Config. It is reloaded whenever the key
     * changes, and lazily in applyBeautyFromStyle if it is null.
     */
    private Config.BeautyStyle currentStyle;
    /**
     * Starts as "natural" but onCreate replaces it right away with the last style stored in
     * Session.
     */
    private String currentStyleKey = "natural";

    /**
     * onCreate sets up state in a fixed order. Beauty params are computed before the views exist,
     * so only the shared Params object is filled, and onCameraOpened later pushes it to the GL
     * view. The controllers are created before buildRoot because the GL surface listener calls
     * camera. The camera itself starts either here or from the surface callback, whichever comes
     * second.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setTranslucentStatus(getWindow());
        enterFullscreen();   // 主页强制全屏（沉浸式，无状态栏/导航栏）

        watermarkOn = Session.watermarkOn();

        // 初始化美颜风格
        currentStyleKey = Session.lastBeautyStyle();
        currentStyle = Config.current().beautyStyle(currentStyleKey);
        applyBeautyFromStyle();

        camera = new CameraController2(this, this);
        voice = new VoiceController(this, this);
        router = new IntentRouter(this, voice);
        Points.addListener(this);

        setContentView(buildRoot());

        updatePointsPill();
        updateDemoBadge();
        // modeIndex is already MODE_PHOTO, but with fromUser false the same-mode shortcut is
        // skipped, so this call runs the full setup of the style bar, slider, realtime row and
        // status text.
        selectMode(MODE_PHOTO, false);
        refreshRealtimeChip();
        refreshGalleryThumb();

        // initCamera returns early if the GL surface is not ready yet. In that case the surface
        // callback starts the camera later. Without permission, checkPermissions asks for both
        // camera and microphone.
        if (CameraController2.hasCameraPermission(this)) {
            initCamera();
        } else {
            checkPermissions(true);
        }
    }

    /** 主页强制全屏（沉浸式），状态栏/导航栏自动隐藏 */
    private void enterFullscreen() {
        // Every window call sits inside one try block, so a failure on any API level leaves the
        // window as it was instead of crashing onCreate or a focus change.
        try {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // From API 28, the layout may extend into the display cutout on the short edges, so
            // the preview fills the whole screen.
            if (Build.VERSION.SDK_INT >= 28) {
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                w.setAttributes(lp);
            }
            // API 30 and later use WindowInsetsController with swipe-to-show transient bars. Older
            // versions use the system UI visibility flags with immersive sticky, which re-hides
            // the bars automatically after a swipe.
            if (Build.VERSION.SDK_INT >= 30) {
                w.setDecorFitsSystemWindows(false);
                WindowInsetsController ctl = w.getInsetsController();
                if (ctl != null) {
                    ctl.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    ctl.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            } else {
                w.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) enterFullscreen();   // 回焦后再次隐藏系统栏
    }

    // ==================================================
    // 构建 UI
    // ==================================================

    private View buildRoot() {
        // Children of root are drawn in the order they are added: the preview box at the bottom,
        // then the shades, the bars and columns, the hint and countdown views, the permission
        // overlay, and the function menu on top.
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0A0C10);

        // GLSurface 实时预览铺满（带美颜 Shader）+ 实时预览叠加层 + 触控层 + 网格/对焦环
        previewBox = new FrameLayout(this);
        previewBox.setBackgroundColor(Color.BLACK);
        root.addView(previewBox, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        glView = new GlCameraView(this);
        // onSurfaceTextureReady is the startup path that first sets cameraSurfaceReady. It
        // attaches the texture and then calls startCamera, which still checks permission and shows
        // the denied overlay if permission is missing.
        glView.setListener(new GlCameraView.Listener() {
            @Override public void onSurfaceTextureReady(SurfaceTexture st) {
                cameraSurfaceReady = true;
                if (camera != null) camera.setPreviewTexture(st);
                startCamera();
            }
            @Override public void onFirstFrame() {
                // The status line says the camera is ready only when no recording is running, so
                // the recording status text is not overwritten.
                if (statusView != null && !recording) statusView.setText("相机就绪");
            }
            @Override public void onGlFallback(String msg) { App.toast(msg); }
        });
        previewBox.addView(glView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        realtimeOverlay = new ImageView(this);
        realtimeOverlay.setScaleType(ImageView.ScaleType.CENTER_CROP);
        realtimeOverlay.setVisibility(View.GONE);
        previewBox.addView(realtimeOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The touch layer is added above the overlay. The grid and focus ring are added on top of
        // it, and the focus ring is made non-clickable so taps reach the touch layer.
        touchLayer = new View(this);
        previewBox.addView(touchLayer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setupPreviewGestures();

        gridOverlay = new GridOverlay(this);
        previewBox.addView(gridOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gridOverlay.setGridVisible(false);

        focusRing = new FocusRing(this);
        previewBox.addView(focusRing, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        focusRing.setClickable(false);
        focusRing.setFocusable(false);

        // 顶/底渐变遮罩
        topShade = new View(this);
        // Gradient shades behind the top bar and the bottom controls keep white text readable over
        // a bright preview. They sit above the preview box but do not take part in touch handling.
        topShade.setBackground(Theme.verticalShade(0xCC05070A, 0x0005070A));
        FrameLayout.LayoutParams tsLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Util.dp(180));
        tsLp.gravity = Gravity.TOP;
        root.addView(topShade, tsLp);

        bottomShade = new View(this);
        bottomShade.setBackground(Theme.verticalShade(0x0005070A, 0xE605070A));
        FrameLayout.LayoutParams bsLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Util.dp(340));
        bsLp.gravity = Gravity.BOTTOM;
        root.addView(bottomShade, bsLp);

        buildTopBar();
        buildRightColumn();
        buildBubble();
        buildBottomStack();        // 含相册入口 + 快门 + 模式栏
        buildVoiceHint();
        buildCountdown();
        buildDeniedOverlay();
        buildFunctionMenu();       // 全局功能菜单

        // Runs after previewBox has layout params, so the stored ratioIndex sets the box height
        // before the first layout.
        applyPreviewRatio();

        return root;
    }

    // ---------------- 顶栏 ----------------

    private void buildTopBar() {
        // Top padding adds Util.safeTop(root), so the bar clears the top inset while the window is
        // drawn edge to edge.
        int top = Util.safeTop(root);

        topBar = Theme.row(this);
        topBar.setPadding(Util.dp(14), top + Util.dp(8), Util.dp(14), Util.dp(6));
        FrameLayout.LayoutParams tbLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tbLp.gravity = Gravity.TOP;
        root.addView(topBar, tbLp);

        // 左：积分胶囊
        pointsPill = new PillView(this);
        pointsPill.setIcon(17, 0xFFFFC857);
        pointsPill.setTextColor(0xFFFFC857);
        pointsPill.setText("0 积分");
        pointsPill.setOnClickListener(v -> startActivity(new Intent(this, PointsActivity.class)));
        topBar.addView(pointsPill);

        // 左：演示模式角标（默认隐藏）
        demoBadge = Theme.badge(this, "演示模式", 0xFFFFC857);
        demoBadge.setVisibility(View.GONE);
        LinearLayout.LayoutParams dbLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dbLp.leftMargin = Util.dp(6);
        topBar.addView(demoBadge, dbLp);

        // A zero-width spacer with weight 1 takes the free width, which pushes the watermark pill
        // and the two icon buttons to the right edge.
        topBar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));

        // 水印胶囊（点击切换水印开关）
        watermarkPill = new PillView(this);
        watermarkPill.setIcon(31, 0xFF9AA6B8);
        watermarkPill.setText("AI生成内容");
        // The toggle is saved through Session and read again in onCreate. savePhotoToGallery reads
        // watermarkOn when it runs, so the change affects the next saved photo.
        watermarkPill.setOnClickListener(v -> {
            watermarkOn = !watermarkOn;
            Session.setWatermarkOn(watermarkOn);
            updateWatermarkPill();
        });
        topBar.addView(watermarkPill);
        updateWatermarkPill();

        // 右：相册入口（小图标，胶囊样式）
        IconButton galleryBtn = new IconButton(this, 7);
        galleryBtn.setOnClickListener(v -> startActivity(new Intent(this, GalleryActivity.class)));
        LinearLayout.LayoutParams g1 = new LinearLayout.LayoutParams(Util.dp(40), Util.dp(40));
        g1.leftMargin = Util.dp(8);
        topBar.addView(galleryBtn, g1);

        // 右：我的（个人中心）
        IconButton profileBtn = new IconButton(this, 8);
        profileBtn.setOnClickListener(v -> startActivity(new Intent(this, ProfileActivity.class)));
        LinearLayout.LayoutParams g2 = new LinearLayout.LayoutParams(Util.dp(40), Util.dp(40));
        g2.leftMargin = Util.dp(6);
        topBar.addView(profileBtn, g2);
    }

    /**
     * Text, text colour and icon tint all follow watermarkOn. It returns quietly if the pill has
     * not been built yet.
     */
    private void updateWatermarkPill() {
        if (watermarkPill == null) return;
        watermarkPill.setText(watermarkOn ? "AI生成内容" : "水印已关");
        watermarkPill.setTextColor(watermarkOn ? 0xFFFFFFFF : 0xFF63708A);
        watermarkPill.setIcon(31, watermarkOn ? 0xFF00D2FF : 0xFF63708A);
    }

    // ---------------- 右侧功能列 ----------------

    private void buildRightColumn() {
        // The column is anchored top-end, below the top bar, at safeTop plus 74 dp, so it does not
        // overlap the pills.
        rightColumn = Theme.column(this);
        rightColumn.setGravity(Gravity.CENTER_HORIZONTAL);
        int top = Util.safeTop(root);
        FrameLayout.LayoutParams rLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rLp.gravity = Gravity.TOP | Gravity.END;
        rLp.topMargin = top + Util.dp(74);
        rLp.rightMargin = Util.dp(12);
        root.addView(rightColumn, rLp);

        // 闪光灯
        flashBtn = new IconButton(this, 1);
        flashBtn.setLabel("关闭");
        flashBtn.setOnClickListener(v -> cycleFlash());
        rightColumn.addView(flashBtn,
                new LinearLayout.LayoutParams(Util.dp(46), Util.dp(56)));

        // 定时
        timerBtn = new IconButton(this, 5);
        timerBtn.setLabel("定时");
        timerBtn.setOnClickListener(v -> cycleTimer());
        LinearLayout.LayoutParams t = new LinearLayout.LayoutParams(Util.dp(46), Util.dp(56));
        t.topMargin = Util.dp(6);
        rightColumn.addView(timerBtn, t);

        // 网格
        gridBtn = new IconButton(this, 6);
        gridBtn.setLabel("网格");
        // Grid visibility is local to this screen and is not saved, so it resets to off on every
        // new activity.
        gridBtn.setOnClickListener(v -> {
            gridOn = !gridOn;
            gridOverlay.setGridVisible(gridOn);
            gridBtn.setLabel(gridOn ? "网格开" : "网格");
            gridBtn.setSelected(gridOn);
        });
        LinearLayout.LayoutParams g = new LinearLayout.LayoutParams(Util.dp(46), Util.dp(56));
        g.topMargin = Util.dp(6);
        rightColumn.addView(gridBtn, g);

        // 比例
        ratioBtn = new IconButton(this, 19);
        ratioBtn.setLabel("9:16");
        // ratioIndex cycles 0, 1, 2, 0. The label order here matches the cases in
        // applyPreviewRatio, so both must be changed together.
        ratioBtn.setOnClickListener(v -> {
            ratioIndex = (ratioIndex + 1) % 3;
            applyPreviewRatio();
            ratioBtn.setLabel(ratioIndex == 0 ? "9:16" : (ratioIndex == 1 ? "3:4" : "1:1"));
        });
        LinearLayout.LayoutParams ratioLp = new LinearLayout.LayoutParams(Util.dp(46), Util.dp(56));
        ratioLp.topMargin = Util.dp(6);
        rightColumn.addView(ratioBtn, ratioLp);

        // 变焦条（竖排）
        zoomBar = new ZoomBar(this);
        // Zoom bar choices go through setZoom, which clamps them to the range the camera reported.
        zoomBar.setOnZoom(new ZoomBar.OnZoom() {
            @Override public void onZoomSelect(float value) { setZoom(value); }
        });
        LinearLayout.LayoutParams zLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        zLp.topMargin = Util.dp(8);
        rightColumn.addView(zoomBar, zLp);
    }

    // 按当前比例设置预览框高度
    private void applyPreviewRatio() {
        // Only the preview box height changes, and the box stays top-aligned under the controls.
        // For example, with a screen width of 1080, 3:4 gives round(1080 × 4 / 3) = 1440, 1:1
        // gives 1080, and 9:16 fills the full height.
        if (root == null || previewBox == null) return;
        int sw = App.screenWidth();
        ViewGroup.LayoutParams lp = previewBox.getLayoutParams();
        if (ratioIndex == 0) {           // 9:16：高 = 全屏高
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (ratioIndex == 1) {    // 3:4：高 = 宽 × 4/3（竖向 portrait）
            lp.height = Math.round(sw * 4f / 3f);
        } else {                          // 1:1：正方形
            lp.height = sw;
        }
        previewBox.setLayoutParams(lp);
    }

    // ---------------- 语音气泡 ----------------

    private void buildBubble() {
        // Speech bubble below the top bar for recognised voice text and replies. showBubble shows
        // it and bubbleHide fades it out.
        bubbleView = Theme.row(this);
        bubbleView.setBackground(Theme.roundStroke(0xCC151A22, 0xFF232B37, 999, 1));
        bubbleView.setPadding(Util.dp(14), Util.dp(8), Util.dp(14), Util.dp(8));
        bubbleView.setVisibility(View.GONE);
        bubbleText = Theme.text(this, "", 12, 0xFFFFFFFF, false);
        bubbleView.addView(bubbleText);
        FrameLayout.LayoutParams bLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        bLp.topMargin = Util.safeTop(root) + Util.dp(62);
        root.addView(bubbleView, bLp);
    }

    // ---------------- 底部：状态 + 风格 + 底操作条 + 模式栏 ----------------

    // 风格/强度（写入 beautyParams）
    private StyleCarousel styleBar;
    private LinearLayout beautySliderBox;
    private SliderView beautySlider;
    /**
     * Style strength from 0 to 2. The slider shows half of it, so the default 1.0 appears as 0.5,
     * and a slider value of 0.75 becomes an intensity of 1.5.
     */
    private float beautyIntensity = 1f;          // 风格滤镜强度
    private LinearLayout realtimeRow;
    /**
     * One status line shared by camera, mode, recording and realtime messages. Whichever callback
     * runs last decides the text shown.
     */
    private TextView statusView;              // 标题行右侧的状态文字

    // 服务端功能：当前选中预设
    private String selectedPresetKey = "";   // 当前选中预设 key（服务端功能）
    private String selectedPresetName = "";
    private String selectedPrompt = "";      // 语音给出的描述，随预设交给编辑器
    /**
     * Cache path of the last photo taken in recognize mode. The recognition popup's save action
     * copies this file into the gallery.
     */
    private String lastCapturePath = "";     // 最近一张拍照原图（识物保存用）

    // 功能面板：点「功能」打开，选功能即折叠回相机
    private void buildFunctionMenu() {
        // 全局功能面板：8 个模式 2×4 排列 + 底部导航
        functionMenu = new FrameLayout(this);
        // Full-screen translucent layer. A tap anywhere outside the panel closes it, because the
        // panel swallows its own clicks.
        functionMenu.setBackgroundColor(0xB8000000);   // 半透明黑遮罩
        functionMenu.setVisibility(View.GONE);
        functionMenu.setOnClickListener(v -> hideFunctionMenu());

        functionPanel = Theme.column(this);
        functionPanel.setBackground(Theme.roundStroke(0xFF151A22, 0xFF232B37, 24, 1));
        functionPanel.setPadding(Util.dp(16), Util.dp(16), Util.dp(16), Util.dp(18) + Util.safeBottom(functionMenu));
        functionPanel.setOnClickListener(v -> {});   // 吞掉面板内点击（防穿透关闭）

        LinearLayout head = Theme.row(this);
        TextView title = Theme.text(this, "全部功能", 17, 0xFFFFFFFF, true);
        title.setTypeface(Theme.TF_MEDIUM);
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        IconButton closeM = new IconButton(this, 12);
        closeM.setShowBackground(false);
        closeM.setOnClickListener(x -> hideFunctionMenu());
        head.addView(closeM, new LinearLayout.LayoutParams(Util.dp(40), Util.dp(40)));
        functionPanel.addView(head);
        TextView hint = Theme.text(this, "点选后菜单自动收起，回到取景界面", 11, 0xFF63708A, false);
        hint.setPadding(0, Util.dp(2), 0, Util.dp(12));
        functionPanel.addView(hint);

        // 8 项 = 2 行 × 4
        final int[] ICONS = {19, 18, 30, 35,  20, 8, 9, 32};
        for (int row = 0; row < 2; row++) {
            LinearLayout grid = Theme.row(this);
            for (int col = 0; col < 4; col++) {
                int idx = row * 4 + col;
                // Stops a row early if MODE_NAMES holds fewer than 8 entries, so the grid never
                // reads past the name array.
                if (idx >= MODE_NAMES.length) break;
                grid.addView(menuCell(ICONS[idx % ICONS.length], MODE_NAMES[idx], idx),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            // Each grid row spans the panel width and wraps its height.
            functionPanel.addView(grid, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout nav = Theme.row(this);
        nav.setPadding(0, Util.dp(8), 0, 0);
        nav.addView(textCell("相册", v -> { hideFunctionMenu(); startActivity(new Intent(this, GalleryActivity.class)); }),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        nav.addView(textCell("我的", v -> { hideFunctionMenu(); startActivity(new Intent(this, ProfileActivity.class)); }),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        nav.addView(textCell("积分", v -> { hideFunctionMenu(); startActivity(new Intent(this, PointsActivity.class)); }),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        nav.addView(textCell("关闭", v -> hideFunctionMenu()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        functionPanel.addView(nav, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams qLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        qLp.gravity = Gravity.BOTTOM;
        // The bottom margin includes the bottom inset, so the panel sits above the gesture or
        // navigation area when bars are hidden.
        qLp.setMargins(Util.dp(12), 0, Util.dp(12), Util.dp(12) + Util.safeBottom(functionMenu));
        functionMenu.addView(functionPanel, qLp);

        FrameLayout.LayoutParams mLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(functionMenu, mLp);
    }

    // 功能面板中的一格：图标 + 标签
    private View menuCell(int icon, String label, int mode) {
        LinearLayout cell = Theme.column(this);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(0, Util.dp(8), 0, Util.dp(8));
        IconButton ib = new IconButton(this, icon);
        cell.addView(ib, new LinearLayout.LayoutParams(Util.dp(44), Util.dp(44)));
        TextView lb = Theme.text(this, label, 12, 0xFFFFFFFF, false);
        lb.setGravity(Gravity.CENTER);
        lb.setPadding(0, Util.dp(4), 0, 0);
        cell.addView(lb);
        // The menu closes first. selectMode then runs with fromUser true, so tapping the mode that
        // is already active only refreshes the style bar.
        cell.setOnClickListener(v -> { hideFunctionMenu(); selectMode(mode, true); });
        return cell;
    }

    // 底部「相册 / 我的 / 积分 / 关闭」一格文字按钮
    private View textCell(String label, View.OnClickListener l) {
        TextView t = Theme.smallButton(this, label, false);
        t.setGravity(Gravity.CENTER);
        t.setOnClickListener(l);
        return t;
    }

    /**
     * Alpha and translation are reset before each animation, so repeated opens always fade in from
     * transparent and slide up 60 dp.
     */
    private void showFunctionMenu() {
        if (functionMenu == null) return;
        functionMenu.setVisibility(View.VISIBLE);
        functionMenu.setAlpha(0f);
        functionMenu.animate().alpha(1f).setDuration(150).start();
        if (functionPanel != null) {
            functionPanel.setTranslationY(Util.dp(60));
            functionPanel.animate().translationY(0f).setDuration(180).start();
        }
    }
    private void hideFunctionMenu() {
        // Returns early if the menu is not visible, so a repeated close does nothing. The menu is
        // set to GONE only when the fade ends, so it stays on screen during the 130 ms fade.
        if (functionMenu == null || functionMenu.getVisibility() != View.VISIBLE) return;
        if (functionPanel != null) functionPanel.animate().translationY(Util.dp(60)).setDuration(140).start();
        functionMenu.animate().alpha(0f).setDuration(130).withEndAction(() -> {
            if (functionMenu != null) functionMenu.setVisibility(View.GONE);
        }).start();
    }

    /**
     * Rows are stacked top to bottom: title and status, realtime toggle, style carousel, intensity
     * slider, thumbnail/shutter/switch row, then the mode tabs with the function and voice
     * buttons. Bottom padding adds the safe bottom inset.
     */
    private void buildBottomStack() {
        bottomStack = Theme.column(this);
        bottomStack.setPadding(0, 0, 0, Util.dp(10) + Util.safeBottom(root));
        FrameLayout.LayoutParams stackLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stackLp.gravity = Gravity.BOTTOM;
        root.addView(bottomStack, stackLp);

        // ① 标题行：当前模式名 + 状态文字
        LinearLayout head = Theme.row(this);
        head.setPadding(Util.dp(18), 0, Util.dp(18), 0);
        // modeTitleView and realtimeChip are fields declared further down the class. They are
        // first assigned here, so they are null before buildRoot runs.
        modeTitleView = Theme.text(this, MODE_NAMES[MODE_PHOTO], 22, 0xFFFFFFFF, true);
        modeTitleView.setTypeface(Theme.TF_MEDIUM);
        head.addView(modeTitleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        statusView = Theme.text(this, "", 11, 0xFF9AA6B8, false);
        statusView.setGravity(Gravity.END);
        head.addView(statusView);
        LinearLayout.LayoutParams hLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hLp.bottomMargin = Util.dp(6);
        bottomStack.addView(head, hLp);

        // ② 实时预览行：标签 + 开关 + 说明
        realtimeRow = Theme.row(this);
        realtimeRow.setPadding(Util.dp(18), 0, Util.dp(18), Util.dp(4));
        realtimeRow.setVisibility(View.GONE);
        TextView rtLabel = Theme.text(this, "实时预览", 12, 0xFF9AA6B8, false);
        realtimeRow.addView(rtLabel);
        realtimeChip = Theme.chip(this, "开启");
        realtimeChip.setOnClickListener(v -> toggleRealtime());
        LinearLayout.LayoutParams rc = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rc.leftMargin = Util.dp(8);
        realtimeRow.addView(realtimeChip, rc);
        TextView rtTip = Theme.text(this, "（低帧率云端/本地合成）", 10, 0xFF63708A, false);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.leftMargin = Util.dp(6);
        realtimeRow.addView(rtTip, tp);
        bottomStack.addView(realtimeRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ③ 风格/预设轮播
        styleBar = new StyleCarousel(this);
        LinearLayout.LayoutParams sc = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sc.bottomMargin = Util.dp(2);
        bottomStack.addView(styleBar, sc);

        // ④ 美颜强度（拍照/录像/美颜）
        beautySliderBox = Theme.column(this);
        beautySliderBox.setPadding(Util.dp(20), 0, Util.dp(20), Util.dp(2));
        beautySlider = new SliderView(this);
        beautySlider.setLabel("美颜强度");
        // The slider works in 0..1, while the intensity ranges from 0 to 2, so the current
        // intensity is halved for display.
        beautySlider.setValue(beautyIntensity / 2f);   // 0~2 → 0~1
        beautySlider.setValueSuffix("%");
        beautySlider.setOnValueChanged(new SliderView.OnValueChanged() {
            @Override public void onValueChanged(float v) {
                // Every slider move doubles the value and clamps it to 0..2, then rebuilds
                // beautyParams and pushes them to the GL view, so the preview follows the slider
                // live.
                beautyIntensity = Util.clamp(v * 2f, 0f, 2f);
                applyBeautyFromStyle();
            }
        });
        beautySliderBox.addView(beautySlider);
        bottomStack.addView(beautySliderBox, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ⑤ 底操作条：相册缩略图 + 快门 + 切换摄像头
        LinearLayout bottomRow = Theme.row(this);
        bottomRow.setPadding(Util.dp(20), Util.dp(4), Util.dp(20), Util.dp(4));
        // （1）相册缩略图（拍完直接显示，点开相册）
        FrameLayout thumbFrame = new FrameLayout(this);
        galleryThumb = new RoundImageView(this);
        galleryThumb.setCornerRadius(12);
        galleryThumb.setPlaceholderColor(0xFF1B2230);
        galleryThumb.setStrokeColor(0x40FFFFFF);
        thumbFrame.addView(galleryThumb, new FrameLayout.LayoutParams(Util.dp(50), Util.dp(50)));
        thumbFrame.setOnClickListener(v -> startActivity(new Intent(this, GalleryActivity.class)));
        bottomRow.addView(thumbFrame, new LinearLayout.LayoutParams(Util.dp(50), Util.dp(50)));
        // （2）快门（居中）
        shutter = new ShutterButton(this);
        shutter.setOnClickListener(v -> onShutterPressed());
        // The shutter wrapper gets weight 1, so it takes all the width between the thumbnail and
        // the switch button, which keeps the 78 dp shutter centred.
        LinearLayout.LayoutParams shLp = new LinearLayout.LayoutParams(Util.dp(78), Util.dp(78));
        shLp.weight = 1;
        shLp.gravity = Gravity.CENTER;
        LinearLayout wrap = Theme.row(this);
        wrap.setGravity(Gravity.CENTER);
        wrap.addView(shutter, new LinearLayout.LayoutParams(Util.dp(78), Util.dp(78)));
        bottomRow.addView(wrap, shLp);
        // （3）切换摄像头
        switchBtn = new IconButton(this, 10);
        switchBtn.setOnClickListener(v -> switchCamera());
        bottomRow.addView(switchBtn, new LinearLayout.LayoutParams(Util.dp(50), Util.dp(50)));
        LinearLayout.LayoutParams brLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        brLp.topMargin = Util.dp(6);
        bottomStack.addView(bottomRow, brLp);

        // ⑥ 模式栏 + 功能按钮 + 语音
        LinearLayout tabRow = Theme.row(this);
        modeBar = new ChipBar(this);
        java.util.List<String> tabItems = new java.util.ArrayList<>();
        // Tab labels are built once with the configured cost. A cost change in Config shows up in
        // selectMode's status text but not in these labels until the activity is recreated.
        for (int i = 0; i < MODE_NAMES.length; i++) tabItems.add(buildModeLabel(i));
        modeBar.setItems(tabItems, MODE_PHOTO);
        modeBar.setOnChipSelect(new ChipBar.OnChipSelect() {
            @Override public void onChipSelect(int index, String label) { selectMode(index, true); }
        });
        tabRow.addView(modeBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // 功能按钮：打开全部功能面板
        IconButton moreBtn = new IconButton(this, 30);
        moreBtn.setLabel("功能");
        moreBtn.setOnClickListener(v -> showFunctionMenu());
        LinearLayout.LayoutParams moLp = new LinearLayout.LayoutParams(Util.dp(50), Util.dp(56));
        moLp.rightMargin = Util.dp(6);
        tabRow.addView(moreBtn, moLp);
        voiceBtn = new IconButton(this, 11);
        voiceBtn.setLabel("语音");
        // Press-and-hold: ACTION_DOWN starts listening and ACTION_UP or ACTION_CANCEL stops it.
        // Returning true for every event keeps the gesture on this view, so the up event arrives
        // and no click listener is involved.
        voiceBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                int a = e.getActionMasked();
                if (a == MotionEvent.ACTION_DOWN) { v.setAlpha(0.8f); startVoice(); return true; }
                if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) { v.setAlpha(1f); stopVoice(); return true; }
                return true;
            }
        });
        LinearLayout.LayoutParams vbLp = new LinearLayout.LayoutParams(Util.dp(50), Util.dp(56));
        vbLp.rightMargin = Util.dp(10);
        tabRow.addView(voiceBtn, vbLp);
        bottomStack.addView(tabRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        refreshGalleryThumb();
    }

    // 模式标签：服务端功能附带积分消耗
    private String buildModeLabel(int i) {
        // Only indices from MODE_RECOGNIZE up can carry a price. For example, a background cost
        // of 5 gives "换背景 5分", and a cost of 0 leaves the plain name.
        String label = MODE_NAMES[i];
        if (i >= MODE_RECOGNIZE) {
            int cost = Config.current().costOf(MODE_KEYS[i]);
            if (cost > 0) return label + " " + cost + "分";
        }
        return label;
    }

    private TextView realtimeChip;
    private TextView modeTitleView;   // 底部当前模式标题

    // ---------------- 语音识别提示 ----------------

    private void buildVoiceHint() {
        // Centred listening card. onListeningStarted shows it, onVolume scales it, and
        // hideVoiceHint hides it and resets its scale.
        voiceHint = Theme.column(this);
        voiceHint.setGravity(Gravity.CENTER_HORIZONTAL);
        voiceHint.setBackground(Theme.roundStroke(0xE6151A22, 0xFF00D2FF, 20, 1));
        voiceHint.setPadding(Util.dp(26), Util.dp(16), Util.dp(26), Util.dp(16));
        voiceHint.setVisibility(View.GONE);
        voiceHintText = Theme.text(this, "正在聆听…", 14, 0xFFFFFFFF, true);
        voiceHint.addView(voiceHintText);
        TextView tip = Theme.text(this, "松开发送，说出“换背景/拍照/切换摄像头”等指令",
                11, 0xFF9AA6B8, false);
        tip.setPadding(0, Util.dp(6), 0, 0);
        voiceHint.addView(tip);
        FrameLayout.LayoutParams vLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vLp.gravity = Gravity.CENTER;
        root.addView(voiceHint, vLp);
    }

    // ---------------- 倒计时 ----------------

    private void buildCountdown() {
        countdownView = Theme.text(this, "", 64, 0xFFFFFFFF, true);
        countdownView.setTypeface(Theme.TF_MEDIUM);
        countdownView.setGravity(Gravity.CENTER);
        countdownView.setShadowLayer(Util.dp(8), 0, 0, 0xCC000000);
        countdownView.setVisibility(View.GONE);
        FrameLayout.LayoutParams cLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cLp.gravity = Gravity.CENTER;
        root.addView(countdownView, cLp);
    }

    // ---------------- 权限拒绝 ----------------

    private void buildDeniedOverlay() {
        deniedOverlay = new FrameLayout(this);
        deniedOverlay.setBackgroundColor(0xE60A0C10);
        deniedOverlay.setVisibility(View.GONE);
        LinearLayout box = Theme.column(this);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView t1 = Theme.text(this, "需要相机与麦克风权限", 19, 0xFFFFFFFF, true);
        box.addView(t1);
        TextView t2 = Theme.text(this,
                "请允许相机权限以使用拍摄、识物与 AI 影像功能；"
                        + "麦克风权限用于语音指令与录像收音。\n\n你可以在系统设置中随时关闭这些权限。",
                13, 0xFF9AA6B8, false);
        t2.setGravity(Gravity.CENTER);
        t2.setPadding(0, Util.dp(12), 0, Util.dp(20));
        box.addView(t2);
        TextView btn = Theme.button(this, "重新授权", true);
        // permissionDenied is cleared before asking again. Otherwise startCamera would still
        // refuse to run after the user grants permission this time. Permission that is already
        // present (granted in system settings) takes the same path as a granted request.
        btn.setOnClickListener(v -> {
            permissionDenied = false;
            if (checkPermissions(true)) onRequestPermissionsResult(REQ_PERMISSIONS, new String[0], new int[0]);
        });
        box.addView(btn);
        TextView setting = Theme.smallButton(this, "去系统设置", false);
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sLp.topMargin = Util.dp(10);
        box.addView(setting, sLp);
        setting.setOnClickListener(v -> {
            try {
                // Opens this app's details page in system settings through a "package:" URI. Any
                // failure to start it shows a toast instead.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } catch (Throwable e) {
                App.toast("无法打开系统设置");
            }
        });
        FrameLayout.LayoutParams boxLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        boxLp.gravity = Gravity.CENTER;
        deniedOverlay.addView(box, boxLp);
        FrameLayout.LayoutParams bLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(deniedOverlay, bLp);
    }

    private void showDeniedOverlay() {
        if (deniedOverlay != null) deniedOverlay.setVisibility(View.VISIBLE);
    }

    private void hideDeniedOverlay() {
        if (deniedOverlay != null) deniedOverlay.setVisibility(View.GONE);
    }

    // ==================================================
    // 权限与相机初始化
    // ==================================================

    private boolean checkPermissions(boolean request) {
        // Only camera permission decides the result, and microphone permission is just requested
        // along with it. When a request is launched the method returns false, and the outcome
        // comes later in onRequestPermissionsResult.
        boolean hasCam = CameraController2.hasCameraPermission(this);
        if (!hasCam && request) {
            requestPermissions(new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
            }, REQ_PERMISSIONS);
            return false;
        }
        return hasCam;
    }

    private void initCamera() {
        if (!cameraSurfaceReady) return;   // 等 GLSurface 就绪再开相机，回调里会再触发 startCamera
        startCamera();
    }

    private void startCamera() {
        // The guards run in order: an open already in progress or a remembered refusal returns
        // silently, missing permission shows the overlay, and a missing surface waits for the GL
        // callback.
        if (cameraStarting || permissionDenied) return;
        if (!CameraController2.hasCameraPermission(this)) {
            showDeniedOverlay();
            return;
        }
        if (!cameraSurfaceReady) return;
        cameraStarting = true;
        // Opening is asynchronous. onCameraOpened or onCameraError clears cameraStarting again.
        camera.start(frontCamera);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_PERMISSIONS) return;
        // The surface callback may have fired earlier, while permission was missing, and been
        // stopped by startCamera. So the texture is read again from glView and attached here
        // instead of waiting for a callback that will not come back.
        if (CameraController2.hasCameraPermission(this)) {
            hideDeniedOverlay();
            cameraSurfaceReady = glView.getCameraSurfaceTexture() != null;
            if (cameraSurfaceReady) camera.setPreviewTexture(glView.getCameraSurfaceTexture());
            initCamera();
        } else {
            // Refusal is remembered, so later surface or resume callbacks do not keep showing
            // prompts. The overlay's re-authorise button, or permission found on resume, clears it.
            permissionDenied = true;
            showDeniedOverlay();
        }
    }

    // ==================================================
    // 生命周期
    // ==================================================

    @Override
    protected void onResume() {
        super.onResume();
        // GL resume and pause are wrapped so a renderer failure cannot stop the lifecycle
        // callbacks from finishing.
        try { glView.onResume(); } catch (Throwable ignored) {}
        updateDemoBadge();
        refreshPoints();
        // 配置过期时同步，完成后刷新演示徽章与积分
        Config.syncIfStale(60000, new Runnable() { @Override public void run() {
            updateDemoBadge();
            refreshPoints();
        }});
        // The thumbnail is read again, since the editor or 清空缓存 may have changed it.
        refreshGalleryThumb();
        // On resume the camera restarts only if the GL texture still exists. Otherwise the
        // surface-ready callback starts it when the texture is recreated. Permission granted in
        // the meantime clears a remembered refusal and its overlay.
        if (CameraController2.hasCameraPermission(this)) {
            permissionDenied = false;
            hideDeniedOverlay();
            cameraSurfaceReady = glView.getCameraSurfaceTexture() != null;
            if (cameraSurfaceReady) {
                camera.setPreviewTexture(glView.getCameraSurfaceTexture());
                startCamera();
            }
        }
    }

    @Override
    protected void onPause() {
        // Teardown order: realtime session, any recording, voice, then the camera, and the GL view
        // last. cameraReady is cleared so shutter presses are refused until the camera reopens.
        try { stopRealtime(true); } catch (Throwable ignored) {}
        if (recording || recordStarting) stopRecording();
        if (voice != null) voice.cancelListening();
        if (camera != null) camera.stop();
        cameraReady = false;
        try { glView.onPause(); } catch (Throwable ignored) {}
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The listener is removed first so points updates stop reaching a finishing activity.
        // Controllers, the filter recorder, the popup, the loading dialog and the GL listener are
        // then released and nulled, and FilterRenderer's shared resources are released last.
        Points.removeListener(this);
        try { if (recording || recordStarting) stopRecording(); } catch (Throwable ignored) {}
        if (camera != null) { camera.release(); camera = null; }
        if (voice != null) { voice.release(); voice = null; }
        if (glRecorder != null) { glRecorder.release(); glRecorder = null; }
        if (popup != null) { popup.dismiss(); popup = null; }
        LoadingDialog.dismissSafe(loading);
        Util.recycleBitmap(liveBgBitmap);
        liveBgBitmap = null;
        if (glView != null) { try { glView.onPause(); glView.setListener(null); } catch (Throwable ignored) {} }
        FilterRenderer.release();
        super.onDestroy();
    }

    // ==================================================
    // 触控：点按对焦 + 双指缩放
    // ==================================================

    private void setupPreviewGestures() {
        // Pinch multiplies the current zoom by the gesture's scale factor. The pre-clamp allows up
        // to max(2, maxZoom), and setZoom clamps again to max(1, maxZoom). For example, zoom 1.5 ×
        // factor 1.2 gives 1.8, which becomes 1.0 if the camera reports maxZoom 1.
        scaleDetector = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        scaleHappened = true;
                        setZoom(Util.clamp(zoom * d.getScaleFactor(), 1f, Math.max(2f, maxZoom)));
                        return true;
                    }
                });

        touchLayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Every event goes to the scale detector first, so onScale can set scaleHappened
                // before the ACTION_UP check below runs.
                scaleDetector.onTouchEvent(e);
                int a = e.getActionMasked();
                if (a == MotionEvent.ACTION_DOWN) {
                    downX = e.getX();
                    downY = e.getY();
                    downTime = System.currentTimeMillis();
                    scaleHappened = false;
                } else if (a == MotionEvent.ACTION_UP) {
                    float dx = e.getX() - downX;
                    float dy = e.getY() - downY;
                    long dt = System.currentTimeMillis() - downTime;
                    // A tap counts as focus only if no pinch happened, the finger moved less than
                    // 14 dp on each axis, and it was lifted within 400 ms.
                    if (!scaleHappened && Math.abs(dx) < Util.dp(14) && Math.abs(dy) < Util.dp(14)
                            && dt < 400) {
                        tapToFocus(e.getX(), e.getY());
                    }
                }
                return true;
            }
        });
    }

    private void tapToFocus(float x, float y) {
        // A view with zero size would make the normalised coordinates divide by zero, so focus is
        // skipped until the layer is laid out.
        if (touchLayer == null || touchLayer.getWidth() <= 0 || touchLayer.getHeight() <= 0) return;
        focusRing.trigger(x, y);
        if (camera != null) {
            // Coordinates are sent as fractions of the touch layer. For example, a tap at (540,
            // 960) on a 1080×1920 layer gives (0.5, 0.5).
            float nx = x / touchLayer.getWidth();
            float ny = y / touchLayer.getHeight();
            camera.requestFocus(nx, ny);
        }
    }

    // ==================================================
    // 模式切换 / 模式提示
    // ==================================================

    private static final String[] MODE_KEYS = {
            "photo", "video", "recognize", "beautify", "background", "person", "cloth", "product"
    };
    private static final String[] MODE_NAMES = {
            "拍照", "录像", "识万物", "美颜", "换背景", "换人物", "换装", "换产品"
    };

    /**
     * selectMode is the one place where a mode change is applied to the UI. It stops realtime,
     * updates the tabs and title, shows or hides the rows, sets the shutter style, refreshes the
     * carousel and writes the status text with the cost.
     */
    private void selectMode(int idx, boolean fromUser) {
        // An out-of-range index is clamped to the nearest mode, so 9 becomes MODE_PRODUCT and -1
        // becomes MODE_PHOTO.
        idx = Util.clamp(idx, 0, MODE_KEYS.length - 1);
        // A mode chosen by hand drops the spoken prompt; onPresetRequested sets its own after this.
        if (fromUser) selectedPrompt = "";
        // A user choosing the current mode only refreshes the carousel. Calls with fromUser false
        // always run the full setup, which onCreate relies on.
        if (modeIndex == idx && fromUser) {
            refreshStyleBar();   // 同一模式再次选择：仅刷新风格条
            return;
        }
        // Any session for the previous task is stopped before the index changes. keepStatus is
        // false because the status text is rewritten below.
        stopRealtime(false);
        modeIndex = idx;
        modeBar.setSelectedSilently(idx);
        modeTitleView.setText(MODE_NAMES[idx]);
        boolean videoMode = (idx == MODE_VIDEO);
        boolean serviceMode = (idx == MODE_BACKGROUND || idx == MODE_PERSON
                || idx == MODE_CLOTH || idx == MODE_PRODUCT);

        realtimeRow.setVisibility(serviceMode ? View.VISIBLE : View.GONE);
        // 美颜强度仅拍照/录像/美颜显示
        beautySliderBox.setVisibility(idx == MODE_PHOTO || videoMode || idx == MODE_BEAUTY ? View.VISIBLE : View.GONE);
        shutter.setRecordMode(videoMode);
        refreshStyleBar();
        refreshRealtimeChip();

        if (idx == MODE_RECOGNIZE) {
            statusView.setText("对准物体按快门识别");
        } else if (videoMode) {
            statusView.setText("点击快门开始/结束录像");
        } else if (idx == MODE_BEAUTY) {
            statusView.setText("选择风格，实时美颜预览");
        } else if (idx == MODE_BACKGROUND) {
            statusView.setText(Config.current().aiReady
                    ? "选背景，按快门云端高清生成"
                    : "演示模式：本地抠像换背景");
            // Programmatic selection returns here, before the preset default, the demo local
            // matting and the cost suffix at the end of the method.
            if (!fromUser) return;
            Config.Preset preset = firstPreset("background");
            if (preset != null && Config.current().findPreset("background", selectedPresetKey) == null) {
                selectedPresetKey = preset.key;
                selectedPresetName = preset.name;
            }
            // Without AI configuration, background mode starts device-side matting at once, so the
            // demo has a live effect without pressing the realtime toggle.
            if (!Config.current().aiReady) startLocalRealtime();
        } else if (serviceMode) {
            statusView.setText(Config.current().aiReady
                    ? "选预设，按快门生成"
                    : "演示模式：需管理员配置AI");
            if (!fromUser) return;
            if (!Config.current().aiReady) App.toast("演示模式：需管理员配置 AI 后才能使用该功能");
        } else if (idx == MODE_PHOTO) {
            statusView.setText("按快门拍照");
        }

        // 服务端功能标注积分消耗
        if (idx >= MODE_RECOGNIZE) {
            // Priced modes get the cost appended to whatever status was set above. For example,
            // recognize with a cost of 2 reads "对准物体按快门识别 · 消耗2积分".
            int cost = Config.current().costOf(MODE_KEYS[idx]);
            if (cost > 0) statusView.setText(statusView.getText() + " · 消耗" + cost + "积分");
        }
    }

    // ==================================================
    // 美颜风格轮与强度
    // ==================================================

    private Config.Preset firstPreset(String task) {
        // Returns the first configured preset for a task, or null when the list is empty.
        java.util.List<Config.Preset> ps = Config.current().presetsFor(task);
        return ps.isEmpty() ? null : ps.get(0);
    }

    /**
     * Three outcomes: recognize or a task with no presets hides the carousel; the other server
     * tasks list their presets; photo, video and beauty list the local beauty styles.
     */
    private void refreshStyleBar() {
        if (styleBar == null) return;
        Config cfg = Config.current();
        // 拍照(0)/录像(1)/美颜(3) 显示美颜风格；其他模式显示服务端预设（识万物不显示）
        if (modeIndex != MODE_PHOTO && modeIndex != MODE_VIDEO && modeIndex != MODE_BEAUTY) {
            if (modeIndex >= MODE_RECOGNIZE) {   // 服务端功能：无预设或识万物时隐藏
                String task = MODE_KEYS[modeIndex];
                java.util.List<Config.Preset> presets = cfg.presetsFor(task);
                if (presets.isEmpty() || modeIndex == MODE_RECOGNIZE) { styleBar.setVisibility(View.GONE); return; }
                styleBar.setVisibility(View.VISIBLE);
                java.util.List<StyleCarousel.Item> items = new java.util.ArrayList<>();
                for (Config.Preset p : presets) {
                    items.add(new StyleCarousel.Item(p.key, p.name, p.visualUrl(), Util.color(p.color, 0xFF1B2230), ""));
                }
                // When no preset of this task is chosen yet, the first one becomes the selection,
                // so the carousel always highlights an item and the shutter has a preset to send.
                if (cfg.findPreset(task, selectedPresetKey) == null) {
                    selectedPresetKey = presets.get(0).key;
                    selectedPresetName = presets.get(0).name;
                }
                styleBar.setItems(items, selectedPresetKey);
                // The listener is replaced on every refresh, and it captures the current task, so a
                // selection always reports the task that built this list.
                styleBar.setOnSelect(new StyleCarousel.OnSelect() {
                    @Override public void onSelect(int index, StyleCarousel.Item item) {
                        selectedPresetKey = item.key;
                        selectedPresetName = item.name;
                        selectedPrompt = "";
                        onPresetSelected(task);
                    }
                });
            }
            return;
        }
        // 美颜 / 拍照 / 录像：风格滤镜，本地实时预览（不上传）
        styleBar.setVisibility(View.VISIBLE);
        java.util.List<Config.BeautyStyle> styles = cfg.beautyStyles;
        java.util.List<StyleCarousel.Item> items = new java.util.ArrayList<>();
        // Style swatches reuse the eight colours in turn, so style i gets colors[i % 8] and the
        // ninth style shares the first colour.
        int[] colors = {0xFF8E7CFF, 0xFF7FD8FF, 0xFFFF9EC7, 0xFFB8C2D6,
                0xFF9FD8FF, 0xFFC8A27A, 0xFFFFC48A, 0xFF8FA89A};
        for (int i = 0; i < styles.size(); i++) {
            Config.BeautyStyle s = styles.get(i);
            items.add(new StyleCarousel.Item(s.key, s.name, colors[i % colors.length], ""));
        }
        styleBar.setItems(items, currentStyleKey);
        styleBar.setOnSelect(new StyleCarousel.OnSelect() {
            @Override public void onSelect(int index, StyleCarousel.Item item) {
                currentStyleKey = item.key;
                currentStyle = Config.current().beautyStyle(currentStyleKey);
                // The chosen style key is saved to Session so the next onCreate restores it.
                Session.setLastBeautyStyle(currentStyleKey);
                applyBeautyFromStyle();
            }
        });
    }

    /** 服务端功能预设选中：写提示 + 实时预览时重启（直接拍摄由 shutter 处理） */
    private void onPresetSelected(String task) {
        // Background restarts the running session with the new preset. If none is running and AI
        // is not configured, it starts local matting. Other tasks restart only a session that is
        // already running.
        if (task.equals("background")) {
            // 换背景：实时预览开着则重启；演示模式走本地抠像
            if (realtimeOn) startRealtimeForCurrent();
            else if (!Config.current().aiReady) startLocalRealtime();
        } else {
            if (realtimeOn) startRealtimeForCurrent();   // 服务端：重启实时进新预设
        }
        statusView.setText("已选 " + selectedPresetName + " · 按快门生成");
    }

    private void applyBeautyFromStyle() {
        // Resolves the style again if it was never loaded, so fromStyle always gets the object
        // that matches currentStyleKey.
        if (currentStyle == null) currentStyle = Config.current().beautyStyle(currentStyleKey);
        // 风格 + 全局强度合成写入 beautyParams
        beautyParams.set(BeautyShader.Params.fromStyle(currentStyle, beautyIntensity));
        if (glView != null) glView.setBeautyParams(beautyParams);
    }

    // ==================================================
    // 快门动作：拍照 / 开始-停止录像
    // ==================================================

    private void onShutterPressed() {
        // Any recording, even one still starting, is stopped first. Video mode then starts a
        // recording, and every other mode takes a photo, which onPhotoReady later handles by mode.
        if (recording || recordStarting) {
            stopRecording();
            return;
        }
        if (modeIndex == MODE_VIDEO) {
            startRecording();
            return;
        }
        if (!cameraReady) {
            App.toast("相机尚未就绪，请稍候");
            return;
        }
        // 拍照后在 onPhotoReady 中按模式分发
        takePhotoWithTimer();
    }

    private void takePhotoWithTimer() {
        // A press during a running countdown is ignored. With no timer set the photo is taken at
        // once. Otherwise the countdown view is shown and ticks down once per second.
        if (countdownActive) return;
        if (timerSeconds <= 0) {
            doTakePhoto();
            return;
        }
        countdownActive = true;
        countdownView.setVisibility(View.VISIBLE);
        countdown(timerSeconds);
    }

    /**
     * Each tick shows the number and posts the next one after 1000 ms. A 3-second timer shows 3, 2
     * and 1, then hides the view and shoots about 3 s after the start.
     */
    private void countdown(final int remain) {
        if (remain <= 0) {
            countdownView.setVisibility(View.GONE);
            countdownActive = false;
            doTakePhoto();
            return;
        }
        countdownView.setText(String.valueOf(remain));
        countdownView.setScaleX(1.3f);
        countdownView.setScaleY(1.3f);
        countdownView.animate().scaleX(1f).scaleY(1f).setDuration(220).start();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                countdown(remain - 1);
            }
        }, 1000);
    }

    private void doTakePhoto() {
        // The shutter stays busy until onPhoto arrives from the controller.
        if (shutter != null) shutter.setBusy(true);
        statusView.setText("拍摄中…");
        if (camera != null) camera.takePhoto();
    }

    // 开始录像：有滤镜时走 GlVideoRecorder（滤镜写入 MP4），否则用 MediaRecorder
    private void startRecording() {
        if (recording || recordStarting) return;
        if (!cameraReady) {
            App.toast("相机尚未就绪，请稍候");
            return;
        }
        // Realtime preview is stopped before the recorder takes over the camera output.
        stopRealtime(true);
        recordStarting = true;
        recordFile = new File(movieDir(), "VID_" + Util.nowStamp() + ".mp4");
        boolean hasAudio = CameraController2.hasAudioPermission(this);
        // Filter recording is used only when the params change the image and FilterRenderer is
        // available. Otherwise the camera's MediaRecorder writes the raw preview stream.
        useFilterRecording = !beautyParams.isIdentity() && FilterRenderer.available();
        shutter.setBusy(true);
        if (useFilterRecording) {
            // Frame size comes from onCameraOpened with a floor of 2. Rotation falls back to 90 if
            // there is no camera, and the provider always returns the shared beautyParams, so
            // slider changes during recording reach the encoder.
            glRecorder = new GlVideoRecorder(recordFile, Math.max(2, previewW), Math.max(2, previewH), hasAudio,
                    camera == null ? 90 : camera.getDisplayRotationDegrees(),
                    new GlVideoRecorder.ParamsProvider() {
                        @Override public BeautyShader.Params currentParams() { return beautyParams; }
                    }, glRecorderListener);
            // Filter path sequence: prepare → onPrepared → camera.startEncoderSession →
            // onRecordSessionReady(false) → glRecorder.start → onStarted.
            glRecorder.prepare();
        } else if (camera != null) {
            // MediaRecorder path sequence: onRecordSessionReady(true) → startMediaRecorderNow →
            // onMediaRecorderStarted.
            camera.startMediaRecorder(recordFile, hasAudio);
        }
        statusView.setText(useFilterRecording ? "正在启动滤镜录像…" : "正在启动录像…");
    }

    private boolean useFilterRecording = false;
    private GlVideoRecorder glRecorder;

    /**
     * Each callback hops to the main thread through App.ui before it touches views or the
     * recording flags.
     */
    private final GlVideoRecorder.Listener glRecorderListener = new GlVideoRecorder.Listener() {
        @Override public void onPrepared() {
            // A recorder that was released before preparation finished is ignored, so no encoder
            // session starts for it.
            if (glRecorder == null) return;
            App.ui(() -> {
                if (camera != null) camera.startEncoderSession(glRecorder.getCameraSurface());
            });
        }
        @Override public void onStarted() {
            App.ui(() -> {
                recording = true;
                recordStarting = false;
                shutter.setBusy(false);
                shutter.setRecording(true);
                statusView.setText("REC 录制中… 点击快门结束");
            });
        }
        // The recorder is released after the file is handed to saveVideo. An empty or missing file
        // only produces a toast.
        @Override public void onStopped(File file, boolean nonEmpty) {
            App.ui(() -> {
                recording = false;
                recordStarting = false;
                shutter.setRecording(false);
                shutter.setBusy(false);
                statusView.setText("录像已结束");
                if (nonEmpty && file != null && file.exists()) saveVideo(file);
                else App.toast("滤镜录像保存失败");
                if (glRecorder != null) { glRecorder.release(); glRecorder = null; }
            });
        }
        // Fallback on error: release the filter recorder, restart the camera, disable filter
        // recording, then start MediaRecorder with a new file after 900 ms, but only if the camera
        // has reopened by then.
        @Override public void onError(String msg) {
            App.ui(() -> {
                App.toast((msg == null ? "滤镜录像不可用" : msg) + "，已回退普通录像");
                recording = false;
                recordStarting = false;
                shutter.setBusy(false);
                shutter.setRecording(false);
                if (glRecorder != null) { glRecorder.release(); glRecorder = null; }
                // 回退普通录像：重启相机，延迟后再开 MediaRecorder
                if (camera != null) { camera.stop(); camera.start(frontCamera); }
                useFilterRecording = false;
                mainHandler.postDelayed(() -> {
                    if (cameraReady) {
                        recordFile = new File(movieDir(), "VID_" + Util.nowStamp() + ".mp4");
                        recordStarting = true;
                        shutter.setBusy(true);
                        camera.startMediaRecorder(recordFile, CameraController2.hasAudioPermission(MainActivity.this));
                    }
                }, 900);
            });
        }
    };

    /**
     * Uses the app's external movies directory, or a "movies" folder in the cache directory when
     * external storage is unavailable, and creates it if needed.
     */
    private File movieDir() {
        File movies = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (movies == null) movies = new File(getCacheDir(), "movies");
        if (!movies.exists()) movies.mkdirs();
        return movies;
    }

    /**
     * Does nothing when idle. recording is cleared right away, but the shutter stays busy until a
     * stopped callback arrives. The filter path ends the camera's encoder session before stopping
     * the encoder.
     */
    private void stopRecording() {
        if (!recording && !recordStarting) return;
        recordStarting = false;
        shutter.setBusy(true);
        statusView.setText("正在保存录像…");
        if (useFilterRecording && glRecorder != null) {
            if (camera != null) camera.stopEncoderSession();
            glRecorder.stop();
        } else if (camera != null) {
            camera.stopMediaRecorder();
        }
        recording = false;
        shutter.setRecording(false);
    }

    /**
     * The copy into the gallery runs on the IO thread, and the toast and thumbnail update run on
     * the UI thread. Videos only set a placeholder colour, not a frame thumbnail.
     */
    private void saveVideo(final File file) {
        App.io(new Runnable() {
            @Override public void run() {
                final String uri = ImageUtil.saveVideoToGallery(file);
                App.ui(new Runnable() {
                    @Override public void run() {
                        if (uri != null) {
                            App.toast("录像已保存到相册");
                            refreshGalleryThumbFromVideo();
                        } else {
                            App.toast("录像保存失败");
                        }
                    }
                });
            }
        });
    }

    // ==================================================
    // CameraController2.Callback
    // ==================================================

    @Override
    public void onCameraOpened(boolean front, int previewW, int previewH, int sensorOrientation) {
        cameraStarting = false;
        cameraReady = true;
        frontCamera = front;
        // Preview size gets a floor of 2, so the GL geometry and the recorder size are never zero.
        this.previewW = Math.max(2, previewW);
        this.previewH = Math.max(2, previewH);
        flashMode = camera != null ? camera.getFlashMode() : 0;
        maxZoom = camera == null ? 1f : camera.getMaxZoom();
        if (glView != null) {
            int rot = camera == null ? 90 : camera.getDisplayRotationDegrees();
            // The GL view gets rotation, mirroring and size together with the current params, so a
            // switched or reopened camera keeps the selected style.
            glView.setPreviewGeometry(rot, front, this.previewW, this.previewH);
            glView.setBeautyParams(beautyParams);
        }
        updateFlashButton();
        hideDeniedOverlay();
        if (statusView != null) statusView.setText(front ? "前置摄像头" : "后置摄像头");
    }

    @Override
    public void onCameraClosed() {
        cameraReady = false;
        cameraStarting = false;
    }

    @Override
    public void onCameraError(String code, String message) {
        cameraStarting = false;
        cameraReady = false;
        // These codes end any recording or capture in progress, so the shutter is not left busy or
        // showing a recording.
        if ("record_failed".equals(code) || "capture_failed".equals(code) || "not_ready".equals(code)) {
            recording = false;
            recordStarting = false;
            if (shutter != null) {
                shutter.setRecording(false);
                shutter.setBusy(false);
            }
        }
        if (statusView != null) statusView.setText(message);
        // A permission error shows the overlay and stops retrying. Any other error schedules
        // startCamera after 1.2 s, and since each failed attempt reports again, retries continue
        // until the camera opens, the activity finishes or permission is lost.
        if ("permission".equals(code)) {
            permissionDenied = true;
            showDeniedOverlay();
        } else {
            App.toast(message);
            // 非权限错误：1.2s 后再试一次启动相机
            mainHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    if (!isFinishing() && !cameraReady
                            && CameraController2.hasCameraPermission(MainActivity.this)) {
                        startCamera();
                    }
                }
            }, 1200);
        }
    }

    @Override
    public void onPhoto(final byte[] jpeg, final int orientation) {
        // Decoding and filtering happen on the IO thread. The unfiltered bitmap is recycled only
        // when render returned a new bitmap, so the image continues even if filtering fails.
        if (shutter != null) shutter.setBusy(false);
        statusView.setText("正在处理照片…");
        App.io(new Runnable() {
            @Override public void run() {
                Bitmap bmp = null;
                try { bmp = ImageUtil.decodeJpegCaptured(jpeg, orientation); } catch (Throwable ignored) {}
                if (bmp == null) {
                    App.ui(new Runnable() {
                        @Override public void run() {
                            statusView.setText("照片处理失败");
                            App.toast("照片处理失败，请重试");
                        }
                    });
                    return;
                }
                if (!beautyParams.isIdentity()) {
                    Bitmap out = FilterRenderer.render(bmp, beautyParams, null, null);
                    if (out != null) { Util.recycleBitmap(bmp); bmp = out; }
                }
                final Bitmap finalBmp = bmp;
                App.ui(new Runnable() {
                    @Override public void run() {
                        onPhotoReady(finalBmp);
                    }
                });
            }
        });
    }

    /** 拍完按模式分发：识物 / 进编辑器 / 存相册 */
    private void onPhotoReady(Bitmap bmp) {
        // Recognize caches and identifies the photo. Indices from MODE_BACKGROUND up cache it and
        // open the editor. Photo, video and beauty save it to the gallery.
        if (bmp == null) return;
        // 识万物：缓存原图后识别
        if (modeIndex == MODE_RECOGNIZE) {
            saveCacheAndRecognize(bmp);
            return;
        }
        // 服务端功能：缓存原图后进编辑器生成
        if (modeIndex >= MODE_BACKGROUND) {
            saveCacheAndEdit(bmp);
            return;
        }
        // 拍照 / 录像 / 美颜：保存相册 + 更新缩略图
        savePhotoToGallery(bmp, false);
    }

    // 缓存原图+生成缩略图（识别用）
    private void saveCacheAndRecognize(final Bitmap bmp) {
        // The original is cached at quality 92 and a copy scaled to a 300 px edge at 85. The copy
        // is made before the original is recycled.
        App.io(new Runnable() {
            @Override public void run() {
                String origPath = Util.saveCacheBitmap(bmp, "capture_" + Util.nowStamp(), 92);
                Bitmap th = Util.scaleToMaxEdge(ImageUtil.copyOf(bmp), 300);
                Util.recycleBitmap(bmp);
                String thumbPath = (th == null) ? null : Util.saveCacheBitmap(th, "thumb_" + Util.nowStamp(), 85);
                Util.recycleBitmap(th);
                App.ui(new Runnable() {
                    @Override public void run() {
                        // The gallery thumbnail updates even when the original failed to save.
                        // Recognition runs only when the original path exists.
                        if (thumbPath != null) { Session.setGalleryThumbPath(thumbPath); refreshGalleryThumb(); }
                        if (origPath == null) { App.toast("照片保存失败"); return; }
                        lastCapturePath = origPath;
                        doRecognizePhoto(origPath);
                    }
                });
            }
        });
    }

    /** 拍完直接进编辑器（服务端功能） */
    private void saveCacheAndEdit(final Bitmap bmp) {
        App.io(new Runnable() {
            @Override public void run() {
                String origPath = Util.saveCacheBitmap(bmp, "capture_" + Util.nowStamp(), 92);
                Bitmap th = Util.scaleToMaxEdge(ImageUtil.copyOf(bmp), 300);
                Util.recycleBitmap(bmp);
                String thumbPath = (th == null) ? null : Util.saveCacheBitmap(th, "thumb_" + Util.nowStamp(), 85);
                Util.recycleBitmap(th);
                App.ui(new Runnable() {
                    @Override public void run() {
                        if (thumbPath != null) { Session.setGalleryThumbPath(thumbPath); refreshGalleryThumb(); }
                        if (origPath == null) { App.toast("照片保存失败"); return; }
                        openEditor(origPath, MODE_KEYS[modeIndex], true);
                    }
                });
            }
        });
    }

    /** 进入编辑器 */
    private void openEditor(String imagePath, String task, boolean autoGenerate) {
        // The editor gets the cached image path, the task key, auto_generate and the chosen preset
        // and spoken prompt, so it can start generation without another tap.
        try {
            Intent it = new Intent(this, EditorActivity.class);
            it.putExtra("image_path", imagePath);
            it.putExtra("task", task);
            it.putExtra("auto_generate", autoGenerate);
            it.putExtra("preset_key", selectedPresetKey);
            it.putExtra("prompt", selectedPrompt);
            startActivity(it);
        } catch (Throwable e) { App.toast("打开编辑器失败"); }
    }

    /** 拍完直接保存到系统相册（按设置加水印），并刷新缩略图 */
    private void savePhotoToGallery(final Bitmap bmp, final boolean showPreview) {
        // With the watermark on, the gallery copy and the thumbnail both come from the watermarked
        // bitmap. With it off, the bitmap is copied first and the incoming one recycled.
        App.io(new Runnable() {
            @Override public void run() {
                Bitmap toSave;
                if (watermarkOn) {
                    toSave = ImageUtil.addWatermark(bmp, Config.current().appName());
                } else {
                    toSave = ImageUtil.copyOf(bmp);
                    Util.recycleBitmap(bmp);
                }
                Bitmap thumb = Util.scaleToMaxEdge(ImageUtil.copyOf(toSave), 300);
                // Files are named with a "WN_" prefix and a timestamp. A null URI means the save
                // failed, which is reported as a storage problem.
                String uri = ImageUtil.saveToGallery(MainActivity.this, toSave, "WN_" + Util.nowStamp());
                Util.recycleBitmap(toSave);
                String thumbPath = (thumb == null) ? null : Util.saveCacheBitmap(thumb, "thumb_" + Util.nowStamp(), 85);
                Util.recycleBitmap(thumb);
                App.ui(new Runnable() {
                    @Override public void run() {
                        if (thumbPath != null) { Session.setGalleryThumbPath(thumbPath); refreshGalleryThumb(); }
                        statusView.setText("照片已保存");
                        if (uri != null) App.toast("已保存到相册");
                        else App.toast("保存失败，请检查存储权限");
                    }
                });
            }
        });
    }

    // ---------------- 底部相册入口缩略图 ----------------

    private Bitmap lastThumbBitmap;   // 跟踪上一张缩略图以便回收

    /**
     * The previous thumbnail is recycled only after the new one is set on the view. If decoding
     * fails the old image stays, and an empty path shows the placeholder colour.
     */
    private void refreshGalleryThumb() {
        if (galleryThumb == null) return;
        String p = Session.galleryThumbPath();
        if (TextUtils.isEmpty(p)) {
            galleryThumb.setBitmap(null);
            galleryThumb.setPlaceholderColor(0xFF1B2230);
            return;
        }
        Bitmap b = Util.decodeFile(p, 300);
        if (b != null) {
            Bitmap prev = lastThumbBitmap;
            lastThumbBitmap = b;
            galleryThumb.setBitmap(b);
            if (prev != null && prev != b) Util.recycleBitmap(prev);
        }
    }

    private void refreshGalleryThumbFromVideo() {
        // 视频不生成缩略图，改用纯色占位
        if (galleryThumb == null) return;
        galleryThumb.setBitmap(null);
        galleryThumb.setPlaceholderColor(0xFF2C3E50);
    }

    /**
     * checkPoints returns a message when the balance is too low, which opens the top-up dialog
     * without a request. The photo is decoded to at most 1600 px, sent as JPEG quality 82, and
     * tagged with a new uuid request id.
     */
    private void doRecognizePhoto(String p) {
        String gu = AiService.checkPoints("recognize");
        if (gu != null) { showPointsDialog(gu); return; }
        loading = LoadingDialog.show(this, "AI 正在识物…");
        final String reqId = Util.uuid();
        App.io(new Runnable() {
            @Override public void run() {
                Bitmap bmp = ImageUtil.decodeFileOriented(p, 1600);
                String b64 = Util.bitmapToBase64Jpeg(bmp, 1600, 82);
                Util.recycleBitmap(bmp);
                final AiResult<AiResult.RecognizeData> r = AiService.recognize(b64, "", reqId);
                App.ui(new Runnable() {
                    @Override public void run() {
                        LoadingDialog.dismissSafe(loading);
                        loading = null;
                        // Success opens the popup. A missing AI configuration, too few points and
                        // any other error each get their own message.
                        if (r.ok && r.data != null) { showRecognizePopup(r); return; }
                        if (r.isAiNotConfigured()) App.toast("演示模式：管理员未配置 AI 服务");
                        else if (r.isPointsNotEnough()) showPointsDialog(r.errorText());
                        else App.toast(r.errorText());
                    }
                });
            }
        });
    }

    /**
     * One PopupView is reused, but its listener is replaced each time so the actions use the
     * latest capture path. Recognition and questions both open it here, so its actions work
     * whichever path creates it.
     */
    private void ensurePopup() {
        if (popup == null) popup = new PopupView(this);
        popup.setListener(new PopupView.Listener() {
            @Override public void onSpeak(String text) { if (voice != null) voice.speak(text); }
            @Override public void onSave() {
                if (TextUtils.isEmpty(lastCapturePath)) { App.toast("原图已过期，请重新拍摄"); return; }
                final LoadingDialog ld = LoadingDialog.show(MainActivity.this, "正在保存到相册…");
                App.io(new Runnable() {
                    @Override public void run() {
                        final String uri = ImageUtil.saveImageFileToGallery(lastCapturePath);
                        App.ui(new Runnable() {
                            @Override public void run() {
                                LoadingDialog.dismissSafe(ld);
                                App.toast(uri == null ? "保存失败" : "已保存到相册");
                            }
                        });
                    }
                });
            }
            @Override public void onAskAi(String question) { askQuestion(question); }
            // Retry presses the shutter again, so in recognize mode it takes and identifies a new
            // photo.
            @Override public void onRetry() { onShutterPressed(); }
            @Override public void onClosed() {}
        });
    }

    private void showRecognizePopup(AiResult<AiResult.RecognizeData> r) {
        ensurePopup();
        popup.showRecognize(r.data, r.demo);
        if (voice != null && r.data != null) {
            // speakText is read aloud if present. Otherwise the popup title and body are joined
            // with "。".
            voice.speak(TextUtils.isEmpty(r.data.speakText)
                    ? r.data.popup.title + "。" + r.data.popup.body
                    : r.data.speakText);
        }
    }

    /**
     * Blank questions are ignored. The answer opens the popup and is spoken, while a missing AI
     * configuration or a failure shows a toast.
     */
    private void askQuestion(String question) {
        if (TextUtils.isEmpty(question)) return;
        final LoadingDialog ld = LoadingDialog.show(this, "AI 正在思考…");
        App.io(new Runnable() {
            @Override public void run() {
                final AiResult<AiResult.VoiceData> r = AiService.voice(question, "camera");
                App.ui(new Runnable() {
                    @Override public void run() {
                        LoadingDialog.dismissSafe(ld);
                        if (r.ok && r.data != null && !TextUtils.isEmpty(r.data.reply)) {
                            ensurePopup();
                            popup.showAsk(question, r.data.reply);
                            if (voice != null) voice.speak(r.data.reply);
                        } else if (r.isAiNotConfigured()) {
                            App.toast("演示模式：管理员未配置 AI 服务");
                        } else {
                            App.toast(r.errorText());
                        }
                    }
                });
            }
        });
    }

    // ==================================================
    // 实时预览（服务端低帧 / 本地合成 fallback）
    // ==================================================

    private void refreshRealtimeChip() {
        if (realtimeChip == null) return;
        Theme.setChipState(realtimeChip, realtimeOn);
        realtimeChip.setText(realtimeOn ? "已开启" : "开启");
        boolean show = (modeIndex == MODE_BACKGROUND || modeIndex == MODE_PERSON
                || modeIndex == MODE_CLOTH || modeIndex == MODE_PRODUCT);
        realtimeRow.setVisibility(show ? View.VISIBLE : View.GONE);
        // Modes without the realtime row force the flag off. selectMode has already stopped any
        // session before this runs.
        if (!show) realtimeOn = false;
    }

    /**
     * A running session is stopped. Modes below background are refused. Background without AI uses
     * local matting, other demo tasks are refused, and otherwise a server session starts.
     */
    private void toggleRealtime() {
        if (realtimeOn) { stopRealtime(true); return; }
        if (modeIndex < MODE_BACKGROUND) { App.toast("当前模式不支持实时预览"); return; }
        // 换背景：演示模式走本地抠像；有配置走云端
        if (!Config.current().aiReady && modeIndex == MODE_BACKGROUND) { startLocalRealtime(); return; }
        if (!Config.current().aiReady) {
            App.toast("演示模式：需管理员配置 AI 后才能实时预览");
            return;
        }
        startRealtimeForCurrent();
    }

    private void startRealtimeForCurrent() {
        // Stopping first keeps only one session alive. modeForTask decides between server and
        // "local"; local sessions get the gradient background before start so the first mask has
        // something to composite over.
        stopRealtime(false);
        if (modeIndex < MODE_BACKGROUND) return;
        String task = MODE_KEYS[modeIndex];
        String mode = RealtimeSession.modeForTask(task, Config.current().aiReady);
        int[] cols = RealtimeSession.demoColors(presetColor(task));
        realtimeSession = new RealtimeSession(glView, task,
                selectedPresetKey, selectedPresetName, mode, cols[0], cols[1], realtimeListener);
        localRealtime = "local".equals(mode);
        if (localRealtime) applyLocalBackgroundPreview();
        realtimeSession.start();
        statusView.setText("实时预览启动中…");
    }

    /**
     * Colour of the selected preset for the task, or a fixed dark colour string when the key does
     * not match a configured preset.
     */
    private String presetColor(String task) {
        Config.Preset preset = Config.current().findPreset(task, selectedPresetKey);
        return preset == null ? "#1B1F2A" : preset.color;
    }

    /**
     * Always runs the "background" task with mode "local", whatever modeIndex is, and defaults to
     * the first background preset if no background preset is chosen.
     */
    private void startLocalRealtime() {
        stopRealtime(false);
        if (Config.current().findPreset("background", selectedPresetKey) == null) {
            Config.Preset p = Config.current().presetsFor("background").isEmpty()
                    ? null : Config.current().presetsFor("background").get(0);
            if (p != null) { selectedPresetKey = p.key; selectedPresetName = p.name; }
        }
        int[] cols = RealtimeSession.demoColors(presetColor("background"));
        realtimeSession = new RealtimeSession(glView, "background",
                selectedPresetKey, selectedPresetName, "local",
                cols[0], cols[1], realtimeListener);
        localRealtime = true;
        applyLocalBackgroundPreview();
        realtimeSession.start();
        statusView.setText("本地实时抠像：纯色/简单背景效果最佳");
    }

    /**
     * Falls back to the screen size when the GL view has not been laid out. It builds a two-colour
     * gradient from the preset colour and sets it as the GL background.
     */
    private void applyLocalBackgroundPreview() {
        try {
            int w = glView.getWidth(), h = glView.getHeight();
            if (w <= 0 || h <= 0) { w = App.screenWidth(); h = App.screenHeight(); }
            int[] cols = RealtimeSession.demoColors(presetColor("background"));
            Bitmap bg = BackgroundComposer.gradientBackground(w, h, cols[0], cols[1]);
            if (bg != null) {
                Util.recycleBitmap(liveBgBitmap);
                liveBgBitmap = null;
                glView.setBackgroundBitmap(bg, true);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The session field is cleared before stopping, so callbacks that arrive during stop see no
     * session. stop() is called only if the session had started, release() always. keepStatus true
     * writes the stopped message, and false leaves the text to the caller.
     */
    private void stopRealtime(boolean keepStatus) {
        RealtimeSession session = realtimeSession;
        realtimeSession = null;
        boolean wasOn = realtimeOn;
        realtimeOn = false;
        localRealtime = false;
        if (session != null) {
            if (wasOn) { try { session.stop(); } catch (Throwable ignored) {} }
            try { session.release(); } catch (Throwable ignored) {}
        }
        if (realtimeOverlay != null) { realtimeOverlay.setVisibility(View.GONE); realtimeOverlay.setImageBitmap(null); }
        if (glView != null) glView.clearBackground();
        if (realtimeChip != null) {
            Theme.setChipState(realtimeChip, false);
            realtimeChip.setText("开启");
        }
        if (keepStatus) statusView.setText("已停止实时预览");
    }

    /**
     * The session reports through these callbacks. realtimeOn and the chip follow onStarted,
     * onStopped and onError, not the start request.
     */
    private final RealtimeSession.Listener realtimeListener = new RealtimeSession.Listener() {
        @Override public void onStarted(boolean local, int intervalMs) {
            realtimeOn = true;
            localRealtime = local;
            if (realtimeChip != null) {
                Theme.setChipState(realtimeChip, true);
                realtimeChip.setText("已开启");
            }
            statusView.setText(local
                    ? "本地实时抠像中"
                    : "云端实时预览中");
        }
        @Override public void onResultFrame(Bitmap frame) {
            if (realtimeOverlay == null || frame == null) return;
            realtimeOverlay.setImageBitmap(frame);
            realtimeOverlay.setVisibility(View.VISIBLE);
        }
        @Override public void onLocalMask(Bitmap mask) {
            if (glView == null || mask == null) return;
            glView.setMaskBitmap(mask, true);
        }
        // Resets the chip, overlay and GL background. The frame count and points spent are shown
        // only when at least one frame was produced.
        @Override public void onStopped(int frames, int spent, int intervalMs) {
            realtimeOn = false;
            if (realtimeChip != null) {
                Theme.setChipState(realtimeChip, false);
                realtimeChip.setText("开启");
            }
            if (realtimeOverlay != null) { realtimeOverlay.setVisibility(View.GONE); realtimeOverlay.setImageBitmap(null); }
            if (glView != null) glView.clearBackground();
            if (frames > 0) App.toast("实时预览结束：共 " + frames + " 帧，消耗 " + spent + " 积分");
            if (statusView != null) statusView.setText("实时预览已停止");
        }
        // After resetting the views, stopRealtime(false) releases the failed session and clears
        // the field, so a later toggle creates a new one.
        @Override public void onError(String code, String msg) {
            realtimeOn = false;
            if (realtimeChip != null) {
                Theme.setChipState(realtimeChip, false);
                realtimeChip.setText("开启");
            }
            if (realtimeOverlay != null) realtimeOverlay.setVisibility(View.GONE);
            if (glView != null) glView.clearBackground();
            App.toast(msg == null || msg.length() == 0 ? "实时预览失败" : msg);
            stopRealtime(false);
        }
    };

    /**
     * Camera preview size from onCameraOpened, each at least 2. It sets the filter recorder's
     * frame size.
     */
    private int previewW, previewH;

    // ==================================================
    // 语音指令
    // ==================================================

    private void startVoice() {
        // Without microphone permission, both permissions are requested under the same request
        // code, so a grant also reaches the camera start in onRequestPermissionsResult.
        if (!CameraController2.hasAudioPermission(this)) {
            requestPermissions(new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA
            }, REQ_PERMISSIONS);
            App.toast("请允许麦克风权限后使用语音指令");
            return;
        }
        if (voice != null) voice.startListening();
    }

    private void stopVoice() {
        if (voice != null) voice.stopListening();
    }

    @Override
    public void onListeningStarted(boolean timeoutMode) {
        if (voiceHint != null) {
            voiceHint.setVisibility(View.VISIBLE);
            voiceHintText.setText(timeoutMode ? "录音中（3 秒后识别）…" : "正在聆听…");
        }
    }

    @Override
    public void onVolume(float rmsNorm) {
        if (voiceHint != null && voiceHint.isShown()) {
            // The card scales with input level between 0.9 and 1.15. For example, an rms of 0.4
            // gives 0.9 + 0.25 × 0.4 = 1.0.
            float s = 0.9f + 0.25f * Util.clamp(rmsNorm, 0f, 1f);
            voiceHint.setScaleX(s);
            voiceHint.setScaleY(s);
        }
    }

    @Override
    public void onText(String text, boolean finalResult) {
        // The hint hides on any result. Empty text is ignored, and other text is echoed in the
        // bubble before IntentRouter acts on it.
        hideVoiceHint();
        if (TextUtils.isEmpty(text)) return;
        showBubble("识别到：" + text);
        if (router != null) router.handle(text);
    }

    @Override
    public void onError(String message) {
        hideVoiceHint();
        if (!TextUtils.isEmpty(message)) showBubble(message);
    }

    @Override
    public void onFinished() {
        hideVoiceHint();
    }

    private void hideVoiceHint() {
        if (voiceHint != null) {
            voiceHint.setVisibility(View.GONE);
            voiceHint.setScaleX(1f);
            voiceHint.setScaleY(1f);
        }
    }

    private void showBubble(String msg) {
        if (bubbleView == null) return;
        bubbleText.setText(msg);
        bubbleView.setVisibility(View.VISIBLE);
        bubbleView.setAlpha(1f);
        // The pending hide is removed before posting a new one, so each message gets a full 2200
        // ms on screen.
        mainHandler.removeCallbacks(bubbleHide);
        mainHandler.postDelayed(bubbleHide, 2200);
    }

    private final Runnable bubbleHide = new Runnable() {
        @Override
        public void run() {
            if (bubbleView != null) {
                // Fades out over 300 ms, then sets GONE and restores alpha, so the next showBubble
                // starts fully opaque.
                bubbleView.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (bubbleView != null) {
                            bubbleView.setVisibility(View.GONE);
                            bubbleView.setAlpha(1f);
                        }
                    }
                }).start();
            }
        }
    };

    // ==================================================
    // IntentRouter.Host
    // ==================================================

    @Override
    public void onModeRequested(String mode) {
        // Unknown or empty mode keys give -1 and are ignored.
        int idx = modeIndexOf(mode);
        if (idx >= 0) selectMode(idx, true);
    }

    private int modeIndexOf(String mode) {
        if (TextUtils.isEmpty(mode)) return -1;
        for (int i = 0; i < MODE_KEYS.length; i++) {
            if (MODE_KEYS[i].equals(mode)) return i;
        }
        return -1;
    }

    @Override
    public void onBeautyRequested(String styleId, String styleName) {
        // The mode is switched first, then the style is replaced and saved. refreshStyleBar then
        // highlights the new key, which selectMode may already have drawn with the old one.
        selectMode(MODE_BEAUTY, true);
        currentStyleKey = styleId;
        currentStyle = Config.current().beautyStyle(currentStyleKey);
        Session.setLastBeautyStyle(currentStyleKey);
        applyBeautyFromStyle();
        refreshStyleBar();
        showBubble("已切换美颜：" + styleName);
    }

    @Override
    public void onPresetRequested(String task, String presetKey, String presetName, String fallback) {
        // The task's mode is selected first, then non-empty key and name values replace the
        // selection; the fallback names it only when no name came. Background then restarts a running server session when AI is configured, and
        // otherwise starts local matting.
        int idx = modeIndexOf(task);
        if (idx >= 0) selectMode(idx, true);
        if (!TextUtils.isEmpty(presetKey)) selectedPresetKey = presetKey;
        if (!TextUtils.isEmpty(presetName)) selectedPresetName = presetName;
        else if (!TextUtils.isEmpty(fallback)) selectedPresetName = fallback;
        selectedPrompt = fallback == null ? "" : fallback;
        refreshStyleBar();
        if ("background".equals(task)) {
            // 换背景：有配置且实时预览开着则重启云端，否则本地抠像
            if (Config.current().aiReady && realtimeOn) startRealtimeForCurrent();
            else startLocalRealtime();
        }
        // The bubble shows the selected name, or the fallback, or the generic word for preset when
        // both are empty.
        String shown;
        if (TextUtils.isEmpty(selectedPresetName)) {
            shown = TextUtils.isEmpty(fallback) ? "预设" : fallback;
        } else {
            shown = selectedPresetName;
        }
        showBubble("已选择：" + shown);
    }

    @Override
    public void onShutterRequested() {
        onShutterPressed();
    }

    @Override
    public void onToggleRecordRequested() {
        // Toggles recording. Starting switches to video mode first, so the shutter and status show
        // recording mode.
        if (recording || recordStarting) stopRecording();
        else {
            selectMode(MODE_VIDEO, true);
            startRecording();
        }
    }

    @Override
    public void onSwitchCameraRequested() {
        switchCamera();
    }

    @Override
    public void onFlashRequested(boolean on) {
        // Voice commands choose only on (2) or off (0), after checking the device has a flash.
        if (!CameraController2.hasFlashAvailable(this)) {
            App.toast("当前设备不支持闪光灯");
            return;
        }
        setFlashMode(on ? 2 : 0);
    }

    @Override
    public void onZoomRequested(float ratio) {
        setZoom(ratio);
    }

    @Override
    public void onOpenPointsRequested() {
        startActivity(new Intent(this, PointsActivity.class));
    }

    @Override
    public void onOpenMembershipRequested() {
        // 会员入口跳积分中心
        startActivity(new Intent(this, PointsActivity.class));
    }

    @Override
    public void onAskRequested(String question) {
        askQuestion(question);
    }

    @Override
    public void onAskAnswer(String question, String answer) {
        ensurePopup();
        popup.showAsk(question, answer);
        if (voice != null) voice.speak(answer);
    }

    @Override
    public void onExitRequested() {
        finish();
    }

    @Override
    public void onReply(String reply) {
        showBubble(reply);
    }

    // ==================================================
    // 功能动作：换摄像头 / 闪光灯 / 定时 / 变焦
    // ==================================================

    private void switchCamera() {
        // Switching during a recording is refused. Otherwise realtime stops and cameraReady is
        // cleared until onCameraOpened reports the new lens.
        if (recording || recordStarting) {
            App.toast("请先结束录像");
            return;
        }
        if (camera == null) return;
        stopRealtime(false);
        cameraReady = false;
        camera.switchCamera();
        statusView.setText("正在切换摄像头…");
    }

    // 闪光灯循环：0 关闭 → 1 自动 → 2 打开 → 3 常亮 → 0
    private void cycleFlash() {
        // Steps 0 → 1 → 2 → 3 → 0. Any value outside 0..2 also restarts at 0.
        if (camera == null || !CameraController2.hasFlashAvailable(this)) {
            App.toast("当前设备不支持闪光灯");
            return;
        }
        int next;
        if (flashMode == 0) next = 1;
        else if (flashMode == 1) next = 2;
        else if (flashMode == 2) next = 3;
        else next = 0;
        setFlashMode(next);
    }

    private void setFlashMode(int mode) {
        flashMode = mode;
        if (camera != null) camera.setFlash(mode);
        updateFlashButton();
    }

    /**
     * Icon, label and selected state follow flashMode. Values other than 1, 2 and 3 show the off
     * state.
     */
    private void updateFlashButton() {
        if (flashBtn == null) return;
        switch (flashMode) {
            case 1:
                flashBtn.setIcon(2);
                flashBtn.setLabel("自动");
                break;
            case 2:
                flashBtn.setIcon(3);
                flashBtn.setLabel("打开");
                break;
            case 3:
                flashBtn.setIcon(4);
                flashBtn.setLabel("常亮");
                break;
            default:
                flashBtn.setIcon(1);
                flashBtn.setLabel("关闭");
                break;
        }
        flashBtn.setSelected(flashMode != 0);
    }

    /**
     * Cycles 0 → 3 → 10 → 0 seconds, updates the label and confirms the choice with a toast.
     */
    private void cycleTimer() {
        if (timerSeconds == 0) {
            timerSeconds = 3;
            timerBtn.setLabel("3s");
        } else if (timerSeconds == 3) {
            timerSeconds = 10;
            timerBtn.setLabel("10s");
        } else {
            timerSeconds = 0;
            timerBtn.setLabel("定时");
        }
        timerBtn.setSelected(timerSeconds > 0);
        App.toast(timerSeconds == 0 ? "定时拍照已关闭" : ("定时 " + timerSeconds + " 秒"));
    }

    private void setZoom(float z) {
        // Clamped to 1..max(1, maxZoom). With maxZoom 8 a request of 10 becomes 8, and with
        // maxZoom 0.5 the zoom stays 1.
        zoom = Util.clamp(z, 1f, Math.max(1f, maxZoom));
        if (camera != null) camera.setZoom(zoom);
        if (zoomBar != null) zoomBar.setCurrentRatio(zoom);
    }

    @Override
    public void onZoomChanged(float ratio, float maxZoom) {
        this.zoom = ratio;
        this.maxZoom = maxZoom;
        if (zoomBar != null) zoomBar.setCurrentRatio(ratio);
    }

    @Override
    public void onFlashChanged(int mode) {
        flashMode = mode;
        updateFlashButton();
    }

    // ==================================================
    // 录像
    // ==================================================

    @Override
    public void onRecordSessionReady(boolean useMediaRecorder) {
        // The controller signals that the capture session for recording is ready. True starts
        // MediaRecorder, otherwise the prepared filter recorder starts encoding.
        if (useMediaRecorder) {
            if (camera != null) camera.startMediaRecorderNow();
        } else if (glRecorder != null) {
            glRecorder.start();
        }
    }

    @Override
    public void onMediaRecorderStarted() {
        // MediaRecorder is running: the starting phase ends and the shutter switches to its
        // recording look.
        recording = true;
        recordStarting = false;
        shutter.setBusy(false);
        shutter.setRecording(true);
        statusView.setText("REC 录制中… 点击快门结束");
    }

    @Override
    public void onMediaRecorderStopped(File file, boolean nonEmpty) {
        recording = false;
        recordStarting = false;
        shutter.setRecording(false);
        shutter.setBusy(false);
        statusView.setText("录像已结束");
        if (nonEmpty && file != null && file.exists()) {
            saveVideo(file);
        } else {
            App.toast("录像保存失败");
        }
    }

    // ==================================================
    // 积分监听
    // ==================================================

    @Override
    public void onPointsChanged(int balance, boolean fromRecord, String event) {
        // The pill reads Points.get() again instead of using the balance argument, so it always
        // shows the stored value.
        updatePointsPill();
    }

    private void updatePointsPill() {
        if (pointsPill == null) return;
        pointsPill.setText(Points.get() + " 积分");
    }

    private void updateDemoBadge() {
        if (demoBadge == null) return;
        // The badge is shown whenever Config reports AI as not configured. It is rechecked on
        // resume and after a config sync.
        demoBadge.setVisibility(Config.current().aiReady ? View.GONE : View.VISIBLE);
    }

    private void refreshPoints() {
        // Loads the current user on the IO thread and applies it on the UI thread. A failed
        // request or a missing user object leaves the points unchanged and shows no error.
        App.io(new Runnable() {
            @Override public void run() {
                Api.Resp resp = AiService.fetchMe();
                if (resp.ok && resp.body() != null) {
                    JSONObject user = resp.body().optJSONObject("user");
                    if (user != null) {
                        final JSONObject finalUser = user;
                        App.ui(new Runnable() {
                            @Override public void run() { Points.applyUser(finalUser); }
                        });
                    }
                }
            }
        });
    }

    private void showPointsDialog(String message) {
        // A full-screen translucent dialog with its own scrim; its local root hides the activity
        // field of the same name. Cancel only closes it, and the top-up button closes it and opens
        // PointsActivity.
        final Dialog d = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0x99000000);
        LinearLayout box = Theme.column(this);
        box.setBackground(Theme.roundStroke(0xFF151A22, 0xFF232B37, 20, 1));
        box.setPadding(Util.dp(20), Util.dp(18), Util.dp(20), Util.dp(16));
        box.addView(Theme.text(this, "积分不足", 17, 0xFFFFFFFF, true));
        TextView msg = Theme.text(this, message + "\n充值后即可继续使用 AI 功能。",
                13, 0xFF9AA6B8, false);
        msg.setPadding(0, Util.dp(10), 0, Util.dp(14));
        box.addView(msg);
        LinearLayout row = Theme.row(this);
        row.setGravity(Gravity.END);
        TextView cancel = Theme.smallButton(this, "取消", false);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { d.dismiss(); }
        });
        TextView go = Theme.smallButton(this, "去充值", true);
        go.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                d.dismiss();
                startActivity(new Intent(MainActivity.this, PointsActivity.class));
            }
        });
        row.addView(cancel);
        row.addView(Theme.hspace(this, 8));
        row.addView(go);
        box.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams bx = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bx.gravity = Gravity.CENTER;
        bx.setMargins(Util.dp(24), 0, Util.dp(24), 0);
        root.addView(box, bx);
        d.setContentView(root);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // show is wrapped so a window that cannot be shown does not crash the activity.
        try { d.show(); } catch (Throwable ignored) {}
    }

    // 本地实时预览用的背景缓存
    private Bitmap liveBgBitmap;

    // ==================================================
    // 返回键
    // ==================================================

    @Override
    public void onBackPressed() {
        // Back closes the function menu first, then the popup, then stops a recording, then stops
        // realtime. Only after that does it need two presses within 2000 ms to exit.
        if (functionMenu != null && functionMenu.getVisibility() == View.VISIBLE) {
            hideFunctionMenu();
            return;
        }
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            return;
        }
        if (recording || recordStarting) {
            stopRecording();
            return;
        }
        if (realtimeOn) {
            stopRealtime(true);
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastBackPressed < 2000) {
            super.onBackPressed();
        } else {
            lastBackPressed = now;
            App.toast("再按一次退出");
        }
    }
}
