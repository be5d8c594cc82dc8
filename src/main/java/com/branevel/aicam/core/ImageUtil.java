/*
 * Turns images from files, JPEG bytes and content URIs into upright Bitmaps, saves Bitmaps and
 * recorded videos to the shared gallery with a fallback to app storage, stamps a brand label onto
 * results, and loads remote images through an in-memory LRU cache. The decoders shrink the image
 * through Util helpers first, then read the EXIF orientation and pass it to one rotation switch.
 * Both save paths follow one pattern: a MediaStore insert with IS_PENDING on API 29 and later, a
 * file in the public directory on older releases, and the app's own directory on any failure.
 * Loader keys its cache by URL plus max edge, so several sizes of one image can be cached
 * together.
 */
package com.branevel.aicam.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.branevel.aicam.App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** 图片解码/旋转/EXIF/压缩/相册写入/水印/远程缓存加载。 */
public final class ImageUtil {

    /**
     * Serves as the album subfolder under Pictures and Movies, as the prefix of the display path
     * returned after a MediaStore save, and as the watermark text when no brand is given.
     */
    public static final String GALLERY_ALBUM = "万能AI相机";
    private static final String TAG = "WN-Image";

    private ImageUtil() {}

    // ---------- 解码 ----------

    /** 从文件解码为方向正确的 Bitmap。 */
    public static Bitmap decodeFileOriented(String path, int maxEdge) {
        // Util.decodeFile does the size-limited decode, and the orientation is fixed afterwards
        // from the file's own EXIF, so the path must still point at the original file.
        Bitmap bmp = Util.decodeFile(path, maxEdge);
        return applyExif(bmp, path);
    }

