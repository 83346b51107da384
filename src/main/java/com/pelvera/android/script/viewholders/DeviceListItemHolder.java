package com.pelvera.android.script.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of a row (DeviceListItem) of the Bluetooth device picker.
 */
public class DeviceListItemHolder extends RecyclerView.ViewHolder {

    public DeviceListItemHolder(View itemView) {
        super(itemView);
    }
}
