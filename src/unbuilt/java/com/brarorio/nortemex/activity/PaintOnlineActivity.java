/*
 * Shows the user's online paint boards in a grid and opens a chosen board in
 * PaintOnlineWebviewActivity. onCreate builds the grid and wires the buttons. Each onResume
 * submits a load to the shared PaintOnlineManager executor, and refreshBoards rebuilds the adapter
 * from the manager's drafts list. Open, pin, copy, delete and long-press callbacks come from the
 * adapter and dialogs, and both onDelete overloads end in a confirmation dialog.
 */
package com.brarorio.nortemex.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.emoji2.text.m_2;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.data.OnlineBoardItem;
import com.brarorio.nortemex.data.PaintOnlineManager;
import com.brarorio.nortemex.home.CallbackDispatcher;
import com.brarorio.nortemex.widget.dialog.OnlineAddLinkDialogFragment;
import com.brarorio.nortemex.widget.dialog.OnlineBoardActionsDialogFragment;

import java.util.ArrayList;
import java.util.Iterator;

import app.gallery.StorageUtils;
import app.handler.BaseActivity;
import app.handler.DialogClickHandler;
import app.handler.ItemSpanSizeLookup;
import app.handler.OnlineClickListener;

import app.ui.OnItemActionListener;
import app.ui.OnlineBoardAdapter;

import app.ui.dialogs.BoardActionListener;
import app.ui.dialogs.LinkAddedListener;

