/*
 * Exercises the passenger's side of the map screen against the test back end, with address lookups
 * and place searches answered by the DeviceGeocoder shadow. A passenger session is written to
 * preferences before the screen opens. Panning and tapping the fix button then sets the origin and
 * then the destination, after which the quote dialog can be opened and a request confirmed. The
 * taxi's side is played by direct back-end calls as taxi 7: connect, ping for offers, accept,
 * arrivals and cancel. The screen's polling is advanced with waitSeconds to observe each change.
 * The helpers chain in this order: openPassengerMap, fixPoints, requestAccepted, and fixTrip and
 * accepted bundle them.
 */
package com.raldera.conexiomconductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Vector;

import org.junit.Test;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The Calle addresses and the search suggestion asserted below come from this shadow, not the
 * platform geocoder.
 */
@Config(shadows = DeviceGeocoder.class)
public class PassengerMapTest extends AppTestBase {
    static final double LAT_DST = 19.4000;
    static final double LON_DST = -99.1600;
    VentanaMapa screen;
    GoogleMap map;

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The map screen of a passenger profile (no file writes it: the session is stored here). */
    void openPassengerMap(String passengerId) {
        // commit() writes synchronously, so the screen created next already reads the Pasajero
        // profile and the passenger id.
        prefs().edit().putString("perfil", "Pasajero").putString("ID_own", passengerId).commit();
        screen = OperatorMapTest.openMap();
        map = OperatorMapTest.map(screen);
    }

