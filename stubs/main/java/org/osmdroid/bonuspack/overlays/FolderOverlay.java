/*
 * Stand-in for the osmdroid-bonuspack library's FolderOverlay (no registry serves the bonuspack):
 * a group of overlays drawn as one.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;

import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayManager;

public class FolderOverlay extends Overlay {
    private final OverlayManager mOverlays = new OverlayManager(null);

    public FolderOverlay(Context ctx) {
        super(ctx);
    }

    public boolean add(Overlay overlay) {
        return mOverlays.add(overlay);
    }

    public List<Overlay> getItems() {
        return mOverlays;
    }

    @Override
    protected void draw(Canvas c, MapView mapView, boolean shadow) {
        // The manager draws the shadow and the normal pass of each overlay itself, so once is enough.
        if (!shadow)
            mOverlays.onDraw(c, mapView);
    }
}
