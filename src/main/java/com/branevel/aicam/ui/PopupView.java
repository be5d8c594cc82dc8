/*
 * The answer sheet that both camera screens show over their own window: a dimmed full-screen
 * scrim with a bottom card, added to the activity's content view rather than shown as a dialog,
 * so the activity's own back handling closes it through isShowing() and dismiss(). showRecognize()
 * fills the card with a recognition result (title, body, each object with its category and
 * confidence, tags, tips and a demo badge); showAsk() fills it with a question and its answer.
 * Either call attaches the sheet when needed and otherwise replaces the content in place. Every
 * sheet ends with a question field whose text goes to onAskAi; the action buttons call onSpeak,
 * onSave and onRetry (retry closes the sheet first), and closing by the X, a scrim tap or
 * dismiss() detaches the sheet and calls onClosed once. A null listener simply drops the actions.
 */
package com.branevel.aicam.ui;

import android.app.Activity;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.branevel.aicam.ai.AiResult;
import com.branevel.aicam.core.Util;

/** 识别结果 / AI 问答弹层（叠加在当前 Activity 内容之上）。 */
public class PopupView extends FrameLayout {

    public interface Listener {
        void onSpeak(String text);
        void onSave();
        void onAskAi(String question);
        void onRetry();
        void onClosed();
    }

    private final Activity activity;
    private Listener listener;
    private final TextView titleView;
    private final TextView demoBadge;
    private final LinearLayout content;
    private final LinearLayout actions;
    private String speakText = "";

