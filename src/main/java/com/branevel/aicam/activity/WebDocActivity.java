/*
 * Shows either the privacy policy or the user agreement as native text views inside a scrolling
 * column, chosen by a string extra read once in onCreate. The stored type drives every branch: the
 * top-bar title, the document heading, which section builder fills the column, and which
 * configured URL the browser button opens. buildLayout assembles a fixed top bar over a weighted
 * ScrollView, and the section builders call add repeatedly, so sections appear in call order.
 * Every section is a heading TextView followed by a body TextView with fixed sizes, colors and
 * margins.
 */
package com.branevel.aicam.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.branevel.aicam.core.Config;
import com.branevel.aicam.core.Util;
import com.branevel.aicam.ui.IconButton;
import com.branevel.aicam.ui.Theme;

/**
 * app内直接展示「用户协议」「隐私政策」全文。
 * 启动时通过 {@link #EXTRA_TYPE} 传 {@link #TYPE_PRIVACY} / {@link #TYPE_AGREEMENT}。
 */
public class WebDocActivity extends Activity {

    /**
     * Intent extra key; callers put one of the two TYPE_ values under it. Any non-empty value
     * other than TYPE_PRIVACY, including an unknown string, falls through to the agreement
     * branches, because every check only asks whether the value equals TYPE_PRIVACY.
     */
    public static final String EXTRA_TYPE = "type";
    public static final String TYPE_PRIVACY = "privacy";
    public static final String TYPE_AGREEMENT = "agreement";

