/*
 * ImageView that, once enabled, draws a grid of lines over its image and shades a fixed group of
 * cells in the top-left corner. Each line is drawn twice, white and then black shifted by one
 * stroke width, so it shows on both light and dark images. Cell size either comes from dividing
 * the view by the set row and column counts, or is fixed by setCellSize, in which case the counts
 * are recomputed at each draw.
 */
package com.meldatia.game.pictris;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

// ----------------- GridImageView CLASS -----------------

public class GridImageView extends ImageView {
    private Paint gridPaint, lightPaint, overlayPaint; // holds the drawing data
    /**
     * -1 means no fixed size, so cells are derived from the view size and the counts.
     */
    private int cellWidth = -1;
    private int cellHeight = -1;
    private boolean gridEnabled = false;

    private int numColumns, numRows; // eg 8 x 6
    int strokeWidth = 2; //in pixels

    public GridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridPaint = new Paint();
        lightPaint = new Paint();
        overlayPaint = new Paint();
        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setColor(0xAAFF0000);
        // Replaces the default of 2 with the dimension resource so the lines scale with screen
        // density.
        strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.stroke_width);
        lightPaint.setStyle(Paint.Style.STROKE);
        lightPaint.setColor(0xFFFFFFFF);
        lightPaint.setStrokeWidth(strokeWidth);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(0xFF000000);
        gridPaint.setStrokeWidth(strokeWidth);
    }

    public void setCellSize(int width, int height) {
        this.cellWidth = width;
        this.cellHeight = height;
    }

    public void enableGrid() {
        gridEnabled = true;
    }

    public int getNumColumns() {
        return numColumns;
    }

    public int getNumRows() {
        return numRows;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any drawing exception is swallowed, leaving whatever was drawn up to that point.
        try {
            super.onDraw(canvas);

            if (!gridEnabled)
                return;

            // Checked before the fixed-size branch, so the counts must be nonzero even when
            // setCellSize is used.
            if (numColumns==0 || numRows==0)
                return;

            int w = getWidth();
            int h = getHeight();

            float xi = 0;
            float yi = 0;

            if (cellWidth == -1) {
                // set cell size if none provided
                xi = (float) getWidth() / (float) numColumns;
                yi = (float) getHeight() / (float) numRows;
            } else {
                // adjust number of rows and columns to compensate for provided cell size
                xi = cellWidth;
                yi = cellHeight;
                // For example, a width of 800 and a cell of 100 give 8 columns, and a height of
                // 650 gives ceil(6.5) = 7 rows, so a partial last row still gets a line. These
                // values overwrite those from setNumColumns and setNumRows.
                numColumns = (int) (w / xi);
                numRows = (int) Math.ceil(h / yi);
            }

            for (int x = 0; x <= numColumns; x++) {
                // The last line is pulled back by twice the stroke width so both it and its black
                // partner stay inside the view.
                canvas.drawLine(x * xi - (x==numColumns ? strokeWidth*2 : 0), 0, x * xi - (x==numColumns ? strokeWidth*2 : 0), h, lightPaint);
                canvas.drawLine(x * xi - (x==numColumns ? strokeWidth*2 : 0) + strokeWidth, 0, x * xi - (x==numColumns ? strokeWidth*2 : 0) + strokeWidth, h, gridPaint);
            }
            for (int y = 0; y <= numRows; y++) {
                canvas.drawLine(0, y * yi - (y==numRows ? strokeWidth*2 : 0), w, y * yi - (y==numRows ? strokeWidth*2 : 0), lightPaint);
                canvas.drawLine(0, y * yi - (y==numRows ? strokeWidth*2 : 0) + strokeWidth, w, y * yi - (y==numRows ? strokeWidth*2 : 0) + strokeWidth, gridPaint);
            }
            // shade the overlay cells
            canvas.drawRect(0, 0, xi, yi * 3, overlayPaint);
            // Together with the rectangle above, this shades column 0, rows 0 to 2, and the cell
            // at column 1, row 1.
            canvas.drawRect(xi, yi, xi * 2, yi * 2, overlayPaint);
        } catch (Exception ex) {}
    }

    public void setNumColumns(int i) {
        numColumns = i;
    }

    public void setNumRows(int i) {
        numRows = i;
    }
}
