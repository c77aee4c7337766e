package com.beldabex.bigbellytelefon.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldabex.bigbellytelefon.Comun;
import com.beldabex.bigbellytelefon.R;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.internal.MapsforgeThemes;

import java.io.File;

/**
 * Shows the offline map, files/romania.map. The "locatie" argument ("client,lat,lng") marks the
 * client and centres the map on it; the driver's own position is marked when it is known.
 */
public class MapFragment2 extends Fragment {

    // the map view, used to change its colour
    private static MapView mapView;
    // current colour choice for the map
    private static boolean mapColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AndroidGraphicFactory.createInstance(getActivity().getApplication());
        mapView = new MapView(getActivity());
        mapView.setClickable(true);
        mapView.setBuiltInZoomControls(true);

        TileCache tileCache = AndroidUtil.createTileCache(getActivity(), "harta", mapView.getModel().displayModel.getTileSize(),
                1f, mapView.getModel().frameBufferModel.getOverdrawFactor(), false);
        MapDataStore harta = new MapFile(new File(getActivity().getFilesDir(), "romania.map"));
        mapView.getLayerManager().getLayers().add(AndroidUtil.createTileRendererLayer(tileCache,
                mapView.getModel().mapViewPosition, harta, MapsforgeThemes.DEFAULT));

        LatLong centru = harta.boundingBox().getCenterPoint();
        if (Comun.currentLocation != null) {
            centru = new LatLong(Comun.currentLocation.getLatitude(), Comun.currentLocation.getLongitude());
            adaugaMarker(centru, R.drawable.marker_sofer);
        }
        // "client,lat,lng", put on the tab by the navigate button of an order
        String locatie = getArguments() == null ? null : getArguments().getString("locatie");
        if (locatie != null) {
            String[] parti = locatie.split(",");
            centru = new LatLong(Double.parseDouble(parti[1]), Double.parseDouble(parti[2]));
            adaugaMarker(centru, R.drawable.marker_client);
        }
        mapView.setCenter(centru);
        mapView.setZoomLevel((byte) 16);

        // Applies the choice stored by any earlier static call made before the view existed.
        changeMapColor(mapColor);
        return mapView;
    }

    private void adaugaMarker(LatLong pozitie, int imagine) {
        mapView.getLayerManager().getLayers().add(new Marker(pozitie,
                AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(imagine, null)), 0, 0));
    }

    /**
     * May be called before onCreateView. The choice is then kept in mapColor and applied when the
     * view is created.
     */
    public static void changeMapColor(boolean mapColor) {
        if (mapView != null) {
            mapView.getModel().displayModel.setBackgroundColor(mapColor ? Color.BLACK : Color.WHITE);
            mapView.getLayerManager().redrawLayers();
        }

        MapFragment2.mapColor = mapColor;
    }

    @Override
    public void onDestroyView() {
        // stops the map's render and download threads
        mapView.destroyAll();
        mapView = null;
        super.onDestroyView();
    }
}
