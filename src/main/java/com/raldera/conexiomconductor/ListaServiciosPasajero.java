/*
 * Shows a passenger their past services as a scrolling list of bordered cards, and lets them open
 * a detail dialog for one service and rate it. onCreate reads the passenger id from shared
 * preferences, fetches the service list over SOAP through accesoWS, and builds one card per entry,
 * calling actualizaFoto for each card to fetch and add the driver photo with a second query.
 * Touching a card opens PopUp_detalle with the card's position; it fetches the list again, picks
 * the entry at that position, sets EfectivoPago from its payment type and only then calls
 * ConsultaServicio, which reads that flag. Fields such as Id_servicio, valoracion and
 * Tiene_valoracion are shared between the dialog setup and its button handlers. Each web call
 * hands its result straight back to the code that made it.
 */
package com.raldera.conexiomconductor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

/**
 * Keeps dialog state in instance fields, so the values of only one opened service are held at a
 * time, and a later dialog overwrites them.
 */
public class ListaServiciosPasajero extends AppCompatActivity {

    private static final String TAG = "Lista  servicios";
    private static final boolean D = true;
    /**
     * Texto_completo, Nombre and Modelo are scratch fields reused for every card; Nombre and
     * Modelo are cleared for each entry before parsing.
     */
    String Texto_completo = "";
    String Nombre = "";
    String Modelo = "";
    /**
     * Rating text taken from ConsultaServicio by the dialog; "0" or an empty value means the
     * service is unrated.
     */
    String Valoracion = "";
    String resultCode = "";
    /**
     * Id of the service last opened in PopUp_detalle, also overwritten by actualizaFoto; the
     * Aceptar handler sends whatever value it holds at the moment of the press.
     */
    String Id_servicio = "";
    String resultado = "";
    int resultC = 1;
    String ID = "";
    /**
     * Result buffer that ConsultaServicio fills and returns. It is reused across calls, so entries
     * a call does not write (0, 1, 11, and 5 to 7 for cash payments) keep earlier values or stay
     * null.
     */
    String[] textoRetorno = new String[12];
    int n_ventana;
    String[] IdDetalleArray;
    float  initialX, initialY;
    Integer valoracion;  // variable de estrellas de valoracion del servicio
    int ID_layout = 0; //variable que toma el ID del elemento de la lista tocado.
    /**
     * Copy of the passenger id read in onCreate, kept in a field so the card touch listeners can
     * pass it to PopUp_detalle.
     */
    String  ID_Pasajero_g="";
    int cont_click = 0;
    String Tipo_de_pago = "";
    /**
     * Set by PopUp_detalle from the selected service's payment type. ConsultaServicio reads it to
     * decide whether to copy the card payment fields, so it must be set before that call.
     */
    boolean EfectivoPago=false;
    /**
     * True when the opened service already has a rating; the Aceptar handler then only closes the
     * dialog instead of sending a new rating.
     */
    boolean Tiene_valoracion=false;
    String Tiempo_cadena ="";
    /**
     * Duration of the selected service in seconds, parsed from the list entry and formatted by
     * Calcular_tiempo.
     */
    int Tiempo_int=0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_servicios_pasajero);

        //Tareas Iniciales
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        //-----------------------------------------------------------------------------------------
        // Layout que contiene todos los elementos del ScrollView
        LinearLayout layoutlist = new LinearLayout(this);
        layoutlist.setOrientation(LinearLayout.VERTICAL);
        layoutlist.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        //-------------------------------------------------------------------------------------------
        //Agrega layout a scrollView
        scrollView.addView(layoutlist);
        //-----------------------------------------------------------------------------------------
        //Obtiene los elementos .getResource implica que los datos se leen directamente
        //desde el archivo de recursos.
        SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.app_shared_reg), Context.MODE_PRIVATE);
        // An empty default means no id is stored; the request is then sent with an empty
        // id_pasajero.
        String ID_Pasajero = pref.getString("ID_own", "");
        //  Utiliza la variable ID de la clase
        ID_Pasajero_g = ID_Pasajero;
        //-----------------------------------------------------------------------------------------
        // Ws
        accesoWS conex = new accesoWS();
        conex.creaRequest("consultaListaServicios", "Pasajero");
        conex.request.addProperty("id_pasajero", ID_Pasajero);
        // Returns only once the service has answered; null means there was no response.
        SoapObject result = conex.ejecutaRequest();
        //----------------------------- Construye lista -------------------------------------------
        if (result != null && result.getProperty(0).toString().equals("0")) {
            Log.d("ListaServiciosPasajero", result.toString());
            try {
                // Any exception in the loop, such as a bad cast or a missing property, jumps to
                // the catch below. Cards already added stay, and the remaining entries are
                // skipped.
                Vector<SoapObject> listserv = (Vector<SoapObject>) result.getProperty(2);
                int elementscont = listserv.size();
                if (elementscont != 0) {

                    // LLena el layout con los elementos a mostrar, por cada elemento
                    // se crea un layout vertical y se agrega como elemento del scroll.
                    // La foto de cada elemento se obtiene mediante consulta servicio.
                    for (int i = 0; i < listserv.size(); i++) {
                        // Each entry is read by position: 0 is the service id, 1 a combined text
                        // holding name and model, 3 the cost, 4 the origin, 5 the destination, 7
                        // the duration, 8 the date and 13 the payment type, as used across this
                        // class.
                        SoapObject chofer = listserv.get(i);
                        Log.d("LOG", "  id_tarjeta: " + chofer.getProperty(0).toString());
                        Log.d("LOG", "  terminacion: " + chofer.getProperty(1).toString());
                        Log.d("LOG", "  token: " + chofer.getProperty(2).toString());
                        Log.d("LOG", "  customer_id " + chofer.getProperty(3).toString());
                        Log.d("LOG", "  visa_mc " + chofer.getProperty(4).toString());
                        Log.d("LOG", "  Foto " + chofer.getProperty(10).toString());

                        /* Obtiene Id_servicio del servicio y actualiza
                         *la fotografia del chofer para este elemento del array */
                        String Id_servicio = chofer.getProperty(0).toString();
                        // Crea layout y lo agrega al scroll
                        LinearLayout layoutcontrol = new LinearLayout(ListaServiciosPasajero.this);
                        layoutcontrol.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                        layoutcontrol.setLayoutParams(lp);
                        layoutcontrol.setBackgroundResource(R.drawable.borde);

                        // Called before any text view is added, so the photo, when one is
                        // returned, becomes the first child and sits at the top of the card.
                        actualizaFoto(ID_Pasajero, Id_servicio, layoutcontrol, lp);
                        //----------Actualiza otros campos--------------------------------
                        LinearLayout.LayoutParams lptextview = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        Nombre = "";
                        Modelo = "";
                        // The raw text of property 1 is set on the view and read back, then
                        // replaced by the parsed name below.
                        TextView txecontrol = new TextView(ListaServiciosPasajero.this);
                        txecontrol.setText(chofer.getProperty(1).toString());
                        Texto_completo = txecontrol.getText().toString();
                        //-------------------------------------------------
                        int Index1 = Texto_completo.indexOf(":");
                        char[] Codigo = Texto_completo.toCharArray();
                        //-----------------------------------------------------------------------------
                        for (int e = 0; e < Index1; e++) {
                            Nombre = Nombre + Codigo[e];
                        }
                        txecontrol.setText(Nombre);
                        txecontrol.setTextColor(Color.rgb(85, 85, 85)); //Nombre del chofer
                        txecontrol.setTextSize(16);
                        txecontrol.setTypeface(Typeface.DEFAULT_BOLD);
                        txecontrol.setGravity(Gravity.CENTER);
                        layoutcontrol.addView(txecontrol, lptextview);
                        //-----------------------------
                        TextView txecontrol_0 = new TextView(ListaServiciosPasajero.this);
                        // Blank text views like this one act as vertical spacers inside and
                        // between cards.
                        txecontrol_0.setText("                              ");
                        layoutcontrol.addView(txecontrol_0);
                        //-----------------------------------------------
                        //----Fecha
                        TextView txecontrol_1 = new TextView(ListaServiciosPasajero.this);
                        txecontrol_1.setText("Fecha: " + chofer.getProperty(8).toString());
                        txecontrol_1.setTextColor(Color.rgb(0, 0, 102)); //Color texto
                        txecontrol_1.setTextSize(14);
                        txecontrol_1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); //Alineación
                        layoutcontrol.addView(txecontrol_1, lptextview);
                        //--------------------------------
                        TextView txecontrol_2 = new TextView(ListaServiciosPasajero.this);
                        // Property 1 is read again here and replaced by the parsed model below.
                        txecontrol_2.setText(chofer.getProperty(1).toString());
                        Texto_completo = txecontrol_2.getText().toString();
                        Modelo = "";
                        Index1 = 0;
                        //-------------------------------------------------
                        Index1 = Texto_completo.indexOf("/");
                        Codigo = Texto_completo.toCharArray();
                        //-----------------------------------------------------------------------------
                        for (int e = Index1 + 1; e < Codigo.length; e++) {
                            Modelo = Modelo + Codigo[e];
                        }

                        txecontrol_2.setText("Taxi : " + Modelo); //Modelo del carro
                        txecontrol_2.setTextColor(Color.rgb(51, 51, 51));
                        txecontrol_2.setTextSize(14);
                        txecontrol_2.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                        layoutcontrol.addView(txecontrol_2, lptextview);
                        TextView txecontrol_0a = new TextView(ListaServiciosPasajero.this);
                        txecontrol_0a.setText("                              ");
                        layoutcontrol.addView(txecontrol_0a);

                        //-----Muestra direcciones
                        TextView txecontrol_3 = new TextView(ListaServiciosPasajero.this);
                        txecontrol_3.setText("Direccion Origen :  " + chofer.getProperty(4).toString());
                        txecontrol_3.setTextColor(Color.rgb(0, 0, 102));
                        txecontrol_3.setTextSize(13);
                        txecontrol_3.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        layoutcontrol.addView(txecontrol_3);

                        TextView txecontrol_4dir = new TextView(ListaServiciosPasajero.this);
                        txecontrol_4dir.setText("Direccion Destino :  " + chofer.getProperty(5).toString());
                        txecontrol_4dir.setTextColor(Color.rgb(0, 0, 102));
                        txecontrol_4dir.setTextSize(13);
                        txecontrol_4dir.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        layoutcontrol.addView(txecontrol_4dir);

                        //----------------------------------------------------------
                        TextView txecontrol_4 = new TextView(ListaServiciosPasajero.this);
                        // One-based position of the card, so the first entry shows 1.
                        txecontrol_4.setText(" " + (i + 1) + "  ");
                        txecontrol_4.setTextColor(Color.rgb(0, 0, 102)); //Color texto
                        txecontrol_4.setTextSize(16);
                        txecontrol_4.setTypeface(Typeface.DEFAULT_BOLD);
                        txecontrol_4.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); //Alineación
                        layoutcontrol.addView(txecontrol_4, lptextview);

                        //-------------------------------
                        // Agrega identificador del elemento y su total
                        //Para uso en Evento Scroll
                        layoutcontrol.setId(i);
                        layoutcontrol.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Only the lift of a touch that was not reported as a move opens
                                // the dialog. Returning true consumes every event, so the card
                                // keeps receiving the gesture through to the final lift.
                                if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
                                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                                        Log.d("Lista  servicios", "...Evento scrollView. Detalle..");
                                        ID_layout = v.getId();
                                        Log.d("Lista  servicios", "...Evento scrollView..." + ID_layout);
                                        PopUp_detalle(ID_layout,ID_Pasajero_g);
                                    }
                                }
                                return true;
                            }
                        });


                        //-----------------------------
                        //EspaciadorCenario..
                        TextView txecontrol_sep = new TextView(ListaServiciosPasajero.this);
                        txecontrol_sep.setText("                                ");

                        //agrega total elemento a lista
                        layoutlist.addView(layoutcontrol);
                        //---Espaciador..entre tarifas
                        layoutlist.addView(txecontrol_sep);
                    }

                    //Crear Layout y lo agrega al scroll
                    LinearLayout layoutcontrolG = new LinearLayout(ListaServiciosPasajero.this);
                    layoutcontrolG.setOrientation(LinearLayout.VERTICAL); //se orienta verticalmente
                    LinearLayout.LayoutParams lpG = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                    layoutcontrolG.setLayoutParams(lpG);
                    layoutcontrolG.setBackgroundResource(R.drawable.borde);
                    //-----------Espacio---------------------------------
                    TextView txecontrol_5b = new TextView(ListaServiciosPasajero.this);
                    txecontrol_5b.setText("                              ");
                    layoutcontrolG.addView(txecontrol_5b);
                    //-------------------------------------
                    //Agrega Layout total a layout Vertical
                    layoutlist.addView(layoutcontrolG);
                    Log.d("Lista  servicios", "...Todos los eventos scrollView..." + layoutlist.getChildCount());
                }

            } catch (Exception e) {
                Log.d("ListaServiciosPasajero", e.toString());
            }

        }
    }

    /**
     * Fetches the detail of one service and, when it decodes, adds the driver photo as a rounded
     * image to the given card. With no response it shows a connection toast and the card stays
     * without a photo. As a side effect it stores the passenger and service ids in the ID and
     * Id_servicio fields.
     */
    public void actualizaFoto(String id_pasajero, String Id_servicio, LinearLayout layoutcontrol, LinearLayout.LayoutParams lp) {
        ImageView miImagen = new ImageView(ListaServiciosPasajero.this);
        accesoWS conex = new accesoWS();
        conex.creaRequest("consultaServicio", "Pasajero");
        conex.request.addProperty("id_pasajero", id_pasajero);
        conex.request.addProperty("id_servicio", Id_servicio);
        SoapObject result = conex.ejecutaRequest();
        if (result == null) {
            Toast.makeText(getBaseContext(), "Problemas con la conexion a internet, intente de nuevo", Toast.LENGTH_LONG).show();
            return;
        }
        //----------------------------
        Log.d("LOG", "resultCode " + result.getProperty(0).toString());
        Log.d("LOG", "result " + result.getProperty(1).toString());
        if (result.getProperty(0).toString().equals("0")){
            //-----------Obtiene vector...con los resultados
            SoapObject chofer = (SoapObject) result.getProperty(2);
            String[] TextoInformacion = null;
            //---- Lectura cadena resultante....informacion del chofer..
            try {
                // The split result only serves as a gate: it stays null when reading property 0
                // throws, and then the photo is skipped.
                TextoInformacion = chofer.getProperty(0).toString().split("\\|");
            } catch (Exception ex) {
            }

            if (TextoInformacion != null) {
                ID = id_pasajero;
                // The shared Id_servicio field now holds the id of the card being built, so after
                // onCreate it holds the last card's id until a dialog overwrites it.
                this.Id_servicio = Id_servicio;
                try {
                    // actualiza foto
                    byte[] decodedString = Base64.decode(chofer.getProperty(10).toString(), Base64.DEFAULT);
                    Bitmap bm = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    try {
                        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), bm);
                        // The radius is half the shorter side; a 200 by 120 image gets radius 60.
                        dr.setCornerRadius(Math.min(bm.getWidth(), bm.getHeight()) / 2);
                        miImagen.setImageDrawable(dr);
                        layoutcontrol.addView(miImagen, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }
            }
        }
    }  /* fin ActualizaFoto */
    /**
     * Builds and shows the detail dialog for the card at position n_ventana. It fetches the list
     * again for the basic fields and payment type, then calls ConsultaServicio for distance, card
     * data, photo and rating, and finally either wires the stars for rating or shows the stored
     * rating read-only.
     */
    public void PopUp_detalle(int n_ventana, String Id_Pasajero){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ListaServiciosPasajero.this);


        // set title
        alertDialogBuilder.setTitle("Detalle de Servicio");

        // set dialog message
        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.detalle_servicio_operador, null);
        alertDialogBuilder.setView(dialoglayout);
        //----------------------------------------------------------------------------------------
        TextView Titulo1 = (TextView) dialoglayout.findViewById(R.id.textView12);
        TextView PagoEfectivo = (TextView) dialoglayout.findViewById(R.id.pago_efectivo);
        TextView Titulo2 = (TextView) dialoglayout.findViewById(R.id.textView7);
        TextView Titulo4 = (TextView) dialoglayout.findViewById(R.id.textView11);
        TextView Titulo5 = (TextView) dialoglayout.findViewById(R.id.textView18);
        TextView TextDistanciaReal = (TextView) dialoglayout.findViewById(R.id.distancia_real);
        TextView TextTiempoReal = (TextView) dialoglayout.findViewById(R.id.tiempo_real);
        TextView TextCostoReal = (TextView) dialoglayout.findViewById(R.id.costo_real);
        TextView TextTerminacionTarjeta = (TextView) dialoglayout.findViewById(R.id.terminacion_tarjeta);
        TextView TextFechaPago = (TextView) dialoglayout.findViewById(R.id.fecha_pago);
        TextView TextResultadoPago = (TextView) dialoglayout.findViewById(R.id.resultado_pago);
        TextView TextDirOrig = (TextView) dialoglayout.findViewById(R.id.dir_orig);
        TextView TextDirDest = (TextView) dialoglayout.findViewById(R.id.dir_dest);
        final ImageView ImageEstrella1 = (ImageView) dialoglayout.findViewById(R.id.estrella1);
        final ImageView ImageEstrella2 = (ImageView) dialoglayout.findViewById(R.id.estrella2);
        final ImageView ImageEstrella3 = (ImageView) dialoglayout.findViewById(R.id.estrella3);
        final ImageView ImageEstrella4 = (ImageView) dialoglayout.findViewById(R.id.estrella4);
        final ImageView ImageEstrella5 = (ImageView) dialoglayout.findViewById(R.id.estrella5);
        final EditText Comentario = (EditText) dialoglayout.findViewById(R.id.comentario);
        final Spinner QueFueMal = (Spinner) dialoglayout.findViewById(R.id.que_fue_mal);
        final LinearLayout LLQueFueMal = (LinearLayout) dialoglayout.findViewById(R.id.LayoutQueFueMal);
        ImageView miImagen = (ImageView) dialoglayout.findViewById(R.id.foto_conductor_finalizado);

        //------------------
        //carga item en spiner
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.que_fue_mal_array, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        QueFueMal.setAdapter(adapter);
        //-----------------Crear l vector para Presentar información de la Lista--------------------
        accesoWS conex = new accesoWS();
        conex.creaRequest("consultaListaServicios", "Pasajero");
        conex.request.addProperty("id_pasajero", Id_Pasajero);
        SoapObject result = conex.ejecutaRequest();
        //----------------------------- Construye lista -------------------------------------------
        EfectivoPago = false;
        if (result != null && result.getProperty(0).toString().equals("0")) {
            Log.d("ListaServiciosPasajero", result.toString());
            try {
                Vector<SoapObject> listserv = (Vector<SoapObject>) result.getProperty(2);
                int elementscont = listserv.size();
                if (elementscont != 0) {
                    // Única información globlal que se necesita obtener es el Id_servicio del elemento
                    // que fue tocado
                    SoapObject chofer = listserv.get(n_ventana);

                    Id_servicio = chofer.getProperty(0).toString();
                    Tiempo_cadena = chofer.getProperty(7).toString();
                    // A non-numeric duration throws here, which skips the cost, addresses and
                    // payment type below, so EfectivoPago stays false.
                    Tiempo_int = Integer.parseInt(Tiempo_cadena);
                    // Tiempo...
                    TextTiempoReal.setText(Calcular_tiempo(Tiempo_int));
                    //Costo..
                    TextCostoReal.setText(chofer.getProperty(3).toString());
                    //Direccion Origen..
                    TextDirOrig.setText(chofer.getProperty(4).toString());
                    //Direccion Destino..
                    TextDirDest.setText(chofer.getProperty(5).toString());
                    Tipo_de_pago ="";
                    Tipo_de_pago  = chofer.getProperty(13).toString();
                    Log.d("Lista  servicios","...Tipo_de_pago..." + Tipo_de_pago );
                    // Only this exact text marks a cash payment; any other value, including
                    // different spelling or case, is treated as a card payment.
                    if(Tipo_de_pago.equals("Pago en efectivo")){
                        EfectivoPago = true;
                    }
                    else{
                        EfectivoPago = false;
                    }
                }

            } catch (Exception e) {
                Log.d("ListaServiciosPasajero", e.toString());
            }
        }
        // Cash payments hide the card-payment rows and show the cash note; INVISIBLE keeps their
        // space in the layout.
        if(EfectivoPago){
            Titulo1.setVisibility(View.INVISIBLE);
            Titulo2.setVisibility(View.INVISIBLE);
            Titulo4.setVisibility(View.INVISIBLE);
            TextTerminacionTarjeta.setVisibility(View.INVISIBLE);
            TextFechaPago.setVisibility(View.INVISIBLE);
            TextResultadoPago.setVisibility(View.INVISIBLE);
            PagoEfectivo.setVisibility(View.VISIBLE);
        }
        else{
            Titulo1.setVisibility(View.VISIBLE);
            Titulo2.setVisibility(View.VISIBLE);
            Titulo4.setVisibility(View.VISIBLE);
            TextTerminacionTarjeta.setVisibility(View.VISIBLE);
            TextFechaPago.setVisibility(View.VISIBLE);
            TextResultadoPago.setVisibility(View.VISIBLE);
            PagoEfectivo.setVisibility(View.INVISIBLE);

        }
        // Must run after EfectivoPago is set, since ConsultaServicio copies the card fields only
        // for non-cash payments. Id_servicio here is the id just read above, or an earlier value
        // when that read failed.
        String[] Informacion_servicio = ConsultaServicio(Id_Pasajero, Id_servicio);
        // Sin respuesta del WS no hay detalle que mostrar
        if (Informacion_servicio == null) {
            // Returning here means the dialog is never shown; the connection toast from
            // ConsultaServicio is the only feedback.
            return;
        }
        // actualiza foto
        try {
            // Index 8 holds the Base64 photo; decode failures fall into the empty catches and the
            // layout's own image stays.
            byte[] decodedString = Base64.decode(Informacion_servicio[8], Base64.DEFAULT);
            Bitmap bm = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            try {
                RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), bm);
                // The radius here is the full bitmap height, unlike the half of the shorter side
                // used in actualizaFoto.
                dr.setCornerRadius(bm.getHeight());
                miImagen.setImageDrawable(dr);
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }

        Log.d("Lista  servicios", "...TextTiempoReal..." + Informacion_servicio[3]);
        //---------------Muestra los campos-----------------
        TextDistanciaReal.setText(Informacion_servicio[2]);
        TextTerminacionTarjeta.setText(Informacion_servicio[5]);
        TextFechaPago.setText(Informacion_servicio[6]);
        TextResultadoPago.setText(Informacion_servicio[7]);
        //Valoracion
        // Without a rating from the service query the service counts as unrated.
        Valoracion = Informacion_servicio[10] == null ? "" : Informacion_servicio[10];
        //----------------Carga Estrellas y  habilita o Deshabilita estrellas según
        // Si hay valoración
        if (Valoracion.equals("0") || Valoracion.equals("")) {
            Titulo5.setVisibility(View.VISIBLE);
            Comentario.setVisibility(View.VISIBLE);
            ImageEstrella1.setImageResource(R.drawable.estrella_off);
            ImageEstrella2.setImageResource(R.drawable.estrella_off);
            ImageEstrella3.setImageResource(R.drawable.estrella_off);
            ImageEstrella4.setImageResource(R.drawable.estrella_off);
            ImageEstrella5.setImageResource(R.drawable.estrella_off);
            Tiene_valoracion = false;
            // valoracion starts null and is set only by touching a star, so pressing Aceptar
            // without touching one sends a null rating.
            valoracion = null;

            // Habilita las estrella para que sea posible la valoracion...no tiene valoracion
            ImageEstrella1.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ImageEstrella1.setImageResource(R.drawable.estrella_on);
                    ImageEstrella2.setImageResource(R.drawable.estrella_off);
                    ImageEstrella3.setImageResource(R.drawable.estrella_off);
                    ImageEstrella4.setImageResource(R.drawable.estrella_off);
                    ImageEstrella5.setImageResource(R.drawable.estrella_off);
                    LLQueFueMal.setVisibility(View.VISIBLE);
                    valoracion = 1;
                    return false;
                }
            });
            ImageEstrella2.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ImageEstrella1.setImageResource(R.drawable.estrella_on);
                    ImageEstrella2.setImageResource(R.drawable.estrella_on);
                    ImageEstrella3.setImageResource(R.drawable.estrella_off);
                    ImageEstrella4.setImageResource(R.drawable.estrella_off);
                    ImageEstrella5.setImageResource(R.drawable.estrella_off);
                    LLQueFueMal.setVisibility(View.VISIBLE);
                    valoracion = 2;
                    return false;

                }
            });
            ImageEstrella3.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ImageEstrella1.setImageResource(R.drawable.estrella_on);
                    ImageEstrella2.setImageResource(R.drawable.estrella_on);
                    ImageEstrella3.setImageResource(R.drawable.estrella_on);
                    ImageEstrella4.setImageResource(R.drawable.estrella_off);
                    ImageEstrella5.setImageResource(R.drawable.estrella_off);
                    LLQueFueMal.setVisibility(View.VISIBLE);
                    valoracion = 3;
                    return false;
                }
            });
            ImageEstrella4.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ImageEstrella1.setImageResource(R.drawable.estrella_on);
                    ImageEstrella2.setImageResource(R.drawable.estrella_on);
                    ImageEstrella3.setImageResource(R.drawable.estrella_on);
                    ImageEstrella4.setImageResource(R.drawable.estrella_on);
                    ImageEstrella5.setImageResource(R.drawable.estrella_off);
                    LLQueFueMal.setVisibility(View.VISIBLE);
                    valoracion = 4;
                    return false;
                }
            });
            ImageEstrella5.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ImageEstrella1.setImageResource(R.drawable.estrella_on);
                    ImageEstrella2.setImageResource(R.drawable.estrella_on);
                    ImageEstrella3.setImageResource(R.drawable.estrella_on);
                    ImageEstrella4.setImageResource(R.drawable.estrella_on);
                    ImageEstrella5.setImageResource(R.drawable.estrella_on);
                    LLQueFueMal.setVisibility(View.GONE);
                    valoracion = 5;
                    return false;
                }
            });
            //-----------------
        } else /* Si tiene valoración solo muestra las estrellas.... */
        {
            // A stored rating hides the comment field and shows the stars read-only, since no star
            // listeners are set. A value other than 1 to 5 leaves the stars as the layout draws
            // them.
            Titulo5.setVisibility(View.INVISIBLE);
            Comentario.setVisibility(View.INVISIBLE);
            Tiene_valoracion = true;
            if (Valoracion.equals("1")) {
                ImageEstrella1.setImageResource(R.drawable.estrella_on);
                ImageEstrella2.setImageResource(R.drawable.estrella_off);
                ImageEstrella3.setImageResource(R.drawable.estrella_off);
                ImageEstrella4.setImageResource(R.drawable.estrella_off);
                ImageEstrella5.setImageResource(R.drawable.estrella_off);
            }
            if (Valoracion.equals("2")) {
                ImageEstrella1.setImageResource(R.drawable.estrella_on);
                ImageEstrella2.setImageResource(R.drawable.estrella_on);
                ImageEstrella3.setImageResource(R.drawable.estrella_off);
                ImageEstrella4.setImageResource(R.drawable.estrella_off);
                ImageEstrella5.setImageResource(R.drawable.estrella_off);
            }
            if (Valoracion.equals("3")) {
                ImageEstrella1.setImageResource(R.drawable.estrella_on);
                ImageEstrella2.setImageResource(R.drawable.estrella_on);
                ImageEstrella3.setImageResource(R.drawable.estrella_on);
                ImageEstrella4.setImageResource(R.drawable.estrella_off);
                ImageEstrella5.setImageResource(R.drawable.estrella_off);
            }
            if (Valoracion.equals("4")) {
                ImageEstrella1.setImageResource(R.drawable.estrella_on);
                ImageEstrella2.setImageResource(R.drawable.estrella_on);
                ImageEstrella3.setImageResource(R.drawable.estrella_on);
                ImageEstrella4.setImageResource(R.drawable.estrella_on);
                ImageEstrella5.setImageResource(R.drawable.estrella_off);
            }
            if (Valoracion.equals("5")) {
                ImageEstrella1.setImageResource(R.drawable.estrella_on);
                ImageEstrella2.setImageResource(R.drawable.estrella_on);
                ImageEstrella3.setImageResource(R.drawable.estrella_on);
                ImageEstrella4.setImageResource(R.drawable.estrella_on);
                ImageEstrella5.setImageResource(R.drawable.estrella_on);
            }
        }
        // The positive button sends the rating only when the service had none. It reads the
        // passenger id again from preferences rather than using the Id_Pasajero argument, and
        // sends Id_servicio and valoracion as they are when pressed.
        alertDialogBuilder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(!Tiene_valoracion){
                    SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.app_shared_reg), Context.MODE_PRIVATE);
                    String ID_Pasajero = pref.getString("ID_own", "");
                    accesoWS conex = new accesoWS();
                    conex.creaRequest ("guardaValoracionServicio", "Pasajero");
                    conex.request.addProperty ("id_pasajero", ID_Pasajero);
                    conex.request.addProperty ("id_servicio", Id_servicio);
                    conex.request.addProperty ("valoracion", valoracion);
                    conex.request.addProperty ("comentarios", Comentario.getText().toString());
                    // The picker's selection is sent even when a five-star rating has hidden it.
                    conex.request.addProperty ("que_fue_mal", QueFueMal.getSelectedItem().toString());
                    SoapObject result = conex.ejecutaRequest();
                    if (result==null) {
                        Toast.makeText(getBaseContext(), "Problemas con la conexion a internet, intente de nuevo", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // As with the other calls, result code "0" means the rating was stored.
                    if (result.getProperty(0).toString().equals("0")){
                        Toast.makeText(getBaseContext(), "Calificacion almacenada, gracias", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getBaseContext(), "Error al almacnenar la calificacion", Toast.LENGTH_SHORT).show();
                    }

                }
                else{
                // Si tiene Calificador previa no hace nada...<<<
                    dialog.cancel();
                }
            }
        });
        alertDialogBuilder.setNegativeButton("Omitir", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // if this button is clicked, just close
                // the dialog box and do nothing
                dialog.cancel();

            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Queries the detail of one service and copies properties of the returned detail object into
     * textoRetorno by fixed index: entries 2 to 4 from properties 11 to 13, entries 5 to 7 from 14
     * to 16 only for non-cash payments, entry 8 (the photo) from 10, entry 9 from 0, and entry 10
     * (the rating) from 17. It returns null only when there is no response; a non-zero result code
     * returns the buffer with whatever earlier calls left in it.
     */
    public String[] ConsultaServicio(String ID_Registrado, String ID_servicio) {
        Log.d("Lista  servicios", "...ID_...Consulta" + ID_Registrado);
        Log.d("Lista  servicios", "...Id_servicio__...Consulta" + ID_servicio);
        //--- Consulta a servicio Web ---------------------------------------------
        accesoWS conex = new accesoWS();
        conex.creaRequest("consultaServicio", "Pasajero");
        conex.request.addProperty("id_pasajero", ID_Registrado);
        conex.request.addProperty("id_servicio", ID_servicio);
        SoapObject result = conex.ejecutaRequest();
        if (result == null) {
            Toast.makeText(getBaseContext(), "Problemas con la conexion a internet, intente de nuevo", Toast.LENGTH_LONG).show();
            return null;
        }
        //----------------------------
        Log.d("LOG", "resultCode " + result.getProperty(0).toString());
        Log.d("LOG", "result " + result.getProperty(1).toString());
        if (result.getProperty(0).toString().equals("0")) {
            //-----------Obtiene vector...con los resultados
            SoapObject chofer = (SoapObject) result.getProperty(2);
            String[] TextoInformacion = null;
            //---- Lectura cadena resultante....informacion del chofer..
            try {
                // As in actualizaFoto, the split array is only checked for null before copying.
                TextoInformacion = chofer.getProperty(0).toString().split("\\|");
            } catch (Exception ex) {
            }
            if (TextoInformacion != null) {

                textoRetorno[2] = chofer.getProperty(11).toString();
                textoRetorno[3] = chofer.getProperty(12).toString();
                textoRetorno[4] = chofer.getProperty(13).toString();
             // EfectivoPago comes from PopUp_detalle; when it is true these three entries are not
             // refreshed.
             if(!EfectivoPago){
                 textoRetorno[5] = chofer.getProperty(14).toString();
                textoRetorno[6] = chofer.getProperty(15).toString();
                textoRetorno[7] = chofer.getProperty(16).toString();

             }
                textoRetorno[8] = chofer.getProperty(10).toString();
                textoRetorno[9] = chofer.getProperty(0).toString();
                //Valoracion
                textoRetorno[10] = chofer.getProperty(17).toString();
                Log.d("Lista  servicios", "...Valoracion... " + chofer.getProperty(17).toString());
            }
        }
        // The same array object is returned on every call, so a caller that keeps it sees the
        // writes of later calls.
        return textoRetorno;
    }
    /**
     * Formats a duration in seconds as hours and minutes, as minutes alone, or as seconds alone
     * when it is under a minute. For 3725, hrs is 1, 125 seconds remain, min is 2 and seg is 5,
     * giving "1 hrs. 2  min."; seconds are dropped whenever minutes are shown.
     */
    public static String Calcular_tiempo (int tiempo_i){
        int hrs = 0;
        int min = 0;
        // Verifica si el tiempo es mayor a 59 minutos
        if (tiempo_i > 3599){
            hrs = ((tiempo_i/60)/60);
            tiempo_i = tiempo_i-(hrs*3600);
        }
        // For zero or a negative input, min stays 0 and seg equals the input, so 0 gives "0
        // seg.".
        if (tiempo_i > 0 && tiempo_i < 3600){
            min = (tiempo_i/60);
        }
        int seg = tiempo_i-(min*60);
        // construye los datos a retornar
        String Tiempo = "";
        if (hrs >0){
            Tiempo =    String.valueOf(hrs) + " hrs. " + String.valueOf(min) +  "  min.";
        }
        // The checks run in order, and later ones overwrite earlier ones: 150 seconds gives min 2
        // and "2  min.", while 45 seconds gives min 0 and ends as "45  seg.".
        if (hrs<1){
            Tiempo = String.valueOf(min) +  "  min.";
        }
        if (hrs<1 && min <1){
            Tiempo =  String.valueOf(seg) +  "  seg.";
        }
        return Tiempo;
    }}
