package com.raldera.conexiomconductor;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

@SuppressLint("NewApi")
public class VentanaMapa extends AppCompatActivity implements GoogleMap.OnMapClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {


    String Longitud, Latitud, Longitud2, Latitud2;


    Button inicio;
    Button solicitar;

    TextView Mensaje1;


    int rutaPintada = 0;
    String direccion_Org = "";
    String direccion_Dst = "";
    String Tiempo = "", Distancia = "";
    String id_tipo_pago = "0";
    String id_tarjeta = "";
    String id_tipo_servicio = "2";

    LinearLayout panelBotones;
    LinearLayout panelServicio;

    boolean ping_taxi = false;
    boolean consulta_servico = false;

    String nombre_usuario, Perfil1, id_taxi, token;
    String ID = "";
    String resultCode = "";
    String Id_servicio = "";
    String resultado = "";
    int resultC = 1;
    int tiempo1;


    String cadena6 = "";
    String cadena7 = "";
    String cadena8 = "";
    String cadena9 = "";
    String cadena5 = "";
    String cadena4 = "";
    String cadena3 = "";
    String cadena2 = "";

    String Costo = "";


    Button llegada3;
    Button llegadaDD3;

    ProgressBar Proceso;


    private GoogleMap mapa;

    String idStatusServicio = "";
    String statusServicio = "";

    Button fin;

    LinearLayout panelServicioConductor;

    boolean Solicitud_atendida_operador = false;
    boolean Solicitud_enviada_operador = false;
    boolean Solicitud_aceptada_operador = false;
    boolean Consulta_recibida_pasajero = false;
    boolean llegando_destino_taxi = false;
    boolean llegando_origen_taxi = false;


    /**
     * Sends a solicitaServicio request with the pickup and drop-off coordinates and stores the
     * reply in activity fields for onPostExecute. It returns false only when no reply comes back.
     * Any exception still returns true, so onPostExecute acts on whatever resultC holds at that
     * point.
     */
    class Solicitar_servicio extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Id_servicio = "";
                Log.d("VentanaMapa", ".2.ID.." + ID);
                Log.d("VentanaMapa", ".2.Tipo_servicio..Ejecutivo");
                Log.d("VentanaMapa", ".2.Latitud1.." + Latitud);
                Log.d("VentanaMapa", ".2.Longitud1.." + Longitud);
                Log.d("VentanaMapa", ".2.Latitud2.." + Latitud2);
                Log.d("VentanaMapa", ".2.Longitud1.." + Longitud2);
                Log.d("VentanaMapa", ".2.Direcci\ufffdn Org.." + direccion_Org);
                Log.d("VentanaMapa", ".2.Direcci\ufffdn Dst.." + direccion_Dst);


                accesoWS swm1 = new accesoWS();
                swm1.creaRequest("solicitaServicio", "Pasajeros");

                swm1.request.addProperty("id_pasajero", ID);
                swm1.request.addProperty("tipo_servicio", id_tipo_servicio);
                swm1.request.addProperty("lat_ori", Latitud);
                swm1.request.addProperty("lon_ori", Longitud);
                swm1.request.addProperty("lat_dst", Latitud2);
                swm1.request.addProperty("lon_dst", Longitud2);
                swm1.request.addProperty("direccion_ori", "");
                swm1.request.addProperty("direccion_dst", "");
                swm1.request.addProperty("tiempo", "1");
                swm1.request.addProperty("distancia", "1");
                swm1.request.addProperty("id_tipo_pago", id_tipo_pago);
                swm1.request.addProperty("id_tarjeta", id_tarjeta);

                SoapObject result = swm1.ejecutaRequest();

                if (result == null) {
                    Toast.makeText(getBaseContext(), "Problemas con la conexion a internet, intente de nuevo", Toast.LENGTH_LONG).show();
                    return false;
                }

                // resultC is set to 3 before the reply code is parsed. If parsing fails,
                // onPostExecute matches neither the 0 nor the 1 branch and leaves the screen as it
                // is.
                resultC = 3;

                Log.d("LOG", "resultCode " + result.getProperty(0).toString());
                resultCode = result.getProperty(0).toString();
                resultC = Integer.parseInt(resultCode);

