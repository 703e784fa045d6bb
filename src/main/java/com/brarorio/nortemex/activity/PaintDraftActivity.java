/*
 * Shows saved paint drafts in a grid. onCreate builds the grid and an adapter with an empty list,
 * and it may request a bottom banner that onDestroy later releases. Each onResume shows a loading
 * dialog and queues a MultiActionRunnable on PaintDraftManager's executor. refreshDraftList copies
 * PaintDraftManager.drafts into the adapter's list, or switches to the empty view when there are
 * no drafts. The adapter's list object is created once and then only cleared and refilled.
 */
package com.brarorio.nortemex.activity;

import app.ad.RewardedAdGateway;
import analytics.Analytics;
import app.util.AppHelper;
import app.core.ActionHolder;
import app.nortemex.handler.BackgroundTask;
import app.nortemex.handler.DraftCallback;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.adapter.PaintDraftGridAdapter;
import com.brarorio.nortemex.data.MultiActionRunnable;
import com.brarorio.nortemex.data.PaintDraftInfo;
import com.brarorio.nortemex.data.PaintDraftManager;
import com.brarorio.nortemex.widget.SimpleTitleLayout;
import com.brarorio.nortemex.widget.dialog.LoadingDialogFragment;

import java.util.ArrayList;
import java.util.List;

import paint.ui.DraftItem;
import paint.ui.DraftListener;

public class PaintDraftActivity extends BaseActivity implements DraftListener {
    public static final int DEFAULT_MODE = 0;
    public LinearLayout bottomBannerHost;
    public RecyclerView recyclerView;

    public PaintDraftGridAdapter adapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paint_draft);

        Analytics.trackPage("drafts");

        SimpleTitleLayout simpleTitle = findViewById(R.id.paint_draft_title);
        simpleTitle.setTitleText(R.string.paint_draft_title);
        simpleTitle.showIcons(R.drawable.draft_delete_icon);
        simpleTitle.setDavItemClickListener(new ActionHolder(8, this));

        // 草稿列表：RecyclerView + GridLayoutManager（横向模式下列数更多）
        recyclerView = findViewById(R.id.draft_recycler_view);
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The column count is chosen from the orientation at creation. For example, 12 drafts fill
        // 4 rows of 3 in portrait, or 3 rows of 5 in landscape (12 / 5 = 2.4, rounded up).
        int spanCount = isLandscape ? 5 : 3;
        recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
        PaintDraftGridAdapter adapter = new PaintDraftGridAdapter();
        // The list and the activity link are set before setAdapter, so the first layout pass sees
        // an empty, non-null list.
        adapter.drafts = new ArrayList<>();
        adapter.activity = this;
        this.adapter = adapter;
        recyclerView.setAdapter(this.adapter);

        // 底部横幅广告：远程开关关闭时跳过
        bottomBannerHost = findViewById(R.id.draft_bottom_banner_host);
        RewardedAdGateway gateway = RewardedAdGateway.instance;
        // The task is built before the remote switch is checked, so it is simply dropped when the
        // switch is off. The early return is the last step of onCreate, so nothing else is
        // skipped.
        BackgroundTask bannerTask = new BackgroundTask(gateway, this, bottomBannerHost, 2);
        if (!AppHelper.Companion.getBannerEnabled()) {
            Log.d("RewardedAdGateway", "页面 banner 跳过：远程开关关闭");
            return;
        }
        gateway.runWhenReady(bannerTask, 12);
    }

    @Override
    public final void onDestroy() {
        // The host is non-null once onCreate has looked it up, whether or not a banner was
        // actually requested.
        if (bottomBannerHost != null) {
            RewardedAdGateway.instance.releaseBanner(bottomBannerHost);
        }
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // 进入页时在后台加载草稿列表
        LoadingDialogFragment loadingDialogFragment = new LoadingDialogFragment();
        // The dialog is shown before the work is queued, so it is already visible while the
        // executor loads the drafts.
        loadingDialogFragment.show(getSupportFragmentManager(), "loading_paint_draft");
        PaintDraftManager manager = PaintDraftManager.INSTANCE;
        DraftCallback callback = new DraftCallback(this, loadingDialogFragment);
        // The load runs on the manager's executor rather than the main thread. The callback is
        // given both this activity and the dialog.
        manager.executor.execute(new MultiActionRunnable(manager, this, callback, 0));
    }

    public final void refreshDraftList() {
        PaintDraftManager manager = PaintDraftManager.INSTANCE;
        List<PaintDraftInfo> draftInfos = manager.drafts;
        // A null list and an empty list are handled the same way: the grid is hidden and the empty
        // view is shown.
        if (draftInfos != null && draftInfos.size() > 0) {
            // 将草稿信息转成 DraftItem 交给适配器渲染
            recyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.draft_empty_view).setVisibility(View.GONE);
            ArrayList<DraftItem> items = new ArrayList<>(draftInfos.size());
            for (PaintDraftInfo info : draftInfos) {
                items.add(new DraftItem(info.thumbImagePath, info.updateTime));
            }
            // The whole contents are replaced and then notifyDataSetChanged redraws every cell,
            // because no per-item difference is computed.
            adapter.drafts.clear();
            adapter.drafts.addAll(items);
            adapter.notifyDataSetChanged();
        } else {
            recyclerView.setVisibility(View.GONE);
            findViewById(R.id.draft_empty_view).setVisibility(View.VISIBLE);
        }
    }
}
