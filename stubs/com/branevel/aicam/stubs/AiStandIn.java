/*
 * Stands in for the AI provider behind the app's backend (/ai/recognize, /ai/edit, /ai/realtime/frame
 * and /ai/voice), which no installed package can do here. Each answer is a plain computation from the
 * input: recognize measures the picture (size, main colour, brightness) and says so; edit and
 * realtime frames blend the upload toward the preset's colour, or composite it by the sent mask over
 * that colour; voice matches the sentence against keyword rules and the config's preset and style
 * names. Backend marks every such answer demo:true.
 */
package com.branevel.aicam.stubs;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** AI 服务的本地替身：按输入做简单计算（测量图片、按颜色合成、关键词解析语音）。 */
final class AiStandIn {

    /** Named colours the main colour is matched against: Chinese name, English name, RGB. */
    private static final Object[][] COLOURS = {
            {"红", "red", 200, 40, 40}, {"橙", "orange", 230, 130, 40}, {"黄", "yellow", 230, 210, 60},
            {"绿", "green", 60, 160, 70}, {"青", "cyan", 60, 180, 190}, {"蓝", "blue", 50, 90, 200},
            {"紫", "purple", 130, 70, 170}, {"粉", "pink", 230, 150, 180}, {"棕", "brown", 120, 80, 50},
            {"白", "white", 240, 240, 240}, {"灰", "gray", 128, 128, 128}, {"黑", "black", 20, 20, 20}};

    /** Keyword rules for voice: pattern, intent, reply. Preset and style names are tried first. */
    private static final String[][] RULES = {
            {"切换摄像头|前置|后置|翻转镜头", "switch_camera", "好的，切换摄像头"},
            {"录像|录视频|录制", "video_record", "好的，录像"},
            {"拍照|拍一张|拍张|茄子", "shutter", "好的，拍照"},
            {"识别|是什么|认一下", "recognize", "好的，进入识万物"},
            {"会员", "open_membership", "好的，打开会员中心"},
            {"积分|充值", "open_points", "好的，打开积分中心"},
            {"背景", "set_background", "好的，换背景"},
            {"换装|衣服|服装", "set_cloth", "好的，换装"},
            {"人物|模特", "set_person", "好的，换人物"},
            {"产品|商品", "set_product", "好的，换产品"},
            {"美颜|滤镜|风格", "beauty_style", "好的，换美颜风格"}};

    private AiStandIn() {}

    static String taskName(String task) {
        switch (task) {
            case "background": return "换背景";
            case "person": return "换人物";
            case "cloth": return "换装";
            case "product": return "换产品";
            default: return task;
        }
    }

