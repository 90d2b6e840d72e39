package com.raldera.conexiomconductor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.lang.reflect.Method;
import java.util.ArrayList;
import org.ksoap2.serialization.SoapObject;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class VentanaMapa extends AppCompatActivity implements OnMapClickListener, ConnectionCallbacks, OnConnectionFailedListener, OnMapReadyCallback {
	
	Button inicio, llegada3, llegadaDD3;
	Button botonContactarPasajero;
	Button botonCancelaServicio;
	TextView Mensaje1;
	TextView nombrePasajero;
	TextView direccionOrigen;
	TextView direccionDestino;
	String id_taxi; 
	private GoogleMap mapa;
	private CountDownTimer Timer_consulta;
	ArrayList<LatLng> markerPoints;
	LinearLayout panelServicioConductor;
	Marker markerOperador = null;
	
	String[] causaCancelacionOperadorArray;
	String Id_causa_cancelacion = "";

	boolean Solicitud_atendida_operador = false;
	boolean consulta_servico = false;
	/**
	 * Timer tick in milliseconds.
	 */
	private int SECONDS3 = 1000;
	/**
	 * Ticks per countdown, so one countdown lasts 10 s.
	 */
	private int SECONDS_TO_COUNTDOWN_T3 = 10;
	String resultCode ="";
	int resultC = 1;
	String cadena6 ="";
	String cadena7 ="";
	String Id_servicio="";
	String resultado="";
	
	public void actualizaPanelServicioOperador()
	{
		// Everything below, including the SOAP request, runs on the UI thread, so the views can be
		// set directly.
		runOnUiThread(new Runnable() {
		    public void run() {
				accesoWS consultaServ = new accesoWS();
				consultaServ.creaRequest("consultaServicio","Operador");
				consultaServ.request.addProperty("id_taxi",VentanaMapa.this.id_taxi);
				consultaServ.request.addProperty("id_servicio",VentanaMapa.this.Id_servicio);
				SoapObject result = consultaServ.ejecutaRequest();
				if(result == null) {
					Toast.makeText(getBaseContext(),
							"Problemas con la conexion a internet, intente de nuevo", Toast.LENGTH_LONG).show();
					return ;
				}
				Log.d("LOG", "resultCode " + result.getProperty(0).toString());
				Log.d("LOG", "result " + result.getProperty(1).toString());
				if(result.getProperty(0).toString().equals("0"))
				{ 
					// On code "0", property 2 holds the service record. The panel reads fixed
					// positions in it: 9 status, 13 name, 14 phone, 15 origin, 16 destination, 27
					// status code.
					SoapObject soapResul = (SoapObject) result.getProperty(2);
					Log.d("LOG", soapResul.toString());
					TextView statusServicioConductor = (TextView) VentanaMapa.this.findViewById(R.id.statusServicioConductor);
					TextView nombrePasajero = (TextView) VentanaMapa.this.findViewById(R.id.nombrePasajero);
					TextView direccionOrigen =(TextView) VentanaMapa.this.findViewById(R.id.direccionOrigen);
					TextView direccionDestino =(TextView) VentanaMapa.this.findViewById(R.id.direccionDestino);
					Button botonContactarPasajero =(Button) VentanaMapa.this.findViewById(R.id.botonContactarPasajero);
					statusServicioConductor.setText(soapResul.getProperty(9).toString());
					nombrePasajero.setText(soapResul.getProperty(13).toString());
					direccionOrigen.setText(soapResul.getProperty(15).toString());
					direccionDestino.setText(soapResul.getProperty(16).toString());
					final String Telefono_pasajero = soapResul.getProperty(14).toString();
					final String Estatuscode=soapResul.getProperty(27).toString();

					// Status 92 routes to the point in reply properties 24 and 23, and status 93
					// to the point in 26 and 25. Any other status draws no route.
					if(Estatuscode.equals("92")) {
						PintaRuta(new Double(soapResul.getProperty(24).toString()),new Double(soapResul.getProperty(23).toString()), true);
					}
					if(Estatuscode.equals("93")) {
						PintaRuta(new Double(soapResul.getProperty(26).toString()),new Double(soapResul.getProperty(25).toString()), true);
					}

					// The listeners are set again on every refresh so they hold the latest phone
					// number. They act only on ACTION_UP and return false so the button's own
					// touch handling still runs.
					botonContactarPasajero.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getActionMasked() == MotionEvent.ACTION_UP) {
								contactaPasajero(Telefono_pasajero);
							}
							return false;
						}
					});
					 
					botonCancelaServicio.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getActionMasked() == MotionEvent.ACTION_UP) {
								cancelaServicioOperador(Telefono_pasajero);
							}
							return false;
						}
					});
				} 
				else
				{
					// A non-zero reply code drops the collected route points.
					markerPoints.clear();
				} 
			}});
	}
	
	public void Timer_Consulta_servicio() 
	{
		
		// One 10 s countdown (10 × 1000 ms) with ticks ignored. Each finish starts a query and
		// schedules the next countdown only while consulta_servico is true.
		Timer_consulta = new CountDownTimer(SECONDS_TO_COUNTDOWN_T3 * SECONDS3, SECONDS3) 
		{
			@Override
			public void onTick(long millisUntilFinished) 
			{
			}
			@Override
			public void onFinish() 
			{
				Log.d("VentanaMapa","Timer para consultar servicio.........");
				// execute() returns at once, so the flag check below sees its value from before
				// this query finishes.
				Consulta_servicio();
				if(consulta_servico) {
					Timer_Consulta_servicio();
				}
			}
		}.start();
	}
	
   
   private void PopUpOperador(String dato1,String dato2,String dato3,String dato4,String dato5,String dato6,String dato7,String fotodriver)
   {
      // Sound, volume and vibration failures are caught so the dialog still appears.
      try
      {
         final MediaPlayer mpintro = MediaPlayer.create(VentanaMapa.this,R.raw.taxi);
         mpintro.start();
         AudioManager mobilemode = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
         // Music stream set to index 10 with no flags, so no volume UI is shown.
         mobilemode.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
         Vibrator v = (Vibrator) VentanaMapa.this.getSystemService(Context.VIBRATOR_SERVICE);
         v.vibrate(2000);
      }
      catch(Exception e)
      {
        Log.d("Media",e.toString());
      }	 
	 
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  // Not cancelable, so only Aceptar or Rechazar close it.
	  builder.setCancelable(false);
      LayoutInflater inflater = getLayoutInflater();
      View vista = inflater.inflate(R.layout.popup_operador,null);
      builder.setView(vista);
      final Button botonAceptar = (Button) vista.findViewById(R.id.boton_aceptar);	
      final Button botonRechazar = (Button) vista.findViewById(R.id.boton_rechazar);		  
	  TextView nombre = (TextView) vista.findViewById(R.id.nombrecliente);
      TextView telefono = (TextView) vista.findViewById(R.id.telefonocliente);
      TextView origen = (TextView) vista.findViewById(R.id.origencliente);
      TextView destino = (TextView) vista.findViewById(R.id.destinocliente);
	  nombre.setText(""+dato1);
      telefono.setText(""+dato2);
      origen.setText(""+dato3);
      destino.setText(""+dato4);
      
      // Marked as handled as soon as the dialog is shown, before the driver answers.
      Solicitud_atendida_operador = true;
      final AlertDialog helpDialog = builder.create();
      helpDialog.show();
      botonAceptar.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
	                    new AceptaServicio().execute();
	                    Solicitud_atendida_operador = true;
	                    helpDialog.dismiss();
                    }
                    return false;
                }
            }
      );
      
      botonRechazar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
                if  (event.getActionMasked() == MotionEvent.ACTION_UP) {
	              new RechazaServicio().execute();
	              Solicitud_atendida_operador = true;
	              helpDialog.dismiss();
                }
            return false;
            }
        }
      
      );
   }
   
   private void Consulta_servicio() {
	   new Consultar_Servicio_1().execute();
	   
   }
   
   private void PopUpPasajero(String dato1,String dato2,String dato3,String dato4,String dato5,String dato6,String fotodriver)
   {
	   try
	   {
		   final MediaPlayer mpintro = MediaPlayer.create(VentanaMapa.this,R.raw.notificacion);
	       mpintro.start();
	       Vibrator v = (Vibrator) VentanaMapa.this.getSystemService(Context.VIBRATOR_SERVICE);
	       v.vibrate(2000);
	   }
	   catch(Exception e)
	   {
	      Log.d("Media",e.toString());
	   }	 
	 
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  builder.setCancelable(false);
      LayoutInflater inflater = getLayoutInflater();
      View vista = inflater.inflate(R.layout.popup_pasajero,null);
      builder.setView(vista);
      final Button botonAceptar = (Button) vista.findViewById(R.id.boton_aceptar);	
      TextView tvDato1 = (TextView) vista.findViewById(R.id.dato1);
      TextView tvDato2 = (TextView) vista.findViewById(R.id.dato2);
      TextView tvDato3 = (TextView) vista.findViewById(R.id.dato3);
      TextView tvDato4 = (TextView) vista.findViewById(R.id.dato4);
      ImageView tvfoto=(ImageView) vista.findViewById(R.id.foto_operador);
      // An undecodable photo makes decodeByteArray return null and getHeight throw. The exception
      // is swallowed and the image stays empty.
      try{
    	  byte[] decodedString = Base64.decode(fotodriver, Base64.DEFAULT);
    	  Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    	  RoundedBitmapDrawable roundedBitmap = RoundedBitmapDrawableFactory.create(getResources(), decodedByte);
    	  // A radius of at least half the height gives fully rounded ends.
    	  roundedBitmap.setCornerRadius(decodedByte.getHeight());
      	
      	 tvfoto.setImageDrawable(roundedBitmap);
      	}
      	catch (Exception e)
      	{
      	 e.getMessage();
      	}

      
      // dato1 needs at least four "|"-separated fields, since indexes 0, 2 and 3 are read.
      // "A|B|C|D" shows "A", then "Unidad: C(D)". split drops trailing empty fields, so "A|B|C|"
      // yields only three.
      String [] dato = dato1.split("\\|");
	  
	  for(int i = 0 ; i < dato.length; i++) {
	        Log.d("Datos Taxi"+i , dato[i]);
      }
      
      tvDato1.setText(dato[0] + "\n" + "Unidad: "+dato[2] + "("+dato[3] + ")" + "\n");
      tvDato2.setText("Servicio :"+dato2);
      tvDato3.setText(dato3);
      tvDato4.setText(dato4);
      final AlertDialog helpDialog = builder.create();
      helpDialog.show();
      botonAceptar.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
	                    
	                    helpDialog.dismiss();
                    }
                    return false;
                }
            }
      );
   }

	public void PopUp_llegando(){	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Confirmar Arribo").setTitle("Confirmar llegada con el pasajero").setCancelable(false)
		.setPositiveButton("Confirmar", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,int id){
				// The arrival report runs in the background. The dialog closes at once.
				new Taxi_llegada_origen().execute();
				dialog.cancel();
			}
		})
		.setNegativeButton("Cancelar", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,int id){
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void PopUp_llegando_destino(){	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Confirmar llegada a destino").setTitle("\u00bfEsta seguro?").setCancelable(false)
		.setPositiveButton("Confirmar", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,int id){
				new Taxi_llegada_destino().execute();
				// Re-enabled as soon as the arrival request starts, not after it succeeds.
				inicio.setEnabled(true);
				dialog.cancel();
			}
		})
		.setNegativeButton("Cancelar", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,int id)
			{
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void llegando2(View v) {
		PopUp_llegando();
	}

	public void llegando_d(View v) {
		PopUp_llegando_destino();
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
	    if(featureId == Window.FEATURE_ACTION_BAR && menu != null){
	        // Only the support MenuBuilder has the private setOptionalIconsVisible, which makes
	        // icons show in the overflow menu. A missing method is logged. Any other reflection
	        // failure is rethrown and ends the activity.
	        if(menu.getClass().getSimpleName().equals("MenuBuilder")){
	            try{
	                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
	                m.setAccessible(true);
	                m.invoke(menu, true);
	            }
	            catch(NoSuchMethodException e){
	                Log.e("VentanaMapa", "onMenuOpened", e);
	            }
	            catch(Exception e){
	                throw new RuntimeException(e);
	            }
	        }
	    }
	    return super.onMenuOpened(featureId, menu);
	}

	public void contactaOperador(final String telefono) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View vista = inflater.inflate(R.layout.contacta_operador_layout,null);
		builder.setView(vista);
		builder.setTitle("Contactar al conductor");
		Button botonLlamar =(Button) vista.findViewById(R.id.boton_llamar);
		Button botonMensajes=(Button)vista.findViewById(R.id.boton_mensaje);
		botonLlamar.setOnTouchListener(new OnTouchListener() {	    
            @Override
            public boolean onTouch(View v, MotionEvent event) {
    			String num = "tel:"+telefono.trim();
    			// ACTION_CALL dials without a confirm step and needs the CALL_PHONE permission.
    			Intent llamar = new Intent(Intent.ACTION_CALL);
    			llamar.setData(Uri.parse(num));
    			// Returning true consumes the touch, so the button's click handling never runs.
    			startActivity(llamar);
                return true;
            }
        }
		);		
		botonMensajes.setOnTouchListener(new OnTouchListener() {	    
            @Override
            public boolean onTouch(View v, MotionEvent event) {
				String num = "sms:"+telefono.trim();
				Intent mensajes = new Intent(Intent.ACTION_VIEW);
				mensajes.setData(Uri.parse(num));
				startActivity(mensajes);
                return true;
            }
        }
		);
		builder.setPositiveButton("Cancelar", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int id)
			{
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void contactaPasajero(final String telefono) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		// Reuses the operator contact layout. Only the title differs.
		View vista = inflater.inflate(R.layout.contacta_operador_layout,null);
		builder.setView(vista);
		builder.setTitle("Contactar al pasajero");
		Button botonLlamar =(Button) vista.findViewById(R.id.boton_llamar);
		Button botonMensajes=(Button)vista.findViewById(R.id.boton_mensaje);
		botonLlamar.setOnTouchListener(new OnTouchListener() {	    
            @Override
            public boolean onTouch(View v, MotionEvent event) {
    			String num = "tel:"+telefono.trim();
    			Intent llamar = new Intent(Intent.ACTION_CALL);
    			llamar.setData(Uri.parse(num));
    			startActivity(llamar);
                return true;
            }
        }
		);		
		botonMensajes.setOnTouchListener(new OnTouchListener() {	    
            @Override
            public boolean onTouch(View v, MotionEvent event) {
				String num = "sms:"+telefono.trim();
				Intent mensajes = new Intent(Intent.ACTION_VIEW);
				mensajes.setData(Uri.parse(num));
				startActivity(mensajes);
                return true;
            }
        }
		);
		builder.setPositiveButton("Cancelar", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int id)
			{
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	

	
	
	public void cancelaServicioOperador(final String telefono) {
		// Maps spinner position to cause id, e.g. position 2 sends "3". It must keep the same
		// length and order as R.array.causa_cancelacion_operador_array, or the lookup sends the
		// wrong id or goes out of bounds.
		causaCancelacionOperadorArray = new String[7] ;	
		causaCancelacionOperadorArray[0] = "6" ;	
		causaCancelacionOperadorArray[1] = "7" ;	
		causaCancelacionOperadorArray[2] = "3" ;	
		causaCancelacionOperadorArray[3] = "1" ;	
		causaCancelacionOperadorArray[4] = "5" ;	
		causaCancelacionOperadorArray[5] = "8" ;	
		causaCancelacionOperadorArray[6] = "9" ;	
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View vista = inflater.inflate(R.layout.cancela_servicio_operador_layout,null);
		builder.setView(vista);
		builder.setTitle("Cancela servicio");
		final Spinner CausaCancelacion =(Spinner) vista.findViewById(R.id.causa_cancelacion_operador_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.causa_cancelacion_operador_array, 
			android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		CausaCancelacion.setAdapter(adapter);
		 
		builder.setPositiveButton("Confirmar cancelacion", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int id)
			{
				Id_causa_cancelacion = causaCancelacionOperadorArray[CausaCancelacion.getSelectedItemPosition()];
				new cancelaServicioOperador().execute();
				// Re-enabled as soon as the request starts, without waiting for its result.
				inicio.setEnabled(true);
				dialog.cancel();
			}
		});
		builder.setNegativeButton("Omitir", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int id)
			{
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Returns true when context or permissions is null or the list is empty. It returns false on
	 * the first permission not granted.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
	    if (context != null && permissions != null) {
	        for (String permission : permissions) {
	            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
	                return false;
	            }
	        }
	    }
	    return true;
	}
	
	@Override
	public void onConnected(Bundle bundle) {
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}
	
	@Override
	public void onConnectionSuspended(int i) {
	}
	
	
	/**
	 * Sends the cancel request with the taxi, service and chosen cause. On code 0 it hides the
	 * service panel and clears the map.
	 */
	class cancelaServicioOperador extends AsyncTask<String,Void,Boolean>{
		
		@Override
		protected Boolean doInBackground(String... params){
			try{
				accesoWS consultaServ = new accesoWS();
				consultaServ.creaRequest("cancelaServicio","Operador");
				consultaServ.request.addProperty("id_taxi",id_taxi);
				consultaServ.request.addProperty("id_servicio",Id_servicio);
				consultaServ.request.addProperty("id_causa_cancelacion",Id_causa_cancelacion);
				SoapObject result = consultaServ.ejecutaRequest();
				// Set before the reply is read, so a null reply or an unparsable code leaves a
				// non-zero value. onPostExecute then shows the error toast instead of the success
				// path.
				resultC = 3;
				Log.d("LOG", "cancelaServicio id_taxi " +id_taxi);
				Log.d("LOG", "cancelaServicio id_servicio " +Id_servicio);
				Log.d("LOG", "cancelaServicio id_causa_cancelacion " +Id_causa_cancelacion);
				resultCode = result.getProperty(0).toString();
				resultC = Integer.parseInt(resultCode);
				Log.d("LOG", "cancelaServicio result " + result.getProperty(1).toString());
				resultado = result.getProperty(1).toString();
				if(resultC == 0) {
					Log.d("VentanaMapa", "Esconde el panelServicioConductor");
					// doInBackground runs off the UI thread, so the panel and map changes are
					// posted to it.
					runOnUiThread(new Runnable() {
					    public void run() {
							panelServicioConductor.setVisibility(View.GONE);
							mapa.clear();
							// mapa.clear() removes every marker, so the reference is dropped with
							// it.
							markerOperador = null;
					    }
					});
					Log.d("VentanaMapa", "Esconde el panelServicioConductor");
					
				}
			}
			catch(Exception E){
				Log.d("LOG", "Error: "+E.toString());
				E.printStackTrace();
			}
			// Always true, even after an exception, so onPostExecute decides only by resultC.
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean parametros){
			if(parametros){
				// These are cleared on both success and failure. The cancel cause is cleared only
				// on success.
				cadena6 = "";
				cadena7 = "";
				if(resultC == 0){
					Toast.makeText(getBaseContext(),"  "+resultado+" ",Toast.LENGTH_SHORT).show();
					llegada3.setVisibility(View.INVISIBLE);
					llegadaDD3.setVisibility(View.INVISIBLE);
					Mensaje1.setText(" ");
					Mensaje1.setVisibility(View.INVISIBLE);
					Toast.makeText(getBaseContext(),"Servicio cancelado exitosamente",Toast.LENGTH_SHORT).show();
					PopUpFinalizarConductor(Id_servicio);	
					Id_causa_cancelacion ="";
				}
				else{
					Toast.makeText(getBaseContext()," ** "+resultado+" **",Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
}
