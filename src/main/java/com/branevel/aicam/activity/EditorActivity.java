/*
 * An image-editing screen. It loads one photo from the path in the launching intent, keeps a
 * 2048-edge decode and a 1600-edge preview copy, and shows them in a before/after compare canvas
 * above a chip bar and a scrollable tool panel. Each chip rebuilds the panel for one task.
 * generate() sends the task to a GPU beauty preview, a local matte-and-gradient background, a
 * cloud edit, or recognition. Heavy work runs through App.io, and results come back through App.ui
 * into the current field and the compare view's after side. The loading-dialog field, preset key,
 * prompt text, pick point and product bitmap are shared across these paths, and resetAll clears
 * them together.
 */
package com.branevel.aicam.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.branevel.aicam.App;
import com.branevel.aicam.ai.AiResult;
import com.branevel.aicam.ai.AiService;
import com.branevel.aicam.core.Api;
import com.branevel.aicam.core.Config;
import com.branevel.aicam.core.ImageUtil;
import com.branevel.aicam.core.Session;
import com.branevel.aicam.core.Util;
import com.branevel.aicam.fx.BackgroundComposer;
import com.branevel.aicam.fx.BeautyShader;
import com.branevel.aicam.fx.FastMatte;
import com.branevel.aicam.fx.FilterRenderer;
import com.branevel.aicam.ui.ChipBar;
import com.branevel.aicam.ui.CompareView;
import com.branevel.aicam.ui.IconButton;
import com.branevel.aicam.ui.LoadingDialog;
import com.branevel.aicam.ui.PopupView;
import com.branevel.aicam.ui.SliderView;
import com.branevel.aicam.ui.StyleCarousel;
import com.branevel.aicam.ui.Theme;
import com.branevel.aicam.voice.VoiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 作品编辑页。
 * <p>
 * 顶栏"还原/保存"，中部画布支持"原图/效果"对比；
 * 底部 Chip 切换 美颜（GPU 预览）/ 换背景 / 换人物 / 换装 / 换产品 / 识万物。
 * 支持：选预设 + prompt 生成、GPU 美颜预览、本地快速抠像换背景、
 * 产品位置点选、产品参考图、识万物（弹窗 + TTS 朗读）。
 * </p>
 */
public class EditorActivity extends Activity {

	/**
	 * Required extra. onCreate finishes the activity when it is missing or empty, and also when
	 * the file cannot be decoded.
	 */
	public static final String EXTRA_IMAGE_PATH = "image_path";
	/** 可选：启动后自动切到的功能页签 task。 */
	public static final String EXTRA_TASK = "task";
	/** 可选：进入后立即生成。 */
	public static final String EXTRA_AUTO_GENERATE = "auto_generate";
	/** 可选：相机页已选的预设 key 与语音描述。 */
	public static final String EXTRA_PRESET_KEY = "preset_key";
	public static final String EXTRA_PROMPT = "prompt";

	/**
	 * TAB_NAMES and TAB_TASKS are parallel arrays: index i labels and identifies the same tab.
	 * selectTab's switch also hard-codes these indices, so any reorder must change all three
	 * together.
	 */
	private static final String[] TAB_NAMES = {"美颜", "换背景", "换人物", "换装", "换产品", "识万物"};
	private static final String[] TAB_TASKS = {"beautify", "background", "person", "cloth", "product", "recognize"};
	/**
	 * Request code for the product-image chooser. onActivityResult ignores results that carry any
	 * other code.
	 */
	private static final int REQ_PICK_PRODUCT = 8449;

	// 数据
	private String imagePath;
	/** 原图（最长边 2048 解码）。 */
	private Bitmap original;
	/** 编辑基准图（原图缩放到最长边 1600，作为预览输入）。 */
	private Bitmap displayOriginal;
	/** 当前预览结果（美颜 GL 渲染 / AI 生成 / 抠图合成）。 */
	private Bitmap current;
	/** current 是 AI 生成或抠图合成的结果（保存时导出它本身）。 */
	private boolean currentGenerated;
	/**
	 * Product reference image, decoded with its longest edge capped at 1024. aiEdit sends it as a
	 * JPEG alongside the photo when it is non-null. resetAll clears it.
	 */
	private Bitmap productBitmap;
	/**
	 * After onCreate and every selectTab call this equals TAB_TASKS[tabIndex]. generate() branches
	 * on it.
	 */
	private String currentTask = "beautify";
	private int tabIndex;

	// 美颜参数
	private final BeautyShader.Params beautyParams = new BeautyShader.Params();
	/**
	 * Becomes true only after a GPU preview produces a bitmap. saveToGallery uses it to decide
	 * whether to re-render, and onBackPressed uses it to decide whether to warn about unsaved
	 * work.
	 */
	private boolean beautyApplied;
	/**
	 * These stay null until the beauty panel is built. The sync methods test only smoothSlider, so
	 * all five must always be created together.
	 */
	private SliderView smoothSlider, whitenSlider, rosySlider, contrastSlider, saturateSlider;

	// 预设
	private String selectedPresetKey = "";
	/**
	 * Display name paired with selectedPresetKey. It is set together with the key but is not read
	 * anywhere else in this class.
	 */
	private String selectedPresetName = "";
	/**
	 * Filled from the prompt box only when generate() runs. It is written back into the new box
	 * each time a preset panel is rebuilt.
	 */
	private String promptText = "";
	/**
	 * Read by generate() for the background task. When AI is not ready, the local path is taken
	 * whatever this says.
	 */
	private boolean useLocalBackground = false; // 换背景：本地快速 vs 云端高清

	// 画布
	private CompareView compareView;
	/**
	 * Crosshair drawn where the user touched. Its layout margins are moved by the overlay's touch
	 * listener.
	 */
	private View pickMarker;
	/**
	 * Transparent layer over the compare view. It is visible only while pick mode is on.
	 */
	private View pickOverlay;
	/**
	 * Pick point as fractions of the overlay's width and height, each in 0..1. A value of -1 means
	 * no point has been chosen. selectTab does not clear it; only resetAll does.
	 */
	private float pickX = -1, pickY = -1;
	private boolean pickMode;

