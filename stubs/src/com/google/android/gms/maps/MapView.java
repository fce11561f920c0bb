// Stand-in for Google Maps' MapView (play-services-maps is not served): a plain view that draws the
// markers of its map as dots within the box its camera shows; only the members MapOfDayActivity
// calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.LatLngBounds;

public class MapView extends View {

    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(200, 225, 200));
        paint.setColor(Color.RED);
    }

    /**
     * This calls back at once, inside this call, unlike Google Maps, which delivers the map later
     * on the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CameraUpdate camera = map.camera;
        for (Object[] marker : map.markers) {
            float x = getWidth() / 2f, y = getHeight() / 2f;
            if (camera != null) {
                LatLngBounds b = camera.bounds;
                int p = camera.padding;
                if (b.east > b.west) x = p + (float) (((Double) marker[1] - b.west) / (b.east - b.west)) * (getWidth() - 2 * p);
                if (b.north > b.south) y = p + (float) ((b.north - (Double) marker[0]) / (b.north - b.south)) * (getHeight() - 2 * p);
            }
            canvas.drawCircle(x, y, 12, paint);
        }
    }
}