    /** 从 JPEG 字节解码（自动按 EXIF 方向旋正）。 */
    public static Bitmap decodeBytesOriented(byte[] data, int maxEdge) {
        Bitmap bmp = Util.decodeBytes(data, maxEdge);
        // When decoding fails, the EXIF work is skipped and the bitmap, possibly null, comes back
        // unchanged.
        if (bmp == null || data == null || data.length <= 0) return bmp;
        try {
            // A separate stream over the same array reads only the orientation tag; a missing tag
            // yields ORIENTATION_NORMAL, which rotateByExif leaves untouched.
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(data));
            int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            bmp = rotateByExif(bmp, o);
        } catch (Throwable e) { Log.w(TAG, "exif bytes failed: " + e); }
        return bmp;
    }

    /** 解码相机 JPEG：有 EXIF 方向时按 EXIF 旋正，否则按传入角度旋转。 */
    public static Bitmap decodeJpegCaptured(byte[] jpeg, int sensorOrientation) {
        // Captured frames are always limited to a 3000-pixel long edge.
        Bitmap bmp = Util.decodeBytes(jpeg, 3000);
        if (bmp == null) return null;
        int o = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
            o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (Throwable ignored) {}
        // EXIF takes priority over the sensor angle: a JPEG tagged ROTATE_90 with
        // sensorOrientation 270 is turned 90 only. The sensor angle applies only when the tag is
        // normal, missing or unreadable.
        if (o != ExifInterface.ORIENTATION_NORMAL) {
            return rotateByExif(bmp, o);
        }
        // 0 and 360 both mean no turn; any other value, for example 90, goes straight to
        // Util.rotate.
        if (sensorOrientation != 0 && sensorOrientation != 360) {
            return Util.rotate(bmp, sensorOrientation);
        }
        return bmp;
    }

    /** 依照图片文件的 EXIF Orientation 旋正。 */
    public static Bitmap applyExif(Bitmap bmp, String path) {
        // A null bitmap or empty path returns the input as is, and so does any exception while
        // opening the file.
        if (bmp == null || Util.isEmpty(path)) return bmp;
        try {
            ExifInterface exif = new ExifInterface(path);
            int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            return rotateByExif(bmp, o);
        } catch (Throwable e) { return bmp; }
    }

    /**
     * Maps an EXIF orientation to a transform: the three rotation codes turn the image by 90, 180
     * or 270, and horizontal flip mirrors it through a -1 x-scale matrix. Every other code,
     * including transpose and vertical flip, returns the bitmap untouched, as does any error.
     */
    private static Bitmap rotateByExif(Bitmap bmp, int orientation) {
        if (bmp == null) return null;
        try {
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return Util.rotate(bmp, 90);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return Util.rotate(bmp, 180);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return Util.rotate(bmp, 270);
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                    Matrix m = new Matrix();
                    m.postScale(-1, 1);
                    Bitmap r = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                    // The input is recycled only when createBitmap produced a distinct object, so
                    // the returned bitmap is never the recycled one; the caller's input is
                    // unusable afterwards.
                    if (r != bmp) bmp.recycle();
                    return r;
                }
                default:
                    return bmp;
            }
        } catch (Throwable t) { return bmp; }
    }

    /** 从 content:// URI 解码（含可选缩放）。 */
    public static Bitmap decodeUri(Context ctx, Uri uri, int maxEdge) {
        if (ctx == null || uri == null) return null;
        try {
            android.content.ContentResolver cr = ctx.getContentResolver();
            // sample stays 1 when maxEdge is zero or negative, so the image decodes at full size.
            int sample = 1;
            if (maxEdge > 0) {
                BitmapFactory.Options b = new BitmapFactory.Options();
                b.inJustDecodeBounds = true;
                // This first stream is read only for dimensions; a second stream is opened below
                // because this one has been consumed.
                java.io.InputStream in0 = cr.openInputStream(uri);
                BitmapFactory.decodeStream(in0, null, b);
                if (in0 != null) in0.close();
                // The sample doubles while the sampled long edge still exceeds twice maxEdge. For
                // a 4000px image with maxEdge 1000, the sample goes to 2 and stops, since 2000 is
                // not above 2000. If the bounds read fails, the dimensions are negative, longEdge
                // is not positive and the sample stays 1.
                int longEdge = Math.max(b.outWidth, b.outHeight);
                while (longEdge > 0 && longEdge / sample > maxEdge * 2) sample *= 2;
            }
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = sample;
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            java.io.InputStream in = cr.openInputStream(uri);
            Bitmap bmp = BitmapFactory.decodeStream(in, null, opt);
            if (in != null) in.close();
            // Subsampling only divides by powers of two, so the exact scale down to maxEdge
            // happens here, and only when the image is still too large.
            if (bmp != null && maxEdge > 0
                    && Math.max(bmp.getWidth(), bmp.getHeight()) > maxEdge) {
                return Util.scaleToMaxEdge(bmp, maxEdge);
            }
            return bmp;
        } catch (Throwable e) {
            Log.e(TAG, "decodeUri failed", e);
            return null;
        }
    }

    // ---------- 保存到系统相册 ----------

    /**
     * 将 Bitmap 保存为 JPEG 到系统相册（MediaStore），返回展示路径（失败返回 null）。
     * Android 10+ 使用 MediaStore 相对路径；低版本写入公共图片目录并登记到 MediaStore。
     * 失败时回退保存到应用私有目录。
     */
    public static String saveToGallery(Context ctx, Bitmap bmp, String displayName) {
        if (ctx == null || bmp == null) return null;
        // The default name is AI_ plus a timestamp. The stored DISPLAY_NAME has no extension,
        // while the returned paths append ".jpg".
        if (Util.isEmpty(displayName)) displayName = "AI_" + Util.nowStamp();
        try {
            ContentResolver resolver = ctx.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cv.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            if (Build.VERSION.SDK_INT >= 29) {
                cv.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/" + GALLERY_ALBUM);
                // IS_PENDING 1 keeps the row hidden while the bytes are written; it is cleared
                // only after compress reports success.
                cv.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                // If MediaStore refuses the row, the image goes straight to the private directory.
                if (uri == null) return saveToAppDir(bmp, displayName);
                if (!compress(bmp, resolver.openOutputStream(uri), 94)) {
                    // A failed write deletes the half-created row so no empty gallery entry
                    // remains, then falls back.
                    resolver.delete(uri, null, null);
                    return saveToAppDir(bmp, displayName);
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(uri, done, null, null);
                // Returns a display path of the form album/name.jpg, not a filesystem path, unlike
                // the pre-29 branch, which returns an absolute path.
                return GALLERY_ALBUM + "/" + displayName + ".jpg";
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), GALLERY_ALBUM);
                if (!dir.exists() && !dir.mkdirs()) return saveToAppDir(bmp, displayName);
                File file = new File(dir, displayName + ".jpg");
                if (!compress(bmp, new FileOutputStream(file), 94)) return saveToAppDir(bmp, displayName);
                // On older releases the file is written first and then registered through the DATA
                // column; the insert result is not checked.
                cv.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                return file.getAbsolutePath();
            }
        } catch (Throwable e) {
            Log.e(TAG, "saveToGallery failed", e);
            // Any exception, such as denied storage access, ends in a private-directory save, so
            // callers may receive a private path.
            return saveToAppDir(bmp, displayName);
        }
    }

    /**
     * Fallback target: the app-specific external Pictures directory, or files/pictures when
     * external storage is unavailable. A file with the same name is overwritten, and null is
     * returned only if this write also fails.
     */
    private static String saveToAppDir(Bitmap bmp, String displayName) {
        try {
            File dir = App.ctx().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir == null) dir = new File(App.ctx().getFilesDir(), "pictures");
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, displayName + ".jpg");
            if (!compress(bmp, new FileOutputStream(file), 94)) return null;
            return file.getAbsolutePath();
        } catch (Throwable e) {
            Log.e(TAG, "saveToAppDir failed", e);
            return null;
        }
    }

    /** 保存磁盘上已有的结果图文件到相册，返回保存路径（失败返回 null）。 */
    public static String saveImageFileToGallery(String path) {
        if (Util.isEmpty(path)) return null;
        // Decodes upright and at most 3000px, so the saved copy can be smaller than the source and
        // carries none of its EXIF.
        Bitmap bmp = decodeFileOriented(path, 3000);
        if (bmp == null) return null;
        String name = "AI_" + Util.nowStamp();
        try {
            return saveToGallery(App.ctx(), bmp, name);
        } finally {
            // The decoded bitmap is recycled whether or not the save succeeded; saveToGallery
            // finishes writing before returning.
            recycle(bmp);
        }
    }

    /**
     * 将录制的 mp4 视频保存到系统相册（MediaStore），返回展示路径（失败返回 null）。
     * 注意：该方法会删除原本的缓存文件（若保存成功）。
     */
    public static String saveVideoToGallery(java.io.File videoFile) {
        // A missing or empty file returns null without touching MediaStore.
        if (videoFile == null || !videoFile.exists() || videoFile.length() <= 0) return null;
        String name = "AI录像_" + Util.nowStamp();
        try {
            ContentResolver resolver = App.ctx().getContentResolver();
            ContentValues cv = new ContentValues();
            // Unlike the image path, the video display name includes the ".mp4" extension.
            cv.put(MediaStore.Video.Media.DISPLAY_NAME, name + ".mp4");
            cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            cv.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            if (Build.VERSION.SDK_INT >= 29) {
                cv.put(MediaStore.Video.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_MOVIES + "/" + GALLERY_ALBUM);
                cv.put(MediaStore.Video.Media.IS_PENDING, 1);
                Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) return copyVideoToAppDir(videoFile, name);
                if (!copyFile(videoFile, resolver.openOutputStream(uri))) {
                    resolver.delete(uri, null, null);
                    return copyVideoToAppDir(videoFile, name);
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.Video.Media.IS_PENDING, 0);
                resolver.update(uri, done, null, null);
                // The cache file is deleted only after the copy succeeded and the pending flag was
                // cleared.
                videoFile.delete();
                return GALLERY_ALBUM + "/" + name + ".mp4";
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES), GALLERY_ALBUM);
                if (!dir.exists() && !dir.mkdirs()) return copyVideoToAppDir(videoFile, name);
                File file = new File(dir, name + ".mp4");
                if (!copyFile(videoFile, new FileOutputStream(file))) return copyVideoToAppDir(videoFile, name);
                cv.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
                resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
                videoFile.delete();
                return file.getAbsolutePath();
            }
        } catch (Throwable e) {
            Log.e(TAG, "saveVideoToGallery failed", e);
            // Any exception falls back to copyVideoToAppDir, which also deletes the source once
            // its copy succeeds.
            return copyVideoToAppDir(videoFile, name);
        }
    }

    /**
     * Copies into the private Movies directory, or files/movies, then asks the media scanner to
     * index the copy, ignoring scan errors, and deletes the source. A failed copy returns null and
     * leaves the source in place.
     */
    private static String copyVideoToAppDir(java.io.File src, String name) {
        try {
            File dir = App.ctx().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (dir == null) dir = new File(App.ctx().getFilesDir(), "movies");
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, name + ".mp4");
            if (!copyFile(src, new FileOutputStream(file))) return null;
            try {
                android.media.MediaScannerConnection.scanFile(App.ctx(),
                        new String[]{file.getAbsolutePath()},
                        new String[]{"video/mp4"}, null);
            } catch (Throwable ignored) {}
            src.delete();
            return file.getAbsolutePath();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Streams in 64 KB chunks and closes both streams on every path, so callers hand over
     * ownership of dst. Returns false on null arguments or any I/O error.
     */
    private static boolean copyFile(java.io.File src, java.io.OutputStream dst) {
        if (src == null || dst == null) return false;
        java.io.FileInputStream in = null;
        try {
            in = new java.io.FileInputStream(src);
            byte[] buf = new byte[65536];
            int len;
            while ((len = in.read(buf)) > 0) dst.write(buf, 0, len);
            dst.flush();
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
            try { dst.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Takes ownership of os and always closes it. A null stream, such as a null result from
     * openOutputStream, or an encoder that returns false reports failure so callers fall back.
     * Quality is clamped to 1..100, so 94 passes through unchanged.
     */
    private static boolean compress(Bitmap bmp, OutputStream os, int quality) {
        if (os == null) return false;
        try {
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, Util.clamp(quality, 1, 100), os)) return false;
            os.flush();
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            try { os.close(); } catch (Throwable ignored) {}
        }
    }

    // ---------- 水印 ----------

    /** 将品牌水印叠加到结果图上（返回新 Bitmap；原图会被回收）。 */
    public static Bitmap addWatermark(Bitmap src, String brand) {
        if (src == null) return null;
        try {
            int w = src.getWidth(), h = src.getHeight();
            // The source is copied into a mutable ARGB_8888 bitmap and recycled at once, so
            // callers must not touch src after this call, even when it fails.
            Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
            src.recycle();
            if (out == null) return null;
            Canvas c = new Canvas(out);
            // Sizes scale from a 1080px long edge: for a 2160x1620 image s is 2, giving pad 44,
            // tag text 52 and gap 24.
            float s = Math.max(w, h) / 1080f; // 尺度因子
            float pad = 22f * s;
            float textSize = 26f * s;
            // 右下角半透明圆角标签
            String text = Util.isEmpty(brand) ? GALLERY_ALBUM : brand;
            Paint tagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            tagPaint.setTextSize(textSize);
            tagPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            tagPaint.setColor(0xFFFFFFFF);
            String tag = "AI生成内容";
            float tagW = tagPaint.measureText(tag);
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The brand text uses the pad value as its size, so it stays smaller than the tag text
            // (22 against 26 at s = 1).
            textPaint.setTextSize(pad);
            textPaint.setColor(0xCCFFFFFF);
            float gap = 12f * s;
            float textW = textPaint.measureText(text);
            // The bar is twice the tag text size in height; its width adds the tag, the gap, the
            // brand and padding on both sides. It sits pad away from the bottom-right corner.
            float barH = textSize * 2f;
            float barW = tagW + gap + textW + pad * 2;
            float x = w - barW - pad;
            float y = h - barH - pad;
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(0x66000000);
            RectF rect = new RectF(x, y, x + barW, y + barH);
            // A corner radius of half the height gives the bar round pill-shaped ends.
            c.drawRoundRect(rect, barH / 2, barH / 2, bg);
            // Offsetting the baseline by a third of the text size roughly centres both texts
            // vertically.
            float textY = rect.centerY() + textSize / 3f;
            c.drawText(tag, x + pad, textY, tagPaint);
            c.drawText(text, x + pad + tagW + gap, textY, textPaint);
            // 底部渐隐渐变
            Paint grad = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The gradient fades the bottom 14% from transparent to 0x50-alpha black. It is drawn
            // after the label, so it also tints the label.
            grad.setShader(new LinearGradient(0, h * 0.86f, 0, h, 0x00000000,
                    0x50000000, Shader.TileMode.CLAMP));
            c.drawRect(0, h * 0.86f, w, h, grad);
            return out;
        } catch (Throwable e) {
            Log.e(TAG, "addWatermark failed", e);
            return src;
        }
    }

    // ---------- 预览：缩放用于展示 ----------

    /** 按最大边缩放用于预览（节省内存）。 */
    public static Bitmap scaleForPreview(Bitmap bmp, int maxEdge) {
        return Util.scaleToMaxEdge(bmp, maxEdge);
    }

    /** 复制 Bitmap（ARGB_8888）。 */
    public static Bitmap copyOf(Bitmap bmp) {
        if (bmp == null) return null;
        // Returns an immutable copy, or null when copying fails, for example for lack of memory.
        try { return bmp.copy(Bitmap.Config.ARGB_8888, false); }
        catch (Throwable e) { return null; }
    }

    /** 安全回收 Bitmap。 */
    public static void recycle(Bitmap bmp) {
        if (bmp == null || bmp.isRecycled()) return;
        try { bmp.recycle(); } catch (Throwable ignored) {}
    }

    /** 将 Bitmap 编码为 PNG 字节（失败返回 null）。 */
    public static byte[] bitmapToPngBytes(Bitmap bmp) {
        if (bmp == null) return null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect here.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] data = bos.toByteArray();
            bos.close();
            return data;
        } catch (Throwable e) { return null; }
    }

    /** 将图片字节解码为 Bitmap（空输入或失败返回 null）。 */
    public static Bitmap bytesToBitmap(byte[] data) {
        if (data == null || data.length == 0) return null;
        try { return BitmapFactory.decodeByteArray(data, 0, data.length); }
        catch (Throwable e) { return null; }
    }

    // ---------- 远程图片加载（带 LRU 缓存） ----------

    /** 远程图片异步加载器（无第三方依赖，自带 LRU 内存缓存）。 */
    public static final class Loader {

        /** 加载回调：交付 Bitmap 或占位信号。 */
        public interface Target {
            /**
             * Receives a decoded bitmap, on the caller's thread for a cache hit and through App.ui
             * after a download.
             */
            void onImage(Bitmap bmp);
            /**
             * Signals the caller to show its error or placeholder colour.
             */
            void onPlaceholder(int errorBgColor);
        }

        // 16MB 上限的内存缓存：以"KB"为计量单位。
        private static final LruCache<String, Bitmap> CACHE =
                new LruCache<String, Bitmap>(16 * 1024) {
                    // Sizes are counted in KB, so the 16 * 1024 capacity equals 16 MB; null values
                    // count as zero.
                    @Override protected int sizeOf(String k, Bitmap v) {
                        return v == null ? 0 : v.getByteCount() / 1024;
                    }
                };

        private Loader() {}

        /**
         * 异步加载；结果按指定最大边缩放并缓存，下载完成后在主线程回调。
         * 命中缓存或地址为空时在调用方线程直接回调。
         */
        public static void load(final String url, final int maxEdge,
                                final Target target, final int errorColor) {
            if (target == null) return;
            // An empty URL gives a placeholder at once, with no download.
            if (Util.isEmpty(url)) { target.onPlaceholder(errorColor); return; }
            // maxEdge is part of the key, so the same URL at two sizes gives two cache entries.
            final String key = url + "#" + maxEdge;
            Bitmap hit = CACHE.get(key);
            // Cache hits are answered on the caller's thread. Recycled entries count as misses and
            // are fetched again, and the new put replaces them.
            if (hit != null && !hit.isRecycled()) { target.onImage(hit); return; }
            // The placeholder always comes before background work. A failed download or decode
            // sends no further callback, so the target keeps its placeholder.
            target.onPlaceholder(errorColor);
            App.io(new Runnable() { @Override public void run() {
                byte[] data = Api.download(url, Api.TIMEOUT_NORMAL);
                Bitmap bmp = Util.decodeBytes(data, maxEdge);
                if (bmp != null) CACHE.put(key, bmp);
                if (bmp != null) {
                    // onImage is posted to the UI thread through App.ui.
                    App.ui(new Runnable() { @Override public void run() { target.onImage(bmp); } });
                }
            }});
        }

        /** 便捷方法：加载直接填充到 ImageView（使用 setTag 防止延迟绑定错位）。 */
        public static void loadInto(final String url, final int maxEdge,
                                    final ImageView iv, final int errorColor) {
            if (iv == null) return;
            // The tag is set before loading. If the view is later reused for another key, the
            // older callback sees a different tag and drops its result.
            final String key = url + "#" + maxEdge;
            if (Util.isEmpty(url)) {
                iv.setImageBitmap(null); iv.setBackgroundColor(errorColor); return;
            }
            Bitmap hit = CACHE.get(key);
            if (hit != null && !hit.isRecycled()) {
                iv.setTag(key); iv.setImageBitmap(hit); return;
            }
            iv.setTag(key); iv.setImageBitmap(null); iv.setBackgroundColor(errorColor);
            load(url, maxEdge, new Target() {
                @Override public void onImage(Bitmap bmp) {
                    Object t = iv.getTag();
                    if (t == null || !key.equals(t)) return;
                    if (bmp != null && !bmp.isRecycled()) iv.setImageBitmap(bmp);
                }
                // No-op, because loadInto already applied the error colour itself.
                @Override public void onPlaceholder(int c) {}
            }, errorColor);
        }

        /** 同步获取（供后台线程使用）；命中缓存直接返回。 */
        public static Bitmap get(String url, int maxEdge) {
            if (Util.isEmpty(url)) return null;
            String key = url + "#" + maxEdge;
            Bitmap hit = CACHE.get(key);
            if (hit != null && !hit.isRecycled()) return hit;
            byte[] data = Api.download(url, Api.TIMEOUT_NORMAL);
            Bitmap bmp = Util.decodeBytes(data, maxEdge);
            if (bmp != null) CACHE.put(key, bmp);
            return bmp;
        }

        /**
         * Evicted bitmaps are not recycled here, so views still showing them keep working.
         */
        public static void clear() { CACHE.evictAll(); }
    }
}
