package de.dorvoria.baitboatremotev2.Tabs.Howto;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.dorvoria.baitboatremotev2.R;

/**
 * Howto tab 3: the video links; the text view links them itself.
 */
public class HowToTab3 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_tablayout_howto_tab3, container, false);
    }
}
