/*
 * Looks up a place name with the Nominatim geocoder off the main thread and hands the first match
 * to a callback. ResolveSearchLocation checks for a connected network, then packs the term,
 * context and callback into one request object for the AsyncTask.
 */
package de.dorvoria.baitboatremotev2.Helper.Map;

import android.content.Context;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import de.dorvoria.baitboatremotev2.Helper.Comperator.RunnableWithArg;

import java.util.List;

import org.osmdroid.bonuspack.location.GeocoderNominatim;
import org.osmdroid.util.GeoPoint;

public class GeoCoderNominationHelper {

    public static void ResolveSearchLocation(String searchTerm, Context ctx, RunnableWithArg onSuccess) {

        ConnectivityManager connMgr = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Without a connected network no task starts and the callback is never called.
        if (networkInfo != null && networkInfo.isConnected()) {
            new SearchLoactionNominatimTask().execute(new SearchLocationRequestObject(searchTerm, ctx, onSuccess));
        } else {
            Toast.makeText(ctx, "Network not available", Toast.LENGTH_SHORT).show();
        }
    }

    private static class SearchLocationRequestObject {
        public String searchTerm;
        public Context ctx;
        public RunnableWithArg onSuccess;

        public SearchLocationRequestObject(String searchTerm, Context ctx, RunnableWithArg onSuccess) {
            this.searchTerm = searchTerm;
            this.ctx = ctx;
            this.onSuccess = onSuccess;
        }
    }

    private static class SearchLoactionNominatimTask extends AsyncTask<SearchLocationRequestObject, Void, GeoPoint> {
        GeoPoint ret;
        protected GeoPoint doInBackground(SearchLocationRequestObject... args) {

            // The second argument is the user agent sent to the Nominatim service.
            GeocoderNominatim geocoder = new GeocoderNominatim(args[0].ctx, "BaitBoatRemote/2.0");

            try {
                // Asks for at most one result.
                List<Address> returnedNominatumAddresses = geocoder.getFromLocationName(args[0].searchTerm, 1);
                // On an empty result or any exception ret stays null, and the callback still runs
                // with null.
                if (returnedNominatumAddresses.size() != 0) {
                    Address nominatumAddr0 = returnedNominatumAddresses.get(0);
                    ret = new GeoPoint(nominatumAddr0.getLatitude(), nominatumAddr0.getLongitude());
                }
            } catch (Exception e) { }

            // The callback runs here on the background thread, not in onPostExecute, so it must
            // not touch views directly.
            args[0].onSuccess.setArgs(ret);
            args[0].onSuccess.run();

            return ret;
        }

        protected void onPostExecute(GeoPoint result) {

        }
    }
}
