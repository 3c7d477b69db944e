/*
 * Stand-in for BaseRecyclerViewAdapterHelper 2.x's BaseViewHolder (the 2.x library is not
 * served; the served 3.x is for AndroidX with another API).
 */
package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View view) {
        super(view);
    }

    public BaseViewHolder setText(int viewId, CharSequence text) {
        ((TextView) itemView.findViewById(viewId)).setText(text);
        return this;
    }
}
