/*
 * Supplies the first how-to tab's view by inflating one fixed layout; the fragment keeps no state
 * and handles no input.
 */
package de.dorvoria.baitboatremotev2.Tabs.Howto;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.dorvoria.baitboatremotev2.R;

/**
 * Howto tab 1: the scrolling how-to text.
 */
public class HowToTab1 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching to the fragment framework, which adds the returned view
        // to the container itself.
        return inflater.inflate(R.layout.new_tablayout_howto_tab1, container, false);
    }
}
