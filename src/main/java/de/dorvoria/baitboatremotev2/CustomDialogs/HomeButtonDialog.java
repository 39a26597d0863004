/*
 * Yes/no dialog shown before driving home: the positive button runs the Runnable from setCallback,
 * and the negative button only closes. The layout supplies the text. setCallback has to be called
 * before the user can press yes.
 */
package de.dorvoria.baitboatremotev2.CustomDialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import de.dorvoria.baitboatremotev2.R;

/**
 * Asks whether the boat shall drive home; yes runs the callback.
 */
public class HomeButtonDialog extends DialogFragment {
    private Runnable onDriveHome;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_home_button, null))
                .setPositiveButton(R.string.chmp_drive_home, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog closes itself after this click.
                        onDriveHome.run();
                    }
                })
                .setNegativeButton(R.string.global_cancel, null);

        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
        return builder.create();
    }

    public HomeButtonDialog setCallback(Runnable _onDriveHome) {
        onDriveHome = _onDriveHome;
        return this;
    }
}
