/*
 * Subclasses ProgressDialog with only a context constructor and adds no behaviour of its own.
 */
package promo.ads;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The cancellable spinner shown while a puzzle is generated or its pieces are laid out.
 */
public class SpinnerDialog extends ProgressDialog {

    public SpinnerDialog(Context context) {
        super(context);
    }
}
