/*
 * Presents plain String items as fixed-size, focusable, centered white text tiles in a leanback
 * row.
 */
package de.synomex.fragments;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import de.synomex.R;

class GridItemPresenter extends Presenter {
    /**
     * The context supplies the background color resource, since this class has no fragment of its
     * own to ask.
     */
    private Context mContext;

    GridItemPresenter(Context context) {
        mContext = context;
    }

    /**
     * Tile size in pixels, applied to every created view.
     */
    private static final int GRID_ITEM_WIDTH = 300;
    private static final int GRID_ITEM_HEIGHT = 200;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(GRID_ITEM_WIDTH, GRID_ITEM_HEIGHT));
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setBackgroundColor(mContext.getResources().getColor(R.color.default_background));
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        return new ViewHolder(view);
    }

    /**
     * Items must be Strings; any other type makes this cast throw ClassCastException.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((TextView) viewHolder.view).setText((String) item);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // no op

    }
}
