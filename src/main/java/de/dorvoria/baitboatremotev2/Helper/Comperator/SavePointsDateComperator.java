/*
 * Orders saved points by their insertion date, oldest first, for use in sorting.
 */
package de.dorvoria.baitboatremotev2.Helper.Comperator;

import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedPointsHelper;

import java.util.Comparator;

public class SavePointsDateComperator implements Comparator<SavedPointsHelper.SavedPointObject> {
    @Override
    public int compare(SavedPointsHelper.SavedPointObject a, SavedPointsHelper.SavedPointObject b){
        // A null date on either side makes the pair compare equal, so undated points are left
        // unordered against dated ones.
        if (a.dateInsert != null && b.dateInsert !=null){
            return a.dateInsert.compareTo(b.dateInsert);
        }else
        return 0;
    }
}
