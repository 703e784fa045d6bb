/*
 * Shows the online paint boards in a grid, with one public board kept apart from the rest, and
 * routes taps, long presses and dialog callbacks to board actions. Each resume shows a skeleton
 * view and queues a reload on PaintOnlineManager's executor; reloadDoneOnUiThread later hides the
 * skeleton and rebuilds the adapter from the manager's shared drafts list. splitDrafts puts the
 * matching public board, or a mocked one, in the adapter's publicPaint slot and every other draft
 * in its boards list. Opening a board, the random board or a pasted link all go through
 * enterPaintOnline, which starts PaintOnlineWebviewActivity with the normalized URL as its data.
 */
package com.brarorio.nortemex.home;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.PaintOnlineWebviewActivity;
import com.brarorio.nortemex.data.CacheCleanupTask;
import com.brarorio.nortemex.data.OnlineBoardItem;
import com.brarorio.nortemex.data.PaintOnlineManager;
import com.brarorio.nortemex.widget.dialog.OnlineAddLinkDialogFragment;
import com.brarorio.nortemex.widget.dialog.OnlineBoardActionsDialogFragment;

import app.ui.dialogs.BoardActionListener;
import app.ui.dialogs.LinkAddedListener;
import app.gallery.StorageUtils;
import model.PageInfo;
import app.ui.OnItemActionListener;
import app.ui.OnlineBoardAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Home page listing the online paint boards, with the public board pinned on top.
 */
