/*
 * Shows a point with its title and coordinates and lets the user either drive there as home or
 * only store it as home. setGeoPoint and setCallbacks must both run before the dialog is shown,
 * since onCreateDialog reads the point and the callbacks. Each of the two buttons goes through
 * bindHomeButton, which stores the point as home, closes the dialog and then runs its callback;
 * cancel only closes.
 */
package de.dorvoria.baitboatremotev2.CustomDialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.dorvoria.baitboatremotev2.Helper.Navigation.AutoPilotHelper;
import de.dorvoria.baitboatremotev2.R;

import org.osmdroid.util.GeoPoint;

/**
 * Offers to drive to a chosen point as home or only to store it as home. Both buttons make the
 * point the home position before their callback runs.
 */
public class HomeActionDialog extends DialogFragment {
    private GeoPoint point;
    private String title;
    private Runnable onDriveHome;
    private Runnable onSaveHome;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The info line built from this view rounds to four places: title "Spot", lat 52.123456
        // and lon 13.5 give "Spot - Lat: 52.1235 - Lon: 13.5000", with the default locale's
        // decimal mark.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_home_action, null);

        ((TextView) dialogView.findViewById(R.id.txtDialogHomeInfo)).setText(String.format("%s - Lat: %.4f - Lon: %.4f",
                title, point.getLatitude(), point.getLongitude()));
        bindHomeButton(dialogView.findViewById(R.id.btnHomePopupDriveHome), onDriveHome);
        bindHomeButton(dialogView.findViewById(R.id.btnHomePopupSaveHome), onSaveHome);

        builder.setView(dialogView)
                .setTitle(R.string.dialog_home_action_title)
                .setNegativeButton(R.string.global_cancel, null);

        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
        return builder.create();
    }

    /**
     * The callback is captured when the dialog is created, so callbacks set after onCreateDialog
     * are not seen by these buttons.
     */
    private void bindHomeButton(View button, final Runnable callback) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home is set first: the callers' "Saved home!" relies on it.
                AutoPilotHelper.set_homePosition(point);
                // Dismissed before the callback, so the callback runs with the dialog already
                // closing.
                dismiss();
                callback.run();
            }
        });
    }

    public HomeActionDialog setGeoPoint(GeoPoint _point, String _title) {
        point = _point;
        title = _title;
        return this;
    }

    public HomeActionDialog setCallbacks(Runnable _onDriveHome, Runnable _onSaveHome) {
        onDriveHome = _onDriveHome;
        onSaveHome = _onSaveHome;
        return this;
    }
}
