/*
 * Fills a grid with the targeting modes held by LRFStateManager, each item showing a mode's name
 * and icon. getView inflates an item once, binds a ViewHolder to it with ButterKnife and stores it
 * as the view's tag, then sets the text and image from the TargetingMode at that position each
 * time the view is used.
 */
package com.calsalor.lrf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.calsalor.lrf.R;
import com.calsalor.lrf.entities.TargetingMode;
import com.calsalor.lrf.utility.Fonts;
import com.calsalor.lrf.utility.LRFStateManager;

import java.util.List;

public class ModesAdapter extends BaseAdapter {

    Context mContext;
    List<TargetingMode> mModes;

    public ModesAdapter(Context context) {
        mContext = context;
        // The mode list is read once here and kept by reference; the adapter never asks for it
        // again.
        mModes = LRFStateManager.getInstance().getAllModes();
    }

    @Override
    public int getCount() {
        return mModes.size();
    }

    @Override
    public Object getItem(int position) {
        return mModes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder vh = null;
        // A reused view is expected to carry the ViewHolder stored as its tag when it was first
        // inflated.
        if (convertView != null) {
            vh = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mode_grid_item, parent, false);
            vh = new ViewHolder(convertView);
            vh.Name.setTypeface(Fonts.ANTONIO_REGULAR);
            convertView.setTag(vh);
        }

        TargetingMode mode = mModes.get(position);

        vh.Name.setText(mode.Name);
        // Icon holds a drawable resource ID, not an image.
        vh.Icon.setImageResource(mode.Icon);

        return convertView;
    }

    static class ViewHolder {
        @Bind(R.id.tvModeLabel)
        TextView Name;
        @Bind(R.id.ivModeIcon)
        ImageView Icon;

        public ViewHolder(View v) {
            // Fills the @Bind fields from views found inside v.
            ButterKnife.bind(this, v);
        }
    }
}
