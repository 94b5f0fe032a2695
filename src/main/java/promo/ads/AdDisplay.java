/*
 * Holds the display state of one ad image for a layout: a bitmap, layout params sized to that
 * bitmap, a host piece, an index and a z order, each set and read by callers.
 */
package promo.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;

import com.meldatia.game.pictris.Piece;

public class AdDisplay {

    private Bitmap bitmap;
    private String label = null;
    private int index = 0;
    private int marginX = 0;
    private int zOrder = 0;
    /**
     * Starts at 1 by 1 pixels until setBitmap copies in the real size.
     */
    private RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, 1);
    private Piece host;
    private Context context;

    public AdDisplay(Context context) {
        this.context = context;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getIndex() {
        return index;
    }

    public RelativeLayout.LayoutParams getParams() {
        return params;
    }

    public Piece getHost() {
        return host;
    }

    public int getZOrder() {
        return zOrder;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // A null bitmap keeps the previous width and height in params.
        if (bitmap != null) {
            params.width = bitmap.getWidth();
            params.height = bitmap.getHeight();
        }
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Replacing params drops the size taken from the bitmap unless the new params already carry
     * it.
     */
    public void setParams(RelativeLayout.LayoutParams params) {
        this.params = params;
    }

    public void setHost(Piece host) {
        this.host = host;
    }

    public void setMarginX(int marginX) {
        this.marginX = marginX;
    }

    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }
}
