/*
 * Dialog of camera buttons that forward to BaitBoatActionHelper.Various.CamSystem. The light
 * button is bound by the helper itself on this dialog's view. The on/off button and the two camera
 * select buttons get their listeners here, and each press calls the helper directly. The dialog
 * has no buttons of its own.
 */
package de.dorvoria.baitboatremotev2.CustomDialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatActionHelper.BaitBoatActionHelper;
import de.dorvoria.baitboatremotev2.R;

/**
 * Camera controls: camera light, camera system on/off and the choice of camera 1 or 2.
 */
public class CamControlDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_cam_ctrl, null);

        BaitBoatActionHelper.Various.CamSystem.CamLight.BindUIButton(dialogView, R.id.btnCamLightSwitch);

        // The other Bind methods look the button up in the activity, not in this dialog's view.
        dialogView.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helper receives the hosting activity, not this dialog or its view.
                BaitBoatActionHelper.Various.CamSystem.CamState.QueOnOffCommand(getActivity());
            }
        });
        dialogView.findViewById(R.id.btnSwitchToCam1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false selects camera 1 and true selects camera 2, as the two button ids show.
                BaitBoatActionHelper.Various.CamSystem.CamSelect.SetSelected(false);
            }
        });
        dialogView.findViewById(R.id.btnSwitchToCam2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaitBoatActionHelper.Various.CamSystem.CamSelect.SetSelected(true);
            }
        });

        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
        // No positive or negative button is set; the dialog is left by back.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tm_cam_config)
                .setView(dialogView)
                .create();
    }
}
