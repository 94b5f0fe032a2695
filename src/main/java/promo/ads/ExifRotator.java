/*
 * Reads the EXIF orientation tag of an image file and returns the given bitmap transformed by a
 * matching matrix so it shows upright. correctOrientation is the public entry. It returns the
 * bitmap unchanged when the tag is normal, unknown or unreadable, or when memory runs out.
 */
package promo.ads;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public abstract class ExifRotator {
    private static int readOrientation(String filename) throws IOException {
        // A missing tag reads as ORIENTATION_NORMAL, so images without EXIF data come back
        // unchanged.
        return new ExifInterface(filename).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }

    public static Bitmap correctOrientation(String filename, Bitmap bitmap) {
        try {
            int orientation = readOrientation(filename);
            if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                return bitmap;
            }
            else {
                Matrix matrix = new Matrix();
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.setRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.setRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        // Rotating by -90 degrees is the same turn as rotating by 270.
                        matrix.setRotate(-90);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix.setScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        matrix.setRotate(180);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        matrix.setRotate(90);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        matrix.setRotate(-90);
                        matrix.postScale(-1, 1);
                        break;
                    default:
                        return bitmap; // undefined
                } // switch

                try {
                    // The 90-degree cases swap width and height; for example, 400 by 300 becomes
                    // 300 by 400, and the filter flag smooths the resampling.
                    Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    // The input is recycled after a successful copy, so callers must use only the
                    // returned bitmap.
                    bitmap.recycle();
                    return oriented;
                } // try
                catch (OutOfMemoryError oom) {
                    // After an OutOfMemoryError the original, unrecycled bitmap falls through to
                    // the final return.
                    oom.printStackTrace();
                    // ignore OOM
                }
            } // not normal
        } // read orient
        catch (IOException ignored) { }

        return bitmap;
    }

}