    /**
     * This initial value is always replaced in onCreate before buildLayout reads it, so the
     * fallback that matters is the one after getStringExtra.
     */
    private String type = TYPE_PRIVACY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is built, since the top and bottom padding below add Util.safeTop
        // and Util.safeBottom to keep content clear of the system bars.
        Util.setTranslucentStatus(getWindow());
        // getStringExtra returns null when the extra is absent; TextUtils.isEmpty treats both null
        // and "" as empty, so either case shows the privacy policy.
        type = getIntent().getStringExtra(EXTRA_TYPE);
        if (TextUtils.isEmpty(type)) type = TYPE_PRIVACY;
        setContentView(buildLayout());
    }

    private View buildLayout() {
        LinearLayout root = Theme.column(this);
        root.setBackgroundColor(0xFF0A0C10);

        // The inset is added to the bar's own 8dp top padding, so the back button and title sit
        // below the status bar area.
        int topInset = Util.safeTop(root);
        LinearLayout topBar = Theme.row(this);
        topBar.setPadding(Util.dp(10), topInset + Util.dp(8), Util.dp(14), Util.dp(10));
        // Back has no background and simply finishes the activity, returning to whatever screen
        // started it.
        IconButton back = new IconButton(this, 13);
        back.setShowBackground(false);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });
        topBar.addView(back, new LinearLayout.LayoutParams(Util.dp(40), Util.dp(40)));

        // Calling equals on the constant keeps the comparison null-safe; here type is already
        // non-empty after onCreate.
        TextView title = Theme.text(this,
                TYPE_PRIVACY.equals(type) ? "隐私政策" : "用户协议", 17, 0xFFFFFFFF, true);
        title.setTypeface(Theme.TF_MEDIUM);
        // Zero width with weight 1 lets the title take all row width left after the fixed 40dp
        // back button, with a 4dp gap from it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = Util.dp(4);
        topBar.addView(title, lp);
        root.addView(topBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // A ScrollView holds a single child, so every piece of the document goes into col and col
        // is the only view added to the scroll.
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout col = Theme.column(this);
        // Bottom padding of 24dp plus the bottom inset lets the footer scroll fully above any
        // navigation bar.
        col.setPadding(Util.dp(20), Util.dp(6), Util.dp(20), Util.dp(24) + Util.safeBottom(root));

        TextView docTitle = Theme.text(this,
                TYPE_PRIVACY.equals(type) ? "万能AI相机 隐私政策" : "万能AI相机 用户协议",
                22, 0xFFFFFFFF, true);
        docTitle.setTypeface(Theme.TF_MEDIUM);
        col.addView(docTitle);

        TextView meta = Theme.text(this, "更新日期：2026-12-11    版本：1.0.1", 12, 0xFF63708A, false);
        meta.setPadding(0, Util.dp(6), 0, Util.dp(14));
        col.addView(meta);

        // Same test as the titles: privacy only on an exact match, the agreement otherwise.
        if (TYPE_PRIVACY.equals(type)) buildPrivacy(col);
        else buildAgreement(col);

        View ext = Theme.smallButton(this, "查看在线版本（浏览器）", false);
        ext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Config is read at tap time rather than when the screen is built, so the URL
                // reflects whatever configuration is current when the user taps.
                Config cc = Config.current();
                String url = TYPE_PRIVACY.equals(type) ? cc.app.privacyUrl : cc.app.agreementUrl;
                Util.openBrowser(WebDocActivity.this, url);
            }
        });
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        elp.topMargin = Util.dp(20);
        col.addView(ext, elp);

        TextView foot = Theme.text(this,
                "如有疑问请联系：\n邮箱：support@camera-help.example\n官网：https://www.camera-help.example", 12, 0xFF9AA6B8, false);
        foot.setPadding(0, Util.dp(16), 0, 0);
        col.addView(foot);

        scroll.addView(col);
        // Zero height with weight 1 gives the scroll view all vertical space under the top bar, so
        // only the document scrolls and the bar stays fixed.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    /**
     * Adds the twelve privacy sections in order; each add call appends below the previous one, so
     * reordering these calls reorders the document. Body strings are plain concatenations, and
     * embedded newlines produce the numbered line breaks.
     */
    private void buildPrivacy(LinearLayout col) {
        add(col, "一、引言", ""
                + "感谢您使用「万能AI相机」（以下简称“本 App”）。"
                + "本 App 由万能AI相机团队（以下简称“我们”）开发并运营。我们深知个人信息对您的重要性，并会尽全力保护您的个人信息安全可靠。"
                + "本政策旨在向您说明我们如何收集、使用、存储、共享和保护您的个人信息，以及您所享有的权利。请您在使用本 App 前，仔细阅读并充分理解本政策。您勾选同意或开始使用本 App，即表示您已同意本政策。");

        add(col, "二、我们收集的信息", ""
                + "1. 设备与账号信息：Android ID（用于生成匿名账号与识别设备）、设备型号、系统版本、App 版本，用于账号注册、故障排查与安全风控。\n"
                + "2. 手机号（可选）：当您主动绑定手机号时收集，用于账号登录与跨设备找回，手机号在界面上会脱敏展示。\n"
                + "3. 相机画面与照片：仅在您使用拍摄、识物、换背景、录像等功能时，在您授权相机权限后采集。\n"
                + "4. 麦克风录音：仅在您长按语音按钮或录制带声视频时，在您授权麦克风权限后采集。\n"
                + "5. 相册图片：仅在您主动从相册选择图片进行编辑时读取，不会扫描您的相册。\n"
                + "6. 使用与日志信息：AI 调用记录、积分流水、订单信息、错误日志，用于计费、对账与问题定位。");

        add(col, "三、相机与相册权限用途", ""
                + "相机权限用于实时预览、拍照、录像、识万物与 AI 换背景/换人物/换装/换产品；"
                + "相册权限仅用于保存生成结果到系统相册，以及由您主动选择图片进入编辑。"
                + "我们不会在后台静默拍摄，也不会未经您操作后台上传相机画面。"
                + "保存的图片默认写入系统相册「万能AI相机」目录，您可以在系统相册中随时删除。");

        add(col, "四、麦克风与语音", ""
                + "麦克风权限用于语音指令（长按说话）与录像收音。"
                + "语音指令的识别优先使用系统语音识别服务；若系统识别不可用，或语义解析需要，"
                + "我们会将您授权录制的短语音（默认 3 秒）上传到服务器进行识别或语义解析。"
                + "您可以在系统设置中随时关闭麦克风权限，关闭后语音指令功能不可用，但不影响拍照与录像（无声）。");

        add(col, "五、AI 生成内容标注提示", ""
                + "本 App 的部分图片与视频效果由人工智能生成或修改（AI 换背景、换人物、换装、换产品、美颜等）。"
                + "为遵守生成式人工智能服务相关管理规定，本 App 默认在生成图片右下角添加「AI生成内容」水印，"
                + "您可以在主界面关闭水印开关，但请勿利用 AI 生成内容从事造谣、欺诈、侵权等违法活动。"
                + "AI 生成内容仅供参考，不代表真实场景，请理性辨别。");

        add(col, "六、第三方 AI 服务说明", ""
                + "当您使用识物、AI 换背景/换人物/换装/换产品、AI 语义解析、语音转文字等功能时，"
                + "我们会在您主动触发的前提下，将待处理的图片（上传前压缩，长边不超过 1600 像素）"
                + "或语音片段通过服务端转发给第三方 AI 服务提供商（例如 OpenAI 兼容协议的大模型服务）。"
                + "该转发仅用于生成您请求的结果，我们要求服务商不得将数据用于其他目的。"
                + "若管理员未配置第三方 AI 服务，App 会进入「演示模式」：识物返回服务端内置示例，"
                + "换背景使用本地抠像算法在您的设备完成，不会上传图片给第三方。");

        add(col, "七、数据存储与删除", ""
                + "1. 您的账号信息、积分流水、订单、AI 调用记录存储在我们将服务部署于中国境内的服务器上，"
                + "保存期限为实现服务目的所必需的最短时间，法律法规另有规定的除外。\n"
                + "2. 拍摄的原图不会被我们长期保存；AI 处理结果会生成媒体文件并按配置保留一段时间，"
                + "用于您在「AI作品历史」中查看与下载。\n"
                + "3. 本地缓存（预览图、临时截图、语音文件）保存在 App 私有目录，您可在「我的-清空缓存」中一键删除。\n"
                + "4. 您可以联系客服申请注销账号并删除个人信息，我们将在核实身份后 15 个工作日内处理。\n"
                + "5. 卸载本 App 会清除本地数据，但不会自动删除服务器上的账号数据，如需删除请联系我们。");

        add(col, "八、未成年人保护", ""
                + "本 App 面向 14 周岁以上用户提供服务。若您为未成年人，请在监护人陪同下阅读本政策并使用本 App，"
                + "不得利用本 App 制作、传播违法违规或侵害他人权益的内容。"
                + "我们不会主动收集未成年人的个人信息，如发现在未事先获得可证实的监护人同意的情况下收集了未成年人个人信息，我们会尽快删除相关数据。");

        add(col, "九、信息安全", ""
                + "我们采用 HTTPS 加密传输、令牌鉴权、接口限流、密钥加密存储等措施保护您的数据安全。"
                + "上传的图片通过一次性请求与业务令牌访问，媒体文件地址不可猜测。"
                + "但互联网环境并非绝对安全，请您妥善保管手机与账号，避免在公共设备上保存敏感图片。");

        add(col, "十、权限清单与关闭方式", ""
                + "相机（CAMERA）：拍摄、预览、录像；\n"
                + "麦克风（RECORD_AUDIO）：语音指令与录像收音；\n"
                + "网络（INTERNET / ACCESS_NETWORK_STATE）：登录、AI 处理与配置拉取；\n"
                + "写入相册（Android 9 及以下为 WRITE_EXTERNAL_STORAGE）：保存作品。\n"
                + "您可以随时在系统「设置-应用-万能AI相机-权限」中关闭上述权限，关闭后对应功能将不可用，但不会影响您浏览已保存的内容。");

        add(col, "十一、本政策的更新", ""
                + "我们可能适时修订本政策。重大变更时，我们会在 App 内以弹窗或公告形式通知您。"
                + "若您继续使用本 App，即表示您同意更新后的政策。");

        add(col, "十二、联系我们", ""
                + "如您对本政策有任何疑问、意见或投诉，可通过以下方式联系我们：\n"
                + "邮箱：support@camera-help.example\n"
                + "官网：https://www.camera-help.example\n"
                + "我们将在收到您的问题后 15 个工作日内予以回复。");
    }

    /**
     * Adds the eleven agreement sections using the same heading and body pattern as buildPrivacy;
     * display order follows the order of the add calls.
     */
    private void buildAgreement(LinearLayout col) {
        add(col, "一、服务说明", ""
                + "「万能AI相机」是一款基于人工智能的影像处理应用，提供拍照、录像、美颜、AI 识万物、"
                + "AI 换背景/换人物/换装/换产品、语音指令等功能。部分 AI 功能需要消耗积分，"
                + "积分可通过充值、兑换码或活动获得。");

        add(col, "二、账号与登录", ""
                + "首次启动时我们会根据设备号为您创建匿名账号；您可以绑定手机号升级为正式账号以便跨设备使用。"
                + "您应妥善保管账号信息，因您自身原因导致的账号被盗、信息泄露由您自行承担。"
                + "您不得转让、出借账号，不得使用他人身份信息注册。");

        add(col, "三、积分、充值、会员与退款", ""
                + "1. 积分用于支付 AI 服务费用，充值成功后即时到账，不可提现、不可转赠。\n"
                + "2. 会员在有效期内享受约定的权益（如每日免费次数、高清导出等），到期未续费自动失效。\n"
                + "3. 因 AI 服务失败导致扣费的，系统会自动退回积分；如未退回，请联系客服核实处理。\n"
                + "4. 虚拟商品一经充值并使用，原则上不支持退款；如遇支付异常、重复扣款等情形，我们将在核实后协助退款。\n"
                + "5. 微信支付由财付通提供，具体支付规则以微信支付页面展示为准。");

        add(col, "四、用户内容与授权", ""
                + "您通过本 App 拍摄、上传的图片与视频归您所有。为实现您请求的 AI 处理功能，您授予我们在处理所需范围内"
                + "对上述内容进行存储、传输、加工（包括提交给第三方 AI 服务）的非独占许可。"
                + "您承诺对上传内容拥有合法权利，不得上传侵犯他人肖像权、著作权、商业秘密或其他合法权益的内容。");

        add(col, "五、AI 生成内容使用规范", ""
                + "AI 生成或修改的内容可能不准确、不完整或不符合预期，仅供娱乐与创作参考。您不得利用 AI 生成内容："
                + "\n1. 制作、传播虚假信息、谣言或误导性内容；"
                + "\n2. 伪造他人身份、肖像、声音以实施诈骗或损害他人名誉；"
                + "\n3. 生成、传播淫秽色情、暴力恐怖、赌博、毒品等违法内容；"
                + "\n4. 侵犯第三方知识产权、肖像权、名誉权等合法权益；"
                + "\n5. 其他违反法律法规或公序良俗的行为。"
                + "\n因您违反上述规定产生的一切后果由您自行承担，我们有权删除内容并限制或终止服务。");

        add(col, "六、禁止行为", ""
                + "您不得：使用外挂、脚本、爬虫等方式批量调用接口；攻击、破解或干扰本 App 及服务器；"
                + "逆向工程、反编译本 App；未经许可抓取、复制、出售本 App 的内容与服务；"
                + "以任何方式规避积分计费或支付流程。");

        add(col, "七、知识产权", ""
                + "本 App 的界面设计、图标、文字、程序代码等知识产权归我们或相应权利人所有。未经书面许可，任何人不得复制、修改、传播、商业使用。"
                + "AI 生成内容的权利归属适用相关法律法规及第三方 AI 服务条款。");

        add(col, "八、免责声明", ""
                + "因不可抗力、网络故障、第三方 AI 服务异常、系统维护等原因导致服务中断或数据延迟的，我们将尽力恢复但不承担由此产生的间接损失。"
                + "AI 识别结果与生成效果受图片质量、光照、算法能力等影响，我们不保证结果完全符合您的预期。");

        add(col, "九、服务变更与终止", ""
                + "我们可能根据业务需要调整功能、积分价格或停止部分服务，重大调整会提前在 App 内公告。"
                + "若您严重违反本协议，我们有权限制或终止您的账号使用，已消耗的积分不予退还。");

        add(col, "十、法律适用与争议解决", ""
                + "本协议适用中华人民共和国法律。因本协议产生的争议，双方应友好协商解决；协商不成的，任何一方可向我们所在地有管辖权的人民法院提起诉讼。");

        add(col, "十一、联系我们", ""
                + "客服邮箱：support@camera-help.example\n"
                + "官网：https://www.camera-help.example\n"
                + "我们将在收到您的问题后 15 个工作日内予以回复。");
    }

    /**
     * Appends one section as two views: a 16sp white heading with a 16dp top margin, then a 13sp
     * grey body with an 8dp top margin. So each section sits 16dp below the previous body, and its
     * body sits 8dp below its heading.
     */
    private void add(LinearLayout col, String head, String body) {
        TextView h = Theme.text(this, head, 16, 0xFFFFFFFF, true);
        // setTypeface replaces whatever typeface Theme.text applied, giving headings the medium
        // sans-serif family at normal style. The document and top-bar titles use Theme.TF_MEDIUM
        // instead.
        h.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.topMargin = Util.dp(16);
        col.addView(h, hp);
        TextView b = Theme.text(this, body, 13, 0xFF9AA6B8, false);
        // Adds a fixed 4dp of extra space between wrapped lines, with the multiplier left at 1, so
        // long paragraphs and newline-separated list items stay readable.
        b.setLineSpacing(Util.dp(4), 1f);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.topMargin = Util.dp(8);
        col.addView(b, bp);
    }
}
