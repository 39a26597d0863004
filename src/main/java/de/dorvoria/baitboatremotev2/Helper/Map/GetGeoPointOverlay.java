/*
 * Builds osmdroid overlays that report map input to an IMapGeoPointHandler. createGeoPointMarker
 * makes a single-marker overlay whose tap calls markerClicked. CreateGetGeoPointOverlay makes an
 * invisible overlay whose long press calls choosedGeoPoint with the pressed location and whose
 * confirmed single tap calls clickConfirmed.
 */
package de.dorvoria.baitboatremotev2.Helper.Map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import de.dorvoria.baitboatremotev2.R;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IProjection;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class GetGeoPointOverlay {
    /**
     * Builds a one-item overlay whose item id and title are the given title. A tap reports the
     * item's point and title to the handler, and a long press is left unconsumed.
     */
    public static ItemizedOverlayWithFocus<OverlayItem> createGeoPointMarker(final Context context, final IMapGeoPointHandler geoPointHandler, final GeoPoint geoPoint, String title, final boolean isHomePoint) {
        // create an array list of overlay items
        ArrayList<OverlayItem> overlayItemArray = new ArrayList<OverlayItem>();
        // add the items to the list

        OverlayItem item = new OverlayItem(String.valueOf(title), title, "description", geoPoint);
        // There is only one item, so the index passed to the gesture callbacks is always 0.
        overlayItemArray.add(item);

        ResourceProxy rp = new DefaultResourceProxyImpl(context);

        // The default osmdroid marker, replaced below when isHomePoint is true.
        Drawable markerDrawable = rp.getDrawable(ResourceProxy.bitmap.marker_default);

        if (isHomePoint) {
            // home point uses its own icon
            markerDrawable = context.getResources().getDrawable(R.drawable.home_icon_64_64);
        }

        // add the array list to an overlay
        ItemizedOverlayWithFocus<OverlayItem> markerOverlay = new ItemizedOverlayWithFocus<OverlayItem>(
                overlayItemArray,
                markerDrawable,
                null,
                Integer.MIN_VALUE, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(int index, OverlayItem item) {
                geoPointHandler.markerClicked(item.getPoint(), item.getTitle());
                return true; // We 'handled' this event.
            }

            @Override
            public boolean onItemLongPress(int index, OverlayItem item) {
                // Returning false leaves the long press for other overlays to handle.
                return false;
            }
        }, rp);

        return markerOverlay;
    }


    /**
     * Callbacks for the overlays in this class: choosedGeoPoint comes from a long press on the
     * map, markerClicked from a tap on a marker, and clickConfirmed from a confirmed single tap on
     * the map.
     */
    public interface IMapGeoPointHandler {
        void choosedGeoPoint(GeoPoint geoPoint);
        void markerClicked(GeoPoint geoPoint, String title);
        void clickConfirmed();
    }


    public static Overlay CreateGetGeoPointOverlay(Activity context, final IMapGeoPointHandler geoPointHandler) {
        Overlay pressOverlay = new Overlay(context) {
            GeoPoint loc;

            // Draws nothing; the overlay exists only to receive gestures.
            @Override
            protected void draw(Canvas c, MapView osmv, boolean shadow) {
            }

            @Override
            public boolean onLongPress(final MotionEvent e, final MapView mapView) {
                IProjection projection = mapView.getProjection();
                // Turns the touch position in screen pixels into latitude and longitude with the
                // map's current projection, so the result depends on the current zoom and scroll.
                loc = (GeoPoint) projection.fromPixels((int)e.getX(), (int)e.getY());
                geoPointHandler.choosedGeoPoint(loc);
                // Returning true consumes the long press, so overlays handled after this one do
                // not get it.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
                geoPointHandler.clickConfirmed();
                // Also consumes every confirmed single tap it receives.
                return true;
            }
        };
        return pressOverlay;
    }
}
