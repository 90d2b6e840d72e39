/*
 * Base for the Robolectric tests. Each test gets fresh stub back-end and map servers on free
 * ports, and their URLs are published as system properties before any screen is built. Helpers
 * either drive the app as a user would (login, tap) or call the back-end directly (call,
 * requestService, driveService). AsyncTasks run inline, and idle or waitSeconds let the main
 * looper run posted and delayed work before a test asserts.
 */
package com.raldera.conexiomconductor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.BackendServer;
import stubs.GoogleApisServer;

/**
 * Starts the stubs/ servers and sets up the device as a run does: location on at a fix in Mexico
 * City, permissions granted, AsyncTasks run as soon as they are started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The fix that moveTo sets during setup, and the passenger origin in requestService.
     */
    static final double LAT = 19.4326;
    static final double LON = -99.1332;
    Application app;
    BackendServer backend;
    GoogleApisServer maps;

    @Before
    public void setUpDevice() throws Exception {
        // Both servers load their canned data from one folder, resolved against the working
        // directory.
        File data = new File("stubs/server");
        backend = new BackendServer(data);
        maps = new GoogleApisServer(data);
        // start(0) binds a free port and returns the base URL. It is set before any activity
        // exists, so every request in the test reaches this test's server.
        System.setProperty("conexiom.ws.url", backend.start(0));
        System.setProperty("conexiom.maps.url", maps.start(0));
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.INTERNET);
        moveTo(LAT, LON);
        // Every AsyncTask body runs synchronously on the thread that starts it, so the network
        // call behind a tap has finished when tap returns. LoginTest replaces this with a thread
        // pool to test a slow server.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 500 ms duration and no preparation delay, so players can
        // prepare without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void stopServers() {
        // Clearing the properties keeps a URL that a test redirected from leaking into the next
        // test.
        backend.stop();
        maps.stop();
        System.clearProperty("conexiom.ws.url");
        System.clearProperty("conexiom.maps.url");
    }

    /** The device's location providers are on and their last fix is at the given point. */
    void moveTo(double lat, double lon) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The same fix goes into all three providers, each enabled and stamped with the current
        // wall-clock and elapsed-realtime times.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).setLastKnownLocation(provider, l);
        }
    }

    SharedPreferences prefs() {
        // The same preferences file, in private mode 0, that the app stores its session in.
        return app.getSharedPreferences(app.getString(R.string.app_shared_reg), 0);
    }

    /** Logs in through the login form, as the user does. */
    void login(String user, String password) {
        // setup() runs create, start and resume, so the form's views exist before they are filled.
        MainActivityTaxi form = Robolectric.buildActivity(MainActivityTaxi.class).setup().get();
        ((EditText) form.findViewById(R.id.user_operador1)).setText(user);
        ((EditText) form.findViewById(R.id.pass_operador1)).setText(password);
        tap(form.findViewById(R.id.IniciaSesion));
        // Discards the screen that a successful login starts, so a later started() sees only what
        // the test's own screen starts.
        shadowOf(app).clearNextStartedActivities();
    }

    /** One back-end call through the app's own accesoWS: names and values in turn. */
    static SoapObject call(String method, String tipo, String... namesAndValues) {
        accesoWS ws = new accesoWS();
        ws.creaRequest(method, tipo);
        // Arguments are read in name-value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException, and a null value goes out as a null property.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            ws.request.addProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        // Returns null on a SOAP fault or a failed connection, as AccesoWSTest checks.
        return ws.ejecutaRequest();
    }

    /** A passenger's cash request from (LAT, LON), sent as the passenger screen sends it. */
    static String requestService(String passengerId, double latDst, double lonDst) {
        // Property 2 of the reply is the new service id. If the request fails, the null reply
        // makes this throw NullPointerException.
        return call("solicitaServicio", "Pasajeros", "id_pasajero", passengerId, "tipo_servicio", "2", "lat_ori", "" + LAT,
                "lon_ori", "" + LON, "lat_dst", "" + latDst, "lon_dst", "" + lonDst, "direccion_ori", "", "direccion_dst", "",
                "tiempo", "1", "distancia", "1", "id_tipo_pago", "0", "id_tarjeta", "0").getProperty(2).toString();
    }

    /**
     * Taxi 7 connects, Ana asks for a trip, and the taxi takes the steps given of: accept, arrive at
     * the pickup, arrive at the destination. Returns the service id.
     */
    static String driveService(int steps) {
        // The taxi connects first and then pings from the origin, so the request has a nearby
        // connected taxi.
        call("actualizaStatusTaxi", "Operador", "id_taxi", "7", "conectado", "1");
        String id = requestService("20", 19.40, -99.16);
        call("pingTaxi", "Operador", "id_taxi", "7", "longitud", "" + LON, "latitud", "" + LAT, "exactitud", "1", "app_version", "1.0");
        String[] methods = {"aceptaServicio", "registraLlegadaOrigen", "registraLlegadaDestino"};
        // steps runs from 0 to 3. With 0 the service stays only requested, and a value above 3
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < steps; i++) {
            call(methods[i], "Operador", "id_taxi", "7", "id_servicio", id);
        }
        return id;
    }

    static void tap(View view) {
        // A down then an up at (1, 1) counts as a click when that point lies inside the view. The
        // click is posted, so idle() is needed to run it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    static void idle() {
        // Runs everything due now without moving the clock. waitSeconds moves the clock forward,
        // so delayed and repeating work fires.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static Intent started(Activity activity) {
        // Consumes the next started intent, or returns null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }
}
