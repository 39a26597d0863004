/*
 * Lets the user choose KML overlay files from two lists with checkboxes: files in the app's KML
 * storage directory and downloaded files. Pressing the take button gathers the checked names of
 * both lists and turns them into absolute paths with each list's directory. It then stores them in
 * KMLStorage.selectedKMLs and closes the screen. findViewsById must run after setContentView, and
 * the click handler reads the adapters built in onCreate.
 */
package de.dorvoria.baitboatremotev2.Tabs;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.dorvoria.baitboatremotev2.Helper.FileHelper.KMLHelper.KMLStorage;
import de.dorvoria.baitboatremotev2.R;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class KMLChooseOverlayActivity extends Activity {

    ListView listView, listViewDownloads;
    Button button;

    ArrayAdapter<String> adapter,adapter_downloads;

    private void findViewsById() {
        listView = (ListView) findViewById(R.id.kml_list);
        listViewDownloads = (ListView) findViewById(R.id.lstOverlaysDownload);
        button = (Button) findViewById(R.id.btnKMLTake);
    }

    /**
     * Returns the checked entries of list, each with prefix in front, in ascending position order.
     * Positions that were checked and then unchecked stay in the array with the value false, so
     * only true values count. For example, with prefix "/k/" and positions 0 and 2 checked, the
     * result is ["/k/a.kml", "/k/c.kml"]. With nothing checked, it returns an empty array.
     */
    private static String[] GetSelectedItems(ListView list, ArrayAdapter<String> listAdapter, String prefix)
    {
        SparseBooleanArray checked = list.getCheckedItemPositions();
        ArrayList<String> selectedItems = new ArrayList<String>();
        for (int i = 0; i < checked.size(); i++) {
            // Item position in adapter
            int position = checked.keyAt(i);
            // Add item if it is checked i.e.) == TRUE!
            if (checked.valueAt(i))
                selectedItems.add(prefix + listAdapter.getItem(position));
        }

        String[] outputStrArr = new String[selectedItems.size()];

        for (int i = 0; i < selectedItems.size(); i++) {
            outputStrArr[i] = selectedItems.get(i);
        }

        return outputStrArr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.manage_kml);
        // The lookups return null unless the layout has been set first.
        findViewsById();

        TextView txtPath = (TextView) findViewById(R.id.txtKMLStoragePath);
        txtPath.setText(String.format("File Path: ( %s )",
                KMLStorage.getKMLStorageDir(KMLChooseOverlayActivity.this)));

        String[] values = KMLStorage.GetInternalKMLFiles(KMLChooseOverlayActivity.this);
        // The multiple-choice row layout together with CHOICE_MODE_MULTIPLE gives each row a
        // checkbox that the ListView tracks.
        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, values);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);

        String[] values2 = KMLStorage.GetInternalKMLDownloads();
        adapter_downloads = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, values2);
        listViewDownloads.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listViewDownloads.setAdapter(adapter_downloads);

        Button buttonTake = (Button) findViewById(R.id.btnKMLTake);
        buttonTake.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                        // Publish selected KMLs to KMLStorage
                        String[] _selectedItems = ArrayUtils.addAll(GetSelectedItems(listView, adapter,
                                KMLStorage.getKMLStorageDir(KMLChooseOverlayActivity.this).getAbsolutePath() + "/"),
                                GetSelectedItems(listViewDownloads, adapter_downloads,
                                        KMLStorage.getDownloadDir().getAbsolutePath() + "/"));
                        // Replaces any earlier selection completely. Paths from the storage
                        // directory come first, followed by the downloads; if nothing is checked,
                        // the selection is an empty array.
                        KMLStorage.selectedKMLs = _selectedItems;

                        // Closes this screen and returns to the previous one, leaving the
                        // selection in KMLStorage.
                        KMLChooseOverlayActivity.this.finish();
                    }
                });


    }
}
