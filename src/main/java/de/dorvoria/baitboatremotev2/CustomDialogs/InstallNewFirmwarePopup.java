/*
 * Alert telling the user that the black box firmware must be updated, with one button that opens
 * TabBootloaderActivity and one that only closes. It holds no state and needs no setup before it
 * is shown.
 */
package de.dorvoria.baitboatremotev2.CustomDialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import de.dorvoria.baitboatremotev2.R;
import de.dorvoria.baitboatremotev2.Tabs.TabBootloaderActivity;

/**
 * Tells that the black box needs a newer firmware; opens the update screen or closes for now.
 */
public class InstallNewFirmwarePopup extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.cc_requires_firmware_update_title)
                .setMessage(R.string.cc_requires_firmware_update)
                .setPositiveButton(R.string.cc_requires_firmware_start_update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Started from the hosting activity, so the update screen opens over it
                        // while the popup closes with the click.
                        startActivity(new Intent(getActivity(), TabBootloaderActivity.class));
                    }
                })
                .setNegativeButton(R.string.cc_not_yet, null);

        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
        return builder.create();
    }
}