    /** The passenger pans the map; the centre's address arrives once the lookup ends. */
    void pan(double lat, double lon) {
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)));
        idle();
    }

    /** The passenger pans the map to the origin, fixes it, pans to the destination, fixes it. */
    void fixTrip(String passengerId) {
        openPassengerMap(passengerId);
        fixPoints();
    }

    void fixPoints() {
        // Each fix takes the position the camera was last panned to: first LAT, LON as the origin,
        // then LAT_DST, LON_DST as the destination.
        pan(LAT, LON);
        tap(screen.findViewById(R.id.fijarPuntoTexto));
        pan(LAT_DST, LON_DST);
        tap(screen.findViewById(R.id.fijarPuntoTexto));
    }

    @Test
    public void mapCentreFixesOriginThenDestinationAndInicioStartsOver() {
        openPassengerMap("20");
        Button fix = screen.findViewById(R.id.fijarPuntoTexto);
        pan(LAT, LON);
        assertEquals("Calle 19.4326, -99.1332", text(screen.getWindow().getDecorView(), R.id.direccionOrigenPanelDirecciones));
        tap(fix);
        assertEquals("Fijar lugar de destino", fix.getText().toString());
        // There is one marker after the origin. The destination adds a second marker and a route,
        // hides the fix button and enables button3.
        assertEquals(1, map.getMarkers().size());

        pan(LAT_DST, LON_DST);
        assertEquals("Calle 19.4000, -99.1600", text(screen.getWindow().getDecorView(), R.id.direccionDestinoPanelDirecciones));
        tap(fix);
        assertEquals(2, map.getMarkers().size());
        assertEquals(1, map.getPolylines().size());
        assertEquals(View.GONE, fix.getVisibility());
        assertTrue(screen.findViewById(R.id.button3).isEnabled());

        // A tap on the map adds a third marker, drawn yellow.
        map.performClick(new LatLng(19.41, -99.15));
        Marker tapped = map.getMarkers().get(2);
        assertEquals(BitmapDescriptorFactory.HUE_YELLOW, tapped.getIcon().getHue(), 0);

        // button2 clears the markers and the destination address, disables button3 and returns the
        // fix button to the origin step.
        tap(screen.findViewById(R.id.button2));
        assertTrue(map.getMarkers().isEmpty());
        assertEquals("Fijar lugar de origen", fix.getText().toString());
        assertEquals(View.VISIBLE, fix.getVisibility());
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.direccionDestinoPanelDirecciones));
        assertFalse(screen.findViewById(R.id.button3).isEnabled());
    }

    @Test
    public void fixingBeforeThePositionIsKnownStaysOnTheOrigin() {
        // Clearing every provider's last known location means the screen opens with no position.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setLastKnownLocation(provider, null);
        }
        openPassengerMap("20");
        Button fix = screen.findViewById(R.id.fijarPuntoTexto);
        // With no position, fixing shows an error toast and stays on the origin step. After a pan,
        // the same button fixes the origin.
        tap(fix);
        assertEquals("Error al obtener las coordenadas geogr\u00e1ficas", toast());
        assertEquals("Fijar lugar de origen", fix.getText().toString());
        pan(LAT, LON);
        tap(fix);
        assertEquals("Fijar lugar de destino", fix.getText().toString());
        assertEquals(1, map.getMarkers().size());
    }

    @Test
    public void searchSuggestsPlacesAndAChosenOneIsGeocoded() {
        openPassengerMap("20");
        ((EditText) screen.findViewById(R.id.buscarText)).setText("chapul");
        idle();
        ListView suggestions = screen.findViewById(R.id.autoCompletaText);
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        // The text chapul yields exactly one suggestion, the shadow's place.
        assertEquals(1, suggestions.getAdapter().getCount());
        assertEquals(DeviceGeocoder.PLACE, suggestions.getItemAtPosition(0));

        // Choosing it hides the list, centres the camera on the place and reports its address as
        // the destination.
        suggestions.performItemClick(null, 0, 0);
        idle();
        assertEquals(View.GONE, suggestions.getVisibility());
        assertEquals(DeviceGeocoder.PLACE_LAT, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals("Dirección  destino es: \nCalle 19.4204, -99.1819", toast());
    }

    @Test
    public void quoteShowsFaresByTypeAndPaymentAndConfirmRequests() {
        call("actualizaStatusTaxi", "Operador", "id_taxi", "7", "conectado", "1");
        fixTrip("20");
        tap(screen.findViewById(R.id.button3));
        AlertDialog quote = dialog();
        View view = quote.getWindow().getDecorView();
        assertEquals("11  min.", text(view, R.id.tiempo_estimado));
        assertEquals("4.5 Kms", text(view, R.id.distancia));
        // The card switch starts on and executive starts off, so 48.71 is the conventional fare by
        // card. Executive by card is 73.07 and executive in cash is 69.59, and cash also hides the
        // card list. The card switch is set back on before confirming.
        assertEquals("$48.71", text(view, R.id.monto_referencia));
        Switch executive = view.findViewById(R.id.convencional_ejecutivo);
        Switch card = view.findViewById(R.id.tipo_pago);
        executive.setChecked(true);
        assertEquals("$73.07", text(view, R.id.monto_referencia));
        card.setChecked(false);
        assertEquals("$69.59", text(view, R.id.monto_referencia));
        assertEquals(View.GONE, view.findViewById(R.id.lista_tarjetas).getVisibility());
        card.setChecked(true);

        tap(view.findViewById(R.id.boton_confirmar));
        assertEquals("Taxis encontrados, esperando respuesta", toast());
        Vector<?> offers = (Vector<?>) call("pingTaxi", "Operador", "id_taxi", "7", "longitud", "" + LON, "latitud", "" + LAT,
                "exactitud", "1", "app_version", "1.0").getProperty(2);
        SoapObject offer = (SoapObject) offers.get(0);
        assertEquals("Ana Lopez", offer.getProperty(10).toString());
        // The offer taxi 7 receives names the passenger in property 10 and carries the executive
        // card fare, 73.07, in property 2.
        assertEquals("73.07", offer.getProperty(2).toString());
        // The card chosen in the quote pays the trip.
        for (String step : new String[]{"aceptaServicio", "registraLlegadaOrigen", "registraLlegadaDestino"}) {
            call(step, "Operador", "id_taxi", "7", "id_servicio", offer.getProperty(0).toString());
        }
        SoapObject record = (SoapObject) call("consultaServicio", "Pasajero", "id_pasajero", "20", "id_servicio",
                offer.getProperty(0).toString()).getProperty(2);
        // After accept and both arrivals, property 16 of the record reports a card payment.
        assertEquals("Pago con tarjeta realizado exitosamente", record.getProperty(16).toString());
    }

    @Test
    public void requestWithoutTaxisAllowsARetryAndARefusalDisablesTheButtons() {
        fixTrip("20");
        tap(screen.findViewById(R.id.button3));
        tap(dialog().findViewById(R.id.boton_confirmar));
        // No taxi was connected in this test, so the request finds none and button3 stays enabled
        // for a retry.
        assertEquals("Por el momento no hay taxis disponibles, vuelva a intentar", toast());
        assertTrue(screen.findViewById(R.id.button3).isEnabled());

        // The screen reopens as passenger 99, whom the back end refuses, and the refusal disables
        // both button3 and button2.
        fixTrip("99");
        tap(screen.findViewById(R.id.button3));
        tap(dialog().findViewById(R.id.boton_confirmar));
        assertEquals("Pasajero no registrado", toast());
        assertFalse(screen.findViewById(R.id.button3).isEnabled());
        assertFalse(screen.findViewById(R.id.button2).isEnabled());
    }

    @Test
    public void quoteOrRequestWithTheBackEndUnreachableShowsTheConnectionToast() throws Exception {
        fixTrip("20");
        AlertDialog before = dialog();
        String backEnd = System.getProperty("conexiom.ws.url");
        // Pointing this property at an unreachable local port makes the quote call fail, and no
        // quote dialog opens.
        System.setProperty("conexiom.ws.url", "http://127.0.0.1:9/");
        tap(screen.findViewById(R.id.button3));
        assertEquals("Problemas con la conexion a internet, intente de nuevo", toast());
        assertEquals(before, dialog());

        // The request runs on a thread of its own, as on the phone.
        System.setProperty("conexiom.ws.url", backEnd);
        // The quote opens with the working URL restored, so only the confirm meets the broken one.
        tap(screen.findViewById(R.id.button3));
        System.setProperty("conexiom.ws.url", "http://127.0.0.1:9/");
        // Clears the earlier connection toast, so the loop below waits for a new one.
        ShadowToast.reset();
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        tap(dialog().findViewById(R.id.boton_confirmar));
        // Up to 50 waits of 100 ms, five seconds in all, idling each time so a toast posted from
        // the task's result gets shown.
        for (int i = 0; i < 50 && toast() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("Problemas con la conexion a internet, intente de nuevo", toast());
    }

    /** The passenger requested a trip and taxi 7 accepted it; returns the service id. */
    String accepted() {
        call("actualizaStatusTaxi", "Operador", "id_taxi", "7", "conectado", "1");
        fixTrip("20");
        return requestAccepted();
    }

    /** The trip fixed on the screen is requested, and taxi 7 accepts it. */
    String requestAccepted() {
        tap(screen.findViewById(R.id.button3));
        tap(dialog().findViewById(R.id.boton_confirmar));
        waitSeconds(10);
        // Before any taxi accepts, the status reads waiting and the operator name is a
        // placeholder.
        assertEquals("En espera de atencion", text(screen.getWindow().getDecorView(), R.id.statusServicio));
        assertEquals("--------", text(screen.getWindow().getDecorView(), R.id.nombreOperador));
        // Taxi 7 pings from 19.43, -99.14. Property 0 of the first offer is the service id it then
        // accepts.
        Vector<?> offers = (Vector<?>) call("pingTaxi", "Operador", "id_taxi", "7", "longitud", "-99.14", "latitud", "19.43",
                "exactitud", "1", "app_version", "1.0").getProperty(2);
        String id = ((SoapObject) offers.get(0)).getProperty(0).toString();
        call("aceptaServicio", "Operador", "id_taxi", "7", "id_servicio", id);
        return id;
    }

    @Test
    public void passengerFollowsTheTripToItsEndAndRatesIt() {
        String id = accepted();
        waitSeconds(10);
        // On the poll after acceptance, a toast and a dialog naming the driver and unit appear,
        // and the taxi marker sits at the ping's latitude, 19.43.
        assertEquals("OK", toast());
        AlertDialog onTheWay = dialog();
        assertEquals("Juan Perez\nUnidad: ABC-123(Nissan Tsuru blanco)\n", text(onTheWay.getWindow().getDecorView(), R.id.dato1));
        assertEquals("Taxi en ruta a origen", map.getMarkers().get(0).getTitle());
        assertEquals(19.43, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.panelServicio).getVisibility());
        assertEquals("Juan Perez", text(screen.getWindow().getDecorView(), R.id.nombreOperador));
        tap(onTheWay.findViewById(R.id.boton_aceptar));
        tap(screen.findViewById(R.id.botonContactarOperador));
        tap(dialog().findViewById(R.id.boton_llamar));
        assertEquals("tel:5512345678", started(screen).getDataString());

        // Each back-end step shows on the screen only after a further poll.
        call("registraLlegadaOrigen", "Operador", "id_taxi", "7", "id_servicio", id);
        waitSeconds(10);
        assertEquals("Su taxi ha llegado", text(dialog().getWindow().getDecorView(), R.id.dato3));

        call("registraLlegadaDestino", "Operador", "id_taxi", "7", "id_servicio", id);
        waitSeconds(10);
        AlertDialog finished = dialog();
        assertEquals("4.6 km", text(finished.getWindow().getDecorView(), R.id.distancia_real));
        assertEquals("Pago con tarjeta realizado exitosamente", text(finished.getWindow().getDecorView(), R.id.resultado_pago));
        // The trip's end hides the service panel. The five stars tapped below are stored as 5 in
        // property 17 of the record.
        assertEquals(View.GONE, screen.findViewById(R.id.panelServicio).getVisibility());
        tap(finished.findViewById(R.id.estrella5));
        finished.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowToast.showedToast("Calificacion almacenada, gracias"));
        SoapObject record = (SoapObject) call("consultaServicio", "Pasajero", "id_pasajero", "20", "id_servicio", id).getProperty(2);
        assertEquals("5", record.getProperty(17).toString());

        // Polling has stopped: no further dialog.
        waitSeconds(20);
        assertEquals(finished, dialog());
    }

    @Test
    public void cancelledTripShowsTheCancelledDialog() {
        String id = accepted();
        call("cancelaServicio", "Operador", "id_taxi", "7", "id_servicio", id, "id_causa_cancelacion", "6");
        waitSeconds(10);
        AlertDialog cancelled = dialog();
        // A cancelled trip shows no cost, launches nothing and brings the request buttons back.
        assertEquals("No aplica", text(cancelled.getWindow().getDecorView(), R.id.costo_real));
        assertNull(started(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.panelBotones).getVisibility());
        tap(cancelled.findViewById(R.id.estrella4));
        cancelled.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Calificacion almacenada, gracias", toast());

        // The next trip's dialog starts without the stars of this one.
        fixPoints();
        id = requestAccepted();
        call("cancelaServicio", "Operador", "id_taxi", "7", "id_servicio", id, "id_causa_cancelacion", "6");
        waitSeconds(10);
        // Confirming without tapping a star fails, showing that the previous trip's four stars
        // were not kept.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Error al almacnenar la calificacion", toast());
    }
}
