/*
 * UI tests of the splash and the operator login form MainActivityTaxi against the stub back-end.
 * They check what a successful login stores and opens, and the toast for each refusal, for an
 * unreachable server and for a slow server. They also check that a stored session skips the form
 * and how missing location access is handled.
 */
package com.raldera.conexiomconductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class LoginTest extends AppTestBase {

    @Test
    public void splashShowsVersionThenOpensLoginAndCloses() throws Exception {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("InteliTaxi - Conexiom Conductor: v1.0 2026-12-16",
                ((TextView) splash.findViewById(R.id.app_version)).getText().toString());
        Intent next = null;
        // Polls in real time, up to 50 × 100 ms = 5 s, without idling the looper. It stops at the
        // first intent, since started() consumes it.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            next = started(splash);
        }
        assertEquals(MainActivityTaxi.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void operatorLoginStoresSessionAndOpensMap() {
        MainActivityTaxi form = Robolectric.buildActivity(MainActivityTaxi.class).setup().get();
        ((EditText) form.findViewById(R.id.user_operador1)).setText(" juan ");
        ((EditText) form.findViewById(R.id.pass_operador1)).setText("taxi123");
        // The name is padded with spaces and still logs in.
        tap(form.findViewById(R.id.IniciaSesion));

        assertEquals("Bienvenido Juan Perez", toast());
        // id_usuario and ID_own both hold the operator id 10, and id_taxi holds the taxi 7
        // returned by the back-end.
        assertEquals("10", prefs().getString("id_usuario", ""));
        assertEquals("10", prefs().getString("ID_own", ""));
        assertEquals("7", prefs().getString("id_taxi", ""));
        assertEquals("Operador", prefs().getString("perfil", ""));
        assertEquals(VentanaMapa.class.getName(), started(form).getComponent().getClassName());
        assertTrue(form.isFinishing());
    }

    @Test
    public void refusedLoginsKeepTheForm() {
        MainActivityTaxi form = Robolectric.buildActivity(MainActivityTaxi.class).setup().get();
        EditText user = form.findViewById(R.id.user_operador1);
        EditText password = form.findViewById(R.id.pass_operador1);
        // The checks run in order: user name, then password, then the server's answer. Each tap
        // fixes only one field.
        tap(form.findViewById(R.id.IniciaSesion));
        assertEquals("Introduzca su nombre de Usuario", toast());
        user.setText("juan");
        tap(form.findViewById(R.id.IniciaSesion));
        assertEquals("Introduzca su Contraseña", toast());
        password.setText("mal");
        tap(form.findViewById(R.id.IniciaSesion));
        assertEquals("Usuario o password incorrecto, intente de nuevo", toast());
        // A passenger's valid credentials are refused too: the app is for operators.
        user.setText("ana");
        password.setText("pasajero1");
        tap(form.findViewById(R.id.IniciaSesion));
        assertEquals("Usuario o password incorrecto, intente de nuevo", toast());
        // Nothing is stored and no screen starts for any refusal.
        assertEquals("", prefs().getString("id_usuario", ""));
        assertNull(started(form));
        assertFalse(form.isFinishing());
    }

    @Test
    public void unreachableServerShowsConnectionToast() {
        System.setProperty("conexiom.ws.url", "http://127.0.0.1:9/");
        login("juan", "taxi123");
        assertEquals("Problemas con la conexión a internet, intente de nuevo", toast());
        assertEquals("", prefs().getString("id_usuario", ""));
    }

    @Test
    public void theFormAnswersWhileTheServerIsSlow() throws Exception {
        // A real thread pool moves the network call off the main thread, so the main thread can be
        // timed while the request waits.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        MainActivityTaxi form = Robolectric.buildActivity(MainActivityTaxi.class).setup().get();
        // A listening socket with backlog 1 that never accepts or replies. The connection opens
        // but no response comes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("conexiom.ws.url", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            ((EditText) form.findViewById(R.id.user_operador1)).setText("juan");
            ((EditText) form.findViewById(R.id.pass_operador1)).setText("taxi123");
            long start = System.currentTimeMillis();
            tap(form.findViewById(R.id.IniciaSesion));
            // The tap returns in under 5 s while the request is still pending, so the form is not
            // blocked.
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
        // Once the socket closes the request fails. Polling up to 100 × 100 ms while idling lets
        // the toast posted from the background work appear.
        for (int i = 0; i < 100 && toast() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("Problemas con la conexión a internet, intente de nuevo", toast());
        assertFalse(form.isFinishing());
    }

    @Test
    public void storedSessionSkipsTheForm() {
        // commit() writes synchronously, so the form sees the session when it is created.
        prefs().edit().putString("id_usuario", "10").commit();
        MainActivityTaxi form = Robolectric.buildActivity(MainActivityTaxi.class).setup().get();
        // The login button is absent because the form opens the map without showing its own
        // layout.
        assertNull(form.findViewById(R.id.IniciaSesion));
        assertEquals(VentanaMapa.class.getName(), started(form).getComponent().getClassName());
        assertTrue(form.isFinishing());
    }

    @Test
    public void gpsOffPromptsForSettingsAndMissingPermissionsAreRequested() {
        // GPS is off and fine location is denied. Coarse location stays granted.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivityTaxi form = Robolectric.buildActivity(MainActivityTaxi.class).setup().get();

        assertEquals(MainActivityTaxi.MY_PERMISSIONS_REQUEST,
                shadowOf(form).getLastRequestedPermission().requestCode);
        assertTrue(dialog().isShowing());
        // The positive button leads to the system location settings.
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started(form).getAction());
        // Robolectric does not grant a requested permission, so fine location stays denied.
        assertEquals(PackageManager.PERMISSION_DENIED, form.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }
}