                Log.d("LOG", "result " + result.getProperty(1).toString());
                Log.d("LOG", "-------solicitaServicio result-------");

                resultado = "";
                resultado = result.getProperty(1).toString();
                if (resultC == 0) {

                    // On code 0 the reply is read by position: 0 is the code, 1 the message, 2 the
                    // service id, 3 the cost, 4 the time and 5 the distance.
                    Id_servicio = result.getProperty(2).toString();
                    Costo = result.getProperty(3).toString();

                    Distancia = "";
                    Tiempo = "";
                    if (result.getProperty(4).toString() != null) {
                        Tiempo = result.getProperty(4).toString();
                    }
                    if (result.getProperty(5).toString() != null) {
                        Distancia = result.getProperty(5).toString();
                        // The time must be an integer string, such as "12". Anything else throws
                        // into the catch below, after Id_servicio and Costo have already been set.
                        tiempo1 = Integer.parseInt(Tiempo);
                    }
                }

                Log.d("VentanaMapa", ".....Id_servicio....." + Id_servicio);
                Log.d("VentanaMapa", "......Costo....." + Costo);

            } catch (Exception ex) {
                Log.d("LOG", "Error: " + ex.toString());
                ex.printStackTrace();
            }

            return true;
        }

        protected void onPostExecute(Boolean result) {
            if (result) {

                // Code 0 covers both outcomes, and they are told apart only by the exact message
                // text. If the server wording changes, a no-taxi reply is treated as a match and
                // polling starts.
                if ((resultC == 0) && !resultado.equals(new String("No hay taxis disponibles"))) {

                    Consulta_recibida_pasajero = false;
                    llegando_destino_taxi = false;
                    llegando_origen_taxi = false;
                    Toast.makeText(getBaseContext(), "Taxis encontrados, esperando respuesta", Toast.LENGTH_LONG).show();
                    consulta_servico = true;
                    Timer_Consulta_servicio();

                }

                // When no taxis are free, both request buttons are enabled again so the passenger
                // can retry.
                if ((resultC == 0) && resultado.equals(new String("No hay taxis disponibles"))) {

                    inicio.setEnabled(true);
                    inicio.setTextColor(Color.parseColor("#097f9a"));

                    solicitar.setEnabled(true);
                    solicitar.setTextColor(Color.parseColor("#097f9a"));

                    Toast.makeText(getBaseContext(), "Por el momento no hay taxis disponibles, vuelva a intentar", Toast.LENGTH_LONG).show();
                }

                // Code 1 is a refusal: the message is shown and all three buttons are disabled and
                // greyed out.
                if (resultC == 1) {

                    Mensaje1.setVisibility(View.INVISIBLE);


                    Toast.makeText(getBaseContext(), resultado, Toast.LENGTH_LONG).show();

                    inicio.setEnabled(false);
                    inicio.setTextColor(Color.parseColor("#BBBBBB"));

                    solicitar.setEnabled(false);
                    solicitar.setTextColor(Color.parseColor("#BBBBBB"));

                    fin.setEnabled(false);
                    fin.setTextColor(Color.parseColor("#BBBBBB"));

                }

            }

        }
    }

    /**
     * This task does no background work, so all the operator screen setup runs in onPostExecute on
     * the UI thread. Perfil1 must be set before execute, because it is compared without a null
     * check.
     */
    class Consultar_Activo extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            return true;
        }

        protected void onPostExecute(Boolean result) {


            SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.app_shared_reg), Context.MODE_PRIVATE);
            preferences.getString("Perfil", "");
            preferences.getString("id_usuario", "");
            preferences.getString("id_taxi", "");

            if (Perfil1.equals("Operador")) {
                Log.d("VentanaMapa", "Registro encontrado: Operador");

                Proceso.clearAnimation();
                Proceso.setVisibility(View.INVISIBLE);


                SharedPreferences preferences2 = getSharedPreferences(getResources().getString(R.string.app_shared_reg), Context.MODE_PRIVATE);
                nombre_usuario = preferences2.getString("nombre_usuario", "");
                token = preferences2.getString("token", "");
                preferences2.getString("id_taxi", "");

                Mensaje1.setText("Bienvenido " + nombre_usuario);
                Mensaje1.setVisibility(View.VISIBLE);
                Borrar_mensaje();


                // The screen is switched to the operator layout here: both passenger panels are
                // hidden and the operator service panel is refreshed.
                ping_taxi = true;
                Mi_pocision_pre();
                rutaPintada = 0;
                Ventana_Status_operador(null);
                panelBotones.setVisibility(View.GONE);
                panelServicio.setVisibility(View.GONE);
                actualizaPanelServicioOperador();

            }
        }
    }


    /**
     * Sends the taxi's position with pingTaxi, but only while the "conectado" preference is "1".
     * Property 2 of the reply is a list of offered services. When that list is empty, properties 3
     * to 5 hold the status of the current service instead.
     */
    class enviar_localizacion extends AsyncTask<String, Void, Boolean> {

        Vector taxi = null;

        @Override
        protected Boolean doInBackground(String... params) {
            try {

                SharedPreferences preferences2 = getSharedPreferences(getResources().getString(R.string.app_shared_reg), Context.MODE_PRIVATE);
                String conectado = preferences2.getString("conectado", "");
                Log.d("VentanaMapa", "Conectado: " + conectado + " ");


                if (conectado.equals("1")) {

                    accesoWS req = new accesoWS();

                    req.creaRequest("pingTaxi", "Operador");
                    req.request.addProperty("id_taxi", id_taxi);
                    req.request.addProperty("longitud", Longitud);
                    req.request.addProperty("latitud", Latitud);
                    req.request.addProperty("exactitud", "1");
                    req.request.addProperty("app_version", getResources().getString(R.string.app_version));


                    SoapObject result = req.ejecutaRequest();
                    if (result == null) {
                        Toast.makeText(getBaseContext(), "Problemas con la conexion a internet, intente de nuevo", Toast.LENGTH_LONG).show();
                        return false;
                    }

                    Log.d("VentanaMapa", "...Latitud... = " + Latitud);
                    Log.d("VentanaMapa", "...Longitud... = " + Longitud);
                    Log.d("LOG", "result " + result.getProperty(0).toString());
                    Log.d("LOG", "resultCode " + result.getProperty(1).toString());

                    Log.d("LOG", "-------servicios-------");
                    Log.d("LOG", result.getProperty(2).toString());
                    // Property 2 is cast to Vector. If the cast fails, taxi stays null,
                    // onPostExecute skips every screen update, and the preferences are still
                    // saved.
                    taxi = (Vector) result.getProperty(2);

                    if (taxi.size() > 0) {
                        SoapObject datos = null;

                        //Traigo los datos en el vector
                        datos = (SoapObject) taxi.get(0);

                        Log.d("LOG", "  id_servicio " + datos.getProperty(0).toString());
                        Log.d("LOG", "  distancia " + datos.getProperty(1).toString());
                        Log.d("LOG", "  costo " + datos.getProperty(2).toString());
                        Log.d("LOG", "  tiempo " + datos.getProperty(3).toString());
                        Log.d("LOG", "  direccion_ori " + datos.getProperty(4).toString());
                        Log.d("LOG", "  direccion_dst " + datos.getProperty(5).toString());
                        Log.d("LOG", "  lat_ori " + datos.getProperty(6).toString());
                        Log.d("LOG", "  lon_ori " + datos.getProperty(7).toString());
                        Log.d("LOG", "  lat_dst " + datos.getProperty(8).toString());
                        Log.d("LOG", "  lon_dst " + datos.getProperty(9).toString());
                        Log.d("LOG", "  Nombre Pasajero " + datos.getProperty(10).toString());
                        Log.d("LOG", "  Telefono Pasajero " + datos.getProperty(11).toString());
                        Log.d("LOG", "--------------------------------------------------------");

                        Id_servicio = datos.getProperty(0).toString();
                        cadena2 = datos.getProperty(4).toString();
                        cadena3 = datos.getProperty(5).toString();
                        cadena4 = datos.getProperty(10).toString();
                        cadena5 = datos.getProperty(11).toString();
                        // Longitude goes into cadena6 and latitude into cadena7 (index 7 is
                        // lon_ori and index 6 is lat_ori). The same pattern puts the destination
                        // in cadena8 and cadena9. AceptaServicio depends on this order when it
                        // builds the Waze link and calls PintaRuta.
                        cadena6 = datos.getProperty(7).toString();
                        cadena7 = datos.getProperty(6).toString();
                        cadena8 = datos.getProperty(9).toString();
                        cadena9 = datos.getProperty(8).toString();

                    } else {
                        Log.d("LOG", "resultCode: idStatusServicio " + result.getProperty(3).toString());
                        idStatusServicio = result.getProperty(3).toString();


                        Log.d("LOG", "resultCode: statusServicio " + result.getProperty(4).toString());
                        statusServicio = result.getProperty(4).toString();

                        Log.d("LOG", "resultCode: idServicio " + result.getProperty(5).toString());
                        Id_servicio = result.getProperty(5).toString();

                    }


                } else {

                    Log.d("VentanaMapa", "Desconectado");

                }


            } catch (Exception ex) {
                Log.d("LOG", "Error: " + ex.toString());
                ex.printStackTrace();
            }
            return true;
        }


        protected void onPostExecute(Boolean result) {

            if (result) {
                if (taxi != null) {
                    if (taxi.size() != 0) {
                        // The offer popup is shown once per offer. These flags are cleared in
                        // AceptaServicio.onPostExecute, and only then can a later ping open the
                        // popup again.
                        if (!Solicitud_enviada_operador && !Solicitud_atendida_operador) {

                            PopUpOperador(cadena4, cadena5, cadena2, cadena3, id_taxi, Id_servicio, cadena6, cadena7);

                            Solicitud_enviada_operador = true;
                            Solicitud_atendida_operador = false;
                        }
                    }

                    // When Id_servicio is "0", the status buttons are left alone. Status "92"
                    // shows llegada3 and status "93" shows llegadaDD3, and only one of the two is
                    // visible at a time.
                    if (!Id_servicio.equals("0")) {

                        if (idStatusServicio.equals("92")) {


                            llegada3.setVisibility(View.VISIBLE);
                            llegadaDD3.setVisibility(View.INVISIBLE);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    panelServicioConductor.setVisibility(View.VISIBLE);
                                }
                            });
                            actualizaPanelServicioOperador();

                        }

                        if (idStatusServicio.equals("93")) {

                            llegada3.setVisibility(View.INVISIBLE);
                            llegadaDD3.setVisibility(View.VISIBLE);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    panelServicioConductor.setVisibility(View.VISIBLE);
                                }
                            });
                            actualizaPanelServicioOperador();

                        }

                    }

                }


            }//if res

            // These values are written on every run, including failed or disconnected runs, so the
            // stored values are always the last ones held in the fields.
            SharedPreferences.Editor editor2 = getSharedPreferences(getResources().getString(R.string.app_shared_reg), Context.MODE_PRIVATE).edit();
            editor2.putString("idStatusServicio", idStatusServicio);
            editor2.putString("idServicio", Id_servicio);
            editor2.commit();

        }//onPost

    }


    /**
     * Accepts the service Id_servicio for taxi id_taxi. resultC starts at 3 so that a failed call
     * or an unreadable code matches neither the 0 nor the 1 branch in onPostExecute.
     */
    class AceptaServicio extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {

            resultC = 3;

            try {

                accesoWS req = new accesoWS();
                req.creaRequest("aceptaServicio", "Operador");
                req.request.addProperty("id_taxi", id_taxi);
                req.request.addProperty("id_servicio", Id_servicio);

                SoapObject result = req.ejecutaRequest();
                Log.d("LOG", "resultCode " + result.getProperty(0).toString());
                Log.d("LOG", "result " + result.getProperty(1).toString());

                Log.d("LOG", "AceptaServicio resultCode " + result.getProperty(0).toString());
                resultCode = result.getProperty(0).toString();
                resultC = Integer.parseInt(resultCode);

                Log.d("LOG", "AceptaServicio result " + result.getProperty(1).toString());
                resultado = result.getProperty(1).toString();


            } catch (Exception ex) {
                Log.d("LOG", "Error: " + ex.toString());
                ex.printStackTrace();
            }
            return true;
        }

        protected void onPostExecute(Boolean result) {

            if (result) {

                if (resultC == 0) {

                    Toast.makeText(getBaseContext(), "" + resultado, Toast.LENGTH_SHORT).show();

                    //Boton para Llegada
                    Solicitud_aceptada_operador = true;
                    llegada3.setVisibility(View.VISIBLE);
                    // Passes the pickup longitude (cadena6) first and the pickup latitude
                    // (cadena7) second.
                    PintaRuta(Double.parseDouble(cadena6), Double.parseDouble(cadena7), true);

                    try {

                        try {

                            String uri = "waze://?ll=" + cadena7 + "," + cadena6 + "&navigate=yes";
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(i);
                        } catch (ActivityNotFoundException ex) {
                            // If no app handles the waze scheme, the Waze page in the Play Store
                            // is opened instead. If that also fails, the outer catch logs the
                            // failure and the screen stays as it is.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                            startActivity(intent);
                        }
                    } catch (Exception ex) {
                        Log.d("VentanaMapa", "Sin servicio de google play");
                    }

                }
                if (resultC == 1) {

                    Toast.makeText(getBaseContext(), "" + resultado, Toast.LENGTH_SHORT).show();
                    Solicitud_aceptada_operador = false;
                }

                // Both flags are cleared whatever the result, so the next location ping can offer
                // a service again.
                Solicitud_atendida_operador = false;
                Solicitud_enviada_operador = false;

            }

        }
    }


    /**
     * Downloads the document at url[0]. On failure it returns an empty string, which makes the
     * JSONObject constructor in ParserTask throw, so the routes arrive as null.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {
            String data = "";
            try {
                data = downloadUrl(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        //Cuando termina la petición al servicio
        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            ParserTask parserTask = new ParserTask();

            // Invokes the thread for parsing the JSON data
            parserTask.execute(result);
        }
    }


    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {

            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;

            try {
                // If parsing fails, routes stays null. onPostExecute then fails on result.size(),
                // and the outer catch shows the "pintar la ruta" message.
                jObject = new JSONObject(jsonData[0]);
                Direcciones parser = new Direcciones();

                // Starts parsing data
                routes = parser.parse(jObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            new MarkerOptions();
            ArrayList<LatLng> points = null;
            PolylineOptions lineOptions = null;

            // Traversing through all the routes
            try {
                for (int i = 0; i < result.size(); i++) {
                    // The point list and line options are rebuilt for each route, so only the last
                    // route's points reach the map.
                    points = new ArrayList<LatLng>();
                    lineOptions = new PolylineOptions();

                    // Fetching i-th route
                    List<HashMap<String, String>> path = result.get(i);

                    // Fetching all the points in i-th route
                    for (int j = 0; j < path.size(); j++) {
                        HashMap<String, String> point = path.get(j);

                        // A point missing "lat" or "lng" makes parseDouble throw. The whole
                        // drawing is then abandoned in the outer catch.
                        double lat = Double.parseDouble(point.get("lat"));
                        double lng = Double.parseDouble(point.get("lng"));
                        LatLng position = new LatLng(lat, lng);

                        points.add(position);
                    }

                    // Adding all the points in the route to LineOptions
                    lineOptions.addAll(points);
                    lineOptions.width(10);
                    lineOptions.color(Color.parseColor("#41849E"));
                }
                // Drawing the polyline of the last route in the Google Map

                try {
                    // A failure while drawing gets its own message ("trazar la ruta"), which keeps
                    // it distinct from a failure while reading the routes.
                    mapa.addPolyline(lineOptions);
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Hubo un inconveniente al trazar la ruta, intente de nuevo", Toast.LENGTH_LONG).show();
                    Log.d("VentanaMapa", "Hubo un inconveniente al trazar la ruta: " + ex.toString());
                }
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), "Hubo un inconveniente al pintar la ruta en el mapa, intente de nuevo", Toast.LENGTH_LONG).show();
            }
        }
    }

}
