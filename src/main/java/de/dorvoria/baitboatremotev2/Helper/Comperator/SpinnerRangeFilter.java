/*
 * Keeps one numeric value that is shared by every spinner passed in. Selecting an item parses its
 * text into CurrentValue and then runs the caller's callback. updateSpinner and
 * setOnSpinnerChanged move a spinner's selection to the item whose text matches that value.
 */
package de.dorvoria.baitboatremotev2.Helper.Comperator;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public  class SpinnerRangeFilter {
    /**
     * Integer.MAX_VALUE is both the start value and the value for a non-numeric selection, and it
     * maps to the spinner's last item.
     */
    public static int CurrentValue = Integer.MAX_VALUE;

    /**
     * Compares trimmed item text to the number's text, so an item " 50 " matches 50. For MAX_VALUE
     * the last item is selected first. If no item matches, the selection stays as it was.
     */
    private static  void SelectSpinnerItemByValue(Spinner spnr, int value) {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();

        if(value == Integer.MAX_VALUE ){
            spnr.setSelection((spnr.getAdapter().getCount()-1));
        }

        for (int position = 0; position < adapter.getCount(); position++)
            if(String.valueOf(adapter.getItem(position)).trim().equals(String.valueOf(value).trim())) {
                spnr.setSelection(position);
                return;
            }
    }

    public static void updateSpinner(Spinner spnr){

        SelectSpinnerItemByValue(spnr, CurrentValue);
    }

    public static void setOnSpinnerChanged(Spinner spnr, Runnable onSpinnerChanged){
        SelectSpinnerItemByValue(spnr, CurrentValue);

        spnr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selItem = parent.getItemAtPosition(position).toString();
                // Empty item text leaves CurrentValue unchanged and skips the callback. Any other
                // non-numeric text, such as "all", sets MAX_VALUE and then runs the callback.
                if (!selItem.equals("")) {
                    try{
                        CurrentValue = Integer.parseInt(selItem.trim());
                    }catch (NumberFormatException  ex){
                        CurrentValue = Integer.MAX_VALUE;
                    }

                    if(onSpinnerChanged != null)
                        onSpinnerChanged.run();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
