/*
 * Shows the AI result history returned by AiService.history as a three-column grid of square
 * thumbnails, loaded page by page. loadPage fetches one page on the io executor and applies it on
 * the main thread: it appends to items, recomputes hasMore and switches between the grid, the
 * empty message and the status line. The scroll listener requests the next page when the end is
 * near, and the loading and hasMore flags stop overlapping or pointless requests; items, page,
 * loading and hasMore are only changed on the main thread. Tapping a cell opens a full-screen
 * viewer that loads the large image in the background and offers saving it to the gallery or
 * opening its link.
 */
package com.branevel.aicam.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branevel.aicam.App;
import com.branevel.aicam.ai.AiResult;
import com.branevel.aicam.ai.AiService;
import com.branevel.aicam.core.ImageUtil;
import com.branevel.aicam.core.Util;
import com.branevel.aicam.ui.IconButton;
import com.branevel.aicam.ui.LoadingDialog;
import com.branevel.aicam.ui.RoundImageView;
import com.branevel.aicam.ui.Theme;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends Activity {

    /**
     * Sent as the page size to AiService.history; the end of paging is decided from the reported
     * total and from an empty page, not from a page shorter than this.
     */
    private static final int PAGE_SIZE = 20;

    private final List<AiResult.HistoryItem> items = new ArrayList<AiResult.HistoryItem>();
    private GalleryAdapter adapter;
    private GridView grid;
    private TextView statusView, emptyView;
    private int cellSize;
    private LoadingDialog loadingDialog;

    /**
     * Last page successfully applied, counted from 1; it only advances in loadPage's success
     * branch, so a failed page is requested again with the same number.
     */
    private int page = 1;
    /**
     * loading stays true from the start of loadPage until its result is handled on the main
     * thread; hasMore turns false once every item is loaded or a page comes back empty.
     */
    private boolean loading, hasMore = true;
    /** Counts refreshes; a page result requested before the latest refresh is dropped. */
    private int reloads;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Util.setTranslucentStatus(getWindow());
        setContentView(buildLayout());
        loadPage(1);
    }

    private View buildLayout() {
        LinearLayout root = Theme.column(this);
        root.setBackgroundColor(0xFF0A0C10);

        int top = Util.safeTop(root);
        LinearLayout header = Theme.row(this);
        header.setPadding(Util.dp(10), top + Util.dp(8), Util.dp(16), Util.dp(10));
        IconButton back = new IconButton(this, 13);
        back.setShowBackground(false);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        header.addView(back, new LinearLayout.LayoutParams(Util.dp(40), Util.dp(40)));
        TextView title = Theme.text(this, "AI作品历史", 17, 0xFFFFFFFF, true);
        title.setTypeface(Theme.TF_MEDIUM);
        LinearLayout.LayoutParams pt =
                new LinearLayout.LayoutParams(0, -2, 1);
        pt.leftMargin = Util.dp(4);
        header.addView(title, pt);
        TextView refresh = Theme.smallButton(this, "刷新", false);
        refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Resets paging and empties the grid before reloading so stale items are not shown
                // next to page 1; hasMore must be true and loading false again or loadPage would
                // return at once, and a page still loading is dropped when it arrives.
                reloads++;
                loading = false;
                page = 1;
                hasMore = true;
                items.clear();
                adapter.notifyDataSetChanged();
                loadPage(1);
            }
        });
        header.addView(refresh);
        root.addView(header, new LinearLayout.LayoutParams(-1, -2));

        // 三列网格，正方形单元格
        cellSize = (App.screenWidth() - Util.dp(24)) / 3;
        grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setHorizontalSpacing(Util.dp(4));
        grid.setVerticalSpacing(Util.dp(4));
        // These 8 + 8 side paddings plus the two 4 gaps between three columns total the 24 that
        // cellSize subtracts from the screen width, so three cells fill a row; if screenWidth is
        // 1080 and Util.dp(24) is 72, each cell is 336 pixels square.
        grid.setPadding(Util.dp(8), Util.dp(4), Util.dp(8), Util.dp(20));
        grid.setClipToPadding(false);
        grid.setBackgroundColor(0xFF0A0C10);
        grid.setVerticalScrollBarEnabled(false);
        adapter = new GalleryAdapter();
        grid.setAdapter(adapter);
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView v, int state) {
            }

            public void onScroll(AbsListView v, int first, int visible, int total) {
                // Prefetches when the last visible cell is within four of the end: total 20, first
                // 12, visible 5 gives 17 >= 16, so page + 1 is requested. This fires on every
                // scroll callback, so the hasMore and loading checks are what prevent repeated
                // requests.
                if (total > 0 && first + visible >= total - 4
                        && hasMore && !loading) {
                    loadPage(page + 1);
                }
            }
        });
        // The grid and emptyView both take weight 1 and only one is visible at a time, so the
        // visible one fills the space between header and status line.
        root.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));

        emptyView = Theme.text(this, "还没有 AI 作品\n去相机页拍摄并生成第一张作品吧", 14,
                0xFF63708A, false);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        root.addView(emptyView, new LinearLayout.LayoutParams(-1, 0, 1));

        statusView = Theme.text(this, "", 11, 0xFF63708A, false);
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(0, 0, 0, Util.dp(10) + Util.safeBottom(root));
        root.addView(statusView, new LinearLayout.LayoutParams(-1, -2));

        return root;
    }

    private void loadPage(final int targetPage) {
        if (loading || !hasMore) return;
        loading = true;
        statusView.setText("加载中…");
        final int reload = reloads;
        // The request runs on the single io thread and its result is handed back through App.ui,
        // so all list and view updates happen on the main thread.
        App.io(new Runnable() {
            public void run() {
                final AiResult<AiResult.HistoryPage> r =
                        AiService.history(targetPage, PAGE_SIZE);
                App.ui(new Runnable() {
                    public void run() {
                        if (reload != reloads) return;
                        loading = false;
                        if (r.ok && r.data != null) {
                            page = targetPage;
                            items.addAll(r.data.items);
                            // More pages exist only while fewer items than the reported total are
                            // held and the last page was not empty; with total 45, pages of 20, 20
                            // and 5 bring the list to 45 and paging stops. The empty-page check
                            // ends paging even if total overstates the count.
                            hasMore = items.size() < r.data.total
                                    && !r.data.items.isEmpty();
                            adapter.notifyDataSetChanged();
                            boolean empty = items.isEmpty();
                            grid.setVisibility(empty ? View.GONE : View.VISIBLE);
                            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
                            emptyView.setText("还没有 AI 作品\n去相机页拍摄并生成第一张作品吧");
                            // Blank when there is nothing to show, otherwise a prompt to scroll on
                            // or the final count taken from total.
                            statusView.setText(empty ? "" : hasMore ? "上滑加载更多"
                                    : "已加载全部 " + r.data.total + " 张作品");
                        } else {
                            statusView.setText(r.errorText());
                            // With items already on screen the grid is kept and only the status
                            // line reports the error; the empty view carries the error only when
                            // nothing has loaded.
                            if (items.isEmpty()) {
                                grid.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                                emptyView.setText("加载失败：" + r.errorText()
                                        + "\n点击右上角刷新重试");
                            }
                        }
                    }
                });
            }
        });
    }

    private void openViewer(final AiResult.HistoryItem item) {
        // The translucent no-title theme, a transparent window background and a match-parent
        // layout make the dialog cover the whole screen over a black root.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        final ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(imageView, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout header = Theme.row(this);
        header.setPadding(Util.dp(10), Util.safeTop(root) + Util.dp(6), Util.dp(14), Util.dp(10));
        IconButton close = new IconButton(this, 12);
        close.setShowBackground(false);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        header.addView(close, new LinearLayout.LayoutParams(Util.dp(40), Util.dp(40)));
        TextView info = Theme.text(this, item.taskName() + " · " + Util.formatTime(item.createdAt),
                14, 0xFFFFFFFF, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.leftMargin = Util.dp(6);
        header.addView(info, lp);
        FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(-1, -2);
        hlp.gravity = Gravity.TOP;
        root.addView(header, hlp);

        LinearLayout bottom = Theme.row(this);
        bottom.setGravity(Gravity.CENTER);
        bottom.setPadding(Util.dp(14), Util.dp(10), Util.dp(14), Util.dp(14) + Util.safeBottom(root));
        final TextView save = Theme.button(this, "保存到相册", true);
        bottom.addView(save);
        TextView open = Theme.smallButton(this, "打开原图链接", false);
        LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(-2, -2);
        olp.leftMargin = Util.dp(8);
        bottom.addView(open, olp);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(-1, -2);
        blp.gravity = Gravity.BOTTOM;
        root.addView(bottom, blp);

        dialog.setContentView(root);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setLayout(-1, -1);
        }
        // If show throws, the method returns before starting the image load, so no loading dialog
        // or background work is left for a dialog that never appeared.
        try {
            dialog.show();
        } catch (Throwable t) {
            return;
        }

        // 异步加载大图
        final LoadingDialog ld = loadingDialog = LoadingDialog.show(this, "正在加载大图…");
        App.io(new Runnable() {
            public void run() {
                final Bitmap big = ImageUtil.Loader.get(item.mediaUrl, 1600);
                App.ui(new Runnable() {
                    public void run() {
                        // The loading dialog is dismissed whether or not the bitmap arrived; a
                        // null bitmap only produces a toast and leaves the viewer black.
                        LoadingDialog.dismissSafe(ld);
                        if (big != null) imageView.setImageBitmap(big);
                        else App.toast("大图加载失败");
                    }
                });
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                App.io(new Runnable() {
                    public void run() {
                        // Fetched here, off the main thread, at up to 2000 px.
                        final Bitmap big = ImageUtil.Loader.get(item.mediaUrl, 2000);
                        if (big == null) {
                            App.toast("图片下载失败，请检查网络");
                            return;
                        }
                        // Saved under AI_ plus the item's task and a Util.nowStamp value; a null
                        // return from saveToGallery counts as failure, and the toast is shown back
                        // on the main thread.
                        final String saved = ImageUtil.saveToGallery(GalleryActivity.this, big,
                                "AI_" + item.task + "_" + Util.nowStamp());
                        App.ui(new Runnable() {
                            public void run() {
                                App.toast(saved == null ? "保存失败" : "已保存到相册");
                            }
                        });
                    }
                });
            }
        });
        open.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Util.openBrowser(GalleryActivity.this, item.mediaUrl);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismisses any loading dialog held in the field before the activity is torn down.
        LoadingDialog.dismissSafe(loadingDialog);
        super.onDestroy();
    }

    /** 网格适配器：复用单元格视图，缩略图异步加载 */
    private final class GalleryAdapter extends BaseAdapter {
        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            // Uses the history item's own id, so ids follow items rather than grid positions.
            return items.get(position).id;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final FrameLayout cell;
            final RoundImageView img;
            final TextView tag;
            // A cell is built only when nothing is recycled; its image and label views go into the
            // tag as {img, tag}, and the reuse branch casts them back in that same order.
            if (convertView == null) {
                cell = new FrameLayout(GalleryActivity.this);
                cell.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));

                img = new RoundImageView(GalleryActivity.this);
                img.setCornerRadius(10);
                img.setPlaceholderColor(0xFF1B2230);
                cell.addView(img, new FrameLayout.LayoutParams(-1, -1));

                // 底部标签下方渐变
                View shade = new View(GalleryActivity.this);
                shade.setBackground(Theme.verticalShade(0x00000000, 0xB3000000));
                FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(-1, Util.dp(34));
                slp.gravity = Gravity.BOTTOM;
                cell.addView(shade, slp);

                tag = new TextView(GalleryActivity.this);
                tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                tag.setTextColor(0xFFFFFFFF);
                tag.setPadding(Util.dp(7), 0, Util.dp(7), Util.dp(5));
                tag.setSingleLine(true);
                tag.setEllipsize(TextUtils.TruncateAt.END);
                FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(-1, -2);
                tlp.gravity = Gravity.BOTTOM;
                cell.addView(tag, tlp);

                cell.setTag(new Object[]{img, tag});
            } else {
                cell = (FrameLayout) convertView;
                Object[] holder = (Object[]) cell.getTag();
                img = (RoundImageView) holder[0];
                tag = (TextView) holder[1];
            }

            final AiResult.HistoryItem item = items.get(position);
            tag.setText(item.taskName() + " · " + Util.formatTime(item.createdAt));
            // Falls back to the full mediaUrl when the thumbnail URL is null or empty.
            String thumb = TextUtils.isEmpty(item.thumbUrl) ? item.mediaUrl : item.thumbUrl;
            // loadInto tags the cell's RoundImageView, so a late result for an item this recycled
            // cell no longer shows is dropped; 0xFF1B2230 is the placeholder color, the same one
            // set when the cell was created.
            ImageUtil.Loader.loadInto(thumb, 300, img, 0xFF1B2230);

            // The listener is set on every bind so a recycled cell opens the item now at this
            // position, not the one it was first built for.
            cell.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openViewer(item);
                }
            });
            return cell;
        }
    }
}