public class PaintOnlineActivity extends BaseActivity implements OnItemActionListener,
        BoardActionListener,
        LinkAddedListener {

    public RecyclerView recyclerView;
    public OnlineBoardAdapter adapter;
    public View skeletonView;
    public View offlineBar;
    public View clearButton;

    @Override
    public final void onCreate(final Bundle bundle ) {

        super.onCreate( bundle );
        this.setContentView( R.layout.activity_paint_online );

        this.skeletonView = this.findViewById( R.id.online_skeleton_view );
        this.offlineBar = this.findViewById( R.id.online_offline_bar );
        this.clearButton = this.findViewById( R.id.online_title_clear );

        // The title and offline-bar buttons share one listener class and are told apart only by
        // the integer code passed with the activity.
        this.findViewById( R.id.online_title_back ).setOnClickListener( new OnlineClickListener(this, 0) );
        this.findViewById( R.id.online_offline_retry).setOnClickListener( new OnlineClickListener(this, 1) );
        this.clearButton.setOnClickListener( new OnlineClickListener(this, 2) );

        this.recyclerView = this.findViewById( R.id.draft_recycler_view );

        final Configuration config = this.getResources().getConfiguration();
        // Orientation value 2 is landscape, which gets 3 columns; portrait and any other value get
        // 2.
        final int count = ( config.orientation == 2 ) ? 3 : 2;
        final GridLayoutManager gridLayoutManager = new GridLayoutManager( count );

        this.adapter = new OnlineBoardAdapter(this );

        // The span lookup is given the same column count so item spans are computed against the
        // grid's width.
        gridLayoutManager.K = new ItemSpanSizeLookup( this, count );
        this.recyclerView.setLayoutManager( gridLayoutManager );
        this.recyclerView.setAdapter( this.adapter );

        this.findViewById( R.id.online_create_new_paint_btn ).setOnClickListener( new OnlineClickListener(this, 3) );
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The skeleton is shown before the background load is submitted, so it covers the list
        // while the data is fetched.
        this.skeletonView.setVisibility( View.VISIBLE );

        final PaintOnlineManager onlineManager = PaintOnlineManager.INSTANCE;
        final CallbackDispatcher dispatcher = new CallbackDispatcher( 5, this );
        // The dispatcher and the task both carry the code 5 and a reference to this activity, and
        // the work runs on the manager's executor rather than the main thread.
        onlineManager.executor.execute( new m_2( onlineManager, this, dispatcher, 5 ) );
    }

    public final void openUrl(final String url ) {
        final String normalizedUrl = PaintOnlineManager.normalizeHost( url );
        final Intent intent = new Intent( this, PaintOnlineWebviewActivity.class );
        intent.setData( Uri.parse(normalizedUrl) );

        // The comparison uses the normalized URL, so any input that normalizes to the random-board
        // address gets the extra flag.
        final boolean isRandom = "https://sg.paintboard.example/wbo/random".equals( normalizedUrl );
        if ( isRandom ) {
            intent.putExtra( "extra_wbo_from_random", true );
        }
        this.startActivity( intent );
    }

    @Override
    public final void onOpen(final String url ) {
        this.openUrl( url );
    }

    @Override
    public final void onOpen(final OnlineBoardItem item) {

        // Items with no board or an empty URL are ignored instead of launching the webview with a
        // blank address.
        if (item == null || item.board == null || TextUtils.isEmpty(item.board.url)) {
            return;
        }
        this.openUrl(item.board.url);
    }

    @Override
    public final void onPin(final String pageUrl, final long id, final boolean pinned ) {

        final PaintOnlineManager onlineManager = PaintOnlineManager.INSTANCE;
        final int result = onlineManager.updatePublishState( this, id, pinned );
        // Result 2 means the pin limit was hit and 1 means the pin was added; every other value,
        // including 0, shows the removed message.
        if ( result == 2) {
            Toast.makeText( this, R.string.paint_online_pin_limit, Toast.LENGTH_SHORT ).show();
        } else {

            final int str = ( result == 1) ? R.string.paint_online_pin_added : R.string.paint_online_pin_removed;
            Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onLongPress(final View view, final OnlineBoardItem item ) {

        // A board-less item still opens the dialog, with an empty URL.
        final String url = (item.board == null) ? "" : item.board.url;
        final long id = item.id;
        final String updateDate = item.getUpdateDate();
        final boolean pinned = item.pinned;

        final OnlineBoardActionsDialogFragment dialog = new OnlineBoardActionsDialogFragment();
        final Bundle arguments = new Bundle();
        arguments.putString("page_url", url);
        arguments.putLong("page_id", id);
        arguments.putString("page_date", updateDate);
        arguments.putBoolean("page_pinned", pinned);
        dialog.setArguments( arguments );
        dialog.listener = this;
        dialog.show( this.getSupportFragmentManager(), "online_board_actions" );
    }

    @Override
    public final void onDelete(final OnlineBoardItem item) {
        if ( item == null) {
            return;
        }

        final String content = this.getString( R.string.tips_delete_online_paint_tips );
        // Nothing is deleted here; the item is handed to the dialog's click handler and acted on
        // only if the user confirms.
        StorageUtils.showConfirmDialog( this, content, new DialogClickHandler(this, item) );
    }

    @Override
    public final void onDelete(final long id ) {

        // A linear search of the manager's list: the first item with a matching id wins, and if
        // none matches, found stays null and the other overload returns without showing a dialog.
        final ArrayList<OnlineBoardItem> onlineBoardItems = PaintOnlineManager.INSTANCE.drafts;
        final Iterator<OnlineBoardItem> iter = onlineBoardItems.iterator();
        OnlineBoardItem found = null;
        while ( iter.hasNext()) {

            final OnlineBoardItem boardItem = iter.next();
            if ( boardItem != null && boardItem.id == id) {

                found = boardItem;
                break;
            }
        }

        this.onDelete( found );
    }

    @Override
    public final void onCopy(final String url ) {

        if ( TextUtils.isEmpty(url)) {
            return;
        }

        final ClipboardManager clipboardManager = (ClipboardManager) this.getSystemService( Context.CLIPBOARD_SERVICE );
        final ClipData clip = ClipData.newPlainText("PageUrl", url );
        clipboardManager.setPrimaryClip( clip );

        Toast.makeText( this, R.string.tips_copied_to_clipboard, Toast.LENGTH_SHORT ).show();
    }

    @Override
    public final void onPasteLink() {
        OnlineAddLinkDialogFragment dialog = new OnlineAddLinkDialogFragment();
        dialog.listener = this;
        dialog.show(this.getSupportFragmentManager(), "online_add_link");
    }

    @Override
    public final void onAdded(final String url) {
        this.openUrl(url);
    }

    // The anonymous public board is shown apart from the other boards.
    public static void refreshBoards(final PaintOnlineActivity activity ) {

        final ArrayList<OnlineBoardItem> draftItems = new ArrayList<OnlineBoardItem>();
        final ArrayList<OnlineBoardItem> srcArray = PaintOnlineManager.INSTANCE.drafts;

        OnlineBoardItem heroBoardItem = null;

        for ( OnlineBoardItem boardItem : srcArray ) {

            // An item is the hero board if its id is 1000000 or its board URL is the anonymous
            // board URL. Null items fail both tests and so go into the ordinary list.
            final boolean isHeroBoard = ( boardItem != null && boardItem.id == 1000000L
                    || ( ( boardItem != null && boardItem.board != null ) &&
                    "https://sg.paintboard.example/wbo/boards/anonymous".equals(boardItem.board.url))) ? true : false;
            if ( isHeroBoard ) {
                // When several items match, each later one overwrites the earlier one, so only the
                // last is kept and the rest are dropped from both lists.
                heroBoardItem = boardItem;
            } else {
                draftItems.add( boardItem );
            }
        }

        // When the manager holds no anonymous board, a public placeholder with id 1000000 and the
        // anonymous URL is built so the hero slot is always filled.
        if ( heroBoardItem == null ) {
            heroBoardItem = new OnlineBoardItem();
            heroBoardItem.id = 1000000L;
            heroBoardItem.title = "";
            heroBoardItem.visibility = "public";
            heroBoardItem.board.url = "https://sg.paintboard.example/wbo/boards/anonymous";
        }

        activity.adapter.heroBoard = heroBoardItem;
        // The adapter's list is cleared and refilled in place, then fully redrawn, because no
        // per-item diff is computed.
        activity.adapter.boards.clear();
        activity.adapter.boards.addAll( draftItems );
        activity.adapter.notifyDataSetChanged();

        // 8 is View.GONE and 0 is View.VISIBLE, so the clear button is hidden when only the hero
        // board remains. For example, a drafts list holding just the anonymous board leaves
        // draftItems empty and hides the button.
        activity.clearButton.setVisibility( draftItems.isEmpty() ? 8 : 0 );
    }

}
