/*
 * Custom ImageView that draws a list of piece records itself and hit-tests touches against them.
 * Pieces are drawn layer by layer in z-order, each at its layout margins. Callers add pieces,
 * raise one piece or a whole group above the current highest z-order, and hide pieces by index.
 * pieceIndexAt and onDraw read the same z-order and margin values, so the piece found under a
 * touch is the one drawn on top.
 */
package com.meldatia.game.pictris;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import promo.ads.AdDisplay;

import java.util.ArrayList;

public class GameView extends ImageView {

    /**
     * The raw list is handed out by getPieceViews and replaced by setPieceViews. Its order gives
     * each piece the index that pieceIndexAt returns.
     */
    ArrayList pieceViews; // list of AdDisplay objects
    /**
     * Holds values compared with each piece's getIndex(); null means nothing is hidden.
     */
    private ArrayList hiddenIds = null;

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pieceViews = new ArrayList();
    }

    public void addPieceView(AdDisplay pieceView) {
        pieceViews.add(pieceView);
    }

    /**
     * Every piece in the group gets the same z-order, one above the current maximum, so the pieces
     * stay level with each other and above the rest. For example, a maximum of 4 puts the group at
     * 5.
     */
    public void bringGroupToFront(int group) {
        int maxZ = getMaxZOrder();
        for (AdDisplay imgView : (ArrayList<AdDisplay>)pieceViews) {
            if (imgView.getHost().getGroup() == group)
                imgView.setZOrder(maxZ+1);
        }
    }

    public void bringPieceToFront(int index) {
        int maxZ = getMaxZOrder();
        AdDisplay pieceView = this.getPieceViewAt(index);
        pieceView.setZOrder(maxZ+1);
    }

    public AdDisplay getPieceViewAt(int index) {
        // An out-of-range index returns null instead of throwing.
        if ((index >= 0) && (index<pieceViews.size()))
            return (AdDisplay)pieceViews.get(index);

        return null;
    }

    /**
     * Returns the list index of the top piece under (x, y), or -1. x and y are in the parent's
     * coordinates because this view's own margins are added to each piece's margins. The strict
     * comparisons leave edges out.
     */
    public int pieceIndexAt(int x, int y, int pieceWidth, int pieceHeight) {

        int imageX, imageY, imageWidth, imageHeight;

        // array to track the eligible pieceViews at x,y
        ArrayList foundIndexes = new ArrayList();
        AdDisplay pieceView;

        // gather the piece indexes at this point
        // and ignore any holes in the touch spot

        for (int i=0; i<pieceViews.size(); i++) {
            pieceView = (AdDisplay)pieceViews.get(i);

            // set the image area we need to hit test against.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
            RelativeLayout.LayoutParams myParams = pieceView.getParams();
            imageX = myParams.leftMargin;
            imageY = myParams.topMargin;

            imageX += layoutParams.leftMargin;
            imageY += layoutParams.topMargin;

            imageWidth = imageX + myParams.width;
            // Despite their names, imageWidth and imageHeight are the right and bottom edges. For
            // example, a piece margin of 10 plus a view margin of 5 gives a left edge of 15, and a
            // touch at x 40 with pieceWidth 20 tests column (40-15)/20 = 1 for a hole.
            imageHeight = imageY + myParams.height;

            // is the point in the piece imageRect?
            if ((x>imageX) && (x<imageWidth)
                && (y>imageY) && (y <imageHeight)) {

                // if the piece is on a hole, ignore it; otherwise
                // record the index value of the matching pieceView
                if (!(pieceView.getHost()).isHole(
                        ((y - imageY) / pieceHeight),  // check the row
                        ((x - imageX) / pieceWidth)   // check the column
                ))
                    foundIndexes.add(i); // add matching index to the list;
            }
        }

        // if there were no matches, return -1 as the not found indicator
        if (foundIndexes.size()==0)
            return -1;

        // save the highest zorder/index found so far
        int maxZ = 0;
        // maxZ starts at 0 and ties use >=, so pieces at z-order 0 can still win, and among equal
        // z-orders the later list entry wins.
        int maxIndex = -1;
        // for each match, determine which piece is on 'top' according to it's zorder
        // return the index of the piece with the highest zorder at x,y

        for (int i=0; i<foundIndexes.size(); i++) {
            AdDisplay nextView = (AdDisplay)pieceViews.get((Integer)foundIndexes.get(i));
            int zOrder = nextView.getZOrder();
            if (zOrder>=maxZ) {
                maxZ = zOrder;
                maxIndex = (Integer)foundIndexes.get(i);
            }
        }
        // return current 'top-most' one
        return maxIndex;
    }

    public void setHiddenIds(ArrayList ids) {
        hiddenIds = ids;
        invalidate();
    }

    public void clearPieces() {
        pieceViews.clear();
        invalidate();
    }

    public int getMaxZOrder() {
        // Returns 0 for an empty list.
        int maxZ = 0;
        for (AdDisplay adDisplay: (ArrayList<AdDisplay>)pieceViews) {
            if (adDisplay.getZOrder() > maxZ)
                maxZ = adDisplay.getZOrder();
        }
        return maxZ;
    }

    public ArrayList<AdDisplay> getPieceViews() {
        return pieceViews;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap;

        super.onDraw(canvas);
        // clear the canvas to the transparent color
        canvas.drawColor(0);

        // do not draw the rest if there aren't any pieces to draw
        if (pieceViews.isEmpty())
            return;

        // loop through the canvas z-order layers and draw each piece only once
        // continue looping until all pieces have been visited
        int remaining = pieceViews.size();
        // Scans the whole list once for each z-order from 0 upward until every piece has been
        // counted. Lower z-orders draw first and each piece draws only once. Hidden pieces still
        // count toward remaining.
        for (int zOrder=0; remaining>0; zOrder++) {
            for (AdDisplay pieceView : (ArrayList<AdDisplay>) pieceViews) {
                if (pieceView.getZOrder() == zOrder) {
                    remaining--;
                    if ((hiddenIds != null) && hiddenIds.contains(pieceView.getIndex()))
                        continue;
                    bitmap = pieceView.getBitmap();
                    RelativeLayout.LayoutParams myParams = pieceView.getParams();
                    // The margins give the draw position in this view's coordinates, matching
                    // pieceIndexAt before it adds the view's own margins.
                    canvas.drawBitmap(bitmap, myParams.leftMargin, myParams.topMargin, null);
                }
            }
        }
    }

    public void setPieceViews(ArrayList<AdDisplay> pieceViews) {
        // Unlike clearPieces, this does not invalidate, so the new list appears on the next
        // redraw.
        this.pieceViews = pieceViews;
    }

    public void clearHiddenIds() {
        hiddenIds = null;
        invalidate();
    }

}
