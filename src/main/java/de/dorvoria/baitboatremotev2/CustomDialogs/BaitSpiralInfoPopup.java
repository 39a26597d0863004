/*
 * Confirmation popup shown before a route starts, with a picture of the bait spirals needed and a
 * start button. SetPicture and SetCallback fill it before it is shown. onCreateDialog inflates the
 * layout, puts the picture in and wires start to the callback, while cancel only closes.
 */
package de.dorvoria.baitboatremotev2.CustomDialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import de.dorvoria.baitboatremotev2.R;

/**
 * Shows which bait spirals a route needs fitted before it starts; the route starts only through
 * the start button.
 */
public class BaitSpiralInfoPopup extends DialogFragment {
    /**
     * Used when SetPicture is never called; any value given to SetPicture must be a drawable
     * resource id.
     */
    int picture = R.drawable.rt4oben;
    Runnable onStart = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_route_spiral_info, null);
        ((ImageView) dialogView.findViewById(R.id.imgViewBaitSpiralInfo)).setImageResource(picture);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView)
                .setMessage(R.string.route_spiral_info)
                .setPositiveButton(R.string.te_start_route, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A null callback makes start close the dialog and do nothing else.
                        if(onStart != null)
                            onStart.run();
                    }
                })
                .setNegativeButton(R.string.global_cancel, null);

        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
        return builder.create();
    }

    public BaitSpiralInfoPopup SetPicture(int drawableId){
        // Read in onCreateDialog, so it must be set before the dialog is built.
        picture = drawableId;
        return this;
    }

    public BaitSpiralInfoPopup SetCallback(Runnable _onStart){
        onStart = _onStart;
        return this;
    }
}