    /** Base64 (with or without a data: prefix) to an image; BAD_REQUEST when it is not one. */
    static BufferedImage decode(String b64) throws IOException {
        int comma = b64.indexOf(',');
        if (b64.startsWith("data:") && comma > 0) b64 = b64.substring(comma + 1);
        BufferedImage img = null;
        try {
            img = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)));
        } catch (IllegalArgumentException ignored) {
        }
        if (img == null) throw new Backend.Fail(400, "BAD_REQUEST", "图片无法识别，请重新拍摄");
        return img;
    }

    static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bos);
        return bos.toByteArray();
    }

    static BufferedImage scale(BufferedImage img, int maxEdge) {
        float f = Math.min(1f, maxEdge / (float) Math.max(img.getWidth(), img.getHeight()));
        int w = Math.max(1, Math.round(img.getWidth() * f)), h = Math.max(1, Math.round(img.getHeight() * f));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /** Describes what it measures: size, the most common named colour and its share, brightness. */
    static JSONObject recognize(BufferedImage img) throws JSONException {
        int w = img.getWidth(), h = img.getHeight(), step = Math.max(1, Math.max(w, h) / 200);
        int[] counts = new int[COLOURS.length];
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                int p = img.getRGB(x, y), pr = p >> 16 & 255, pg = p >> 8 & 255, pb = p & 255;
                r += pr; g += pg; b += pb; n++;
                int best = 0;
                long bestD = Long.MAX_VALUE;
                for (int i = 0; i < COLOURS.length; i++) {
                    long dr = pr - (int) COLOURS[i][2], dg = pg - (int) COLOURS[i][3], db = pb - (int) COLOURS[i][4];
                    long d = dr * dr + dg * dg + db * db;
                    if (d < bestD) { bestD = d; best = i; }
                }
                counts[best]++;
            }
        }
        int main = 0;
        for (int i = 1; i < counts.length; i++) if (counts[i] > counts[main]) main = i;
        String colour = (String) COLOURS[main][0];
        int share = Math.round(100f * counts[main] / n);
        int bright = Math.round((0.299f * r + 0.587f * g + 0.114f * b) / n / 2.55f);
        String level = bright < 35 ? "偏暗" : bright > 75 ? "偏亮" : "亮度适中";
        String shape = w > h ? "横图" : w < h ? "竖图" : "方图";
        String avg = String.format("#%02X%02X%02X", r / n, g / n, b / n);
        String label = colour + "色为主的画面";
        String body = "这张" + shape + "为 " + w + "×" + h + " 像素，约 " + share + "% 的区域接近" + colour
                + "色，平均颜色 " + avg + "，亮度 " + bright + "%（" + level + "）。";
        JSONObject obj = new JSONObject().put("label", label).put("labelEn", COLOURS[main][1] + " image")
                .put("category", "图像测量").put("desc", body).put("confidence", share / 100.0);
        JSONObject popup = new JSONObject().put("title", label).put("body", body)
                .put("tags", new JSONArray().put(colour + "色").put(level).put(shape))
                .put("tips", new JSONArray().put(bright < 35 ? "画面偏暗，补光后再拍会更清晰"
                        : bright > 75 ? "画面偏亮，可以适当降低曝光" : "曝光合适"));
        return new JSONObject().put("objects", new JSONArray().put(obj)).put("popup", popup).put("speakText", body);
    }

    /**
     * With a mask (white = keep), composites the image over the colour by the mask resampled to the
     * image size; without one, blends the image toward the colour by strength (0..1).
     */
    static BufferedImage edit(String task, BufferedImage img, BufferedImage mask, String colour, double strength) {
        int c = Integer.parseInt(colour.substring(1), 16), w = img.getWidth(), h = img.getHeight();
        float s = (float) Math.max(0, Math.min(1, strength));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float keep = mask != null && "background".equals(task)
                        ? (mask.getRGB(x * mask.getWidth() / w, y * mask.getHeight() / h) & 255) / 255f : 1 - s;
                int p = img.getRGB(x, y), rgb = 0;
                for (int sh = 16; sh >= 0; sh -= 8) {
                    rgb |= Math.round((p >> sh & 255) * keep + (c >> sh & 255) * (1 - keep)) << sh;
                }
                out.setRGB(x, y, rgb);
            }
        }
        return out;
    }

    /** Turns a sentence into one of the intents IntentRouter.executeServer handles, with a reply. */
    static JSONObject voice(String text, JSONObject config) throws JSONException {
        String[][] lists = {{"backgroundPresets", "set_background"}, {"personPresets", "set_person"},
                {"clothPresets", "set_cloth"}, {"productPresets", "set_product"}, {"beautyStyles", "beauty_style"}};
        for (String[] l : lists) {
            JSONArray ps = config.optJSONArray(l[0]);
            for (int i = 0; ps != null && i < ps.length(); i++) {
                JSONObject p = ps.getJSONObject(i);
                String name = p.optString("name", "");
                if (name.isEmpty() || !text.contains(name)) continue;
                JSONObject params = l[1].equals("beauty_style") ? new JSONObject().put("styleKey", p.optString("key"))
                        : new JSONObject().put("presetKey", p.optString("key")).put("prompt", name);
                return new JSONObject().put("intent", l[1]).put("params", params).put("reply", "好的，换成" + name).put("speak", true);
            }
        }
        for (String[] rule : RULES) {
            if (text.matches(".*(" + rule[0] + ").*")) {
                return new JSONObject().put("intent", rule[1]).put("params", new JSONObject()).put("reply", rule[2]).put("speak", true);
            }
        }
        return new JSONObject().put("intent", "unknown").put("params", new JSONObject()).put("speak", true)
                .put("reply", "本地服务只懂简单指令，没听懂“" + text + "”，试试说“换背景”“拍照”“切换摄像头”");
    }
}
