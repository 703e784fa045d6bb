/*
 * Action sheet for one saved online board. It is driven by the arguments page_url, page_id,
 * page_date and page_pinned. setupViews reads each argument with a default and fills in the title,
 * the update date and the pin label. It then attaches listeners that carry the URL, id or pinned
 * state to the close, open, copy, pin and delete rows.
 */
package com.brarorio.nortemex.widget.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.handlers.DeleteClickListener;
import app.handlers.PageActionClickListener;
import app.handlers.PinClickListener;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.data.PaintOnlineManager;
import com.brarorio.nortemex.home.ClickDispatcher;

public final class OnlineBoardActionsDialogFragment extends BaseDialogFragment {

    public Object listener;

    @Override
    public final int getLayoutResId() { return R.layout.sheet_online_actions; }

    @Override
    public final void setupViews(View v) {
        Bundle args = getArguments();
        String pageUrl  = args != null ? args.getString("page_url")  : null;
        // Missing arguments fall back to empty strings, 0 and false, so the labels still format;
        // with no Bundle at all, the title uses shortName of "".
        if (pageUrl == null) pageUrl = "";
        Bundle args2 = getArguments();
        long pageId     = args2 != null ? args2.getLong("page_id")   : 0L;
        Bundle args3 = getArguments();
        String date     = args3 != null ? args3.getString("page_date") : null;
        if (date == null) date = "";
        Bundle args4 = getArguments();
        boolean pinned  = args4 != null && args4.getBoolean("page_pinned");

        TextView title = v.findViewById(R.id.online_sheet_title);
        title.setText(getString(
                R.string.paint_online_board_label,
                PaintOnlineManager.shortName(pageUrl)));
        TextView openSub = v.findViewById(R.id.online_sheet_open_sub);
        openSub.setText(getString(R.string.paint_online_updated_at, date));
        TextView pinTitle = v.findViewById(R.id.online_sheet_pin_title);
        // The label follows the current state: a pinned board offers unpin, and an unpinned one
        // offers pin.
        pinTitle.setText(getString(pinned
                ? R.string.paint_online_sheet_unpin
                : R.string.paint_online_sheet_pin));
        TextView closeBtn = v.findViewById(R.id.online_sheet_close);
        closeBtn.setOnClickListener(new ClickDispatcher(3, this));
        v.findViewById(R.id.online_sheet_open)
                .setOnClickListener(new PageActionClickListener(this, pageUrl, 0));
        v.findViewById(R.id.online_sheet_copy)
                .setOnClickListener(new PageActionClickListener(this, pageUrl, 1));
        v.findViewById(R.id.online_sheet_pin)
                .setOnClickListener(new PinClickListener(this, pageUrl, pageId, pinned));
        v.findViewById(R.id.online_sheet_delete)
                .setOnClickListener(new DeleteClickListener(this, pageId));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent);
    }
}
