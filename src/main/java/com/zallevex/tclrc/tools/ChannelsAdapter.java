/*
 * Backs a grid of the TV's apps with the caller's list, giving each cell the app's name and
 * whatever icon is cached for its id. The first getView for an id starts a background thread that
 * reads the icon over HTTP from the TV's address. A decoded bitmap is posted back to the main
 * thread, stored in icons and followed by notifyDataSetChanged, so the grid redraws and picks the
 * icon up on the next getView.
 */
package com.zallevex.tclrc.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.connectsdk.core.AppInfo;
import com.zallevex.tclrc.Constants;
import com.zallevex.tclrc.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Grid of the TV's apps: each cell shows the app's name and its icon, which is read from the TV
 * on a background thread once per app and then kept.
 */
public class ChannelsAdapter extends BaseAdapter {
    private final Fragment fragment;
    private final List<AppInfo> apps;
    private final String ipAddress;
    /**
     * Keyed by app id and written only inside the runnable posted to the main looper, so it is
     * read and written on one thread.
     */
    private final Map<String, Bitmap> icons = new HashMap<>();
    /**
     * Ids whose icon was ever requested; a failed read stays in the set, so that icon is never
     * tried again.
     */
    private final Set<String> requestedIcons = new HashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ChannelsAdapter(Fragment fragment, List<AppInfo> apps, String ipAddress) {
        this.fragment = fragment;
        this.apps = apps;
        this.ipAddress = ipAddress;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView
                : fragment.getLayoutInflater().inflate(R.layout.item_channel, parent, false);
        AppInfo app = apps.get(position);
        ((TextView) cell.findViewById(R.id.txt_channel_name)).setText(app.getName());
        ((ImageView) cell.findViewById(R.id.img_channel_icon)).setImageBitmap(icons.get(app.getId()));
        loadIcon(app.getId());
        return cell;
    }

    private void loadIcon(final String appId) {
        // Set.add returns false for an id already present, so each id starts at most one thread.
        if (!requestedIcons.add(appId)) return;
        final String url = Constants.APP_INFO_IMAGE_PROTOCOL + ipAddress + ":" + Constants.APP_INFO_IMAGE_PORT
                + Constants.APP_INFO_IMAGE_RELATIVE_PATH + appId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap icon = readIcon(url);
                if (icon == null) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        icons.put(appId, icon);
                        notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    private static Bitmap readIcon(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Any status but 200, such as 404, yields no icon.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null for bytes it cannot decode, which run treats like a
                // failed read.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LogUtils.LOGD("ChannelsAdapter, icon not read from " + url + ": " + e.getMessage());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
