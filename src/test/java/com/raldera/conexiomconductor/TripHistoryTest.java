/*
 * Checks the operator's trip history against the test back end. Finished trips appear as cards,
 * and tapping a card opens that trip's detail in a dialog where an unrated trip can be given
 * stars. The rated state is read from the back end each time the detail opens, so once a trip is
 * rated its comment section is hidden. A back end that has lost the trip shows it as unrated.
 */
package com.raldera.conexiomconductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.BackendServer;

public class TripHistoryTest extends AppTestBase {

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Juan's trip history as the menu opens it: the cards, each followed by a spacer. */
    LinearLayout history() {
        login("juan", "taxi123");
        ListaServiciosPasajero history = Robolectric.buildActivity(ListaServiciosPasajero.class).setup().get();
        return (LinearLayout) ((ViewGroup) history.findViewById(R.id.scrollView)).getChildAt(0);
    }

    @Test
    public void historyListsFinishedTripsAndAnUnratedOneCanBeRated() {
        driveService(3);
        LinearLayout list = history();
        LinearLayout card = (LinearLayout) list.getChildAt(0);
        // In a card, child 0 is an image, child 1 the driver name, child 4 the taxi and child 6
        // the origin.
        assertTrue(card.getChildAt(0) instanceof ImageView);
        assertEquals("Juan Perez", ((TextView) card.getChildAt(1)).getText().toString());
        assertEquals("Taxi : Nissan Tsuru blanco", ((TextView) card.getChildAt(4)).getText().toString());
        assertEquals("Direccion Origen :  Ubicacion 19.43260, -99.13320", ((TextView) card.getChildAt(6)).getText().toString());

        tap(card);
        AlertDialog detail = dialog();
        View view = detail.getWindow().getDecorView();
        assertEquals("11  min.", text(view, R.id.tiempo_real));
        assertEquals("$46.40", text(view, R.id.costo_real));
        assertEquals("4.6 km", text(view, R.id.distancia_real));
        assertEquals(View.VISIBLE, view.findViewById(R.id.pago_efectivo).getVisibility());
        // This trip shows the cash mark, and the payment result is hidden.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.resultado_pago).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.comentario).getVisibility());
        tap(view.findViewById(R.id.estrella4));
        detail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Calificacion almacenada, gracias", toast());

        // Rated now: the detail shows the stars and offers no rating.
        tap(card);
        assertEquals(View.INVISIBLE, dialog().findViewById(R.id.comentario).getVisibility());
    }

    @Test
    public void aRatingIsNotCarriedOverToTheNextUnratedTrip() {
        driveService(3);
        driveService(3);
        LinearLayout list = history();
        tap(list.getChildAt(0));
        tap(dialog().findViewById(R.id.estrella4));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Child 2 is the second card, because a spacer follows each card.
        tap(list.getChildAt(2));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // No star was tapped for this trip, so saving fails: the first trip's four stars were not
        // carried over.
        assertEquals("Error al almacnenar la calificacion", toast());
    }

    @Test
    public void aTripTheBackEndNoLongerFindsOpensUnrated() throws Exception {
        driveService(3);
        LinearLayout list = history();
        // A freshly started back end holds none of the trips driven in this test, and the app is
        // pointed at it only for this tap.
        BackendServer restarted = new BackendServer(new File("stubs/server"));
        System.setProperty("conexiom.ws.url", restarted.start(0));
        try {
            tap(list.getChildAt(0));
        } finally {
            restarted.stop();
        }
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.comentario).getVisibility());
    }
}
