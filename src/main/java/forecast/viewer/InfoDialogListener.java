/*
 * Handles the swipe-hint dialog's OK button by doing nothing; the dialog just closes.
 */
package forecast.viewer;

import android.content.DialogInterface;

public final class InfoDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {}
}
