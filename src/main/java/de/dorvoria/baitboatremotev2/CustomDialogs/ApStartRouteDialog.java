/*
 * Two-button dialog that lets the caller decide how a route already in progress goes on. The
 * caller sets both actions with setCallbacks before the user can answer. The positive button runs
 * onContinue and the negative one runs onRestart, each skipped when null. The dialog closes either
 * way.
 */
package de.dorvoria.baitboatremotev2.CustomDialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import de.dorvoria.baitboatremotev2.R;

/**
 * Asks whether a route already under way continues at its current point or starts over.
 */
public class ApStartRouteDialog extends DialogFragment {
    /**
     * Package-visible and read only when a button is pressed, so setCallbacks may be called at any
     * time before that.
     */
    Runnable onContinue = null;
    Runnable onRestart = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.tap_start_restart_route_popup)
                .setPositiveButton(R.string.tap_resume_route_popup, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A null callback makes the button just close the dialog.
                        if(onContinue != null)
                            onContinue.run();
                    }
                })
                .setNegativeButton(R.string.tap_restart_route_popup, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(onRestart != null)
                            onRestart.run();
                    }
                });

        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
        return builder.create();
    }

    /**
     * Either callback may be null. Returns this for chaining.
     */
    public ApStartRouteDialog setCallbacks(Runnable _onContinue, Runnable _onRestart){
        onContinue = _onContinue;
        onRestart = _onRestart;
        return this;
    }
}
