/*
 * Shows an alert with a message and one positive button, and runs a Runnable supplied by the
 * caller when that button is pressed. Call setCallbacks before showing the fragment, because the
 * stored Runnable is read only at click time.
 */
package de.dorvoria.baitboatremotev2.CustomDialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import de.dorvoria.baitboatremotev2.R;

public class UpdateFinishedDialog extends DialogFragment {
    Runnable _onSuccess;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.modal_update_finished_title)
                .setPositiveButton(R.string.modal_update_finished_btntext, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // With no callback set, pressing the button only closes the dialog.
                        if(_onSuccess != null)
                            _onSuccess.run();
                    }
                });

        // Create the AlertDialog object and return it
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
        return builder.create();
    }

    public DialogFragment setCallbacks(Runnable onSuccess){
        this._onSuccess = onSuccess;
        return this;
    }
}
