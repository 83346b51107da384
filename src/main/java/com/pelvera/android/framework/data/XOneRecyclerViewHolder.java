package com.pelvera.android.framework.data;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row holder of a content list. Keeps the id of the row's object: its id string, or its index in
 * the collection when it has none.
 */
public class XOneRecyclerViewHolder extends RecyclerView.ViewHolder {

    private Object dataObjectId;

    public XOneRecyclerViewHolder(View itemView) {
        super(itemView);
    }

    public Object getDataObjectId() {
        return dataObjectId;
    }

    public void setDataObjectId(Object dataObjectId) {
        this.dataObjectId = dataObjectId;
    }
}
