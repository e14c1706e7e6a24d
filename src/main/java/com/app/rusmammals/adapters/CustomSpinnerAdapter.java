package com.app.rusmammals.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Spinner of map icons: each row shows the icon's drawable.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<CustomSpinnerAdapter.IconItem> {

    public CustomSpinnerAdapter(Context context, List<IconItem> icons) {
        super(context, 0, icons);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
        int padding = (int) (8 * getContext().getResources().getDisplayMetrics().density);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setImageResource(getItem(position).getIcon());
        return imageView;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    public static class IconItem {
        private final int icon;

        public IconItem(int icon) {
            this.icon = icon;
        }

        public int getIcon() {
            return icon;
        }
    }
}
