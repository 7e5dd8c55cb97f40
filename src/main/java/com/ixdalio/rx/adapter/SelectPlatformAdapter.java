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
    private final String cur_platform_id;
    private final int TYPE_1 = 0;
    private final int TYPE_2 = 1;

    public SelectPlatformAdapter(Context context, List<UserModel.PlatformIdsModel> platforms, String cur_platform_id) {
        this.platforms = platforms;
        this.cur_platform_id = cur_platform_id;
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
            return TYPE_1;
        } else {
            return TYPE_2;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder1 holder1 = null;
        int type = getItemViewType(position);
        if (convertView == null) {
            switch (type) {
                case TYPE_1:
                    convertView = inflater.inflate(R.layout.select_platform_item, parent, false);
                    holder1 = new ViewHolder1();
                    holder1.item = (RelativeLayout) convertView.findViewById(R.id.rl_item);
                    holder1.platform_name = (TextView) convertView.findViewById(R.id.platform_name);
                    holder1.check = (ImageView) convertView.findViewById(com.ixdalio.face.R.id.checked);
                    holder1.divider = convertView.findViewById(R.id.divider);
                    convertView.setTag(holder1);
                    break;
                case TYPE_2:
                    convertView = inflater.inflate(R.layout.select_platform_cancel_item, parent, false);
                    break;
            }
        } else {
            switch (type) {
                case TYPE_1:
                    holder1 = (ViewHolder1) convertView.getTag();
                    break;
            }
        }
        if (type == TYPE_1) {
            if (cur_platform_id.equals(platforms.get(position).getPlatformId())) {
                holder1.check.setVisibility(View.VISIBLE);
            } else {
                holder1.check.setVisibility(View.GONE);
            }
            if (position == 0) {
                holder1.item.setBackgroundResource(R.drawable.dialog_bottom_item_corners_top_selector);
                holder1.divider.setVisibility(View.VISIBLE);
            } else if (position == platforms.size() - 1) {
                holder1.item.setBackgroundResource(R.drawable.dialog_bottom_item_corners_bottom_selector);
                holder1.divider.setVisibility(View.INVISIBLE);
            } else {
                holder1.item.setBackgroundResource(R.drawable.dialog_item_corners_selector);
                holder1.divider.setVisibility(View.VISIBLE);
            }
            holder1.platform_name.setText(platforms.get(position).getPlatformName());
        }
        return convertView;
    }

    private class ViewHolder1 {
        private RelativeLayout item;
        private TextView platform_name;
        private ImageView check;
        private View divider;
    }
}
