package com.zallevex.tclrc.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.zallevex.tclrc.R;

import java.util.List;

/**
 * Shows the discovered TVs straight from the caller's list: each row holds the friendly name (the
 * model name when there is none) and the IP address.
 */
public class DiscoveredDevicesAdapter extends ArrayAdapter<ConnectableDevice> {

    public DiscoveredDevicesAdapter(Context context, List<ConnectableDevice> devices) {
        // The caller's list is used as given. Changes made to it from outside show up after
        // notifyDataSetChanged.
        super(context, R.layout.item_device, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused. Both texts are set on every call, so nothing from its old
        // device stays.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_device, parent, false);
        ConnectableDevice device = getItem(position);
        // Only a null friendly name falls back to the model name.
        String name = device.getFriendlyName();
        ((TextView) row.findViewById(R.id.txt_device_name)).setText(name != null ? name : device.getModelName());
        ((TextView) row.findViewById(R.id.txt_device_ip)).setText(device.getIpAddress());
        return row;
    }
}
