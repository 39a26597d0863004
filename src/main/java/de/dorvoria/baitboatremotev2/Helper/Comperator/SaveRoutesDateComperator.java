/*
 * Orders saved routes by their insertedAt date, oldest first, for use in sorting.
 */
package de.dorvoria.baitboatremotev2.Helper.Comperator;

import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedRoutesHelper;

import java.util.Comparator;

public class SaveRoutesDateComperator implements Comparator<SavedRoutesHelper.SavedRouteObject> {
    @Override
    public int compare(SavedRoutesHelper.SavedRouteObject a, SavedRoutesHelper.SavedRouteObject b){
        // A null date on either side makes the pair compare equal, so undated routes are left
        // unordered against dated ones.
        if (a.insertedAt != null && b.insertedAt !=null){
            return a.insertedAt.compareTo(b.insertedAt);
        }else
            return 0;
    }
}
