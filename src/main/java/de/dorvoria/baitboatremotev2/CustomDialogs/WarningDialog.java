/*
 * Builds a message-only alert with a title and text supplied by the caller. Call setText before
 * the fragment is shown, because onCreateDialog reads both fields when it builds the dialog.
 */
package de.dorvoria.baitboatremotev2.CustomDialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class WarningDialog extends DialogFragment {
    private String Message;
    private String Title;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(Message)
                .setTitle(Title);

        // Create the AlertDialog object and return it
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
        return builder.create();
    }

    /**
     * Returns the fragment itself, so the text can be set in the same expression that creates it.
     */
    public DialogFragment setText(String message, String title){
        this.Message = message;
        this.Title = title;
        return this;
    }
}