public class PaintOnlineFragment extends Fragment
        implements OnItemActionListener, BoardActionListener, LinkAddedListener {

    /**
     * isPublicPaint matches a board whose page URL equals this exactly, and mockPublicPaintInfo
     * gives the mocked board this URL.
     */
    private static final String PUBLIC_PAINT_URL = "https://sg.paintboard.example/wbo/boards/anonymous";

    /**
     * The create button opens this URL, and enterPaintOnline compares the normalized URL against
     * it to decide whether to add the random-board extra.
     */
    private static final String RANDOM_PAINT_URL = "https://sg.paintboard.example/wbo/random";

    /**
     * Sentinel id shared by isPublicPaint and mockPublicPaintInfo; a draft with this id counts as
     * the public board whatever its URL.
     */
    private static final long PUBLIC_PAINT_ID = 1000000L;

    private RecyclerView recyclerView;
    private OnlineBoardAdapter adapter;

    /**
     * Shown while a reload is pending and hidden in reloadDoneOnUiThread.
     */
    private View skeletonView;

    private View offlineBar;
    /**
     * Visible only while the adapter's boards list has entries, not counting the public board.
     */
    private View clearButton;

    /** Called back once the drafts have been reloaded in the background. */
    public static void dispatchReloadDone(PaintOnlineFragment fragment) {
        // Public static entry point that forwards to the private UI-thread handler.
        fragment.reloadDoneOnUiThread();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_paint_online, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTitleView(view);
        initGridView(view);
        initCreatePaint(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from the webview activity picks up changes to the
        // drafts.
        reloadingData();
    }

    private void initTitleView(View view) {
        skeletonView = view.findViewById(R.id.online_skeleton_view);
        offlineBar = view.findViewById(R.id.online_offline_bar);
        clearButton = view.findViewById(R.id.online_title_clear);
        view.findViewById(R.id.online_title_back).setVisibility(View.GONE);
        // Retry runs the same reload as onResume, so the offline bar is refreshed once that reload
        // completes.
        view.findViewById(R.id.online_offline_retry).setOnClickListener(v -> reloadingData());
        clearButton.setOnClickListener(v -> {
            String tips = getString(R.string.paint_online_clear_all_tips);
            StorageUtils.showConfirmDialog(requireActivity(), tips, (dialog, which) -> {
                dialog.dismiss();
                PaintOnlineManager manager = PaintOnlineManager.INSTANCE;
                FragmentActivity activity = requireActivity();
                // The in-memory list is cleared synchronously, so the refresh below already sees
                // no drafts and hides the clear button, while the cleanup task runs later on the
                // executor.
                manager.drafts.clear();
                manager.executor.execute(new CacheCleanupTask(manager, activity));
                refreshPaintOnline();
            });
        });
    }

    private void initGridView(View view) {
        recyclerView = view.findViewById(R.id.draft_recycler_view);
        // Two columns in portrait and three in landscape; the lambda below captures this count.
        int spanCount = (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) ? 3 : 2;
        GridLayoutManager layoutManager = new GridLayoutManager(view.getContext(), spanCount);
        adapter = new OnlineBoardAdapter(this);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Example: in landscape spanCount is 3, so a full-row type takes 3 spans and every
                // other item takes 1, giving three board cards per row.
                int type = adapter.getItemViewType(position);
                // view types 0 and 2 take the whole row
                return (type == 0 || type == 2) ? spanCount : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void initCreatePaint(View view) {
        view.findViewById(R.id.online_create_new_paint_btn).setOnClickListener(view1 -> {
            enterPaintOnline(RANDOM_PAINT_URL);
        });
    }

    private boolean isNetworkAvailable() {
        // Any exception while querying connectivity counts as online, so the offline bar stays
        // hidden.
        try {
            ConnectivityManager cm = (ConnectivityManager) requireContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception ignore) {
            return true;
        }
    }

    private void refreshOfflineBar() {
        offlineBar.setVisibility(isNetworkAvailable() ? View.GONE : View.VISIBLE);
    }

    private void refreshPaintOnline() {
        if (adapter == null) {
            return;
        }
        List<OnlineBoardItem> boards = new ArrayList<>();
        // The local list collects only the non-public drafts; its size alone decides the clear
        // button's visibility.
        splitDrafts(PaintOnlineManager.INSTANCE.drafts, boards);
        adapter.notifyDataSetChanged();
        clearButton.setVisibility(boards.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void reloadingData() {
        // Returns when no view exists, so skeletonView, bound in initTitleView, is not used before
        // binding.
        if (getView() == null) {
            return;
        }
        skeletonView.setVisibility(View.VISIBLE);
        PaintOnlineManager manager = PaintOnlineManager.INSTANCE;
        FragmentActivity activity = requireActivity();
        HomeCallback callback = new HomeCallback(2, this);
        manager.executor.execute(new androidx.emoji2.text.m_2(manager, activity, callback, 5));
    }

    private void reloadDoneOnUiThread() {
        // requireActivity would throw once the fragment is detached, so this check comes first;
        // the check inside the runnable repeats it because the fragment can detach before the
        // posted runnable runs.
        if (!isAdded()) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            if (!isAdded()) {
                return;
            }
            skeletonView.setVisibility(View.GONE);
            refreshPaintOnline();
            refreshOfflineBar();
        });
    }

    private void splitDrafts(@NonNull List<OnlineBoardItem> source,
            List<OnlineBoardItem> boards) {
        OnlineBoardItem publicBoard = null;
        // If several drafts match, the last one becomes the public board; the others keep their
        // order from source.
        for (OnlineBoardItem board : source) {
            if (isPublicPaint(board)) {
                publicBoard = board;
                continue;
            }
            boards.add(board);
        }
        OnlineBoardAdapter boardAdapter = adapter;
        // publicPaint is always set, falling back to a mocked board when no draft matches, so the
        // pinned slot is never empty.
        boardAdapter.publicPaint = publicBoard != null ? publicBoard : mockPublicPaintInfo();
        List<OnlineBoardItem> items = boardAdapter.boards;
        // The adapter's list is cleared and refilled in place rather than replaced.
        items.clear();
        if (boards != null) {
            items.addAll(boards);
        }
    }

    private boolean isPublicPaint(OnlineBoardItem board) {
        if (board == null) {
            return false;
        }
        // Example: a draft with id 1000000 matches here even when its page is null; any other id
        // needs its page URL to equal PUBLIC_PAINT_URL.
        if (board.id == PUBLIC_PAINT_ID) {
            return true;
        }
        PageInfo page = board.page;
        return page != null && PUBLIC_PAINT_URL.equals(page.url);
    }

    private OnlineBoardItem mockPublicPaintInfo() {
        OnlineBoardItem board = new OnlineBoardItem();
        board.id = PUBLIC_PAINT_ID;
        board.description = "";
        board.title = "public";
        board.page.url = PUBLIC_PAINT_URL;
        return board;
    }

    private void copyLink(String pageUrl) {
        // Returns silently for a null or empty URL, or when the fragment is detached, so
        // requireContext below cannot throw.
        if (TextUtils.isEmpty(pageUrl) || !isAdded()) {
            return;
        }
        Context context = requireContext();
        ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("PageUrl", pageUrl));
        Toast.makeText(context, R.string.tips_copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    private void enterPaintOnline(String pageUrl) {
        String url = PaintOnlineManager.normalizeHost(pageUrl);
        Intent intent = new Intent(requireContext(), PaintOnlineWebviewActivity.class);
        intent.setData(Uri.parse(url));
        // Compared after normalizeHost, so the extra depends on the normalized URL, not on the
        // argument.
        if (RANDOM_PAINT_URL.equals(url)) {
            intent.putExtra("extra_wbo_from_random", true);
        }
        startActivity(intent);
    }

    @Override
    public void onOpen(OnlineBoardItem board) {
        // A board without a page or with an empty URL is ignored, so no webview starts with an
        // empty URI.
        if (board == null
                || board.page == null
                || TextUtils.isEmpty(board.page.url)) {
            return;
        }
        enterPaintOnline(board.page.url);
    }

    @Override
    public void onLongPress(View view, OnlineBoardItem board) {
        if (board == null) {
            return;
        }
        // A missing page is sent as an empty URL string; the dialog receives the board's fields as
        // Bundle arguments under these keys.
        String pageUrl = board.page == null ? "" : board.page.url;
        long pageId = board.id;
        String date = board.getUpdateDate();
        boolean pinned = board.pinned;
        OnlineBoardActionsDialogFragment dlg = new OnlineBoardActionsDialogFragment();
        Bundle args = new Bundle();
        args.putString("page_url", pageUrl);
        args.putLong("page_id", pageId);
        args.putString("page_date", date);
        args.putBoolean("page_pinned", pinned);
        dlg.setArguments(args);
        // The dialog reports open, copy, pin and delete choices back through this fragment's
        // BoardActionListener methods.
        dlg.listener = this;
        dlg.show(getChildFragmentManager(), "online_board_actions");
    }

    @Override
    public void onOpen(String pageUrl) {
        enterPaintOnline(pageUrl);
    }

    @Override
    public void onCopy(String pageUrl) {
        copyLink(pageUrl);
    }

    @Override
    public void onPin(String pageUrl, long pageId, boolean pinned) {
        int status = PaintOnlineManager.INSTANCE.updatePublishState(requireContext(), pageId, pinned);
        // Status 2 shows the limit toast and stops; otherwise 1 shows the added toast and any
        // other value shows the removed toast.
        if (status == 2) {
            Toast.makeText(requireContext(), R.string.paint_online_pin_limit, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(requireContext(), status == 1 ? R.string.paint_online_pin_added
                : R.string.paint_online_pin_removed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDelete(OnlineBoardItem board) {
        if (board == null) {
            return;
        }
        String tips = getString(R.string.tips_delete_online_paint_tips);
        StorageUtils.showConfirmDialog(requireActivity(), tips, (dialog, which) -> {
            dialog.dismiss();
            // Deletes by id, then rebuilds the adapter from the manager's drafts list.
            PaintOnlineManager.INSTANCE.deleteDraftById(requireActivity(), board.id);
            refreshPaintOnline();
        });
    }

    @Override
    public void onDelete(long pageId) {
        OnlineBoardItem target = null;
        // Linear search by id; when no draft has pageId, target stays null and
        // onDelete(OnlineBoardItem) returns without showing a dialog.
        for (OnlineBoardItem board : PaintOnlineManager.INSTANCE.drafts) {
            if (board != null && board.id == pageId) {
                target = board;
                break;
            }
        }
        onDelete(target);
    }

    @Override
    public void onPasteLink() {
        OnlineAddLinkDialogFragment dlg = new OnlineAddLinkDialogFragment();
        // The pasted link comes back through onAdded, which opens it like any other board.
        dlg.listener = this;
        dlg.show(getChildFragmentManager(), "online_add_link");
    }

    @Override
    public void onAdded(String pageUrl) {
        enterPaintOnline(pageUrl);
    }
}
