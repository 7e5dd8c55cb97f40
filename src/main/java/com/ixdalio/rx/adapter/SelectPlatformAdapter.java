package com.ixdalio.rx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdalio.qx.R;
import com.ixdalio.rx.network.user.UserModel;

import java.util.List;

public class SelectPlatformAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<UserModel.PlatformIdsModel> platforms;
    private final String curPlatformId;
    private final int TYPE_PLATFORM = 0;
    private final int TYPE_CANCEL = 1;

    public SelectPlatformAdapter(Context context, List<UserModel.PlatformIdsModel> platforms, String curPlatformId) {
        this.platforms = platforms;
        this.curPlatformId = curPlatformId;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return platforms.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position < platforms.size() ? platforms.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < platforms.size()) {
            return TYPE_PLATFORM;
        } else {
            return TYPE_CANCEL;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlatformViewHolder holder = null;
        int type = getItemViewType(position);
        if (convertView == null) {
            switch (type) {
                case TYPE_PLATFORM:
                    convertView = inflater.inflate(R.layout.select_platform_item, parent, false);
                    holder = new PlatformViewHolder();
                    holder.item = convertView.findViewById(R.id.rl_item);
                    holder.platformName = convertView.findViewById(R.id.platform_name);
                    holder.check = convertView.findViewById(com.ixdalio.face.R.id.checked);
                    holder.divider = convertView.findViewById(R.id.divider);
                    convertView.setTag(holder);
                    break;
                case TYPE_CANCEL:
                    convertView = inflater.inflate(R.layout.select_platform_cancel_item, parent, false);
                    break;
            }
        } else {
            switch (type) {
                case TYPE_PLATFORM:
                    holder = (PlatformViewHolder) convertView.getTag();
                    break;
            }
        }
        if (type == TYPE_PLATFORM) {
            if (curPlatformId.equals(platforms.get(position).getPlatformId())) {
                holder.check.setVisibility(View.VISIBLE);
            } else {
                holder.check.setVisibility(View.GONE);
            }
            if (position == 0) {
                holder.item.setBackgroundResource(R.drawable.dialog_bottom_item_corners_top_selector);
                holder.divider.setVisibility(View.VISIBLE);
            } else if (position == platforms.size() - 1) {
                holder.item.setBackgroundResource(R.drawable.dialog_bottom_item_corners_bottom_selector);
                holder.divider.setVisibility(View.INVISIBLE);
            } else {
                holder.item.setBackgroundResource(R.drawable.dialog_item_corners_selector);
                holder.divider.setVisibility(View.VISIBLE);
            }
            holder.platformName.setText(platforms.get(position).getPlatformName());
        }
        return convertView;
    }

    private class PlatformViewHolder {
        private RelativeLayout item;
        private TextView platformName;
        private ImageView check;
        private View divider;
    }
}
