/*
 * Lists the manual names that PDFStorage.CopyAssetsToPDFFolder returns, one row per name, and
 * hands the tapped name back to PDFStorage.StartPDFActivity. The copy runs on every creation of
 * the view, on the UI thread, before the list is filled.
 */
package de.dorvoria.baitboatremotev2.Tabs.Howto;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.dorvoria.baitboatremotev2.Helper.FileHelper.PDFHelper.PDFStorage;
import de.dorvoria.baitboatremotev2.R;

/**
 * Howto tab 2: the manuals shipped as asset PDFs. They are copied to the PDF folder first, so a
 * viewer app can open the copy.
 */
public class HowToTab2 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_tablayout_howto_tab2, container, false);

        // One final array backs both the adapter and the click handler, so a row's position
        // indexes exactly the name that row shows.
        final String[] manuals = PDFStorage.CopyAssetsToPDFFolder(getActivity());
        ListView list = (ListView) view.findViewById(R.id.lstPDFList);
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, manuals));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                PDFStorage.StartPDFActivity(getActivity(), manuals[position]);
            }
        });
        return view;
    }
}
