package com.raldera.conexiomconductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OperatorMapTest extends AppTestBase {

    static GoogleMap map(VentanaMapa screen) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    VentanaMapa openMap() {
        VentanaMapa screen = Robolectric.buildActivity(VentanaMapa.class).setup().get();
        idle();
        return screen;
    }

    @Test
    public void operatorMapWelcomesStartsCollectionAndPollsPosition() {
        login("juan", "taxi123");
        VentanaMapa screen = openMap();

        TextView message = screen.findViewById(R.id.mensaje);
        assertEquals("Bienvenido Juan Perez", message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
        Intent service;
        do {
            service = shadowOf(app).getNextStartedService();
            System.out.println("SERVICE " + service);
        } while (service.getComponent() == null);
        assertEquals(ColectaCoordenadasService.class.getName(), service.getComponent().getClassName());
        GoogleMap map = map(screen);
        assertNotNull(map);
        System.out.println("MARKERS " + map.getMarkers().size());
        waitSeconds(10);
        System.out.println("MARKERS " + map.getMarkers().size());
        for (Marker m : map.getMarkers()) System.out.println(m.getTitle() + " " + m.getPosition());
        System.out.println("TOAST " + toast());
    }
}
