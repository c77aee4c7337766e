/*
 * Draws the map tab with native graphics after an order's navigate button opens it. The test
 * checks that the map centres on the client's coordinates, then reads the pixel colours under the
 * client and driver markers. draw repeats a redraw until tiles cover the view's corner, and pixel
 * maps a coordinate to a point on that bitmap through the map's projection.
 */
package com.beldabex.bigbellytelefon;

import static com.beldabex.bigbellytelefon.Phone.row;
import static com.beldabex.bigbellytelefon.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The HARTĂ tab, drawn for real. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

    /** The map as the screen shows it, once its tiles are drawn around the markers. */
    private static Bitmap draw(MapView map) {
        // Gives the map view 100 ms of main-looper time to lay out and start its rendering.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Bitmap screen = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        // Tiles render on the map's own threads, so the view is redrawn until its top-left pixel
        // is no longer the white background.
        waitFor(() -> {
            map.getLayerManager().redrawLayers();
            map.draw(new Canvas(screen));
            return screen.getPixel(0, 0) != Color.WHITE;
        });
        return screen;
    }

    private static int pixel(Bitmap screen, MapView map, double latitude, double longitude) {
        Point point = map.getMapViewProjection().toPixels(new LatLong(latitude, longitude));
        // The projection gives fractional view pixels; the casts truncate them to the pixel the
        // point falls in.
        return screen.getPixel((int) point.x, (int) point.y);
    }

    @Test
    public void theNavigateButtonShowsTheClientOnTheMap() throws Exception {
        try (Phone.Session session = Phone.logIn(Phone.DRIVER)) {
            Comun.currentLocation = Phone.fix(46.7695, 23.5895);

            row(102).findViewById(R.id.navigate).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(1, session.activity().getActionBar().getSelectedNavigationIndex());
            MapView map = (MapView) session.activity().getFragmentManager().findFragmentById(R.id.fragment_container).getView();
            LatLong centre = map.getModel().mapViewPosition.getCenter();
            // The map centres on the client's coordinates from order 102, not on the driver's
            // position set above.
            assertEquals(46.771, centre.latitude, 1e-9);
            assertEquals(23.592, centre.longitude, 1e-9);
            Bitmap screen = draw(map);
            int client = pixel(screen, map, 46.771, 23.592);
            // The client marker reads as red: more than 150 red and less than 100 blue.
            assertTrue(Integer.toHexString(client), Color.red(client) > 150 && Color.blue(client) < 100);
            int me = pixel(screen, map, 46.7695, 23.5895);
            // The driver marker reads as blue, the reverse of the client's test.
            assertTrue(Integer.toHexString(me), Color.blue(me) > 150 && Color.red(me) < 100);
        }
    }
}
