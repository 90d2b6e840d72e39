/*
 * Drives the operator's side of a taxi service through the map screen against the test back end: a
 * passenger's request is offered to a connected taxi, then accepted or rejected, then taken
 * through arrival at pickup and at destination to a rating or a cancellation. The helpers build on
 * each other in a fixed order (offer, accept, onTheWay, atPickup). Each one leaves screen, map and
 * serviceId set for the test that called it. Results are checked on the screen and also through
 * the back end, by querying the service as passenger 20 and reading its status text.
 */
package com.raldera.conexiomconductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.shadows.ShadowToast;

public class OperatorServiceTest extends AppTestBase {
    static final double LAT_DST = 19.4000;
    static final double LON_DST = -99.1600;
    /**
     * Set by offer() and read by the later helpers and assertions, so every test must go through
     * offer() before using them.
     */
    VentanaMapa screen;
    GoogleMap map;
    String serviceId;

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Juan's taxi is connected and Ana has asked for a service; the next poll offers it. */
    AlertDialog offer() {
        login("juan", "taxi123");
        // Marks taxi 7 as connected, so the request made next has a taxi to be offered to.
        call("actualizaStatusTaxi", "Operador", "id_taxi", "7", "conectado", "1");
        serviceId = requestService("20", LAT_DST, LON_DST);
        screen = OperatorMapTest.openMap();
        map = OperatorMapTest.map(screen);
        // Ten seconds of test time cover at least one poll of the map screen, after which dialog()
        // returns the offer popup.
        waitSeconds(10);
        return dialog();
    }

    void accept() {
        tap(offer().findViewById(R.id.boton_aceptar));
    }

    /** Accepted, and the next poll shows the service panel. */
    void onTheWay() {
        accept();
        // Loops until started(screen) returns null, taking off the launches caused by accepting,
        // such as navigation. Later checks of started(screen) then see only new launches.
        while (started(screen) != null) {
        }
        waitSeconds(11);
    }

    void atPickup() {
        onTheWay();
        // Arrival at pickup is confirmed through a dialog, and idle() lets the confirmation's
        // result reach the screen before callers assert.
        screen.findViewById(R.id.llegandoO1).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    String servicePassengerStatus() {
        SoapObject reply = call("consultaServicio", "Pasajero", "id_pasajero", "20", "id_servicio", serviceId);
        // The service record is the third property of the reply, and its tenth property holds the
        // status text the passenger sees, such as Taxi en ruta a origen.
        return ((SoapObject) reply.getProperty(2)).getProperty(9).toString();
    }

    @Test
    public void offerShowsPassengerAndAcceptDrawsRouteAndOpensNavigation() {
        AlertDialog popup = offer();
        assertEquals("Ana Lopez", text(popup.getWindow().getDecorView(), R.id.nombrecliente));
        assertEquals("5587654321", text(popup.getWindow().getDecorView(), R.id.telefonocliente));
        assertEquals("Ubicacion 19.43260, -99.13320", text(popup.getWindow().getDecorView(), R.id.origencliente));
        assertEquals("Ubicacion 19.40000, -99.16000", text(popup.getWindow().getDecorView(), R.id.destinocliente));

        tap(popup.findViewById(R.id.boton_aceptar));
        assertFalse(popup.isShowing());
        assertEquals("Servicio aceptado, dirijase al origen", toast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llegandoO1).getVisibility());
        // Accepting draws exactly one route, with more than two points.
        assertEquals(1, map.getPolylines().size());
        assertTrue(map.getPolylines().get(0).getPoints().size() > 2);
        // Navigation targets the pickup (LAT, LON), not the destination.
        assertEquals("waze://?ll=" + LAT + "," + LON + "&navigate=yes", started(screen).getDataString());
        assertEquals("Taxi en ruta a origen", servicePassengerStatus());
    }

    @Test
    public void offerArrivingAfterThePositionIsShownRoutesFromTheTaxi() {
        // The taxi moves and connects before any request exists, so its position is already on the
        // map when the offer arrives ten seconds after the request.
        moveTo(19.45, -99.12);
        login("juan", "taxi123");
        call("actualizaStatusTaxi", "Operador", "id_taxi", "7", "conectado", "1");
        screen = OperatorMapTest.openMap();
        map = OperatorMapTest.map(screen);
        waitSeconds(10);
        serviceId = requestService("20", LAT_DST, LON_DST);
        waitSeconds(10);
        tap(dialog().findViewById(R.id.boton_aceptar));
        assertEquals(1, map.getPolylines().size());
        // The route starts at the taxi's latitude 19.45, not at the pickup.
        assertEquals(19.45, map.getPolylines().get(0).getPoints().get(0).latitude, 1e-5);
    }

