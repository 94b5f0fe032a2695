/*
 * Feeds an AdapterView one square ImageView for each entry of an array of drawable ids. getCount
 * sizes the list from the array, and getItem and getItemId both return the drawable id itself.
 * getView builds and sizes a cell only when no recycled view is passed in, and sets the picture on
 * every call.
 */
package promo.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * One square icon cell per drawable id, cellSize pixels wide and high with the icon inset by
 * padding.
 */
public class IconAdapter extends BaseAdapter {
    private Context context;
    private int[] icons;
    private int cellSize;
    private int padding;

    public IconAdapter(Context context, int[] icons, int cellSize, int padding) {
        this.context = context;
        this.icons = icons;
        this.cellSize = cellSize;
        this.padding = padding;
    }

    @Override
    public int getCount() {
        return icons.length;
    }

    @Override
    public Object getItem(int position) {
        return icons[position];
    }

    @Override
    public long getItemId(int position) {
        // Because the item id is the drawable id, callers can find a cell by its resource, as
        // Play.click does with the id it is given.
        return icons[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView icon = (ImageView)convertView;
        if (icon == null) {
            icon = new ImageView(context);
            icon.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setPadding(padding, padding, padding, padding);
        }
        // The image is set for both new and recycled cells, so a reused cell shows the icon for
        // its new position.
        icon.setImageResource(icons[position]);
        return icon;
    }
}
