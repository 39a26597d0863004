package de.dorvoria.baitboatremotev2.Helper.Map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws a short text, such as a distance, beside a point of the map.
 */
public class SimpleTextOverlay extends Overlay {
    private final GeoPoint _point;
    private final String _text;
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SimpleTextOverlay(Context ctx, GeoPoint point, String text){
        super(ctx);
        _point = point;
        _text = text;
        _paint.setColor(Color.BLACK);
        _paint.setTextSize(14 * mScale);
        _paint.setFakeBoldText(true);
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow){
        if(shadow)
            return;
        Point p = mapView.getProjection().toPixels(_point, null);
        // offset so the text does not cover the spot drawn at the point
        canvas.drawText(_text, p.x + 10 * mScale, p.y - 10 * mScale, _paint);
    }
}