	// UI
	private LinearLayout panelBox;
	private ChipBar tabBar;
	private EditText promptInput;
	private PopupView popup;
	private LoadingDialog loading;
	private VoiceController tts;
	/**
	 * Set after a successful export and cleared by setCurrent when a new result is shown. It
	 * suppresses the discard prompt in onBackPressed.
	 */
	private boolean saved;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setTranslucentStatus(getWindow());
		imagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
		if (TextUtils.isEmpty(imagePath)) {
			App.toast("图片路径无效");
			finish();
			return;
		}
		original = ImageUtil.decodeFileOriented(imagePath, 2048);
		if (original == null) {
			App.toast("图片读取失败");
			finish();
			return;
		}
		// Preview input and the before side of the compare view. Its longest edge is capped at
		// 1600, so GPU previews stay cheaper than the 2048 decode.
		displayOriginal = Util.scaleToMaxEdge(ImageUtil.copyOf(original), 1600);
		tts = new VoiceController(this, null);

		// A missing or unknown task extra falls back to index 0, the beauty tab.
		tabIndex = tabIndexOfTask(getIntent().getStringExtra(EXTRA_TASK));
		currentTask = TAB_TASKS[tabIndex];
		selectedPresetKey = Util.safe(getIntent().getStringExtra(EXTRA_PRESET_KEY));
		promptText = Util.safe(getIntent().getStringExtra(EXTRA_PROMPT));
		setContentView(buildLayout());
		selectTab(tabIndex, false);
		if (getIntent().getBooleanExtra(EXTRA_AUTO_GENERATE, false)) {
			// Generation is delayed 350 ms after the first panel is built, so the panel state it
			// reads (such as the default preset key) is already set.
			App.uiDelayed(new Runnable() { public void run() { generate(); } }, 350);
		}
	}

	/**
	 * Linear search over TAB_TASKS. For example "cloth" returns 3, while null, "" or an unlisted
	 * name returns 0.
	 */
	private int tabIndexOfTask(String task) {
		if (TextUtils.isEmpty(task)) return 0;
		for (int i = 0; i < TAB_TASKS.length; i++) if (TAB_TASKS[i].equals(task)) return i;
		return 0;
	}

	/**
	 * Builds a vertical column: top bar, a canvas taking all remaining height (weight 1), the chip
	 * bar, and a panel area fixed at 232dp. Safe-area insets are added to the bar's top padding
	 * and the panel's bottom padding.
	 */
	private View buildLayout() {
		LinearLayout root = Theme.column(this);
		root.setBackgroundColor(0xFF0A0C10);
		int top = Util.safeTop(root);

		// 顶栏
		LinearLayout bar = Theme.row(this);
		bar.setPadding(Util.dp(10), top + Util.dp(8), Util.dp(14), Util.dp(8));
		IconButton back = new IconButton(this, 13);
		back.setShowBackground(false);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { finish(); }
		});
		bar.addView(back, new LinearLayout.LayoutParams(Util.dp(40), Util.dp(40)));
		TextView t = Theme.text(this, "作品编辑", 17, Color.WHITE, true);
		t.setTypeface(Theme.TF_MEDIUM);
		LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		titleLp.leftMargin = Util.dp(4);
		bar.addView(t, titleLp);
		TextView resetBtn = Theme.smallButton(this, "还原", false);
		resetBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { resetAll(); }
		});
		bar.addView(resetBtn);
		TextView saveBtn = Theme.smallButton(this, "保存", true);
		LinearLayout.LayoutParams saveLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		saveLp.leftMargin = Util.dp(8);
		bar.addView(saveBtn, saveLp);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { saveToGallery(); }
		});
		root.addView(bar);

		// 画布（对比视图 + 产品点选层）
		FrameLayout canvasWrap = new FrameLayout(this);
		canvasWrap.setBackgroundColor(0xFF000000);
		compareView = new CompareView(this);
		// Both sides start as the same bitmap, so the comparison shows no change until a result
		// replaces the after side.
		compareView.setBefore(displayOriginal);
		compareView.setAfter(displayOriginal);
		canvasWrap.addView(compareView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Added after compareView, so the overlay sits on top and receives touches first whenever
		// it is visible.
		pickOverlay = buildPickOverlay();
		canvasWrap.addView(pickOverlay, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		canvasWrap.setVisibility(View.VISIBLE);
		root.addView(canvasWrap, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		// 功能 Tab
		tabBar = new ChipBar(this);
		// Highlights chip 0 at first. selectTab then moves the highlight to the requested tab.
		tabBar.setItems(Arrays.asList(TAB_NAMES), 0);
		tabBar.setOnChipSelect(new ChipBar.OnChipSelect() {
			public void onChipSelect(int index, String chip) { selectTab(index, true); }
		});
		root.addView(tabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// 面板区
		ScrollView scroll = new ScrollView(this);
		scroll.setVerticalScrollBarEnabled(false);
		scroll.setBackgroundColor(0xFF151A22);
		panelBox = Theme.column(this);
		int bottom = Util.safeBottom(root);
		panelBox.setPadding(Util.dp(14), Util.dp(10), Util.dp(14), Util.dp(14) + bottom);
		scroll.addView(panelBox);
		root.addView(scroll, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, Util.dp(232)));
		return root;
	}

	/** 换产品：点选产品位置的透明层。 */
	private View buildPickOverlay() {
		FrameLayout ov = new FrameLayout(this);
		ov.setVisibility(View.GONE);
		pickMarker = new View(this) {
			private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			@Override protected void onDraw(Canvas c) {
				super.onDraw(c);
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(Util.dp(2));
				p.setColor(0xFFFFC857);
				c.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f - Util.dp(1), p);
				p.setStrokeWidth(Util.dp(1.4f));
				c.drawLine(getWidth() / 2f - Util.dp(8), getHeight() / 2f,
						getWidth() / 2f + Util.dp(8), getHeight() / 2f, p);
				c.drawLine(getWidth() / 2f, getHeight() / 2f - Util.dp(8),
						getWidth() / 2f, getHeight() / 2f + Util.dp(8), p);
			}
		};
		pickMarker.setVisibility(View.GONE);
		ov.addView(pickMarker, new FrameLayout.LayoutParams(Util.dp(72), Util.dp(72)));
		ov.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				if (ev.getActionMasked() == MotionEvent.ACTION_DOWN
						|| ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
					int w = v.getWidth(), h = v.getHeight();
					if (w > 0 && h > 0) {
						// Converts the touch point to a fraction of the overlay size and clamps
						// it. For example, x = 540 on a 1080-wide overlay gives pickX = 0.5, and a
						// drag past the edge gives exactly 0 or 1.
						pickX = Util.clamp(ev.getX() / w, 0, 1);
						pickY = Util.clamp(ev.getY() / h, 0, 1);
						FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pickMarker.getLayoutParams();
						// Subtracting 36dp, half the marker size, centres the marker on the
						// finger. It can extend past the overlay edge near borders.
						lp.leftMargin = (int) (ev.getX() - Util.dp(36));
						lp.topMargin = (int) (ev.getY() - Util.dp(36));
						pickMarker.setLayoutParams(lp);
						pickMarker.setVisibility(View.VISIBLE);
					}
				}
				// Consumes every event, including up and cancel, so the compare view below gets no
				// gestures while picking.
				return true;
			}
		});
		return ov;
	}

	/**
	 * Switches tab state and rebuilds the panel. Pick mode is always turned off and the overlay
	 * hidden, but pickX/pickY survive. The rebuild flag is false only on the first call, when the
	 * panel is still empty. Indices outside 0..5 are clamped.
	 */
	private void selectTab(int index, boolean rebuild) {
		tabIndex = Util.clamp(index, 0, TAB_NAMES.length - 1);
		currentTask = TAB_TASKS[tabIndex];
		pickMode = false;
		if (pickOverlay != null) pickOverlay.setVisibility(View.GONE);
		if (tabBar != null) tabBar.setSelectedSilently(tabIndex);
		if (rebuild) panelBox.removeAllViews();
		switch (tabIndex) {
			case 0: buildBeautyPanel(); break;
			case 1: buildPresetPanel("background"); break;
			case 2: buildPresetPanel("person"); break;
			case 3: buildPresetPanel("cloth"); break;
			case 4: buildPresetPanel("product"); break;
			default: buildRecognizePanel(); break;
		}
	}

	// ================= 美颜面板（GPU 预览）=================
	private void buildBeautyPanel() {
		// The beauty panel has a style carousel, five sliders, reset and apply buttons, and a note
		// about export. Picking a style only loads its parameters into the sliders; rendering
		// waits for "应用预览".
		panelBox.addView(panelTitle("美颜风格 · 实时预览"));

		List<StyleCarousel.Item> items = new ArrayList<>();
		// Colours are assigned cyclically by style position. For example, the ninth style reuses
		// the first colour because 8 % 8 is 0.
		int[] palette = {0xFF8E7CFF, 0xFF7FD8FF, 0xFFFF9EC7, 0xFFB8C2D6, 0xFF9FD8FF, 0xFFC8A27A, 0xFFFFC48A, 0xFF8FA89A};
		List<Config.BeautyStyle> styles = Config.current().beautyStyles;
		for (int i = 0; i < styles.size(); i++) {
			Config.BeautyStyle s = styles.get(i);
			items.add(new StyleCarousel.Item(s.key, s.name, palette[i % palette.length], ""));
		}
		StyleCarousel carousel = new StyleCarousel(this);
		carousel.setItems(items, Session.lastBeautyStyle());
		carousel.setOnSelect(new StyleCarousel.OnSelect() {
			public void onSelect(int index, StyleCarousel.Item item) { applyStyleParams(item.key); }
		});
		panelBox.addView(carousel, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout row1 = Theme.row(this);
		smoothSlider = makeSlider("磨皮", beautyParams.smooth, row1);
		whitenSlider = makeSlider("美白", beautyParams.whiten, row1);
		LinearLayout row2 = Theme.row(this);
		rosySlider = makeSlider("红润", beautyParams.rosy, row2);
		// Contrast and saturation are zero-centred in the params, while sliders run 0..1, so the
		// slider shows param + 0.5. For example, contrast -0.2 displays as 0.3. Math.max only
		// guards the low end; makeSlider clamps the high end.
		contrastSlider = makeSlider("对比", Math.max(0, beautyParams.contrast + 0.5f), row2);
		LinearLayout row3 = Theme.row(this);
		saturateSlider = makeSlider("饱和", Math.max(0, beautyParams.saturate + 0.5f), row3);
		panelBox.addView(row1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		panelBox.addView(row2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		panelBox.addView(row3, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Restores the last persisted style into the params and sliders. The compare view is not
		// re-rendered here.
		applyStyleParams(Session.lastBeautyStyle());

		LinearLayout act = Theme.row(this);
		act.setGravity(Gravity.END);
		TextView resetP = Theme.smallButton(this, "重置参数", false);
		resetP.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				beautyParams.reset();
				syncSlidersFromParams();
				applyBeautyPreview();
			}
		});
		TextView apply = Theme.smallButton(this, "应用预览", true);
		apply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { applyBeautyPreview(); }
		});
		act.addView(resetP);
		act.addView(Theme.hspace(this, 8));
		act.addView(apply);
		LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ap.topMargin = Util.dp(10);
		panelBox.addView(act, ap);
		panelBox.addView(panelHint("保存时按原图全分辨率重新渲染（GPU 离屏导出）。"));
	}

	/**
	 * Creates a weighted slider inside the given row. Every value change re-reads all five sliders
	 * into beautyParams, so params always mirror the sliders, but nothing is rendered until a
	 * preview is requested.
	 */
	private SliderView makeSlider(String label, float value, LinearLayout row) {
		SliderView s = new SliderView(this);
		s.setLabel(label);
		s.setValue(Util.clamp(value, 0f, 1f));
		s.setOnValueChanged(new SliderView.OnValueChanged() {
			public void onValueChanged(float newValue) { syncParamsFromSliders(); }
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		row.addView(s, lp);
		return s;
	}

	/**
	 * Loads a configured style at full strength (1f) into the shared params, persists its key as
	 * the last beauty style, and pushes the values onto the sliders.
	 */
	private void applyStyleParams(String key) {
		Config.BeautyStyle style = Config.current().beautyStyle(key);
		beautyParams.set(BeautyShader.Params.fromStyle(style, 1f));
		Session.setLastBeautyStyle(style.key);
		syncSlidersFromParams();
	}

	/**
	 * Maps params to slider positions, the inverse of syncParamsFromSliders. Clamping is needed
	 * because style values may fall outside the slider range; for example, contrast 0.7 becomes
	 * 1.2 and is shown as 1.
	 */
	private void syncSlidersFromParams() {
		if (smoothSlider == null) return;
		smoothSlider.setValue(Util.clamp(beautyParams.smooth, 0, 1));
		whitenSlider.setValue(Util.clamp(beautyParams.whiten, 0, 1));
		rosySlider.setValue(Util.clamp(beautyParams.rosy, 0, 1));
		contrastSlider.setValue(Util.clamp(beautyParams.contrast + 0.5f, 0, 1));
		saturateSlider.setValue(Util.clamp(beautyParams.saturate + 0.5f, 0, 1));
	}

	/**
	 * Exact inverse for zero-centred fields. A slider at 0.5 gives contrast 0, and a slider at 1
	 * gives +0.5.
	 */
	private void syncParamsFromSliders() {
		if (smoothSlider == null) return;
		beautyParams.smooth = smoothSlider.getValue();
		beautyParams.whiten = whitenSlider.getValue();
		beautyParams.rosy = rosySlider.getValue();
		beautyParams.contrast = contrastSlider.getValue() - 0.5f;
		beautyParams.saturate = saturateSlider.getValue() - 0.5f;
	}

	/** 在基准图（~1600px）上做一次 GPU 美颜预览。 */
	private void applyBeautyPreview() {
		syncParamsFromSliders();
		final Bitmap src = displayOriginal;
		if (src == null) return;
		loading = LoadingDialog.show(this, "正在渲染美颜预览…");
		App.io(new Runnable() {
			public void run() {
				// A null result is treated as a GPU failure. For non-identity params, a plain copy
				// is shown instead. For identity params the result stays null and the user sees
				// the failure toast.
				Bitmap out = FilterRenderer.render(src, beautyParams, null, null);
				if (out == null && !beautyParams.isIdentity()) {
					// GPU 不可用回退：拷贝原图，至少不报错
					out = src.copy(Bitmap.Config.ARGB_8888, false);
				}
				final Bitmap result = out;
				App.ui(new Runnable() {
					public void run() {
						LoadingDialog.dismissSafe(loading);
						loading = null;
						if (result != null) {
							setCurrent(result);
							currentGenerated = false;
							beautyApplied = true;
							compareView.setAfter(result);
							compareView.resetZoom();
						} else {
							App.toast("渲染失败，请重试");
						}
					}
				});
			}
		});
	}

	// ================= 预设生成面板（换背景/人物/服装/产品）=================
	private void buildPresetPanel(String task) {
		Config cfg = Config.current();
		cfg.feature(task);
		panelBox.addView(panelTitle(taskTitle(task) + " · 选择预设"));

		List<Config.Preset> presets = cfg.presetsFor(task);
		// A key that is not one of this task's presets selects the first preset. The key is shared
		// by every preset tab and is not cleared on tab switch; only resetAll clears it.
		if (cfg.findPreset(task, selectedPresetKey) == null && !presets.isEmpty()) {
			selectedPresetKey = presets.get(0).key;
			selectedPresetName = presets.get(0).name;
		}
		final List<StyleCarousel.Item> items = new ArrayList<>();
		for (Config.Preset p : presets) {
			// Preset colours that Util.color cannot use fall back to the default passed here.
			int color = Util.color(p.color, 0xFF1B2230);
			items.add(new StyleCarousel.Item(p.key, p.name, p.visualUrl(), color, ""));
		}
		StyleCarousel carousel = new StyleCarousel(this);
		carousel.setItems(items, selectedPresetKey);
		carousel.setOnSelect(new StyleCarousel.OnSelect() {
			public void onSelect(int index, StyleCarousel.Item item) {
				selectedPresetKey = item.key;
				selectedPresetName = item.name;
				// The hint changes only while the box is empty, so typed text is never hidden
				// behind a new hint.
				if (promptInput != null && TextUtils.isEmpty(promptInput.getText())) {
					promptInput.setHint("可补充描述，例如：" + item.name);
				}
			}
		});
		panelBox.addView(carousel, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// prompt 输入
		promptInput = promptInput("自定义描述（可选），例如：海边日落、纯白背景、商务西装");
		// Restores the prompt captured by the last generate() call, not unsent text from a
		// previous panel.
		promptInput.setText(promptText);
		LinearLayout.LayoutParams pi = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pi.topMargin = Util.dp(8);
		panelBox.addView(promptInput, pi);

		LinearLayout opts = Theme.row(this);
		if ("background".equals(task)) {
			TextView local = Theme.chip(this, "本地快速");
			TextView cloud = Theme.chip(this, "云端高清");
			// Highlights the chip matching the current field value. Each chip's listener then
			// flips the field and both highlights together.
			Theme.setChipState(useLocalBackground ? local : cloud, true);
			local.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { useLocalBackground = true;
					Theme.setChipState(local, true); Theme.setChipState(cloud, false); }
			});
			cloud.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { useLocalBackground = false;
					Theme.setChipState(local, false); Theme.setChipState(cloud, true); }
			});
			opts.addView(local);
			opts.addView(Theme.hspace(this, 6));
			opts.addView(cloud);
		}
		if ("product".equals(task)) {
			TextView pick = Theme.chip(this, "点选产品位置");
			pick.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Toggles pick mode. On entry the marker reappears only if a point was chosen
					// earlier (pickX >= 0).
					pickMode = !pickMode;
					pickOverlay.setVisibility(pickMode ? View.VISIBLE : View.GONE);
					if (pickMarker != null) pickMarker.setVisibility(pickMode && pickX >= 0 ? View.VISIBLE : View.GONE);
					App.toast(pickMode ? "请在图片上点选产品位置" : "已退出点选");
				}
			});
			opts.addView(pick);
			opts.addView(Theme.hspace(this, 6));
			TextView pickProd = Theme.chip(this, "选择产品图");
			pickProd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { pickProductImage(); }
			});
			opts.addView(pickProd);
		}
		if (opts.getChildCount() > 0) {
			LinearLayout.LayoutParams ol = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			ol.topMargin = Util.dp(8);
			panelBox.addView(opts, ol);
		}

		// 生成按钮行
		LinearLayout actRow = Theme.row(this);
		actRow.setGravity(Gravity.END);
		// Shows the configured point cost for this task. The actual check happens in generate()
		// through AiService.checkPoints.
		TextView cost = Theme.text(this, "消耗 " + cfg.costOf(task) + " 积分", 11, 0xFFFFC857, false);
		LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		actRow.addView(cost, cl);
		TextView genBtn = Theme.smallButton(this, "开始生成", true);
		genBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { generate(); }
		});
		actRow.addView(genBtn);
		LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		al.topMargin = Util.dp(10);
		panelBox.addView(actRow, al);

		// Three cases. Without AI, non-background tasks are shown as unavailable. Without AI, the
		// background tab gets a local-matte hint. With AI ready, no hint is added.
		if (!cfg.aiReady && !"background".equals(task)) {
			panelBox.addView(panelHint("演示模式：管理员未配置 AI，本功能暂不可用；换背景可使用本地快速抠像。"));
		} else if (!cfg.aiReady) {
			panelBox.addView(panelHint("演示模式：本地快速抠像为纯色/简单背景效果最佳；云端高清需管理员配置 AI。"));
		}
	}

	/**
	 * Opens a system chooser for any openable image. The pick is delivered to onActivityResult
	 * under REQ_PICK_PRODUCT, and any failure to launch only shows a toast.
	 */
	private void pickProductImage() {
		try {
			Intent it = new Intent(Intent.ACTION_GET_CONTENT);
			it.setType("image/*");
			it.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(Intent.createChooser(it, "选择产品参考图"), REQ_PICK_PRODUCT);
		} catch (Throwable t) {
			App.toast("无法打开相册");
		}
	}

	// ================= 识万物面板 =================
	private void buildRecognizePanel() {
		panelBox.addView(panelTitle("AI 识万物"));
		TextView desc = Theme.text(this, "自动识别图片主体，给出名称、分类与介绍，并可朗读与保存。", 12, 0xFF9AA6B8, false);
		desc.setPadding(0, Util.dp(6), 0, 0);
		panelBox.addView(desc);
		LinearLayout act = Theme.row(this);
		act.setGravity(Gravity.END);
		LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		al.topMargin = Util.dp(12);
		TextView rec = Theme.smallButton(this, "开始识别", true);
		rec.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { recognize(); }
		});
		TextView cs = Theme.text(this, "消耗 " + Config.current().costOf("recognize") + " 积分", 11, 0xFFFFC857, false);
		act.addView(cs, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		act.addView(rec);
		panelBox.addView(act, al);
		panelBox.addView(panelHint("识别结果会通过弹窗展示，并支持 TTS 中文朗读。"));
	}

	// ================= AI 生成 =================
	private void generate() {
		if ("beautify".equals(currentTask)) {
			applyBeautyPreview();
			return;
		}
		if ("recognize".equals(currentTask)) {
			recognize();
			return;
		}
		// A null return means enough points. Any other value is the message shown in the top-up
		// dialog.
		String need = AiService.checkPoints(currentTask);
		if (need != null) { showPointsDialog(need); return; }

		Config cfg = Config.current();
		if (("person".equals(currentTask) || "cloth".equals(currentTask) || "product".equals(currentTask))
				&& !cfg.aiReady) {
			App.toast("演示模式：需管理员配置 AI 后才能使用换人物/换装/换产品");
			return;
		}

		// 采集面板当前输入
		if (promptInput != null) promptText = promptInput.getText().toString().trim();

		if ("background".equals(currentTask) && (useLocalBackground || !cfg.aiReady)) {
			generateLocalBackground();
		} else {
			aiEdit(currentTask);
		}
	}

	/** 本地快速抠像换背景（FastMatte）。 */
	private void generateLocalBackground() {
		final Bitmap src = original;
		if (src == null) return;
		loading = LoadingDialog.show(this, "本地抠像合成中…");
		App.io(new Runnable() {
			public void run() {
				Bitmap result = null;
				try {
					Bitmap edit = Util.scaleToMaxEdge(ImageUtil.copyOf(src), 1600);
					Bitmap small = Util.scaleToMaxEdge(ImageUtil.copyOf(edit), 160);
					Bitmap mask = new FastMatte().update(small);
					Util.recycleBitmap(small);
					// 背景：预设色/默认色的渐变
					Config.Preset preset = Config.current().findPreset("background", selectedPresetKey);
					// findPreset can return null, for example with an empty key, so the default
					// colour is used then.
					int from = preset != null ? Util.color(preset.color, 0xFF1B1F2A) : 0xFF1B1F2A;
					Bitmap bg = BackgroundComposer.gradientBackground(edit.getWidth(), edit.getHeight(),
							from, shade(from, 0.62f));
					if (mask != null && bg != null) {
						result = BackgroundComposer.compose(edit, bg, mask, 0.80f);
					}
					Util.recycleBitmap(bg);
					Util.recycleBitmap(mask);
					Util.recycleBitmap(edit);
				} catch (Throwable ignored) {}
				final Bitmap out = result;
				App.ui(new Runnable() {
					public void run() {
						LoadingDialog.dismissSafe(loading);
						loading = null;
						if (out != null) {
							setCurrent(out);
							currentGenerated = true;
							compareView.setAfter(out);
							compareView.resetZoom();
							App.toast("本地抠像合成完成（纯色/简单背景效果最佳）");
						} else {
							App.toast("本地合成失败，请重试或使用云端高清");
						}
					}
				});
			}
		});
	}

	/** 云端 AI 编辑，成功后下载结果。 */
	private void aiEdit(final String task) {
		loading = LoadingDialog.show(this, "AI 正在生成高清图…（约 10~60 秒）");
		final String style = selectedPresetKey;
		final String prompt = promptText;
		final float strength = 0.80f;
		final float fpx = pickX, fpy = pickY;
		final boolean isProduct = "product".equals(task);
		// Background always sends a matte mask. Product sends a circle mask only when a point was
		// chosen. For example, product with pickX = -1 sends an empty mask string.
		final boolean needsMask = "background".equals(task) || (isProduct && fpx >= 0);
		final String requestNo = Util.uuid();
		App.io(new Runnable() {
			public void run() {
				Bitmap editImg = Util.scaleToMaxEdge(ImageUtil.copyOf(original), 1600);
				String imageB64 = Util.bitmapToBase64Jpeg(editImg, 1600, 82);
				String maskB64 = "";
				String productB64 = "";
				try {
					Bitmap maskBmp = null;
					if (needsMask && editImg != null) {
						if (isProduct) {
							// The circle centre is the normalised pick point scaled to the edit
							// image. For example, (0.5, 0.25) on a 1600×1200 image gives (800,
							// 300).
							maskBmp = BackgroundComposer.circleMask(editImg.getWidth(), editImg.getHeight(),
									fpx * editImg.getWidth(), fpy * editImg.getHeight(), 0.16f);
						} else {
							Bitmap small = Util.scaleToMaxEdge(ImageUtil.copyOf(editImg), 160);
							Bitmap m = new FastMatte().update(small);
							Util.recycleBitmap(small);
							// The matte is computed on a 160px copy and scaled back up to the edit
							// image's size, so the mask lines up pixel for pixel with the uploaded
							// photo.
							maskBmp = FastMatte.scaleMask(m, editImg.getWidth(), editImg.getHeight());
							Util.recycleBitmap(m);
						}
						if (maskBmp != null) {
							maskB64 = Util.toBase64(ImageUtil.bitmapToPngBytes(maskBmp));
							Util.recycleBitmap(maskBmp);
						}
					}
				} catch (Throwable ignored) {}
				if (productBitmap != null) {
					productB64 = Util.bitmapToBase64Jpeg(productBitmap, 800, 82);
				}
				Util.recycleBitmap(editImg);

				final AiResult<AiResult.EditData> result = AiService.edit(
						task, imageB64, maskB64, prompt, style, productB64,
						strength, "hd", requestNo);
				App.ui(new Runnable() {
					public void run() {
						LoadingDialog.dismissSafe(loading);
						loading = null;
						// Success moves on to fetching the image. If AI is not configured,
						// background falls back to local compositing and other tasks only show a
						// toast. Point shortages open the top-up dialog, and every other error is
						// shown as text.
						if (result.ok && result.data != null) {
							downloadResult(result.data);
						} else if (result.isAiNotConfigured()) {
							if ("background".equals(task)) {
								App.toast("演示模式：使用本地抠像合成");
								generateLocalBackground();
							} else {
								App.toast("演示模式：管理员未配置 AI，无法云端生成");
							}
						} else if (result.isPointsNotEnough()) {
							showPointsDialog(result.errorText());
						} else {
							App.toast(result.errorText());
						}
					}
				});
			}
		});
	}

	/**
	 * Prefers the inline base64 image and downloads mediaUrl only when that fails to decode. Both
	 * paths cap the longest edge at 2048. No loading dialog is shown during this step, and a null
	 * result produces the retry toast.
	 */
	private void downloadResult(final AiResult.EditData data) {
		App.io(new Runnable() {
			public void run() {
				Bitmap out = Util.decodeBase64(data.imageB64, 2048);
				if (out == null && !TextUtils.isEmpty(data.mediaUrl)) {
					byte[] bytes = Api.download(data.mediaUrl, 30000);
					out = Util.decodeBytes(bytes, 2048);
				}
				final Bitmap result = out;
				App.ui(new Runnable() {
					public void run() {
						if (result != null) {
							setCurrent(result);
							currentGenerated = true;
							compareView.setAfter(result);
							compareView.resetZoom();
							App.toast("生成完成，可长按对比原图");
						} else {
							App.toast("结果下载失败，请重试");
						}
					}
				});
			}
		});
	}

	/**
	 * Checks points, then uploads a 1600-edge JPEG at quality 82 with an empty second argument and
	 * a fresh request number. The outcome is routed the same way aiEdit routes its outcome.
	 */
	private void recognize() {
		String need = AiService.checkPoints("recognize");
		if (need != null) { showPointsDialog(need); return; }
		loading = LoadingDialog.show(this, "AI 正在识别…");
		App.io(new Runnable() {
			public void run() {
				Bitmap b = Util.scaleToMaxEdge(ImageUtil.copyOf(original), 1600);
				String b64 = Util.bitmapToBase64Jpeg(b, 1600, 82);
				Util.recycleBitmap(b);
				final AiResult<AiResult.RecognizeData> result =
						AiService.recognize(b64, "", Util.uuid());
				App.ui(new Runnable() {
					public void run() {
						LoadingDialog.dismissSafe(loading);
						loading = null;
						if (result.ok && result.data != null) {
							showRecognizePopup(result);
						} else if (result.isAiNotConfigured()) {
							App.toast("演示模式：管理员未配置 AI 服务");
						} else if (result.isPointsNotEnough()) {
							showPointsDialog(result.errorText());
						} else {
							App.toast(result.errorText());
						}
					}
				});
			}
		});
	}

	/**
	 * Creates the popup once and reuses it, replacing its listener on every call. speakText is
	 * read aloud when present; otherwise the title and body are joined with "。" and read instead.
	 */
	private void showRecognizePopup(AiResult<AiResult.RecognizeData> result) {
		if (popup == null) popup = new PopupView(this);
		final AiResult.RecognizeData d = result.data;
		popup.setListener(new PopupView.Listener() {
			public void onSpeak(String text) { if (tts != null) tts.speak(text); }
			public void onSave() { saveToGallery(); }
			public void onAskAi(String question) { askAi(question); }
			public void onRetry() { recognize(); }
			public void onClosed() { }
		});
		popup.showRecognize(d, result.demo);
		// 自动朗读
		if (tts != null && d != null) {
			tts.speak(TextUtils.isEmpty(d.speakText) ? d.popup.title + "。" + d.popup.body : d.speakText);
		}
	}

	/**
	 * Uses a local dialog rather than the loading field, so a question asked from the popup cannot
	 * overwrite or dismiss another task's dialog. An empty question is ignored. The reply is shown
	 * in the popup and read aloud.
	 */
	private void askAi(final String question) {
		if (TextUtils.isEmpty(question)) return;
		final LoadingDialog ld = LoadingDialog.show(this, "AI 正在思考…");
		App.io(new Runnable() {
			public void run() {
				final AiResult<AiResult.VoiceData> r = AiService.voice(question, "editor");
				App.ui(new Runnable() {
					public void run() {
						LoadingDialog.dismissSafe(ld);
						if (r.ok && r.data != null && !TextUtils.isEmpty(r.data.reply)) {
							if (popup == null) popup = new PopupView(EditorActivity.this);
							popup.showAsk(question, r.data.reply);
							if (tts != null) tts.speak(r.data.reply);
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

	// ================= 工具 =================
	private void setCurrent(Bitmap b) {
		Bitmap old = current;
		current = b;
		saved = false;
		if (old != null && old != b) Util.recycleBitmap(old);
	}

	/**
	 * Clears every edit but stays on the current tab. The panel is rebuilt so the sliders, preset
	 * carousel and prompt box match the cleared fields. The pick point returns to -1 and the
	 * product image is dropped.
	 */
	private void resetAll() {
		setCurrent(null);
		currentGenerated = false;
		beautyParams.reset();
		beautyApplied = false;
		selectedPresetKey = "";
		promptText = "";
		productBitmap = null;
		pickX = pickY = -1;
		if (promptInput != null) promptInput.setText("");
		compareView.setAfter(displayOriginal);
		compareView.resetZoom();
		selectTab(tabIndex, true);
		App.toast("已还原到原图");
	}

	/**
	 * Exports on the io thread. A generated result (AI or local matte) is saved as it is.
	 * Otherwise the original is saved, with beauty re-rendered when a preview was applied or the
	 * params differ from identity; the params are snapshotted first, so slider moves during
	 * export have no effect. The watermark setting is read before the work starts.
	 */
	private void saveToGallery() {
		loading = LoadingDialog.show(this, "正在导出高清图…");
		final BeautyShader.Params params = beautyParams.copy();
		// 是否需要对原图重新渲染美颜
		final boolean needBeauty = beautyApplied || !params.isIdentity();
		final Bitmap generated = currentGenerated ? ImageUtil.copyOf(current) : null;
		final boolean watermark = Session.watermarkOn();
		App.io(new Runnable() {
			public void run() {
				String thumbPath = null;
				try {
					// ① 生成结果，否则原图（最长边 3000）
					Bitmap full = generated != null ? generated : ImageUtil.decodeFileOriented(imagePath, 3000);
					if (full != null && needBeauty && generated == null) {
						Bitmap rendered = FilterRenderer.render(full, params, null, null);
						// If the GPU render fails, the unfiltered full-size copy is saved instead.
						if (rendered == null) rendered = ImageUtil.copyOf(full);
						Util.recycleBitmap(full);
						full = rendered;
					}
					// 原图解码失败时回退到当前预览；都没有时走下面的导出失败提示
					if (full == null && current != null) full = ImageUtil.copyOf(current);
					if (full == null) throw new IllegalStateException("nothing to export");

					// ② 缩略图
					Bitmap thumb = Util.scaleToMaxEdge(ImageUtil.copyOf(full), 400);
					// The file name joins a fixed prefix, the task label and a timestamp, for
					// example "AI_换背景_" followed by the stamp.
					String base = "AI_" + taskName(currentTask) + "_" + Util.nowStamp();

					// ③ 水印 + 保存
					Bitmap out = full;
					if (watermark) {
						out = ImageUtil.addWatermark(full, Config.current().appName());
					}
					// A null path means the save failed, and the UI toast reports it.
					String savedPath = ImageUtil.saveToGallery(EditorActivity.this, out, base);
					if (thumb != null) {
						// The 400-edge thumbnail is cached, and its path is stored in Session only
						// after the full save succeeds.
						thumbPath = Util.saveCacheBitmap(thumb, "thumb_" + Util.nowStamp(), 85);
					}
					Util.recycleBitmap(thumb);
					Util.recycleBitmap(out);
					final String tp = thumbPath;
					App.ui(new Runnable() {
						public void run() {
							LoadingDialog.dismissSafe(loading);
							loading = null;
							if (savedPath != null) {
								saved = true;
								if (tp != null) Session.setGalleryThumbPath(tp);
								App.toast("已保存到相册");
							} else {
								App.toast("保存失败，请检查存储权限");
							}
						}
					});
				} catch (Throwable t) {
					App.ui(new Runnable() {
						public void run() {
							LoadingDialog.dismissSafe(loading);
							loading = null;
							App.toast("导出失败，请重试");
						}
					});
				}
			}
		});
	}

	/**
	 * Maps task ids to Chinese labels. Any unlisted id, including recognize, yields 识万物.
	 */
	private String taskName(String task) {
		if ("beautify".equals(task)) return "美颜";
		if ("background".equals(task)) return "换背景";
		if ("person".equals(task)) return "换人物";
		if ("cloth".equals(task)) return "换装";
		if ("product".equals(task)) return "换产品";
		return "识万物";
	}

	private String taskTitle(String task) {
		return taskName(task);
	}

	private TextView panelTitle(String text) {
		TextView t = Theme.text(this, text, 13, Color.WHITE, true);
		t.setTypeface(Theme.TF_MEDIUM);
		return t;
	}

	private TextView panelHint(String text) {
		TextView t = Theme.text(this, text, 11, 0xFF63708A, false);
		t.setPadding(0, Util.dp(6), 0, 0);
		return t;
	}

	/**
	 * Single-line plain-text field styled for the dark panel.
	 */
	private EditText promptInput(String hint) {
		EditText et = new EditText(this);
		et.setHint(hint);
		et.setHintTextColor(0xFF63708A);
		et.setTextColor(Color.WHITE);
		et.setTextSize(13);
		et.setSingleLine(true);
		et.setInputType(InputType.TYPE_CLASS_TEXT);
		et.setBackground(Theme.roundStroke(0xFF0A0C10, 0xFF232B37, 12, 1));
		et.setPadding(Util.dp(12), Util.dp(9), Util.dp(12), Util.dp(9));
		return et;
	}

	/**
	 * Shows a full-screen translucent dialog with a dimmed backdrop and a centred card. "去充值"
	 * closes it and opens PointsActivity. The message passed in appears above a fixed top-up line.
	 */
	private void showPointsDialog(String message) {
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(0x99000000);
		LinearLayout card = Theme.column(this);
		card.setBackground(Theme.roundStroke(0xFF151A22, 0xFF232B37, 20, 1));
		card.setPadding(Util.dp(20), Util.dp(18), Util.dp(20), Util.dp(16));
		TextView t = Theme.text(this, "积分不足", 17, Color.WHITE, true);
		card.addView(t);
		TextView body = Theme.text(this, message + "\n充值后即可继续使用 AI 功能。", 13, 0xFF9AA6B8, false);
		body.setPadding(0, Util.dp(10), 0, Util.dp(14));
		card.addView(body);
		LinearLayout act = Theme.row(this);
		act.setGravity(Gravity.END);
		TextView cancel = Theme.smallButton(this, "取消", false);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { dialog.dismiss(); }
		});
		TextView go = Theme.smallButton(this, "去充值", true);
		go.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				startActivity(new Intent(EditorActivity.this, PointsActivity.class));
			}
		});
		act.addView(cancel);
		act.addView(Theme.hspace(this, 8));
		act.addView(go);
		card.addView(act, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		cp.gravity = Gravity.CENTER;
		cp.setMargins(Util.dp(24), 0, Util.dp(24), 0);
		root.addView(card, cp);

		dialog.setContentView(root);
		Window w = dialog.getWindow();
		if (w != null) {
			w.setBackgroundDrawableResource(android.R.color.transparent);
			w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		// A failed show is swallowed, so the user simply sees no dialog.
		try { dialog.show(); } catch (Throwable ignored) {}
	}

	/**
	 * Multiplies each RGB channel by the factor, clamps it to 0..255 and drops alpha to opaque.
	 * For example, a red of 200 with factor 0.62 becomes 124.
	 */
	private static int shade(int color, float factor) {
		int r = Util.clamp((int) (Color.red(color) * factor), 0, 255);
		int g = Util.clamp((int) (Color.green(color) * factor), 0, 255);
		int b = Util.clamp((int) (Color.blue(color) * factor), 0, 255);
		return Color.rgb(r, g, b);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_PICK_PRODUCT && resultCode == Activity.RESULT_OK && data != null) {
			Uri uri = data.getData();
			if (uri == null) return;
			Bitmap b = ImageUtil.decodeUri(this, uri, 1024);
			if (b != null) {
				productBitmap = b;
				App.toast("已选择产品参考图");
			} else {
				App.toast("产品图读取失败");
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
			return;
		}
		if (!saved && (current != null || beautyApplied)) {
			// 有未保存的编辑，提示放弃
			final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			FrameLayout root = new FrameLayout(this);
			root.setBackgroundColor(0x99000000);
			LinearLayout card = Theme.column(this);
			card.setBackground(Theme.roundStroke(0xFF151A22, 0xFF232B37, 20, 1));
			card.setPadding(Util.dp(20), Util.dp(18), Util.dp(20), Util.dp(16));
			card.addView(Theme.text(this, "放弃编辑？", 17, Color.WHITE, true));
			TextView body = Theme.text(this, "当前效果尚未保存，退出后将丢失。", 13, 0xFF9AA6B8, false);
			body.setPadding(0, Util.dp(10), 0, Util.dp(14));
			card.addView(body);
			LinearLayout act = Theme.row(this);
			act.setGravity(Gravity.END);
			TextView cancel = Theme.smallButton(this, "继续编辑", false);
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { dialog.dismiss(); }
			});
			TextView go = Theme.smallButton(this, "放弃退出", true);
			go.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { dialog.dismiss(); finish(); }
			});
			act.addView(cancel);
			act.addView(Theme.hspace(this, 8));
			act.addView(go);
			card.addView(act, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			cp.gravity = Gravity.CENTER;
			cp.setMargins(Util.dp(24), 0, Util.dp(24), 0);
			root.addView(card, cp);
			dialog.setContentView(root);
			Window w = dialog.getWindow();
			if (w != null) {
				w.setBackgroundDrawableResource(android.R.color.transparent);
				w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			// If the dialog cannot be shown, the activity finishes rather than trapping the user.
			try { dialog.show(); } catch (Throwable t) { finish(); }
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		LoadingDialog.dismissSafe(loading);
		if (tts != null) { tts.release(); tts = null; }
		if (popup != null) { popup.dismiss(); popup = null; }
		Util.recycleBitmap(original);
		Util.recycleBitmap(displayOriginal);
		Util.recycleBitmap(current);
		Util.recycleBitmap(productBitmap);
		original = null; displayOriginal = null; current = null; productBitmap = null;
		super.onDestroy();
	}
}
