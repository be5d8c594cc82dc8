/*
 * Drives one Camera2 device for preview, stills, digital zoom, tap-to-focus, flash and video.
 * openCameraInternal picks a lens and sizes, wraps the supplied texture in a preview Surface and
 * creates a JPEG ImageReader; stateCallback.onOpened then continues into createPreviewSession.
 * That session keeps a previewBuilder, which requestFocus, setZoom and setFlash later edit and
 * resend (the recordBuilder instead while a recording session runs). Still captures return through the reader's listener, and an in-flight flag keeps them
 * one at a time. Recording replaces the preview-only session with one that also feeds a
 * MediaRecorder or caller encoder surface, and stopping either path rebuilds the preview-only
 * session.
 */
package com.branevel.aicam.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;

import com.branevel.aicam.App;
import com.branevel.aicam.core.Util;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Camera2 拍照 / 预览 / 变焦 / 闪光灯 / 录像 全部浓缩在一个类里。
 *
 * <p>线程模型：camera2 的所有 Session / Request 都在内部 handler 线程上执行；
 * 对外回调统一通过 {@link App#ui(Runnable)} 切回主线程，调用方无需关心线程。
 *
 * <p>生命周期：先 {@link #start(boolean)}；{@link #stop()} 释放设备资源但保留 handler 线程，
 * 之后可再次 {@link #start(boolean)}；{@link #release()} 彻底清场。
 * SurfaceTexture 由外部管理，本类只负责把它塞进预览。
 */
public class CameraController2 {

    private static final String TAG = "WN-Camera";

    /**
     * Flash modes form the contiguous range 0..3, and setFlash bounds its argument to
     * FLASH_OFF..FLASH_TORCH, so the code relies on these values staying in this order.
     */
    public static final int FLASH_OFF = 0;
    public static final int FLASH_AUTO = 1;
    public static final int FLASH_ON = 2;
    public static final int FLASH_TORCH = 3;

    /**
     * Receives every outcome of the controller. Each call is posted through App.ui and checks
     * callback for null first, so a null Callback simply drops events. Errors arrive as a short
     * code string such as no_camera or record_failed plus a human-readable message.
     */
    public interface Callback {
        void onCameraOpened(boolean front, int previewWidth, int previewHeight, int sensorOrientation);
        void onCameraError(String code, String message);
        void onCameraClosed();
        void onPhoto(byte[] data, int orientation);
        void onZoomChanged(float zoom, float maxZoom);
        void onFlashChanged(int flashMode);
        void onMediaRecorderStarted();
        void onMediaRecorderStopped(File file, boolean success);
        /**
         * Receives true when the session targets a prepared MediaRecorder, meaning
         * startMediaRecorderNow should follow, and false for a session built on the caller's own
         * encoder surface.
         */
        void onRecordSessionReady(boolean usingMediaRecorder);
    }

    private final Context context;
    private final Callback callback;

    /**
     * Created lazily by ensureThread and cleared by release; every camera2 callback, listener and
     * request in this class is bound to handler.
     */
    private HandlerThread thread;
    private Handler handler;

    private CameraManager manager;
    private CameraDevice device;
    private CameraCharacteristics characteristics;

    private CameraCaptureSession session;
    /**
     * Kept after the preview session is configured so requestFocus, setZoom and setFlash can
     * modify it and resend it as the repeating request; nulled when the device closes.
     */
    private CaptureRequest.Builder previewBuilder;
    /**
     * Builder for the recording session's repeating request, which targets both the preview
     * surface and the recording surface.
     */
    private CaptureRequest.Builder recordBuilder;
    private Surface previewSurface;
    /**
     * Holds up to two JPEG images; recreated on every open at jpegSize and drained by handleJpeg.
     */
    private ImageReader jpegReader;

    private MediaRecorder mediaRecorder;
    private File recordFile;
    private boolean recordWithAudio;

    private SurfaceTexture previewTexture;
    private String cameraId;
    private boolean front;
    private Size previewSize;
    private Size jpegSize;
    private int sensorOrientation;
    /**
     * Display rotation in degrees (0, 90, 180 or 270), read once in the constructor and used for
     * JPEG and recording orientation, so a later change of display rotation is not picked up.
     */
    private int displayRotation;
    /**
     * Full sensor active array, the base rectangle for both zoom crops and focus regions.
     */
    private Rect activeArray;
    /**
     * Digital zoom factor, reset to 1 on each open and bounded to 1..maxZoom by setZoom.
     */
    private float zoom = 1f;
    private float maxZoom = 1f;
    private int flashMode = FLASH_OFF;
    private boolean hasFlash;
    /**
     * Set when a still capture is submitted and cleared when its JPEG is read or the submission or
     * the capture fails; while set, takePhoto ignores further requests.
     */
    private boolean capturing;
    /**
     * True while the session includes a recording surface; set in the record session's
     * onConfigured and cleared when a preview session is created, recording stops or the device
     * closes.
     */
    private boolean recordSessionActive;
    private boolean encoderSessionRequested;

    public CameraController2(Context context, Callback callback) {
        // Only the application context is kept, so the controller holds no reference to an
        // Activity; the window service is still queried from the context that was passed in.
        this.context = context.getApplicationContext();
        this.callback = callback;
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                // Display.getRotation returns a ROTATION_ index from 0 to 3, so multiplying by 90
                // gives degrees; for example, ROTATION_270 (3) becomes 270. Any failure leaves
                // displayRotation at 0.
                displayRotation = wm.getDefaultDisplay().getRotation() * 90;
            }
        } catch (Throwable ignored) {}
    }

    // 权限查询（静态，便于调用方无实例）
    public static boolean hasCameraPermission(Context ctx) {
        try {
            // Any exception raised while checking is reported as not granted.
            return ctx.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) { return false; }
    }

    public static boolean hasAudioPermission(Context ctx) {
        // Any exception raised while checking is reported as not granted.
        try {
            return ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) { return false; }
    }

    /**
     * Reports whether any camera on the device, front or back, has a flash unit; an empty camera
     * list or any error yields false.
     */
    public static boolean hasFlashAvailable(Context ctx) {
        try {
            CameraManager m = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            if (m == null) return false;
            for (String id : m.getCameraIdList()) {
                CameraCharacteristics cc = m.getCameraCharacteristics(id);
                Boolean has = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (has != null && has) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    public void setPreviewTexture(SurfaceTexture texture) {
        // Must be set before start, which refuses to run otherwise; the texture is only wrapped in
        // a Surface here and is never released by this class.
        this.previewTexture = texture;
    }

    public boolean isFront() { return front; }
    public boolean isRecordingSession() { return recordSessionActive; }
    public int getPreviewWidth() { return previewSize == null ? 0 : previewSize.getWidth(); }
    public int getPreviewHeight() { return previewSize == null ? 0 : previewSize.getHeight(); }
    public int getSensorOrientation() { return sensorOrientation; }
    public float getZoom() { return zoom; }
    public float getMaxZoom() { return maxZoom; }
    public boolean hasFlash() { return hasFlash; }
    public int getFlashMode() { return flashMode; }
    /**
     * True from stateCallback.onOpened until closeDeviceInternal, a disconnect or an error clears
     * device; the preview session may still be pending at that point.
     */
    public boolean isCameraOpen() { return device != null; }

    /** 显示旋转角度：前置为 (360 - sensorOrientation) % 360，后置为 sensorOrientation。 */
    public int getDisplayRotationDegrees() {
        // Example: a front sensor at 270 gives (360 - 270) % 360 = 90, and a back sensor at 90
        // gives 90. focusRect uses this value to turn screen fractions into sensor coordinates.
        if (front) return (360 - sensorOrientation) % 360;
        return sensorOrientation;
    }

    // ------------------------------------------------------------------
    // 生命周期
    // ------------------------------------------------------------------

    public void start(boolean startFront) {
        // The texture check runs on the caller thread before anything is posted, so a missing
        // texture reports no_preview without creating the handler thread.
        if (previewTexture == null) {
            postError("no_preview", "相机预览尚未初始化");
            return;
        }
        // front is written on the caller thread before the post; openCameraInternal reads it on
        // the handler and may overwrite it when no lens faces the requested way.
        this.front = startFront;
        ensureThread();
        handler.post(this::openCameraInternal);
    }

    private void ensureThread() {
        // Idempotent: a thread exists from the first call until release clears it, after which the
        // next call starts a fresh one.
        if (thread == null) {
            thread = new HandlerThread("wn-camera");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    /** 仅释放相机设备资源；保留 handler 线程以便重新打开。 */
    public void stop() {
        // Before the first start the handler is null, and stop does nothing, not even send
        // onCameraClosed.
        if (handler == null) return;
        try {
            // Posting keeps the close in order behind camera work that is already queued, such as
            // a pending open or capture.
            handler.post(() -> {
                closeDeviceInternal();
                App.ui(() -> { if (callback != null) callback.onCameraClosed(); });
            });
        } catch (Throwable ignored) {}
    }

    /** 释放设备资源并彻底停止 handler 线程。 */
    public void release() {
        if (handler == null) return;
        try {
            handler.post(() -> {
                closeDeviceInternal();
                // thread and handler are cleared before quitSafely, so any later public call
                // recreates a thread through ensureThread instead of posting to a looper that has
                // quit; quitSafely still lets this running task finish.
                HandlerThread t = thread;
                thread = null;
                handler = null;
                if (t != null) t.quitSafely();
                App.ui(() -> { if (callback != null) callback.onCameraClosed(); });
            });
        } catch (Throwable ignored) {}
    }

    private void closeDeviceInternal() {
        // Order matters: the session is stopped before the device closes, and each step is wrapped
        // separately so one failure cannot leave the later resources open.
        try { releaseSession(); } catch (Throwable ignored) {}
        try {
            if (jpegReader != null) { jpegReader.close(); jpegReader = null; }
        } catch (Throwable ignored) {}
        try {
            if (device != null) { device.close(); device = null; }
        } catch (Throwable ignored) {}
        // An active recorder is reset and released without stop, so closing the device never sends
        // onMediaRecorderStopped.
        cleanupMediaRecorder();
        recordSessionActive = false;
        capturing = false;
        // previewSurface only wraps the external texture; releasing the Surface leaves the
        // SurfaceTexture to its owner, and openCameraInternal wraps it again on the next open.
        if (previewSurface != null) {
            try { previewSurface.release(); } catch (Throwable ignored) {}
            previewSurface = null;
        }
        previewBuilder = null;
        recordBuilder = null;
    }

    // ------------------------------------------------------------------
    // 打开摄像头
    // ------------------------------------------------------------------

    @SuppressLint("MissingPermission")
    private void openCameraInternal() {
        try {
            // Runs on the handler thread. Reopening closes what the last open left first, device,
            // session, reader and surface, so repeated start calls do not leave them open.
            closeDeviceInternal();
            manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) { postError("no_camera", "设备不支持相机"); return; }

            String target = null;
            String[] ids = manager.getCameraIdList();
            // The first camera whose LENS_FACING matches the requested side wins; cameras that
            // report no facing are skipped.
            for (String id : ids) {
                CameraCharacteristics cc = manager.getCameraCharacteristics(id);
                Integer lensFacing = cc.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing == null) continue;
                int wanted = front ? CameraMetadata.LENS_FACING_FRONT : CameraMetadata.LENS_FACING_BACK;
                if (lensFacing == wanted) {
                    target = id;
                    characteristics = cc;
                    break;
                }
            }
            if (target == null) {
                // 没有指定朝向的摄像头时退到默认第一个
                if (ids.length > 0) {
                    target = ids[0];
                    characteristics = manager.getCameraCharacteristics(target);
                    Integer lf = characteristics.get(CameraCharacteristics.LENS_FACING);
                    // front is rewritten to the actual facing of the fallback camera, so the
                    // orientation math and later switchCamera toggles match the real lens.
                    front = lf != null && lf == CameraMetadata.LENS_FACING_FRONT;
                }
            }
            // characteristics can still hold the previous camera's value, so both are checked;
            // with an empty id list target stays null and the error path runs.
            if (target == null || characteristics == null) {
                postError("no_camera", "未找到可用摄像头"); return;
            }

            cameraId = target;
            Integer so = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // A missing sensor orientation is treated as 90.
            sensorOrientation = so == null ? 90 : so;
            Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            hasFlash = flashAvailable != null && flashAvailable;
            // A lens without a flash forces FLASH_OFF, so a torch chosen on the other lens is not
            // carried over.
            if (!hasFlash) flashMode = FLASH_OFF;
            activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Float mz = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            // A reported maximum below 1 is raised to 1, so the bounds 1..maxZoom in setZoom are
            // never inverted.
            maxZoom = mz == null ? 1f : Math.max(1f, mz);
            zoom = 1f;

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) { postError("no_camera", "相机配置不可用"); return; }

            // previewSize must be chosen before jpegSize, because chooseJpegSize falls back to
            // previewSize when the map lists no JPEG sizes.
            previewSize = choosePreviewSize(map);
            jpegSize = chooseJpegSize(map);
            if (previewSize == null || jpegSize == null) {
                postError("no_camera", "相机尺寸不可用"); return;
            }

            // The buffer size is set before the Surface is created, so the camera stream and the
            // texture agree on previewSize.
            previewTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewSurface = new Surface(previewTexture);
            // With maxImages of 2, one image can be read while the next is delivered; the listener
            // runs on the camera handler, which keeps it in order with the changes to capture
            // state.
            jpegReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 2);
            jpegReader.setOnImageAvailableListener(CameraController2.this::handleJpeg, handler);

            if (!hasCameraPermission(context)) {
                postError("permission", "缺少相机权限"); return;
            }
            // Opening is asynchronous. The result arrives on stateCallback on the same handler,
            // where onOpened continues into the preview session.
            manager.openCamera(cameraId, stateCallback, handler);
        } catch (Throwable t) {
            Log.e(TAG, "openCamera failed", t);
            // Any failure, including a CameraAccessException or SecurityException, becomes an
            // open_failed error that carries only the simple class name of the exception.
            postError("open_failed", "打开相机失败：" + t.getClass().getSimpleName());
        }
    }

    /**
     * One instance serves every open; all three methods run on handler because openCamera was
     * given that handler.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            CameraController2.this.device = camera;
            createPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.w(TAG, "camera disconnected");
            try { camera.close(); } catch (Throwable ignored) {}
            // Only device is cleared here; the next openCameraInternal or closeDeviceInternal
            // tears down the session, builders and surfaces.
            CameraController2.this.device = null;
            postError("disconnected", "相机连接已断开");
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "camera error " + error);
            try { camera.close(); } catch (Throwable ignored) {}
            CameraController2.this.device = null;
            // The numeric camera2 error code is passed through in the message text.
            postError("camera_error", "相机异常(" + error + ")");
        }
    };

    // ------------------------------------------------------------------
    // 预览会话
    // ------------------------------------------------------------------

    private void createPreviewSession() {
        try {
            // Any previous session, including a recording one, is closed first. Without a device
            // or preview surface the method returns silently and sends no callback.
            releaseSession();
            if (device == null || previewSurface == null) return;

            recordSessionActive = false;
            List<Surface> outs = new ArrayList<>();
            outs.add(previewSurface);
            // takePhoto targets the JPEG reader, so its surface must be part of the session.
            if (jpegReader != null) outs.add(jpegReader.getSurface());

            device.createCaptureSession(outs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession s) {
                    // session is only assigned once configuration succeeds, so takePhoto,
                    // requestFocus, setZoom and setFlash treat the camera as not ready until this
                    // point.
                    CameraController2.this.session = s;
                    try {
                        previewBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        previewBuilder.addTarget(previewSurface);
                        applyPreviewSettings(previewBuilder);
                        s.setRepeatingRequest(previewBuilder.build(), null, handler);
                        // Values are copied into locals before posting, because the lambda runs
                        // later on the UI thread while these fields can change on the camera
                        // thread.
                        final boolean isFront = front;
                        final int w = previewSize.getWidth();
                        final int h = previewSize.getHeight();
                        final int orientation = sensorOrientation;
                        App.ui(() -> {
                            if (callback != null) callback.onCameraOpened(isFront, w, h, orientation);
                        });
                    } catch (Throwable t) {
                        Log.e(TAG, "preview request failed", t);
                        postError("preview_failed", "预览请求失败");
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession s) {
                    postError("preview_failed", "预览会话配置失败");
                }
            }, handler);
        } catch (Throwable t) {
            Log.e(TAG, "createPreviewSession failed", t);
            postError("preview_failed", "预览初始化失败");
        }
    }

    /**
     * Shared by the preview and record requests: continuous-picture autofocus, automatic exposure
     * and the current zoom crop. Only FLASH_TORCH affects these requests; AUTO and ON are applied
     * to each still capture in takePhoto.
     */
    private void applyPreviewSettings(CaptureRequest.Builder b) {
        try {
            b.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            if (flashMode == FLASH_TORCH && hasFlash) {
                b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                b.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            } else {
                b.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }
            Rect crop = cropRectForZoom();
            // At zoom 1 cropRectForZoom returns null and no crop is set, leaving the template
            // default in place.
            if (crop != null) b.set(CaptureRequest.SCALER_CROP_REGION, crop);
        } catch (Throwable t) {
            Log.w(TAG, "applyPreviewSettings: " + t);
        }
    }

    /**
     * Returns a crop centred in the active array and scaled down by zoom, or null when the array
     * is unknown or zoom is within 0.001 of 1. Example: a 4000x3000 array at the origin with zoom
     * 2 gives width 2000, height 1500, left 1000 and top 750, so Rect(1000, 750, 3000, 2250).
     */
    private Rect cropRectForZoom() {
        if (activeArray == null || zoom <= 1.001f) return null;
        int aw = activeArray.width(), ah = activeArray.height();
        // Math.max keeps each side at least one pixel.
        int cw = Math.max(1, (int) (aw / zoom));
        int ch = Math.max(1, (int) (ah / zoom));
        int left = activeArray.left + (aw - cw) / 2;
        int top = activeArray.top + (ah - ch) / 2;
        return new Rect(left, top, left + cw, top + ch);
    }

    private void releaseSession() {
        if (session != null) {
            // stopRepeating and close are wrapped separately, so a failure to stop still lets the
            // session close, and session is nulled either way.
            try { session.stopRepeating(); } catch (Throwable ignored) {}
            try { session.close(); } catch (Throwable ignored) {}
            session = null;
        }
    }

    // ------------------------------------------------------------------
    // 拍照
    // ------------------------------------------------------------------

    public void takePhoto() {
        ensureThread();
        handler.post(() -> {
            // The readiness check runs on the handler, so it sees the same state that the open and
            // close steps write. Without a device, a configured session or a reader, the call
            // reports not_ready.
            if (device == null || session == null || jpegReader == null) {
                postError("not_ready", "相机尚未就绪"); return;
            }
            // A capture already in flight makes this request drop silently.
            if (capturing) return;
            capturing = true;
            try {
                CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                b.addTarget(jpegReader.getSurface());
                b.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                // Orientation combines the display rotation read in the constructor with the
                // sensor orientation; see jpegOrientation.
                b.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation());
                b.set(CaptureRequest.JPEG_QUALITY, (byte) 95);
                // Flash only changes the still request when the lens has a flash. AUTO and ON
                // select the matching AE mode, TORCH sets FLASH_MODE to torch, and OFF leaves the
                // template default.
                if (hasFlash) {
                    switch (flashMode) {
                        case FLASH_AUTO:
                            b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                            break;
                        case FLASH_ON:
                            b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                            break;
                        case FLASH_TORCH:
                            b.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                            break;
                        default:
                            break;
                    }
                }
                // Applying the same zoom crop as the preview keeps the photo framed as it was
                // shown.
                Rect crop = cropRectForZoom();
                if (crop != null) b.set(CaptureRequest.SCALER_CROP_REGION, crop);
                // The JPEG bytes come back through the reader's listener, handleJpeg, not through
                // captureCallback.
                session.capture(b.build(), captureCallback, handler);
            } catch (Throwable t) {
                // Clearing the flag after a failed submission lets the next takePhoto proceed.
                capturing = false;
                Log.e(TAG, "takePhoto failed", t);
                postError("capture_failed", "拍照失败");
            }
        });
    }

    /**
     * Runs on the handler as the listener of the ImageReader.
     */
    private void handleJpeg(ImageReader reader) {
        Image image = null;
        try {
            image = reader.acquireNextImage();
            if (image == null) return;
            // A JPEG Image has a single plane holding the compressed bytes. They are copied out
            // because the Image is closed in finally, before the callback runs on the UI thread.
            ByteBuffer buf = image.getPlanes()[0].getBuffer();
            byte[] data = new byte[buf.remaining()];
            buf.get(data);
            // Orientation is recomputed here from the same inputs that takePhoto used, rather than
            // read back from the request.
            final int orientation = jpegOrientation();
            App.ui(() -> { if (callback != null) callback.onPhoto(data, orientation); });
        } catch (Throwable t) {
            Log.e(TAG, "read jpeg failed", t);
            postError("capture_failed", "读取照片失败");
        } finally {
            // capturing is cleared whether or not reading succeeded, so one bad frame does not
            // block later photos.
            capturing = false;
            if (image != null) {
                try { image.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Combines sensor orientation with display rotation: the back camera adds the display angle
     * and the front camera subtracts it, then the result is brought into 0..359. Example: a back
     * sensor at 90 with display 90 gives (90 + 90 + 360) % 360 = 180; a front sensor at 270 with
     * display 90 gives (270 - 90 + 360) % 360 = 180.
     */
    private int jpegOrientation() {
        try {
            int disp = displayRotation;
            // 屏幕方向四舍五入到 0/90/180/270
            int displayDeg = ((disp + 45) / 90) * 90;
            if (displayDeg == 0) displayDeg = disp;
            int o;
            if (front) o = (-displayDeg);
            else o = displayDeg;
            // Adding 360 keeps the front case non-negative before the modulus; for example, sensor
            // 0 with display 270 gives (0 - 270 + 360) % 360 = 90.
            o = (sensorOrientation + o + 360) % 360;
            return o;
        } catch (Throwable t) {
            return sensorOrientation;
        }
    }

    /**
     * Shared by takePhoto and requestFocus; it only logs, so completing a capture changes no
     * state. A failed still capture brings no image, so it clears the in-flight flag itself.
     */
    private final CameraCaptureSession.CaptureCallback captureCallback =
            new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest r, TotalCaptureResult result) {
                    // onImageAvailable 已处理；这里只记录完成
                    Log.d(TAG, "capture completed");
                }

                @Override
                public void onCaptureProgressed(CameraCaptureSession s, CaptureRequest r, CaptureResult result) {
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession s, CaptureRequest r, CaptureFailure failure) {
                    Integer intent = r.get(CaptureRequest.CONTROL_CAPTURE_INTENT);
                    if (intent == null || intent != CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE) return;
                    capturing = false;
                    postError("capture_failed", "拍照失败");
                }
            };

    // ------------------------------------------------------------------
    // 对焦
    // ------------------------------------------------------------------

    public void requestFocus(final float xFrac, final float yFrac) {
        ensureThread();
        handler.post(() -> {
            // Does nothing until a preview session and its builder exist.
            final CaptureRequest.Builder rb = activeBuilder();
            if (session == null || rb == null) return;
            try {
                // A null region, which means the active array is unknown, still triggers
                // autofocus, just without a metering area.
                Rect region = focusRect(xFrac, yFrac);
                if (region != null) {
                    // The same rectangle drives both autofocus and auto-exposure at maximum
                    // weight, and it stays in the builder for every later repeating request
                    // until changed.
                    MeteringRectangle mr = new MeteringRectangle(region, MeteringRectangle.METERING_WEIGHT_MAX);
                    MeteringRectangle[] rects = new MeteringRectangle[]{mr};
                    rb.set(CaptureRequest.CONTROL_AF_REGIONS, rects);
                    rb.set(CaptureRequest.CONTROL_AE_REGIONS, rects);
                }
                // AUTO mode with a START trigger in one capture runs a single focus scan, and the
                // trigger belongs only to that capture.
                rb.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                rb.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                session.capture(rb.build(), captureCallback, handler);
                // The builder is reset to IDLE and continuous-picture before it is resent as the
                // repeating request, so the trigger does not repeat on every frame and focus keeps
                // tracking afterwards.
                rb.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                rb.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                session.setRepeatingRequest(rb.build(), null, handler);
            } catch (Throwable t) {
                Log.w(TAG, "focus failed: " + t);
            }
        });
    }

    /** The builder of the running session: the record one while recording, else the preview one. */
    private CaptureRequest.Builder activeBuilder() {
        return recordSessionActive && recordBuilder != null ? recordBuilder : previewBuilder;
    }

    /**
     * Maps a tap given as fractions of the view to a square in active-array pixels, with a side of
     * one sixth of the shorter array side, kept inside the array. Example: a 4000x3000 array at
     * the origin, rotation 90, back lens, tap (0.25, 0.5): the turn gives fx 0.5 and fy 0.75, size
     * 500, centre (2000, 2250), so Rect(1750, 2000, 2250, 2500).
     */
    private Rect focusRect(float xFrac, float yFrac) {
        if (activeArray == null) return null;
        float fx = Util.clamp(xFrac, 0f, 1f);
        float fy = Util.clamp(yFrac, 0f, 1f);
        // 根据显示旋转角度把屏幕坐标映射到传感器坐标
        int orientation = getDisplayRotationDegrees();
        switch (orientation) {
            case 90: { float t = fx; fx = fy; fy = 1f - t; break; }
            case 180: { fx = 1f - fx; fy = 1f - fy; break; }
            case 270: { float t = fx; fx = 1f - fy; fy = t; break; }
            default: break;
        }
        // The front lens is also mirrored horizontally after the rotation mapping.
        if (front) fx = 1f - fx;

        int aw = activeArray.width(), ah = activeArray.height();
        int size = Math.min(aw, ah) / 6;
        int cx = activeArray.left + (int) (fx * aw);
        int cy = activeArray.top + (int) (fy * ah);
        int half = size / 2;
        // left and top are bounded so at least one pixel remains, and right and bottom are bounded
        // to the far edges of the array, so the rectangle stays inside activeArray even for taps
        // at the border, where it may shrink below size.
        int left = Util.clamp(cx - half, activeArray.left, activeArray.right - 1);
        int top = Util.clamp(cy - half, activeArray.top, activeArray.bottom - 1);
        int right = Util.clamp(left + size, activeArray.left + 1, activeArray.right);
        int bottom = Util.clamp(top + size, activeArray.top + 1, activeArray.bottom);
        return new Rect(left, top, right, bottom);
    }

    // ------------------------------------------------------------------
    // 变焦 / 闪光灯 / 切换摄像头
    // ------------------------------------------------------------------

    public void setZoom(final float z) {
        ensureThread();
        handler.post(() -> {
            // zoom is bounded and stored on the handler and always reported back, even when no
            // session exists yet; the stored value then reaches the next preview or record request
            // through cropRectForZoom.
            zoom = Util.clamp(z, 1f, maxZoom);
            try {
                final CaptureRequest.Builder rb = activeBuilder();
                if (session != null && rb != null) {
                    Rect crop = cropRectForZoom();
                    if (crop != null) {
                        rb.set(CaptureRequest.SCALER_CROP_REGION, crop);
                    } else {
                        // Returning to zoom 1 sets the crop to the full active array, undoing an
                        // earlier crop that would otherwise stay in the builder.
                        rb.set(CaptureRequest.SCALER_CROP_REGION, activeArray);
                    }
                    session.setRepeatingRequest(rb.build(), null, handler);
                }
            } catch (Throwable t) {
                Log.w(TAG, "setZoom failed: " + t);
            }
            final float zoomNow = zoom;
            App.ui(() -> { if (callback != null) callback.onZoomChanged(zoomNow, maxZoom); });
        });
    }

    public void setFlash(final int mode) {
        // The mode is bounded and stored on the caller thread before posting, so a takePhoto
        // queued right after it already sees the new mode.
        flashMode = Util.clamp(mode, FLASH_OFF, FLASH_TORCH);
        ensureThread();
        handler.post(() -> {
            try {
                final CaptureRequest.Builder rb = activeBuilder();
                if (session != null && rb != null) {
                    // Torch needs AE mode ON rather than a flash AE mode. Any other mode turns the
                    // flash off in preview and restores plain AE, leaving AUTO and ON to
                    // takePhoto.
                    if (flashMode == FLASH_TORCH && hasFlash) {
                        rb.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        rb.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                    } else {
                        rb.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                        // 拍照时再按照 AUTO/ON 设置 AE_MODE
                        rb.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    }
                    session.setRepeatingRequest(rb.build(), null, handler);
                }
            } catch (Throwable t) {
                Log.w(TAG, "setFlash failed: " + t);
            }
            // The callback reports the stored mode even when the lens lacks a flash and nothing
            // was sent to the camera.
            final int current = flashMode;
            App.ui(() -> { if (callback != null) callback.onFlashChanged(current); });
        });
    }

    public void switchCamera() {
        // front is read on the caller thread; the new value is only written on the handler, inside
        // closeAndRestart.
        closeAndRestart(!front);
    }

    private void closeAndRestart(final boolean targetFront) {
        ensureThread();
        handler.post(() -> {
            // Close and reopen run in one task, so no other posted work can run between them.
            closeDeviceInternal();
            front = targetFront;
            openCameraInternal();
        });
    }

    // ------------------------------------------------------------------
    // 录像：MediaRecorder 模式
    // ------------------------------------------------------------------

    public void startMediaRecorder(final File file, final boolean withAudio) {
        ensureThread();
        handler.post(() -> {
            // recordFile is kept so stopMediaRecorder can report which file it finished.
            recordFile = file;
            recordWithAudio = withAudio;
            try {
                // The recorder is prepared before its surface is requested, because MediaRecorder
                // only provides a surface after prepare. The new session then feeds both preview
                // and recorder, and recording only begins when startMediaRecorderNow is called
                // after onRecordSessionReady.
                setupMediaRecorder(file, withAudio);
                createRecordSession(mediaRecorder.getSurface(), true);
            } catch (Throwable t) {
                Log.e(TAG, "startMediaRecorder failed", t);
                // On failure, any prepared recorder is discarded before record_failed is reported.
                cleanupMediaRecorder();
                postError("record_failed", "启动录像失败：" + t.getClass().getSimpleName());
            }
        });
    }

    /**
     * Tries each candidate size in order and keeps the first recorder whose prepare succeeds in
     * mediaRecorder; recorders that fail are reset and released before the next try. If every size
     * fails, the last error is wrapped and thrown.
     */
    private void setupMediaRecorder(File file, boolean withAudio) throws Exception {
        cleanupMediaRecorder();

        int[][] candidates = recorderSizeCandidates();
        Throwable lastError = null;
        for (int[] size : candidates) {
            int w = size[0], h = size[1];
            MediaRecorder recorder = null;
            try {
                recorder = new MediaRecorder();
                // Audio is added only when requested and the permission is held. The same check
                // guards the audio encoder below, so the audio source and encoder are always
                // configured together.
                if (withAudio && hasAudioPermission(context)) {
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                }
                // MediaRecorder needs this order: sources first, then output format, then output
                // file, encoders and video size, and prepare last.
                recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setOutputFile(file.getAbsolutePath());
                // Fixed settings: 8 Mbit/s H.264 at 30 fps and, when audio is on, mono AAC at 128
                // kbit/s and 44.1 kHz.
                recorder.setVideoEncodingBitRate(8_000_000);
                recorder.setVideoFrameRate(30);
                recorder.setVideoSize(w, h);
                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                if (withAudio && hasAudioPermission(context)) {
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    recorder.setAudioEncodingBitRate(128_000);
                    recorder.setAudioSamplingRate(44_100);
                    recorder.setAudioChannels(1);
                }
                // The orientation hint uses the same calculation as still photos, so a player
                // rotates the video the same way as a JPEG.
                recorder.setOrientationHint(jpegOrientation());
                recorder.prepare();
                mediaRecorder = recorder;
                return;
            } catch (Throwable t) {
                Log.w(TAG, "MediaRecorder prepare failed at " + w + "x" + h + ": " + t);
                try { recorder.reset(); recorder.release(); } catch (Throwable ignored) {}
                lastError = t;
            }
        }
        throw new Exception(lastError == null ? new RuntimeException("prepare failed") : lastError);
    }

    /**
     * Builds the size list for setupMediaRecorder: up to three of the camera's MediaRecorder sizes
     * with both sides at most 1920, largest area first, then the preview size and four fixed
     * sizes. Example: supported sizes 3840x2160, 1920x1080, 1280x720 and 720x480 give 1920x1080,
     * 1280x720 and 720x480, then the fallbacks. Duplicates can appear and only cost another try.
     */
    private int[][] recorderSizeCandidates() {
        List<int[]> out = new ArrayList<>();
        try {
            if (characteristics != null) {
                StreamConfigurationMap cfg = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (cfg != null) {
                    Size[] sz = cfg.getOutputSizes(MediaRecorder.class);
                    if (sz != null) {
                        List<Size> list = new ArrayList<>(Arrays.asList(sz));
                        Collections.sort(list, new Comparator<Size>() {
                            @Override
                            public int compare(Size a, Size b) {
                                // Sorts by descending area, computed as long so that large sizes
                                // cannot overflow int.
                                return Long.compare((long) b.getWidth() * b.getHeight(),
                                        (long) a.getWidth() * a.getHeight());
                            }
                        });
                        for (Size s : list) {
                            if (s.getWidth() <= 1920 && s.getHeight() <= 1920) {
                                out.add(new int[]{s.getWidth(), s.getHeight()});
                                if (out.size() >= 3) break;
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        // 退路：preview 尺寸、1280x720、720x1280、640x480、480x640
        if (previewSize != null) out.add(new int[]{previewSize.getWidth(), previewSize.getHeight()});
        out.add(new int[]{1280, 720});
        out.add(new int[]{720, 1280});
        out.add(new int[]{640, 480});
        out.add(new int[]{480, 640});
        return out.toArray(new int[out.size()][]);
    }

    private void cleanupMediaRecorder() {
        // Resets and releases without calling stop, so a recording in progress is abandoned rather
        // than finalised.
        if (mediaRecorder != null) {
            try { mediaRecorder.reset(); mediaRecorder.release(); } catch (Throwable ignored) {}
            mediaRecorder = null;
        }
    }

    /** 创建录像用会话（预览 + 编码器 surface），两个用途共用同一个 session。 */
    private void createRecordSession(final Surface recordSurface, final boolean forMediaRecorder) {
        try {
            // Missing inputs report not_ready and leave the current session untouched.
            if (device == null || previewSurface == null || recordSurface == null) {
                postError("not_ready", "相机尚未就绪"); return;
            }
            // The old session is closed before a new one is created on the same device; the
            // recording surface then joins the preview surface as a second output.
            releaseSession();
            List<Surface> outs = new ArrayList<>();
            outs.add(previewSurface);
            outs.add(recordSurface);
            device.createCaptureSession(outs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession s) {
                    CameraController2.this.session = s;
                    // recordSessionActive becomes true as soon as the session exists, before the
                    // repeating request is submitted.
                    recordSessionActive = true;
                    try {
                        // TEMPLATE_RECORD is used, but applyPreviewSettings still sets AF, AE,
                        // torch and zoom the same way as for preview.
                        recordBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                        recordBuilder.addTarget(previewSurface);
                        recordBuilder.addTarget(recordSurface);
                        applyPreviewSettings(recordBuilder);
                        s.setRepeatingRequest(recordBuilder.build(), null, handler);
                        App.ui(() -> {
                            if (callback != null) callback.onRecordSessionReady(forMediaRecorder);
                        });
                    } catch (Throwable t) {
                        Log.e(TAG, "record request failed", t);
                        postError("record_failed", "录像会话请求失败");
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession s) {
                    postError("record_failed", "录像会话配置失败");
                }
            }, handler);
        } catch (Throwable t) {
            Log.e(TAG, "createRecordSession failed", t);
            postError("record_failed", "录像会话创建失败");
        }
    }

    /** 在 MediaRecorder.prepare 完成且会话就绪后调用，真正开始录制。 */
    public void startMediaRecorderNow() {
        ensureThread();
        handler.post(() -> {
            // Requires a recorder prepared by startMediaRecorder; otherwise it reports
            // record_failed.
            if (mediaRecorder == null) {
                postError("record_failed", "录制器未就绪"); return;
            }
            try {
                mediaRecorder.start();
                App.ui(() -> { if (callback != null) callback.onMediaRecorderStarted(); });
            } catch (Throwable t) {
                Log.e(TAG, "mediaRecorder.start failed", t);
                // A failed start discards the recorder and reports record_failed.
                cleanupMediaRecorder();
                postError("record_failed", "开始录制失败");
            }
        });
    }

    public void stopMediaRecorder() {
        ensureThread();
        handler.post(() -> {
            // The file reference is captured before cleanup, so the callback names the output even
            // when stop fails.
            File out = recordFile;
            boolean ok = false;
            if (mediaRecorder != null) {
                try {
                    // MediaRecorder.stop throws when the recording cannot be finalised, for
                    // example when no data was written; that case is reported as success false
                    // rather than as an error.
                    mediaRecorder.stop();
                    ok = true;
                } catch (Throwable t) {
                    Log.w(TAG, "mediaRecorder.stop failed: " + t);
                }
                try { mediaRecorder.reset(); mediaRecorder.release(); } catch (Throwable ignored) {}
                mediaRecorder = null;
            }
            recordSessionActive = false;
            // After the recorder is released, a preview-only session replaces the record session.
            createPreviewSession();
            final boolean fok = ok;
            App.ui(() -> {
                if (callback != null) callback.onMediaRecorderStopped(out, fok);
            });
        });
    }

    // ------------------------------------------------------------------
    // 录像：编码器模式
    // ------------------------------------------------------------------

    /** 用调用方提供的编码器输入 surface 与预览 surface 创建会话。编码器由调用方自行管理，本方只负责 capture session。 */
    public void startEncoderSession(final Surface encoderInputSurface) {
        ensureThread();
        handler.post(() -> {
            encoderSessionRequested = true;
            // The caller owns the encoder surface, which is neither prepared nor released here;
            // onRecordSessionReady(false) signals that frames are flowing to it.
            createRecordSession(encoderInputSurface, false);
        });
    }

    public void stopEncoderSession() {
        ensureThread();
        handler.post(() -> {
            encoderSessionRequested = false;
            recordSessionActive = false;
            // Rebuilding the preview session closes the record session, so the encoder surface
            // stops receiving frames.
            createPreviewSession();
        });
    }

    // ------------------------------------------------------------------
    // 尺寸选择
    // ------------------------------------------------------------------

    private Size choosePreviewSize(StreamConfigurationMap map) {
        // Sizes are sorted by descending area and any above 1920x1080 is skipped. The first 16:9
        // size ends the search, while the largest 4:3 size is remembered in case no 16:9 size
        // appears. Example: from 4032x3024, 1920x1080 and 1440x1080, the first is too large and
        // 1920x1080 wins; from 1440x1080 and 640x480 alone, 1440x1080 wins.
        try {
            Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
            if (sizes == null || sizes.length == 0) return null;
            List<Size> list = new ArrayList<>(Arrays.asList(sizes));
            // 按面积从大到小排序；不超过 1080p 时优先 16:9，其次 4:3
            Collections.sort(list, new Comparator<Size>() {
                @Override
                public int compare(Size a, Size b) {
                    return Long.compare((long) b.getWidth() * b.getHeight(),
                            (long) a.getWidth() * a.getHeight());
                }
            });
            Size chosen = null;
            for (Size s : list) {
                if ((long) s.getWidth() * s.getHeight() > 1920L * 1080L) continue;
                float ratio = (float) s.getWidth() / s.getHeight();
                // A ratio within 0.02 counts as a match, so 1920/1080 = 1.778 matches 16:9 and
                // 1440/1080 = 1.333 matches 4:3.
                if (Math.abs(ratio - 16f / 9f) < 0.02f) { chosen = s; break; }
                if (chosen == null && Math.abs(ratio - 4f / 3f) < 0.02f) chosen = s;
            }
            if (chosen == null) {
                // 都不匹配时取最小一档
                chosen = list.get(list.size() - 1);
            }
            return chosen;
        } catch (Throwable t) {
            // A null result makes openCameraInternal report that sizes are unavailable.
            return null;
        }
    }

    /**
     * Picks the largest JPEG size with an area of at most 4096x3072 (12,582,912 pixels); if every
     * size is larger, the first one listed is used. Example: 4000x3000 (12,000,000) beats
     * 3264x2448, while 4608x3456 is skipped.
     */
    private Size chooseJpegSize(StreamConfigurationMap map) {
        try {
            Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
            // When no JPEG sizes are listed or an exception occurs, the method falls back to
            // previewSize.
            if (sizes == null || sizes.length == 0) return previewSize;
            Size best = null;
            long bestArea = 0;
            for (Size s : sizes) {
                long area = (long) s.getWidth() * s.getHeight();
                if (area <= 4096L * 3072L && area > bestArea) {
                    bestArea = area; best = s;
                }
            }
            if (best == null) best = sizes[0];
            return best;
        } catch (Throwable t) {
            return previewSize;
        }
    }

    // ------------------------------------------------------------------
    // 回调派发
    // ------------------------------------------------------------------

    private void postError(final String code, final String message) {
        // Always posted through App.ui, even when called from the camera thread, and skipped when
        // callback is null.
        App.ui(() -> { if (callback != null) callback.onCameraError(code, message); });
    }
}
