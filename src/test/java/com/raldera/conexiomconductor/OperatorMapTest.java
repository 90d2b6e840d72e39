/*
 * UI tests of the operator map screen VentanaMapa after a real login through the form. They cover
 * the welcome message, the start of the coordinate service and the taxi marker refreshed from the
 * last known fix every 10 s. They also cover the status icon and dialog following the server, the
 * menu's destinations, logout and the confirmation on back. Helpers fetch the GoogleMap and the
 * action bar's Menu from the view tree.
 */
package com.raldera.conexiomconductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class OperatorMapTest extends AppTestBase {

    static GoogleMap map(VentanaMapa screen) {
        // A one-element array because the lambda can only capture an effectively final variable.
        // The callback runs during idle().
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        // Still null if the map never became ready.
        return map[0];
    }

    static VentanaMapa openMap() {
        VentanaMapa screen = Robolectric.buildActivity(VentanaMapa.class).setup().get();
        // Lets work posted while the screen starts up run before the test looks at it.
        idle();
        return screen;
    }

    /** An item of the menu that the action bar shows. */
    static MenuItem menuItem(VentanaMapa screen, int id) {
        // Searches the decor view because the test has no reference to the Menu. A missing
        // ActionMenuView makes this throw NullPointerException.
        return findMenu(screen.getWindow().getDecorView()).findItem(id);
    }

    private static Menu findMenu(View view) {
        if (view instanceof ActionMenuView) {
            return ((ActionMenuView) view).getMenu();
        }
        // Depth-first, and the first ActionMenuView found wins. For a view that is not a ViewGroup
        // the loop ends at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = findMenu(((ViewGroup) view).getChildAt(i));
            if (menu != null) {
                return menu;
            }
        }
        return null;
    }

    static int iconOf(MenuItem item) {
        // The drawable resource id, compared against R.drawable constants.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    static String startedClass(VentanaMapa screen, int menuId) {
        // Calls the handler directly instead of tapping the action bar.
        screen.onOptionsItemSelected(menuItem(screen, menuId));
        return started(screen).getComponent().getClassName();
    }

    @Test
    public void operatorMapWelcomesStartsCollectionAndPollsPosition() {
        login("juan", "taxi123");
        VentanaMapa screen = openMap();

        TextView message = screen.findViewById(R.id.mensaje);
        assertEquals("Bienvenido Juan Perez", message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
        Intent service;
        // Skips started services that have no component. getNextStartedService returns null when
        // none is left, so the loop relies on the coordinate service being queued.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (service.getComponent() == null);
        assertEquals(ColectaCoordenadasService.class.getName(), service.getComponent().getClassName());
        GoogleMap map = map(screen);
        // No marker is placed until the first 10 s cycle.
        assertTrue(map.getMarkers().isEmpty());

        // Moving the clock 10 s runs one cycle, which places a marker titled "Operador" at the fix
        // and hides the welcome message.
        waitSeconds(10);
        assertEquals(1, map.getMarkers().size());
        Marker taxi = map.getMarkers().get(0);
        assertEquals("Operador", taxi.getTitle());
        assertEquals(LAT, taxi.getPosition().latitude, 1e-9);
        assertEquals(View.INVISIBLE, message.getVisibility());

        // After the fix moves, the next cycle moves the same Marker object, so the count stays 1.
        moveTo(19.44, -99.14);
        waitSeconds(11);
        assertEquals(1, map.getMarkers().size());
        assertEquals(19.44, taxi.getPosition().latitude, 1e-3);
    }

    @Test
    public void mapWithoutStoredUserCloses() {
        VentanaMapa screen = Robolectric.buildActivity(VentanaMapa.class).setup().get();
        // With no stored user id the screen shows this exact toast, trailing newline included, and
        // finishes.
        assertTrue(ShadowToast.showedToast("Error... Registro de usuario perdido \n"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void statusIconAndDialogFollowTheServerAndTheSwitchConnects() {
        login("juan", "taxi123");
        VentanaMapa screen = openMap();
        MenuItem status = menuItem(screen, R.id.status_operador);
        // The stub server starts with the taxi disconnected, which shows ic_cancelar and stores
        // conectado "0".
        assertEquals(R.drawable.ic_cancelar, iconOf(status));
        assertEquals("0", prefs().getString("conectado", ""));

        screen.onOptionsItemSelected(status);
        AlertDialog dialog = dialog();
        assertEquals("$125.50", ((TextView) dialog.findViewById(R.id.saldo)).getText().toString());
        Switch connection = dialog.findViewById(R.id.status_taxi);
        // The switch reads checked while the taxi is disconnected and unchecked once it is
        // connected, the reverse of conectado.
        assertTrue(connection.isChecked());
        // Tapping the switch updates the stored flag and the menu icon at once.
        tap(connection);
        assertEquals("1", prefs().getString("conectado", ""));
        assertEquals(R.drawable.ic_aceptar, iconOf(status));
        tap(dialog.findViewById(R.id.boton_cancelar));
        assertFalse(dialog.isShowing());

        // The server now holds the taxi connected: a new screen reads it back.
        VentanaMapa again = openMap();
        // A fresh screen reads the connected state back from the server.
        assertEquals(R.drawable.ic_aceptar, iconOf(menuItem(again, R.id.status_operador)));
        again.onOptionsItemSelected(menuItem(again, R.id.status_operador));
        assertFalse(((Switch) dialog().findViewById(R.id.status_taxi)).isChecked());
    }

    @Test
    public void lowBalanceShowsItsIconWhenConnected() {
        // This operator's balance is $3.00. Connecting shows ic_sin_saldo instead of ic_aceptar.
        login("pedro", "taxi456");
        VentanaMapa screen = openMap();
        MenuItem status = menuItem(screen, R.id.status_operador);
        screen.onOptionsItemSelected(status);
        assertEquals("$3.00", ((TextView) dialog().findViewById(R.id.saldo)).getText().toString());
        tap(dialog().findViewById(R.id.status_taxi));
        assertEquals(R.drawable.ic_sin_saldo, iconOf(status));
        assertEquals("1", prefs().getString("conectado", ""));
    }

    @Test
    public void menuOpensHistoryTopUpAndAbout() {
        login("juan", "taxi123");
        VentanaMapa screen = openMap();
        assertEquals(ListaServiciosPasajero.class.getName(), startedClass(screen, R.id.historial_viajes));
        assertEquals(RecargaSaldo.class.getName(), startedClass(screen, R.id.recarga_saldo));
        assertEquals(AcercaDe.class.getName(), startedClass(screen, R.id.acerca));

        // started() gives only the intent, so the about screen is built separately to check its
        // text.
        AcercaDe about = Robolectric.buildActivity(AcercaDe.class).setup().get();
        assertEquals("InteliTaxi - Conexiom Conductor: v1.0 2026-12-16",
                ((TextView) about.findViewById(R.id.app_version)).getText().toString());
    }

    @Test
    public void logOutClearsTheSessionAndBackAsksBeforeClosing() {
        login("juan", "taxi123");
        VentanaMapa screen = openMap();
        screen.onBackPressed();
        AlertDialog ask = dialog();
        // The negative button of the back confirmation keeps the screen open.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(screen.isFinishing());

        screen.onOptionsItemSelected(menuItem(screen, R.id.salir));
        assertTrue(screen.isFinishing());
        // Both keys remain present but empty. The default "x" would show through if they had been
        // removed.
        assertEquals("", prefs().getString("id_usuario", "x"));
        assertEquals("", prefs().getString("perfil", "x"));
        MainActivityTaxi form = Robolectric.buildActivity(MainActivityTaxi.class).setup().get();
        // With no session, the form shows its login button again.
        assertNotNull(form.findViewById(R.id.IniciaSesion));

        VentanaMapa other = Robolectric.buildActivity(VentanaMapa.class).setup().get();
        other.onBackPressed();
        // The positive button of the back confirmation finishes the screen.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(other.isFinishing());
    }
}