    @Test
    public void rejectedOfferIsNotOfferedAgain() {
        AlertDialog popup = offer();
        tap(popup.findViewById(R.id.boton_rechazar));
        assertEquals(" Servicio rechazado ", toast());
        waitSeconds(10);
        // The same dialog is still current after another poll, so the rejected service was not
        // offered again, and the back end keeps it waiting.
        assertEquals(popup, dialog());
        assertEquals("En espera de atencion", servicePassengerStatus());
    }

    @Test
    public void servicePanelShowsPassengerContactsAndMinimises() {
        onTheWay();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.panelServicioConductor).getVisibility());
        assertEquals("Taxi en ruta a origen", text(screen.getWindow().getDecorView(), R.id.statusServicioConductor));
        assertEquals("Ana Lopez", text(screen.getWindow().getDecorView(), R.id.nombrePasajero));
        assertEquals("Ubicacion 19.40000, -99.16000", text(screen.getWindow().getDecorView(), R.id.direccionDestino));

        tap(screen.findViewById(R.id.botonContactarPasajero));
        tap(dialog().findViewById(R.id.boton_llamar));
        // Calling starts ACTION_CALL to the passenger's phone. Messaging starts an sms: intent to
        // the same number, and nothing else is launched after it.
        Intent call = started(screen);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5587654321", call.getDataString());
        tap(dialog().findViewById(R.id.boton_mensaje));
        assertEquals("sms:5587654321", started(screen).getDataString());
        assertNull(started(screen));

        View minimise = screen.findViewById(R.id.botonMinimizar);
        tap(minimise);
        // The first tap on minimise hides the origin and the cancel button, and a second tap shows
        // them again.
        assertEquals(View.GONE, screen.findViewById(R.id.direccionOrigen).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.botonCancelaServicio).getVisibility());
        tap(minimise);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.direccionOrigen).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.botonCancelaServicio).getVisibility());
    }

    @Test
    public void arrivalAtPickupNavigatesToTheDestination() {
        atPickup();
        assertEquals("Llegada a origen registrada", toast());
        // Arrival at pickup swaps the pickup button for the destination button and launches
        // navigation again, this time to LAT_DST, LON_DST.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.llegandoO1).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llegandoD1).getVisibility());
        assertEquals("waze://?ll=" + LAT_DST + "," + LON_DST + "&navigate=yes", started(screen).getDataString());
        assertEquals("Taxi en ruta a destino", servicePassengerStatus());
    }

    @Test
    public void arrivalAtDestinationShowsTheFiguresAndRates() {
        atPickup();
        screen.findViewById(R.id.llegandoD1).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.GONE, screen.findViewById(R.id.panelServicioConductor).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.llegandoD1).getVisibility());
        AlertDialog finished = dialog();
        View figures = finished.getWindow().getDecorView();
        assertEquals("4.6 km", text(figures, R.id.distancia_real));
        assertEquals("Pago en efectivo registrado exitosamente", text(figures, R.id.resultado_pago));
        tap(finished.findViewById(R.id.estrella3));
        assertEquals(View.VISIBLE, finished.findViewById(R.id.LayoutQueFueMal).getVisibility());
        finished.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Calificacion almacenada, gracias", toast());
        assertEquals("Completado", servicePassengerStatus());
    }

    @Test
    public void finishedDialogOpensWithoutTheServiceFigures() {
        onTheWay();
        // Opening the finished dialog directly, before any arrival at destination, leaves the
        // payment result empty.
        screen.PopUpFinalizarConductor(serviceId);
        assertEquals("", text(dialog().getWindow().getDecorView(), R.id.resultado_pago));
    }

    @Test
    public void cancelledServiceClearsTheMapAndRates() {
        onTheWay();
        tap(screen.findViewById(R.id.botonCancelaServicio));
        AlertDialog causes = dialog();
        Spinner cause = causes.findViewById(R.id.causa_cancelacion_operador_spinner);
        // The spinner holds seven causes. Position 2 is the one the passenger query later reports
        // as Falla mecanica.
        assertEquals(7, cause.getCount());
        cause.setSelection(2);
        causes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowToast.showedToast("Servicio cancelado exitosamente"));
        assertEquals(View.GONE, screen.findViewById(R.id.panelServicioConductor).getVisibility());
        // Cancelling clears every marker and route, and a new dialog replaces the causes dialog.
        assertTrue(map.getMarkers().isEmpty());
        assertTrue(map.getPolylines().isEmpty());
        AlertDialog finished = dialog();
        assertNotEquals(causes, finished);
        assertEquals("Servicio cancelado exitosamente", text(finished.getWindow().getDecorView(), R.id.resultado_pago));
        assertEquals("Falla mecanica", servicePassengerStatus());
        // Leaving with the negative button and waiting a full poll launches no activity.
        finished.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitSeconds(10);
        assertNull(started(screen));
    }
}
