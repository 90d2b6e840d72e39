package com.raldera.conexiomconductor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class VentanaMapa extends AppCompatActivity

        implements GoogleMap.OnMapClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        OnMapReadyCallback {
    String vacio;
    String Perfil1;

    private GoogleMap mapa;


    TextView direccionOrigen;
    TextView direccionDestino;
    String Latitud;
    String Longitud;
    String Latitud2;
    String Longitud2;

    String direccion_Org = "";
    String direccion_Dst = "";
    String texto_promocion = "";
    String id_tipo_pago = "0";
    String id_tarjeta = "";
    String IdTarjetaDetalleArray[];

    String id_tipo_servicio = "2";
    String fijaOrigenDestino="";

    int distancia=0;

    static float Radius;

    @Override
    public void onMapReady(GoogleMap googleMap) {


        mapa = googleMap;

        if (mapa != null) {
            mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            // Without either location permission the method returns here. In that case the
            // my-location layer, the map controls and the camera listener are never set up.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return;
            }
            mapa.setMyLocationEnabled(true);

            mapa.setPadding(0,0,0,0);
            mapa.getUiSettings().setZoomControlsEnabled(true);
            mapa.getUiSettings().setCompassEnabled(true);


            // Each time the camera moves, the map center is reverse-geocoded, and only the first
            // match is used. Perfil1 must be set before the map is ready, and only the "Pasajero"
            // profile updates any address.
            mapa.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition camPos) {
                    LatLng mPosition = camPos.target;
                    List<Address> addresses = null;
                    Log.d("VentanaMapa", "onCameraChange: " + mPosition.latitude+ " "+mPosition.longitude);

                    if(mPosition.latitude != 0 && mPosition.latitude != 0 && mPosition!=null && Perfil1.equals("Pasajero")) {
                        try {

                            addresses = new Geocoder(getBaseContext(), Locale.getDefault()).getFromLocation(mPosition.latitude, mPosition.longitude, 1);


                            if (!addresses.isEmpty()) {
                                Address addressGoogle = addresses.get(0);
                                // fijaOrigenDestino selects the target: "" or "O" updates the
                                // origin and "D" updates the destination. Any other value updates
                                // neither.
                                if(fijaOrigenDestino.equals("O") || fijaOrigenDestino.equals("")) {
                                    direccion_Org = addressGoogle.getAddressLine(0);

                                    direccionOrigen.setText(direccion_Org);

                                    // Coordinates are kept as strings, taken from the camera
                                    // target rather than from the geocoded address.
                                    Latitud = String.valueOf(mPosition.latitude);

                                    Longitud = String.valueOf(mPosition.longitude);
                                }

                                if(fijaOrigenDestino.equals("D")){
                                    direccion_Dst = addressGoogle.getAddressLine(0);
                                    direccionDestino.setText(direccion_Dst);

                                    Latitud2 = String.valueOf(mPosition.latitude);

                                    Longitud2 = String.valueOf(mPosition.longitude);

                                }

                            }
                        } catch (IOException e) {
                            // A geocoding failure leaves the previous address and coordinates
                            // unchanged and only shows a message.
                            Log.d("VentanaMapa", "Geocoder: error " + e.toString());
                            Toast.makeText(getBaseContext(),"Error al obtener las coordenadas geograficas, revise su conexión a internet",Toast.LENGTH_SHORT).show();

                            e.printStackTrace();
                        }

                    }
                }
            });


    }
    }



    public void onPause() {
        super.onPause();
        Log.d("VentanaMapa", "...In onPause()...");

    }

    @Override
    public void onStop() {

        super.onStop();
        Log.d("VentanaMapa", "-- ON STOP --");

    }


    @Override
    public void onDestroy() {

        super.onDestroy();
        Log.e("VentanaMapa", "-- ON DESTROY MAPA --");

    }

    public static int getDistance(double lat1, double lon1,double lat2, double lon2) {

        // Mean Earth radius in meters, stored again on every call.
        Radius = 6371000;

        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        // Haversine formula: with Radius in meters the result is meters, truncated toward zero by
        // the int cast. One degree of latitude along a meridian gives dLat ≈ 0.017453 rad, c ≈
        // 0.017453 and 6371000 × c ≈ 111195 m.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.asin(Math.sqrt(a));
        return (int)(Radius * c);
    }

    /**
     * Formats meters for display, truncating rather than rounding. 2450 gives Km=2, res=450,
     * dec_res=4, so "2.4 Kms"; 1050 gives dec_res=0, so "1 Km". Values below 1000, including
     * negatives, stay in meters: 1 gives "1 metro" and 999 gives "999 metros".
     */
    public static String Distance(int Distancia){
        String Dist = "";

        if(Distancia >= 1000) {
            int Km = Distancia / 1000;
            int res = Distancia - (Km*1000);
            int dec_res = res / 100;


            String val_decimal = "";

            if(dec_res > 0){val_decimal = "."+String.valueOf(dec_res);}

            Dist = String.valueOf(Km) + val_decimal + " Km" + (Km<=1?"":"s");
        }
        else
        {
            Dist = String.valueOf(Distancia)+" metro" + (Distancia==1?"":"s");
        }

        return Dist;
    }

    /**
     * Formats seconds as hours and minutes, and leftover seconds are dropped. 3725 gives Horas=1,
     * SegTotal=125, Minutos=2, so "1 hrs.2  min.". Anything under 3600 shows only minutes, so 59
     * or 0 gives "0  min.". The double space before "min." is part of the output.
     */
    public static String Calcular_tiempo(int SegundosTiempo) {

        int Horas = 0;
        int Minutos = 0;
        int SegTotal = SegundosTiempo;
        String Tiempo = "";

        if (SegTotal > 3599) {
            Horas = (SegTotal / 60) / 60;
            SegTotal = SegTotal - ((Horas * 60) * 60);
        }

        if (SegTotal > 0 && SegTotal < 3600) Minutos = (SegTotal / 60);

        if (Horas > 0) {
            Tiempo = String.valueOf(Horas) + " hrs." + String.valueOf(Minutos) + "  min.";
        } else Tiempo = "";

        if (Horas < 1) {
            Tiempo = String.valueOf(Minutos) + "  min.";
        }

        return Tiempo;

    }




    /**
     * Overwrites the stored profile and session keys with vacio. vacio must be non-null before
     * this runs.
     */
    public void borrar_status() {

        SharedPreferences sharedPref = getSharedPreferences(getResources().

                getString(R.string.app_shared_reg), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("Nombre", vacio.toString());

        editor.putString("Apellido_P", vacio.toString());

        editor.putString("Apellido_M", vacio.toString());

        editor.putString("Telefono", vacio.toString());

        editor.putString("Correo", vacio.toString());

        editor.putString("Usuario", vacio.toString());

        editor.putString("Password1", vacio.toString());

        editor.putString("ID_own", vacio.toString());


        editor.putString("id_usuario", vacio.toString());

        editor.putString("Perfil", vacio.toString());


        editor.putString("User_operador", vacio.toString());

        editor.putString("Nombre_operador", vacio.toString());

        editor.putString("id_taxi", vacio.toString());

        // Keys are case-sensitive, so "perfil" and "Perfil" are separate entries, and both are
        // cleared.
        editor.putString("perfil", vacio.toString());

        editor.putString("Registro", vacio.toString());


        // commit() writes synchronously and returns whether the write succeeded.
        editor.commit();
    }



    public void PopUp_solicitar(){
        // A null result means the quote could not be fetched. Otherwise the code reads indices 0
        // to 12, so the array must have at least 13 entries.
        final String lista_cotizacion[] = CotizaServicio();
        if (lista_cotizacion== null){
            Toast.makeText(getBaseContext(), "Problemas con la conexion a internet, intente de nuevo",Toast.LENGTH_LONG).show();
        }else{

            AlertDialog.Builder solicitarServicio = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View RowSolicitarServicio =  inflater.inflate(R.layout.solicita_servicio_layout, null);
            solicitarServicio.setView(RowSolicitarServicio);

            final Button botonCancelar = (Button) RowSolicitarServicio.findViewById(R.id.boton_cancelar);
            final Button botonConfirmar = (Button) RowSolicitarServicio.findViewById(R.id.boton_confirmar);
            final TextView textDistancia = (TextView) RowSolicitarServicio.findViewById(R.id.distancia);
            final TextView textTiempo = (TextView) RowSolicitarServicio.findViewById(R.id.tiempo_estimado);
            final TextView TextCostoEstimado = (TextView)RowSolicitarServicio.findViewById(R.id.monto_referencia);
            final Switch TipoServicio = (Switch) RowSolicitarServicio.findViewById(R.id.convencional_ejecutivo);
            final Switch TipoPago = (Switch) RowSolicitarServicio.findViewById(R.id.tipo_pago);
            final LinearLayout lista_tarjetas = (LinearLayout) RowSolicitarServicio.findViewById(R.id.lista_tarjetas);
            final Spinner IdTarjetas = (Spinner) RowSolicitarServicio.findViewById(R.id.id_tarjetas);
            final TextView textPromocion = (TextView)RowSolicitarServicio.findViewById(R.id.texto_promocion);
            final TextView costoPromocion = (TextView)RowSolicitarServicio.findViewById(R.id.costo_promocion);
            List<String> list = new ArrayList<String>();

            // Index 5 holds the cards as "id,label|id,label". The pipe is escaped because split
            // takes a regex. Each entry needs a comma, or reading DatosTarjeta[1] fails.
            String ArrayTarjetas[] = lista_cotizacion[5].split("\\|");

            // Kept parallel to the spinner list, so spinner position i maps to card id
            // IdTarjetaDetalleArray[i].
            IdTarjetaDetalleArray = new String[ArrayTarjetas.length];


            //si existen idtarjetas, pago con tarjeta, en caso contrario pago con efectivo
            if(ArrayTarjetas.length>0&&!lista_cotizacion[5].equals("")){

                for (int i=0;i<ArrayTarjetas.length;i++){

                    String DatosTarjeta[] = ArrayTarjetas[i].split(",");
                    list.add(DatosTarjeta[1]);
                    IdTarjetaDetalleArray[i] = DatosTarjeta[0];
                    Log.d("LOG", DatosTarjeta[0]+" "+DatosTarjeta[1]);

                }


                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);

                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // attaching data adapter to spinner
                IdTarjetas.setAdapter(dataAdapter);
                TipoPago.setEnabled(true);
                TipoPago.setChecked(true);
                id_tipo_pago="1";
                // Defaults to the first card, matching the spinner's initial selection.
                id_tarjeta = IdTarjetaDetalleArray[0];
                TextCostoEstimado.setText(lista_cotizacion[6]);
                costoPromocion.setText(lista_cotizacion[11]);
            }
            else{
                TipoPago.setEnabled(false);
                TipoPago.setChecked(false);
                lista_tarjetas.setVisibility(View.GONE);
                id_tarjeta = "0";
                TextCostoEstimado.setText(lista_cotizacion[3]);
                costoPromocion.setText(lista_cotizacion[9]);
            }


            Log.d("LOG", lista_cotizacion[0]);
            Log.d("LOG", lista_cotizacion[1]);
            Log.d("LOG", lista_cotizacion[2]);
            Log.d("LOG", lista_cotizacion[3]);
            Log.d("LOG", lista_cotizacion[4]);
            Log.d("LOG", lista_cotizacion[5]);
            Log.d("LOG", lista_cotizacion[6]);
            Log.d("LOG", lista_cotizacion[7]);
            Log.d("LOG", lista_cotizacion[8]);
            Log.d("LOG", lista_cotizacion[9]);//convencional-efectivo
            Log.d("LOG", lista_cotizacion[10]);//ejecutivoEfectivoPromocion
            Log.d("LOG", lista_cotizacion[11]);//convencionalTarjtaPromocion
            Log.d("LOG", lista_cotizacion[12]);//ejecutivoTarjtaPromocion

            textTiempo.setText(lista_cotizacion[1]);
            textDistancia.setText(lista_cotizacion[2]);



            // Price indices by state: conventional cash 3/9, executive cash 4/10, conventional
            // card 6/11, executive card 7/12. This listener and the TipoPago one pick from the
            // same table using both switches, so any change has to be made in both.
            TipoServicio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if(TipoServicio.isChecked()){
                        if(TipoPago.isChecked())
                        {
                            TextCostoEstimado.setText(lista_cotizacion[7]);
                            costoPromocion.setText(lista_cotizacion[12]);

                        }
                        else{
                            TextCostoEstimado.setText(lista_cotizacion[4]);
                            costoPromocion.setText(lista_cotizacion[10]);

                        }
                        id_tipo_servicio = "1";  //1-comercial, 2-convencional
                    }
                    else{
                        if(TipoPago.isChecked())
                        {
                            TextCostoEstimado.setText(lista_cotizacion[6]);
                            costoPromocion.setText(lista_cotizacion[11]);
                        }
                        else
                        {
                            TextCostoEstimado.setText(lista_cotizacion[3]);
                            costoPromocion.setText(lista_cotizacion[9]);
                        }

                        id_tipo_servicio = "2";  //1-comercial, 2-convencional

                    }
                }

            });



            TipoPago.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if(TipoPago.isChecked()){

                        if(TipoServicio.isChecked())
                        {
                            TextCostoEstimado.setText(lista_cotizacion[7]);
                            costoPromocion.setText(lista_cotizacion[12]);

                        }
                        else{
                            TextCostoEstimado.setText(lista_cotizacion[6]);
                            costoPromocion.setText(lista_cotizacion[11]);
                        }

                        id_tipo_pago = "1";
                        lista_tarjetas.setVisibility(View.VISIBLE);

                    }else
                    {
                        if(TipoServicio.isChecked())
                        {
                            TextCostoEstimado.setText(lista_cotizacion[4]);
                            costoPromocion.setText(lista_cotizacion[10]);
                        }
                        else{
                            TextCostoEstimado.setText(lista_cotizacion[3]);
                            costoPromocion.setText(lista_cotizacion[9]);

                        }

                        id_tipo_pago = "0";
                        id_tarjeta = "0";

                        lista_tarjetas.setVisibility(View.GONE);


                    }

                }

            });


            IdTarjetas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    id_tarjeta = IdTarjetaDetalleArray[IdTarjetas.getSelectedItemPosition()];

                }

                public void onNothingSelected(AdapterView<?> parent) {

                }
            }

            );


            // Index 8 is the promotion text. When it is empty, the promotional price is hidden
            // along with it.
            if(!lista_cotizacion[8].equals(""))
            {
                textPromocion.setText(lista_cotizacion[8]);
                textPromocion.setVisibility(View.VISIBLE);
                costoPromocion.setVisibility(View.VISIBLE);

            }
            else
            {
                textPromocion.setText("");
                textPromocion.setVisibility(View.GONE);
                costoPromocion.setVisibility(View.GONE);


            }

            final AlertDialog alertDialog = solicitarServicio.create();
            alertDialog.show();



            botonCancelar.setOnTouchListener(new View.OnTouchListener(){
                public boolean onTouch(View v, MotionEvent e){
                    // The dialog acts on ACTION_UP only. Returning false leaves the event
                    // unconsumed, so the button keeps its normal touch handling.
                    switch(e.getActionMasked()) {
                        case MotionEvent.ACTION_UP:
                            alertDialog.dismiss();
                            break;
                    }
                    return false;
                }
            });

            botonConfirmar.setOnTouchListener(new View.OnTouchListener(){
                public boolean onTouch(View v, MotionEvent e){
                    switch(e.getActionMasked()) {
                        case MotionEvent.ACTION_UP:

                            // The request is started before the dialog is dismissed, and it reads
                            // the id_tipo_servicio, id_tipo_pago and id_tarjeta fields as they
                            // stand at that moment.
                            Solicitar_servicio solicitar_servicio = new Solicitar_servicio();
                            solicitar_servicio.execute();
                            alertDialog.dismiss();
                            break;
                    }
                    return false;
                }
            });

        }

    }


}