    public PopupView(Activity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(Theme.BLACK_60);
        // A tap on the scrim outside the card closes the sheet.
        setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { dismiss(); }
        });

        LinearLayout card = Theme.column(activity);
        card.setBackground(Theme.roundStroke(Theme.PANEL, Theme.STROKE, 22, 1));
        card.setPadding(Util.dp(18), Util.dp(12), Util.dp(18), Util.dp(14) + Util.safeBottom(activity.getWindow().getDecorView()));
        // Clickable so taps inside the card do not reach the scrim's close.
        card.setClickable(true);

        LinearLayout header = Theme.row(activity);
        titleView = Theme.text(activity, "", 17, Theme.TEXT, true);
        titleView.setTypeface(Theme.TF_MEDIUM);
        header.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
        demoBadge = Theme.badge(activity, "演示模式", Theme.GOLD);
        header.addView(demoBadge);
        IconButton close = new IconButton(activity, Icons.CLOSE);
        close.setShowBackground(false);
        close.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { dismiss(); }
        });
        header.addView(close, new LinearLayout.LayoutParams(Util.dp(40), Util.dp(40)));
        card.addView(header, new LinearLayout.LayoutParams(-1, -2));

        // The scroll wraps its content but, with weight 1 in a card capped by the top margin
        // below, shrinks and scrolls when the content is taller than the room left.
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        content = Theme.column(activity);
        scroll.addView(content);
        card.addView(scroll, new LinearLayout.LayoutParams(-1, -2, 1));

        actions = Theme.row(activity);
        actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        card.addView(actions, Theme.lpm(-1, -2, 0, 12, 0, 0));

        LayoutParams lp = new LayoutParams(-1, -2, Gravity.BOTTOM);
        // The card takes at most about 70% of the screen height.
        lp.topMargin = activity.getResources().getDisplayMetrics().heightPixels * 3 / 10;
        addView(card, lp);
    }

    public void setListener(Listener l) { this.listener = l; }

    public void showRecognize(AiResult.RecognizeData data, boolean demo) {
        content.removeAllViews();
        actions.removeAllViews();
        String title = "识别结果", body = "";
        if (data == null || data.isEmpty()) {
            body = "未识别到明确主体，换个角度再试试";
        } else {
            AiResult.Obj first = data.objects.isEmpty() ? null : data.objects.get(0);
            if (!Util.isEmpty(data.popup.title)) title = data.popup.title;
            else if (first != null && !Util.isEmpty(first.label)) title = first.label;
            body = !Util.isEmpty(data.popup.body) ? data.popup.body : first != null ? Util.safe(first.desc) : "";
        }
        if (!body.isEmpty()) content.addView(Theme.text(activity, body, 14, Theme.TEXT, false), Theme.lpm(-1, -2, 0, 4, 0, 6));
        if (data != null) {
            for (AiResult.Obj o : data.objects) {
                String name = Util.safe(o.label) + (Util.isEmpty(o.labelEn) ? "" : " (" + o.labelEn + ")")
                        + (Util.isEmpty(o.category) ? "" : " · " + o.category) + " · " + o.confidenceText();
                TextView line = Theme.text(activity, name, 14, Theme.TEXT, false);
                line.setTypeface(Theme.TF_MEDIUM);
                content.addView(line, Theme.lpm(-1, -2, 0, 8, 0, 0));
                if (!Util.isEmpty(o.desc)) content.addView(Theme.text(activity, o.desc, 12, Theme.TEXT_2, false), Theme.lpm(-1, -2, 0, 3, 0, 0));
            }
            if (!data.popup.tags.isEmpty()) {
                HorizontalScrollView tagScroll = new HorizontalScrollView(activity);
                tagScroll.setHorizontalScrollBarEnabled(false);
                LinearLayout tags = Theme.row(activity);
                for (String t : data.popup.tags) tags.addView(Theme.tag(activity, t), Theme.lpm(-2, -2, 0, 0, 6, 0));
                tagScroll.addView(tags);
                content.addView(tagScroll, Theme.lpm(-1, -2, 0, 10, 0, 0));
            }
            for (String tip : data.popup.tips) {
                content.addView(Theme.text(activity, "· " + tip, 12, Theme.TEXT_2, false), Theme.lpm(-1, -2, 0, 6, 0, 0));
            }
        }
        // Read aloud as the hosts do on their own: speakText when given, else title and body.
        speakText = data != null && !Util.isEmpty(data.speakText) ? data.speakText : title + "。" + body;
        addAction("朗读", new Runnable() { @Override public void run() { if (listener != null) listener.onSpeak(speakText); } });
        addAction("保存", new Runnable() { @Override public void run() { if (listener != null) listener.onSave(); } });
        addAction("重新识别", new Runnable() {
            @Override public void run() {
                // The listener is taken first, since closing comes before the retry so the camera
                // preview is visible again.
                Listener l = listener;
                dismiss();
                if (l != null) l.onRetry();
            }
        });
        open(title, demo);
    }

    public void showAsk(String question, String answer) {
        content.removeAllViews();
        actions.removeAllViews();
        content.addView(Theme.text(activity, Util.safe(question), 12, Theme.TEXT_2, false), Theme.lpm(-1, -2, 0, 4, 0, 0));
        content.addView(Theme.text(activity, Util.safe(answer), 14, Theme.TEXT, false), Theme.lpm(-1, -2, 0, 8, 0, 0));
        speakText = Util.safe(answer);
        addAction("朗读", new Runnable() { @Override public void run() { if (listener != null) listener.onSpeak(speakText); } });
        open("AI 回答", false);
    }

    public boolean isShowing() { return getParent() != null; }

    public void dismiss() {
        if (!(getParent() instanceof ViewGroup)) return;
        ((ViewGroup) getParent()).removeView(this);
        if (listener != null) listener.onClosed();
    }

    private void addAction(String label, final Runnable r) {
        TextView b = Theme.smallButton(activity, label, actions.getChildCount() == 0);
        b.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { r.run(); }
        });
        actions.addView(b, Theme.lpm(-2, -2, 8, 0, 0, 0));
    }

    /** Adds the question field under the content, sets the header and attaches when needed. */
    private void open(String title, boolean demo) {
        LinearLayout ask = Theme.row(activity);
        final EditText input = new EditText(activity);
        input.setHint("继续提问…");
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setTextSize(14);
        input.setTextColor(0xFFFFFFFF);
        input.setHintTextColor(Theme.TEXT_3);
        input.setBackground(Theme.roundStroke(Theme.PANEL, Theme.STROKE, 14, 1));
        input.setPadding(Util.dp(14), Util.dp(11), Util.dp(14), Util.dp(11));
        ask.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        TextView send = Theme.smallButton(activity, "提问", false);
        send.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                String q = input.getText().toString().trim();
                if (!q.isEmpty() && listener != null) listener.onAskAi(q);
            }
        });
        ask.addView(send, Theme.lpm(-2, -2, 8, 0, 0, 0));
        content.addView(ask, Theme.lpm(-1, -2, 0, 14, 0, 0));

        titleView.setText(title);
        demoBadge.setVisibility(demo ? VISIBLE : GONE);
        if (!isShowing()) {
            ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
            if (root != null) root.addView(this, new ViewGroup.LayoutParams(-1, -1));
        }
    }
}
