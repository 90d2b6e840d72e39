/*
 * Shows the operator's balance and payment references, and creates new references for an amount
 * picked from a spinner. obtieneReferencias reads id_usuario from the shared login preferences,
 * calls listaReferenciasOperador through accesoWS, sets the balance and rebuilds the scroll view
 * with one bordered block per reference. popUpGeneraReferencia opens a confirmation dialog; its
 * confirm button calls generaReferenciaOperador with that id and the chosen amount, then reloads
 * the list. The confirm handler relies on id_usuario, which obtieneReferencias sets, so onCreate
 * calls the loader before the button can be used.
 */
package com.raldera.conexiomconductor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

public class RecargaSaldo extends Activity{

    private static final String TAG = "Recarga Saldo";
    Spinner spinner;
    Button generarReferencia;
    /**
     * Set by obtieneReferencias and sent as id_operador when a new reference is generated.
     */
    String id_usuario;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recarga);
        generarReferencia =(Button) findViewById(R.id.boton_aceptar);
        // Spinner element
        spinner = (Spinner) findViewById(R.id.spinner);

        // Spinner items come from the monto_recarga array. The selected text is shown in the
        // dialog and, with "$" removed, sent as the amount.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.monto_recarga, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        // Carga el layout con las referencias
        obtieneReferencias();


        generarReferencia.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v,MotionEvent event) {
                // Acts only when the finger lifts, and returns false so the button still handles
                // the touch itself.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    popUpGeneraReferencia();
                }
                return false;
            }
        });


    }

    public void obtieneReferencias() {

        ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
        // Clearing first lets repeated calls replace the list instead of adding to it, since a
        // ScrollView holds a single child.
        sv.removeAllViews();

        LinearLayout listaPago = new LinearLayout(this);
        listaPago.setOrientation(LinearLayout.VERTICAL);
        listaPago.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.MATCH_PARENT, 1));
        sv.addView(listaPago);

        // Se obtiene el saldo del operador y se actualiza
        TextView saldo = (TextView) findViewById(R.id.saldo_operador);
        SharedPreferences settings = getSharedPreferences(this.getResources().getString(R.string.app_shared_reg), Context.MODE_PRIVATE);
        // Gives "" when no session is stored, and that empty id is then sent as id_operador.
        id_usuario = settings.getString("id_usuario", "");
        accesoWS metodo = new accesoWS();
        metodo.creaRequest("listaReferenciasOperador", "Operador");
        metodo.request.addProperty("id_operador", id_usuario);
        SoapObject mensaje = metodo.ejecutaRequest();
        // Result code "0" means success; then property 3 is the balance and property 4 the list.
        // Any other code leaves the balance text unchanged and the list empty.
        if (mensaje.getProperty(0).toString().equals("0")){
            saldo.setText(mensaje.getProperty(3).toString());
            Log.d(TAG, mensaje.toString());
            try {

                // Each element is a SoapObject read by index: 0 amount, 2 reference, 3 creation
                // date, 4 expiry date, 5 payment date, 6 valid flag, 7 paid flag. A failed cast or
                // missing property jumps to the catch, and blocks already added stay on screen.
                Vector referencias = (Vector) mensaje.getProperty(4);

                if (referencias.size() != 0)
                {
                    for (int z=0; z < referencias.size(); z++)
                    {
                        SoapObject temp = (SoapObject) referencias.get(z);
                        String monto = temp.getProperty(0).toString();
                        String referencia = temp.getProperty(2).toString();
                        String fechaCreacion = temp.getProperty(3).toString();
                        String fechaCaducidad = temp.getProperty(4).toString();
                        String fechaPago = temp.getProperty(5).toString();
                        String vigente = temp.getProperty(6).toString();
                        String pagado = temp.getProperty(7).toString();
                        Log.d("LOG","  monto: " + temp.getProperty(0)
                                .toString());
                        Log.d("LOG","  referencia: " + temp.getProperty(2)
                                .toString());
                        Log.d("LOG","  fecha_creacion: " + temp.getProperty(3)
                                .toString());
                        Log.d("LOG","  fecha_caducidad " + temp.getProperty(4).toString());
                        Log.d("LOG","  fecha_pago " + temp.getProperty(5).toString());
                        Log.d("LOG","  vigente " + temp.getProperty(6).toString());
                        Log.d("LOG","  pagado " + temp.getProperty(7).toString());

                        LinearLayout layoutPago = new LinearLayout(this);
                        layoutPago.setOrientation(LinearLayout.VERTICAL);
                        layoutPago.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.MATCH_PARENT, 1));
                        layoutPago.setBackgroundResource(R.drawable.borde);
                        LinearLayout.LayoutParams lParameters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        // Text views holding only spaces act as vertical spacers inside and
                        // between the blocks.
                        TextView separator = new TextView(this);
                        separator.setText("                              ");
                        layoutPago.addView(separator);

                        TextView treferencia = new TextView(this);
                        treferencia.setText(referencia);
                        treferencia.setTextColor(Color.parseColor("#097F9A"));
                        treferencia.setTextSize(20.0f);
                        treferencia.setGravity(Gravity.CENTER);
                        // One LayoutParams object, full width and wrapped height, is shared by the
                        // four text lines of the block.
                        layoutPago.addView(treferencia, lParameters);

                        TextView tmonto = new TextView(this);
                        tmonto.setText("Monto: " + monto);
                        tmonto.setTextColor(Color.parseColor("#097F9A"));
                        tmonto.setTextSize(16.0f);
                        tmonto.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        layoutPago.addView(tmonto, lParameters);

                        TextView tfechaCaducidad = new TextView(this);
                        tfechaCaducidad.setText("Fecha de caducidad: " + fechaCaducidad);
                        tfechaCaducidad.setTextColor(Color.parseColor("#097F9A"));
                        tfechaCaducidad.setTextSize(16.0f);
                        tfechaCaducidad.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        layoutPago.addView(tfechaCaducidad, lParameters);

                        TextView tpagado = new TextView(this);
                        // Only a paid flag of exactly "1" shows the payment date; any other value
                        // shows "Sin pagar".
                        tpagado.setText("Pagado: " + (pagado.equals("1")?fechaPago:"Sin pagar"));
                        tpagado.setTextColor(Color.parseColor("#097F9A"));
                        tpagado.setTextSize(16.0f);
                        tpagado.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        layoutPago.addView(tpagado, lParameters);

                        TextView separador2 = new TextView(this);
                        separador2.setText("                              ");
                        layoutPago.addView(separador2);

                        layoutPago.setId(z);
                        TextView separador3 = new TextView(this);
                        separador3.setText("                                ");

                        listaPago.addView(layoutPago);
                        // Each reference block is followed by a spacer before the next one.
                        listaPago.addView(separador3);



                    }

                }
            }
            catch(Exception ex)
            {
                // The balance was set before the try, so it stays shown even when parsing the list
                // fails.
                Log.d("ListaServiciosOperador",ex.toString());
            }
        }
    }

    /**
     * Builds a dialog from genera_referencia_layout showing the selected amount. The cancel button
     * closes it. The confirm button requests a new reference, shows the server's message from
     * property 1 either way, reloads the list and closes the dialog.
     */
    public void popUpGeneraReferencia(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.genera_referencia_layout, null);
        builder.setView(dialogView);


        Button boton_confirmar;
        Button boton_cancelar;

        TextView monto_referencia;

        boton_cancelar = (Button) dialogView.findViewById(R.id.boton_cancelar);

        monto_referencia = (TextView) dialogView.findViewById(R.id.monto_referencia);

        boton_confirmar = (Button) dialogView.findViewById(R.id.boton_confirmar);

        // Shows the spinner's current text unchanged, including any "$".
        monto_referencia.setText(spinner.getSelectedItem().toString());


        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        boton_cancelar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v,MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    alertDialog.dismiss();
                }
                return false;
            }
        });
        boton_confirmar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v,MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    Log.d(TAG, spinner.getSelectedItem().toString());

                    accesoWS metodo= new accesoWS();
                    // Strips "$" and surrounding spaces; for example an item "$ 100" becomes "100"
                    // before it is sent.
                    String monto = spinner.getSelectedItem().toString().replace("$", "").trim();
                    metodo.creaRequest("generaReferenciaOperador", "Operador");
                    metodo.request.addProperty("id_operador", id_usuario);
                    metodo.request.addProperty("monto", monto);

                    SoapObject mensaje = metodo.ejecutaRequest();
                    // Both outcomes show property 1 as a toast; only success also logs the full
                    // reply.
                    if (mensaje.getProperty(0).toString().equals("0")){
                        Toast text = Toast.makeText(getBaseContext(), mensaje.getProperty(1).toString(), Toast.LENGTH_SHORT);
                        text.show();
                        Log.d(TAG, mensaje.toString());
                    }
                    else
                    {
                        Toast text = Toast.makeText(getBaseContext(), mensaje.getProperty(1).toString(), Toast.LENGTH_SHORT);
                        text.show();
                    }
                    // The list is reloaded whatever the result, so a new reference or a changed
                    // balance appears before the dialog closes.
                    obtieneReferencias();
                    alertDialog.dismiss();
                }
                return false;
            }
        });



    }


}
