package com.raldera.conexiomconductor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.ksoap2.serialization.SoapObject;

@SuppressLint("NewApi")
public class VentanaMapa extends AppCompatActivity
        implements GoogleMap.OnMapClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        OnMapReadyCallback {

    private GoogleMap mapa;

    EditText buscarText1;

    ArrayList<LatLng> markerPoints;

    /**
     * Destination coordinates, set by the address search or by PintaRuta.
     */
    double lat2;
    double lon2;

    /**
     * Origin coordinates, taken from the operator's last known location.
     */
    double lon;
    double lat;

    String Direccion;
    String Latitud;
    String Longitud;

    String Latitud2;
    String Longitud2;

    String Perfil1;

    /**
     * Null until the first location fix. After that the same marker is reused and moved.
     */
    Marker markerOperador = null;

    /**
     * 0 until PintaRuta makes its first route request, then 1.
     */
    int rutaPintada = 0;

    float saldo_float;

    String direccion_Org = "";
    String direccion_Dst = "";

    String Distancia1 = "";

    String resultCode = "";
    String resultado = "";
    String saldo = "";

    /**
     * Starts nonzero so nothing counts as a successful reply before one arrives.
     */
    int resultC = 1;
    String id_taxi;
    /**
     * 1 means connected, as in the server's status reply.
     */
    int status_conexion = 0;

    TextView saldoText;

    Switch statusTaxi;

    int distancia = 0;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_ventana_mapa, menu);

        final MenuItem item = menu.findItem(R.id.status_operador);

        // Perfil1 must already be set here. Passengers get no status item, and no request is made
        // for them.
        if (Perfil1.equals("Pasajero")){
            item.setVisible(false);
        }
        else {

            try {
                accesoWS access = new accesoWS();
                access.creaRequest("consultaStatusTaxi", "Operador");
                access.request.addProperty("id_taxi", id_taxi);
                SoapObject resultXML = access.ejecutaRequest();
                // Reply layout used throughout this class: property 0 is the result code (0 means
                // success), 1 a message, 2 the connection status (1 is connected) and 3 the
                // balance text with a "$" prefix.
                resultCode = resultXML.getProperty(0).toString();
                resultC = Integer.parseInt(resultCode);
                Log.d("LOG", "consultaStatusTaxi " + resultXML.getProperty(0).toString() + " result " + resultXML.getProperty(1).toString() + " " + resultXML.getProperty(2).toString());
                resultado = resultXML.getProperty(1).toString();
                status_conexion = Integer.parseInt(resultXML.getProperty(2).toString());
                saldo = resultXML.getProperty(3).toString();
                // This is parsed before the result code is checked, so a malformed balance ends in
                // the catch below even when the reply is otherwise valid. For example, "$12.50"
                // gives 12.5.
                saldo_float = Float.parseFloat(saldo.replace("$", ""));
                if (resultC == 0) {

                    SharedPreferences prefs;
                    SharedPreferences.Editor editor;

                    prefs = getSharedPreferences(getResources().getString(R.string.app_shared_reg), 0);
                    editor = prefs.edit();

                    if (status_conexion == 1) {
                        editor.putString("conectado", "1");
                        item.setIcon(R.drawable.ic_aceptar);
                        // A low balance replaces only the connected icon; a disconnected operator
                        // keeps ic_cancelar whatever the balance.
                        if (saldo_float < 5.00) {
                            item.setIcon(R.drawable.ic_sin_saldo);
                        }
                    } else {
                        editor.putString("conectado", "0");
                        item.setIcon(R.drawable.ic_cancelar);
                    }

                    // Keeps the stored "conectado" flag ("1" or "0") in line with the server
                    // status. Nothing is written unless the result code is 0.
                    editor.commit();
                }
            }
            catch(Exception e)
            {
                Log.d("VentanaMapa", "Conexión: error "+e.toString());
                Toast.makeText(getBaseContext(),
                        "Error al obtener las coordenadas geograficas",
                        Toast.LENGTH_LONG).show();
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.status_operador:
                AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
                // The dialog is not cancelable, so only the cancel button closes it.
                helpBuilder.setCancelable(false);

                View layoutView = getLayoutInflater().inflate(R.layout.status_operador_layout, null);
                helpBuilder.setView(layoutView);

                Button btnCancelar = (Button) layoutView.findViewById(R.id.boton_cancelar);

                final AlertDialog helpDialog = helpBuilder.create();

                helpDialog.show();

                btnCancelar.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_UP:
                                helpDialog.dismiss();
                                break;
                        }
                        // Returning false keeps the button's normal touch handling.
                        return false;
                    }
                });

                try {
                    accesoWS access = new accesoWS();
                    access.creaRequest("consultaStatusTaxi", "Operador");
                    access.request.addProperty("id_taxi", id_taxi);
                    SoapObject resultXML = access.ejecutaRequest();
                    resultCode = resultXML.getProperty(0).toString();
                    resultC = Integer.parseInt(resultCode);
                    Log.d("LOG", "consultaStatusTaxi result " + resultXML.getProperty(1).toString() + " " + resultXML.getProperty(2).toString());
                    resultado = resultXML.getProperty(1).toString();
                    status_conexion = Integer.parseInt(resultXML.getProperty(2).toString());
                    saldo = resultXML.getProperty(3).toString();
                    // The balance is shown as the raw reply text, "$" included.
                    statusTaxi = (Switch) layoutView.findViewById(R.id.status_taxi);
                    saldoText = (TextView) layoutView.findViewById(R.id.saldo);
                    saldoText.setText(resultXML.getProperty(3).toString());

                    if (resultC == 0) {
                        SharedPreferences prefs;
                        SharedPreferences.Editor editor;

                        prefs = getSharedPreferences(getResources().getString(R.string.app_shared_reg), 0);
                        editor = prefs.edit();

                        // The switch is shown inverted: status 1 (connected) leaves it unchecked
                        // and any other status leaves it checked. The touch handler below depends
                        // on this mapping.
                        if (status_conexion == 1) {
                            statusTaxi.setChecked(false);
                            editor.putString("conectado", "1");
                            item.setIcon(R.drawable.ic_aceptar);
                        } else {
                            statusTaxi.setChecked(true);
                            editor.putString("conectado", "0");
                            item.setIcon(R.drawable.ic_cancelar);
                        }

                        // Here the balance check runs for either status, so a value below 5.00
                        // replaces both icons. The trim accepts spaces around the number, so "$
                        // 4.00 " gives 4.0.
                        saldo_float = Float.parseFloat(saldo.replace("$", "").trim());


                        if (saldo_float < 5.00) {
                            item.setIcon(R.drawable.ic_sin_saldo);
                        }

                        editor.commit();
                    }

                    statusTaxi.setOnTouchListener(new View.OnTouchListener() {

                        // This runs before the Switch handles the touch, and returning false still
                        // lets it toggle, so isChecked() here is the state before this tap. Under
                        // the inverted mapping above, an unchecked switch (connected) sends "0"
                        // and a checked one (disconnected) sends "1".
                        public boolean onTouch(View touchedView, MotionEvent event) {
                            switch (event.getActionMasked()) {
                                case MotionEvent.ACTION_UP:

                                    try {
                                        String conectado = "0";

                                        if (statusTaxi.isChecked()) {
                                            conectado = "1";
                                        }

                                        // Shows the icon for the state being requested: a checked
                                        // switch asks for "1" and gets ic_aceptar.
                                        item.setIcon(statusTaxi.isChecked() ? R.drawable.ic_aceptar : R.drawable.ic_cancelar);

                                        accesoWS access = new accesoWS();
                                        access.creaRequest("actualizaStatusTaxi", "Operador");
                                        access.request.addProperty("id_taxi", id_taxi);
                                        access.request.addProperty("conectado", conectado);
                                        SoapObject resultXML = access.ejecutaRequest();

                                        resultCode = resultXML.getProperty(0).toString();
                                        resultC = Integer.parseInt(resultCode);
                                        // The update reply also carries the balance at property 3,
                                        // and a low balance overrides the icon just set.
                                        saldo = resultXML.getProperty(3).toString();
                                        saldo_float = Float.parseFloat(saldo.replace("$", ""));
                                        if (saldo_float < 5.00) {
                                            item.setIcon(R.drawable.ic_sin_saldo);
                                        }

                                        SharedPreferences prefs;
                                        SharedPreferences.Editor editor;

                                        prefs = getSharedPreferences(getResources().getString(R.string.app_shared_reg), 0);
                                        editor = prefs.edit();
                                        editor.putString("conectado", conectado);
                                        // The stored flag is written only after a successful
                                        // server call. Any exception skips this and leaves the
                                        // previous value.
                                        editor.commit();

                                        Log.d("LOG", "consultaStatusTaxi result " + resultXML.getProperty(1).toString());

                                    } catch (Exception e) {
                                        Log.d("LOG", "Error: " + e.toString());
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                            return false;
                        }
                    });

                } catch (Exception e) {
                    Log.d("LOG", "Error: " + e.toString());
                    e.printStackTrace();
                }

                return true;

            case R.id.historial_viajes:
                Intent i = new Intent(this, ListaServiciosOperador.class);
                startActivity(i);
                return true;
            case R.id.recarga_saldo:
                Intent b = new Intent(this, RecargaSaldo.class);
                startActivity(b);
                return true;
            case R.id.acerca:
                Intent c = new Intent(this, AcercaDe.class);
                startActivity(c);
                return false;
            case R.id.salir:
                borrar_status();
                finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onMapClick(LatLng point) {

        // A map tap only adds a yellow marker. It is not put into markerPoints and has no effect
        // on the route.
        mapa.addMarker(new MarkerOptions()
                .position(point)
                .icon(BitmapDescriptorFactory
                        .defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)));

    }

    public void PopUp_salir() {
        TextView title = new TextView(this);
        title.setBackgroundColor(Color.BLACK);
        title.setText("Salir");
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);

        Context context = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog is not cancelable, so the back key cannot dismiss it; only the two buttons
        // close it.
        builder.setMessage("Deseas salir de la aplicacion?")
                .setCustomTitle(title)
                .setIcon(R.drawable.appicon)
                .setCancelable(false)
                .setPositiveButton("Salir",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                VentanaMapa.this.finish();
                                dialog.cancel();
                            }
                        })
                .setNegativeButton("Cancelar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // AlertDialog buttons dismiss the dialog themselves, so Cancelar
                                // has nothing else to do.
                                return;
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {

        // Back always asks for confirmation instead of closing the activity directly.
        PopUp_salir();

    }

    public void Buscar_dir_1(View view) {
        String direccion1 = buscarText1.getText().toString();

        try {

            Geocoder geocoder = new Geocoder(getBaseContext(),
                    Locale.getDefault());
            // Only the first match is used. When nothing matches, lat2 and lon2 keep their
            // previous values and the distance below is computed from them.
            List<Address> addresses = geocoder.getFromLocationName(
                    direccion1, 1);
            if (!addresses.isEmpty()) {

                Log.d("VentanaMapa", "..searchFor.." + direccion1);
                if (addresses.size() > 0) {
                    LatLng latLng = new LatLng(addresses.get(0).getLatitude(),
                            addresses.get(0).getLongitude());
                    mapa.moveCamera(CameraUpdateFactory.newLatLng(latLng));

                    lat2 = addresses.get(0).getLatitude();
                    lon2 = addresses.get(0).getLongitude();

                    // Exactly 0 on either axis is treated as no position, so the reverse lookup is
                    // skipped.
                    if (lat2 != 0 && lon2 != 0) {

                        try {

                            Geocoder geocoder1 = new Geocoder(this, Locale.getDefault());
                            // The reverse lookup turns the found point into one address line for
                            // direccion_Dst.
                            List<Address> addresses1 = geocoder1.getFromLocation(lat2, lon2, 1);

                            if (!addresses1.isEmpty()) {

                                Address DirCalle = addresses1.get(0);

                                Toast.makeText(getApplicationContext(), "Dirección  destino es: \n" + DirCalle.getAddressLine(0), Toast.LENGTH_LONG).show();
                                Direccion = "" + DirCalle.getAddressLine(0);
                                direccion_Dst = DirCalle.getAddressLine(0);
                                Log.d("VentanaMapa", "..Direccion..");
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                }
                Log.d("VentanaMapa", "..Coordenadas..");
            }

            distancia = getDistance(lat, lon, lat2, lon2);
            Distancia1 = String.valueOf(distancia);
            Log.d("VentanaMapa", "......Distancia.....= " + distancia);

            Log.d("VentanaMapa", "..Latitud1.." + Latitud);
            Log.d("VentanaMapa", "..Longitud1.." + Longitud);
            Log.d("VentanaMapa", "..Latitud2.." + Latitud2);
            Log.d("VentanaMapa", "..Longitud1.." + Longitud2);
            Log.d("VentanaMapa", "..Dirección Org.." + direccion_Org);
            Log.d("VentanaMapa", "..Dirección Dst.." + direccion_Dst);

        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The argument order is longitude first, then latitude.
     */
    public void PintaRuta(double lon, double lat, boolean flag) {

        try {

            LatLng latLng = new LatLng(lat, lon); // Nueva coordenada
            lat2 = lat;
            lon2 = lon;

            Latitud2 = Double.toString(lat2);
            Longitud2 = Double.toString(lon2);

            Log.d("VentanaMapa", "..Coordenadas.." + Latitud2 + Longitud2 + ".......");

            if (lat2 != 0 && lon2 != 0) {

                try {

                    Geocoder geocoder1 = new Geocoder(this, Locale.getDefault());
                    List<Address> addresses1 = geocoder1.getFromLocation(lat2, lon2, 1);

                    if (!addresses1.isEmpty()) {

                        Address DirCalle = addresses1.get(0);

                        Direccion = "" + DirCalle.getAddressLine(0);
                        direccion_Dst = DirCalle.getAddressLine(0);
                        Log.d("VentanaMapa", "..Direccion..");
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            MarkerOptions options = new MarkerOptions();
            options.position(latLng);
            options.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("locationmarker", 80, 100)));


            mapa.addMarker(options);


            // markerPoints holds the origin at index 0 (added by Mi_pocision_operador) and the
            // destination at index 1. Any further points are ignored by the route request.
            markerPoints.add(latLng);

            if (markerPoints.size() >= 2) {
                LatLng origin = markerPoints.get(0);
                LatLng dest = markerPoints.get(1);

                // rutaPintada limits this method to a single route request. Later calls still add
                // markers but request no route. PintaRutaOrigenDestino has no such guard.
                if (rutaPintada == 0) {
                    String url = getDirectionsUrl(origin, dest);

                    DownloadTask downloadTask = new DownloadTask();

                    downloadTask.execute(url);
                    rutaPintada = 1;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private class DownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {

            // Stays "" if the download fails, and that empty string is still handed to ParserTask.
            String data = "";

            try {
                data = downloadUrl(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Parsing runs as a second task, started on the UI thread once the download finishes.
            ParserTask parserTask = new ParserTask();

            parserTask.execute(result);

        }
    }

    public void PintaRutaOrigenDestino() {
        try {
            // Requests the route every time it is called. With fewer than two points it does
            // nothing.
            if (markerPoints.size() >= 2) {
                LatLng origin = markerPoints.get(0);
                LatLng dest = markerPoints.get(1);

                String url = getDirectionsUrl(origin, dest);

                DownloadTask downloadTask = new DownloadTask();

                downloadTask.execute(url);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("VentanaMapa", "PintaRutaOrigenDestino : error " + ex.toString());
        }
    }


    public void Mi_pocision_pre() {

        final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        // Returns silently only when both fine and coarse location are denied; either permission
        // is enough to continue.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;

        } else {

            Location location = null;

            Log.d("VentanaMapa", "Mi_pocision_pre getLastKnownLocation");
            // With false, getBestProvider may pick a disabled provider, so the last known fix can
            // be old or null.
            location = locationManager.getLastKnownLocation(locationManager
                    .getBestProvider(criteria, false));

            if (location != null && mapa != null) {

                Log.d("VentanaMapa", "Mi_pocision_pre getLastKnownLocation" + location.getLatitude() + " " + location.getLongitude());

                mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));

            }
        }
    }

    /**
     * iconName must name a drawable in this package. Scaling ignores the aspect ratio and uses no
     * filtering, as in 100×70 for the operator marker.
     */
    public Bitmap resizeMapIcons(String iconName, int width, int height) {
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(iconName, "drawable", getPackageName()));
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, false);
        return resizedBitmap;
    }

    public void Mi_pocision_operador(View view) {

        try {
            // Because the list is cleared first, only a newly created operator marker puts its
            // position back. When the marker already exists, the list stays empty after this call.
            markerPoints.clear();
        } catch (Exception ex) {
            Log.d("Mapa", "Excepcion al descargar Limpiar marcadores " + ex.toString());
        }

        final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            Log.d("VentanaMapa", "Sin permisos para esta operacion ACCESS_FINE_LOCATION");

        } else {
            Log.d("VentanaMapa", "Permisos para esta operacion ACCESS_FINE_LOCATION OK");
            Location location = null;

            // extraemos la última localización conocida
            location = locationManager.getLastKnownLocation(locationManager
                    .getBestProvider(criteria, false));

            if (location != null) {
                lat = location.getLatitude();
                lon = location.getLongitude();

                Latitud = Double.toString(lat);
                Longitud = Double.toString(lon);


                LatLng ORG = new LatLng(lat, lon);
                MarkerOptions options = new MarkerOptions();
                options.position(ORG);
                options.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("marker2", 100, 70)));
                options.title("Operador");

                // An existing marker is moved with an animation instead of being replaced, so the
                // map keeps a single operator marker.
                if (markerOperador != null) {
                    final Handler handler = new Handler();
                    final long start = SystemClock.uptimeMillis();
                    Projection proj = mapa.getProjection();
                    Point startPoint = proj.toScreenLocation(markerOperador.getPosition());
                    // The start point is the marker's current position, projected to the screen
                    // and back.
                    final LatLng startLatLng = proj.fromScreenLocation(startPoint);
                    final long duration = 500;

                    final Interpolator interpolator = new LinearInterpolator();

                    // Anima el marcador desde su posición actual hasta la nueva
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The marker moves linearly over 500 ms in steps about 26 ms apart,
                            // roughly 20 frames. At 250 ms elapsed, t is 0.5 and the marker sits
                            // halfway.
                            long elapsed = SystemClock.uptimeMillis() - start;
                            float t = interpolator.getInterpolation((float) elapsed / duration);
                            double lng = t * ORG.longitude + (1 - t) * startLatLng.longitude;
                            double lat = t * ORG.latitude + (1 - t) * startLatLng.latitude;
                            markerOperador.setPosition(new LatLng(lat, lng));
                            if (t < 1.0) {
                                // Post again 26ms later.
                                handler.postDelayed(this, 26);
                            }
                        }
                    });
                } else {
                    markerOperador = mapa.addMarker(options);
                    markerPoints.add(ORG);
                }


            } else {
                Toast.makeText(getApplicationContext(),
                        "Hubo un inconveniente al obtener las coordenadas, verifique el estado de GPS",
                        Toast.LENGTH_LONG).show();
            }
        }
        // Operators send their location even when no fix was obtained above.
        if (Perfil1.equals("Operador")) {
            Log.d("VentanaMapa", "..Mandamos la Direcci\ufffdn..");
            new enviar_localizacion().execute();
        }
    }

    /**
     * Builds for example
     * ".../directions/json?origin=1.5,2.5&destination=3.0,4.0&sensor=false&key=..." from Double
     * string forms joined by commas.
     */
    private String getDirectionsUrl(LatLng origin, LatLng dest) {

        // Origin of route
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;

        // Destination of route
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;

        String key = "key=" + getResources().getString(R.string.google_api);

        // Sensor parameter
        String sensor = "sensor=false";

        // Building the parameters to the web service
        String parameters = str_origin + "&" + str_dest + "&" + sensor + "&" + key;

        // Output format
        String output = "json";

        // Building the url to the web service
        String url = "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters;

        Log.d("VentanaMapa", "getDirectionsUrl: " + url);
        return url;
    }

    /**
     * Returns the whole body with line breaks removed, since readLine drops them. Any failure
     * while reading gives "", and only closing the stream can throw IOException.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.connect();

            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb = new StringBuffer();

            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            data = sb.toString();

            br.close();
        } catch (Exception e) {
            Log.d("Excepcion al descargar url", e.toString());
        } finally {
            // Closing and disconnecting sit in finally so they happen on both success and failure.
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

}
