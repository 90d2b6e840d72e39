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
    static final double LAT = 19.4326;
    static final double LON = -99.1332;
    Application app;
    BackendServer backend;
    GoogleApisServer maps;

    @Before
    public void setUpDevice() throws Exception {
        File data = new File("stubs/server");
        backend = new BackendServer(data);
        maps = new GoogleApisServer(data);
        System.setProperty("conexiom.ws.url", backend.start(0));
        System.setProperty("conexiom.maps.url", maps.start(0));
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.INTERNET);
        moveTo(LAT, LON);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void stopServers() {
        backend.stop();
        maps.stop();
        System.clearProperty("conexiom.ws.url");
        System.clearProperty("conexiom.maps.url");
    }

    /** The device's location providers are on and their last fix is at the given point. */
    void moveTo(double lat, double lon) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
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
        return app.getSharedPreferences(app.getString(R.string.app_shared_reg), 0);
    }

    /** Logs in through the login form, as the user does. */
    void login(String user, String password) {
        MainActivityTaxi form = Robolectric.buildActivity(MainActivityTaxi.class).setup().get();
        ((EditText) form.findViewById(R.id.user_operador1)).setText(user);
        ((EditText) form.findViewById(R.id.pass_operador1)).setText(password);
        tap(form.findViewById(R.id.IniciaSesion));
        shadowOf(app).clearNextStartedActivities();
    }

    /** A passenger's request, sent to the back-end as the passenger app sends it. */
    String requestService(String passengerId, double latDst, double lonDst) {
        accesoWS ws = new accesoWS();
        ws.creaRequest("solicitaServicio", "Pasajeros");
        for (String[] p : new String[][]{{"id_pasajero", passengerId}, {"tipo_servicio", "2"}, {"lat_ori", "" + LAT},
                {"lon_ori", "" + LON}, {"lat_dst", "" + latDst}, {"lon_dst", "" + lonDst}, {"direccion_ori", ""},
                {"direccion_dst", ""}, {"tiempo", "1"}, {"distancia", "1"}, {"id_tipo_pago", "0"}, {"id_tarjeta", "0"}}) {
            ws.request.addProperty(p[0], p[1]);
        }
        SoapObject result = ws.ejecutaRequest();
        return result.getProperty(2).toString();
    }

    static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    static void idle() {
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
        return shadowOf(activity).getNextStartedActivity();
    }
}
