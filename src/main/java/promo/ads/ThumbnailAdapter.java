/*
 * Feeds a grid with square cells, one per string item. Entries of the form "#" plus a numeric
 * resource id show that drawable, and other entries are file paths that are decoded and
 * center-cropped to a square. getView inflates a cell only for new views, sizes both image views
 * to thumbSize and caches them in a ViewHolder tag. setItems swaps the array and tells the grid to
 * redraw.
 */
package promo.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.meldatia.game.pictris.R;

public class ThumbnailAdapter extends BaseAdapter {
    private Context context;
    private String[] items;
    private int thumbSize;

    private Drawable border;

    public ThumbnailAdapter(Context context, String[] items, int thumbSize) {
        this.context = context;
        this.items = items;
        this.thumbSize = thumbSize;

        border = context.getResources().getDrawable(R.drawable.thumb_border);

    }

    /**
     * Works only on views that already carry layout params, as the children of the inflated cell
     * do.
     */
    void setSquareSize(View control, int px) {
        ViewGroup.LayoutParams params = control.getLayoutParams();
        params.height = px;
        params.width = px;
        control.setLayoutParams(params);
    }

    public void setItems(String[] items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public class ViewHolder {
        ImageView icon;
        ImageView frame;

        public ViewHolder() {
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only new cells are inflated and sized; recycled cells reuse the holder stored in their
        // tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.grid_lib_cell, null);

            holder = new ViewHolder();
            holder.icon   = (ImageView)convertView.findViewById(R.id.icon);
            holder.frame = (ImageView)convertView.findViewById(R.id.frame);
            setSquareSize(holder.icon, thumbSize);
            setSquareSize(holder.frame, thumbSize);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Resource items ("#" + id) and the last item show a drawable
        if (items[position].startsWith("#") || position == items.length - 1) {
            holder.icon.setImageResource(Integer.parseInt(items[position].substring(1)));
        }
        else {
            // The user image
            Bitmap bmp = BitmapFactory.decodeFile(items[position]);
            if (bmp != null) {
                // Create a square thumbnail (cropping, not scaling)
                int size = Math.min(bmp.getWidth(), bmp.getHeight());
                // The recycle option frees the full decoded bitmap once the crop exists; for
                // example, 1200 by 800 gives an 800 by 800 center crop.
                bmp = ThumbnailUtils.extractThumbnail(bmp, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }

            holder.icon.setImageBitmap(bmp);
        }

        return convertView;
    }

}
