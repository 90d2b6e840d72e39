package com.raldera.conexiomconductor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.text.DecimalFormat;
import java.util.ArrayList;
import org.ksoap2.serialization.SoapObject;

@SuppressLint("NewApi") public class VentanaMapa extends AppCompatActivity implements GoogleMap.OnMapClickListener,GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback{
	
	Integer     valoracion;
	
	private CountDownTimer timer_for_R1;
	TextView Mensaje1;
	CountDownTimer Timer_m;
	private GoogleMap mapa;
	String id_taxi;
	int rutaPintada=0;
	Marker markerOperador=null;
	String tarifa_convencional="";
	String tarifa_ejecutivo="";
	String Tiempo="";
	String Distancia="";
	String IdTarjetas="";
	String tarifa_convencional_tarjeta="";
	String tarifa_ejecutivo_tarjeta="";
	String texto_promocion="";
	boolean ping_taxi = false;
	ArrayList<LatLng> markerPoints;
	String ID ="";
	String resultCode ="";
	String Id_servicio ="";
	String resultado ="";
	int resultC =1;
	String Latitud ;
	String Longitud;
	String Latitud2;
	String Longitud2;
	int tiempo1,distancia1;
	String cadena6="";
	String cadena7="";
	String Costo="";
	String statusServicio="";
	private int SECONDS = 1000; //milliseconds
	private int SECONDS_TO_COUNTDOWN_T1 = 10; 
	private int SECONDS2 = 1000; //milliseconds
	private int SECONDS_TO_COUNTDOWN_T2 = 10;

	/**
	 * The details come from Id_servicio through ConsultaServicioConductor, while the rating is
	 * saved against idServicioFinalizado, so the two ids must refer to the same service.
	 */
	public void PopUpFinalizarConductor(final String idServicioFinalizado){
		final String[] DatosServicio = ConsultaServicioConductor();
		// Sin respuesta del servicio no hay datos que mostrar
		if(DatosServicio==null){
			return;
		}
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Servicio finalizado");
        
        LayoutInflater inflater = getLayoutInflater();
        
        View vista=inflater.inflate(R.layout.finaliza_servicio_conductor_layout,null);
       
        alert.setView(vista);
        TextView view_distancia_real      =(TextView)vista.findViewById(R.id.distancia_real);        
        TextView view_tiempo_real         =(TextView)vista.findViewById(R.id.tiempo_real) ;
        TextView view_costo_real          =(TextView)vista.findViewById(R.id.costo_real) ;
        TextView view_terminacion_tarjeta =(TextView)vista.findViewById(R.id.terminacion_tarjeta) ;
        TextView view_fecha_pago          =(TextView)vista.findViewById(R.id.fecha_pago) ;
        TextView view_resultado_pago      =(TextView)vista.findViewById(R.id.resultado_pago) ;
		final ImageView ImageEstrella1 = (ImageView)vista.findViewById(R.id.estrella1);
		final ImageView ImageEstrella2 = (ImageView)vista.findViewById(R.id.estrella2);
		final ImageView ImageEstrella3 = (ImageView)vista.findViewById(R.id.estrella3);
		final ImageView ImageEstrella4 = (ImageView)vista.findViewById(R.id.estrella4);
		final ImageView ImageEstrella5 = (ImageView)vista.findViewById(R.id.estrella5);
		final EditText Comentario = (EditText)vista.findViewById(R.id.comentario);
		final Spinner QueFueMal = (Spinner)vista.findViewById(R.id.que_fue_mal);
		final LinearLayout LLQueFueMal = (LinearLayout)vista.findViewById(R.id.LayoutQueFueMal);
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.que_fue_mal_array, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		QueFueMal.setAdapter(adapter);
		// Default rating when no star is touched, which sends an empty que_fue_mal.
		valoracion = 5;
		// Touch listeners return false and run for every touch action (down, move, up), so the
		// same rating is simply reassigned several times. Ratings 1-4 show the "what went wrong"
		// spinner. Rating 5 hides it.
		ImageEstrella1.setOnTouchListener(new View.OnTouchListener(){
			@Override	public boolean onTouch(View v, MotionEvent event) {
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
		ImageEstrella2.setOnTouchListener(new View.OnTouchListener(){
			@Override	public boolean onTouch(View v, MotionEvent event) 	{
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

		ImageEstrella3.setOnTouchListener(new View.OnTouchListener(){
			@Override	public boolean onTouch(View v, MotionEvent event)   	{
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
		ImageEstrella4.setOnTouchListener(new View.OnTouchListener(){
			@Override	public boolean onTouch(View v, MotionEvent event)     	{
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
		ImageEstrella5.setOnTouchListener(new View.OnTouchListener(){

			@Override	public boolean onTouch(View v, MotionEvent event) 	{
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
        view_tiempo_real.setText(DatosServicio[3]);
        view_distancia_real.setText(DatosServicio[2]);
        view_costo_real.setText(DatosServicio[4]);
        view_terminacion_tarjeta.setText(DatosServicio[5]);
        view_fecha_pago.setText(DatosServicio[6]);
        Log.d("VentanaMapa", "consultaServicioFinalizado :"+DatosServicio[7]);
        // Only a payment text containing "exitosamente" is shown as is. Any other text shows a
        // fixed card-rejected message.
        if(DatosServicio[7].indexOf("exitosamente") > -1){
            view_resultado_pago.setText(DatosServicio[7]);
        }
        else{
        	view_resultado_pago.setText("Tarjeta rechazada, intente otro medio de pago");
		}
     		
        
        alert.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            	getSharedPreferences(getResources().getString(R.string.app_shared_reg), 0);
				accesoWS consultaServicio = new accesoWS();
				consultaServicio.creaRequest("guardaValoracionServicio","Operador");  
				//total de parametros a enviar 
				//id_taxi,id_servicio,valoracion,comentarios,que_fue_mal 

				consultaServicio.request.addProperty("id_taxi",id_taxi);
				consultaServicio.request.addProperty("id_servicio",idServicioFinalizado);      
				consultaServicio.request.addProperty("valoracion",valoracion);
				consultaServicio.request.addProperty("comentarios",Comentario.getText().toString());
				// Integer.equals with the boxed 5 compares values. Only rating 5 sends an empty
				// que_fue_mal. Every other rating sends the spinner's selected text.
				if(valoracion.equals(5))
					consultaServicio.request.addProperty("que_fue_mal","");
				else
					consultaServicio.request.addProperty("que_fue_mal",QueFueMal.getSelectedItem().toString());
				SoapObject resultado_servicio = consultaServicio.ejecutaRequest();
				
				if(resultado_servicio==null){
					Toast.makeText(getBaseContext(), "Problemas con la conexion a internet, intente de nuevo", Toast.LENGTH_LONG).show();
					return;
				}
				// Reply property 0 equal to "0" means the rating was stored.
				if(resultado_servicio.getProperty(0).toString().equals("0"))
				{  
					Toast.makeText(getBaseContext(), "Calificacion almacenada, gracias", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(getBaseContext(), "Error al almacnenar la calificacion", Toast.LENGTH_SHORT).show();

				}
            	 }
            });
     		
        alert.setNegativeButton("Omitir", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		dialog.cancel();
            	}
            });
     		
        AlertDialog taxiAgendado = alert.create();
        taxiAgendado.show();
	}

	public void Ventana_Status_operador(View v){
		 Log.d("VentanaMapa", "timer____");
			
	    // Polling loop. The timer runs SECONDS_TO_COUNTDOWN_T1 * SECONDS = 10 * 1000 = 10000 ms,
	    // and onTick does no work. Each onFinish refreshes the operator position, repaints the
	    // route, then starts a new timer while ping_taxi is true.
	    timer_for_R1 = new CountDownTimer(SECONDS_TO_COUNTDOWN_T1 * SECONDS , SECONDS) {

	        public void onTick(long millisUntilFinished) {
				long segundos = millisUntilFinished / 1000L;
	        }

	        public void onFinish() {
			
				Mi_pocision_operador(null);
				try{
				    Log.d("Log", "Mi_pocision_operador. Ruta Pintada: "+rutaPintada+" Origen: "+cadena6+" Destino: "+cadena7);
					// cadena6 and cadena7 must hold numeric text. If either is empty or not a
					// number, parseDouble throws, only "sin datos de ruta" is logged, and the loop
					// still continues.
					PintaRuta(Double.parseDouble(cadena6),Double.parseDouble(cadena7),false);
					Log.d("Log", "Pinta ruta.");
				}
				catch(Exception e){Log.d("Log", "sin datos de ruta");
				}
				// ping_taxi is read only when a cycle finishes, so clearing it stops polling after
				// the current 10 s wait, not at once.
				if(ping_taxi)
				Ventana_Status_operador(null);
				
	        }
	     }.start();
		
	}
	public void Borrar_mensaje(){
		
	    // Each call starts a fresh 10 s timer and replaces Timer_m without cancelling the earlier
	    // one, so the earliest pending timer decides when Mensaje1 is hidden.
	    Timer_m = new CountDownTimer(SECONDS_TO_COUNTDOWN_T2 * SECONDS2 , SECONDS2) {

	        public void onTick(long millisUntilFinished) {
				long segundos = millisUntilFinished / 1000L;
	        }
	        
	        public void onFinish() {
					Mensaje1.setText(" ");
					Mensaje1.setVisibility(View.INVISIBLE);
	     }
	        
	    }.start();
			
		
	}	    

	public String[] CotizaServicio(){
		// Returned unchanged, with status "1", when an exception occurs before the reply is read.
		String DatosServicio [] = new String[5];
		DatosServicio[0] = "1";
		try{		
			accesoWS consultaServicio = new accesoWS();
			consultaServicio.creaRequest("cotizaServicio","Pasajero");   			
			consultaServicio.request.addProperty("id_pasajero",ID);      
			consultaServicio.request.addProperty("lat_ori",Latitud);
			consultaServicio.request.addProperty("lon_ori",Longitud);
			consultaServicio.request.addProperty("lat_dst",Latitud2);
			consultaServicio.request.addProperty("lon_dst",Longitud2);
			consultaServicio.request.addProperty("tiempo","1"); 
			consultaServicio.request.addProperty("distancia","1");			      
			SoapObject resultado_servicio =consultaServicio.ejecutaRequest();
							
			Log.d("solicitaCotizacion", "doInBackground:" +resultado_servicio.toString());
			if(resultado_servicio==null){
				Toast.makeText(getBaseContext(), "Problemas con la conexion a internet, intente de nuevo", Toast.LENGTH_LONG).show();
				return null;
			}
			// On a "0" reply the array grows to 13 entries: 0 status, 1 time, 2 distance, 3-4
			// fares, 5 card ids, 6-7 card fares, 8 promotion text, 9-12 amounts from reply
			// properties 10-13. If a parse throws before index 0 is set, index 0 is returned as
			// null.
			DatosServicio = new String[13];
			if(resultado_servicio.getProperty(0).toString().equals("0"))
			{
				Log.d("LOG", "result " +resultado_servicio.getProperty(1).toString() );
				Log.d("LOG", "-------Cotiza Servicio-------" );
				resultado = resultado_servicio.getProperty(1).toString();
				tarifa_convencional         = (resultado_servicio.getProperty(2).toString());
				tarifa_ejecutivo            = (resultado_servicio.getProperty(3).toString());              
				tarifa_convencional_tarjeta = (resultado_servicio.getProperty(7).toString());
				tarifa_ejecutivo_tarjeta    = (resultado_servicio.getProperty(8).toString()); 
				texto_promocion             = (resultado_servicio.getProperty(9).toString());              
				Tiempo                      = (resultado_servicio.getProperty(4).toString());
				Distancia                   = (resultado_servicio.getProperty(5).toString());
				IdTarjetas                  = (resultado_servicio.getProperty(6).toString());
				tiempo1  = Integer.parseInt(Tiempo);
				distancia1 = Integer.parseInt(Distancia);
				Log.d("VentanaMapa", "......Costo....." + Costo);
				Log.d("VentanaMapa", "Encontrado...........");
				Distancia = Distance(distancia1);
				Tiempo= Calcular_tiempo(tiempo1);
				// The pattern drops trailing zeros and uses locale grouping, e.g. 1234.5 gives
				// "$1,234.5" and 80.0 gives "$80" in an English locale.
				DecimalFormat formato = new DecimalFormat("###,###.##");
				DatosServicio[0] = "0";
				DatosServicio[1] = Tiempo;        	
				DatosServicio[2] = Distancia;
				DatosServicio[3] = "$"+formato.format(Double.parseDouble(tarifa_convencional));
				DatosServicio[4] = "$"+formato.format(Double.parseDouble(tarifa_ejecutivo));
				DatosServicio[5] = IdTarjetas;
				DatosServicio[6] = "$"+formato.format(Double.parseDouble(tarifa_convencional_tarjeta));
				DatosServicio[7] = "$"+formato.format(Double.parseDouble(tarifa_ejecutivo_tarjeta));
				DatosServicio[8] = texto_promocion;
				DatosServicio[9] = "$"+formato.format(Double.parseDouble(resultado_servicio.getProperty(10).toString()));
				DatosServicio[10] = "$"+formato.format(Double.parseDouble(resultado_servicio.getProperty(11).toString()));
				DatosServicio[11] = "$"+formato.format(Double.parseDouble(resultado_servicio.getProperty(12).toString()));
				DatosServicio[12] = "$"+formato.format(Double.parseDouble(resultado_servicio.getProperty(13).toString()));
				Borrar_mensaje();
			}
			// resultC is not set in this method. It keeps the value left by the last
			// ConsultaServicio or ConsultaServicioConductor call, starting at 1, so a successful
			// quote is still marked "1" when that value is 1.
			if(resultC==1){
				DatosServicio[0] = "1";
				Toast.makeText(getBaseContext(), resultado, Toast.LENGTH_SHORT).show();
				Borrar_mensaje();
		    }
	    	}
	     	catch(Exception e){
	        Log.d("LOG", "Error: " +e.toString() );
	        e.printStackTrace();
	    }   	
		return DatosServicio;
	}
	
	
	public String[] ConsultaServicio(){
		accesoWS consultaServicio = new accesoWS();
		consultaServicio.creaRequest("consultaServicio","Pasajero");   			
		consultaServicio.request.addProperty("id_pasajero",ID);      
		consultaServicio.request.addProperty("id_servicio",Id_servicio);
		SoapObject r = consultaServicio.ejecutaRequest();

		if(r==null){
			Toast.makeText(getBaseContext(), "Problemas con la conexion a internet, intente de nuevo", Toast.LENGTH_LONG).show();
			return null;
		}
		String DatosServicio [] = new String[10];
		// resultC is preset to 3 so that a failed read of the result code is distinguishable from
		// 0 (success) and 1.
		resultC =3;
		try{			     	     	          
			Log.d("LOG", "resultCode " +r.getProperty(0).toString() );	      
			resultCode = r.getProperty(0).toString();
			resultC = Integer.parseInt(resultCode);
			Log.d("LOG", "result " +r.getProperty(1).toString() );
			DatosServicio[0] = r.getProperty(0).toString();
			DatosServicio[1] = r.getProperty(1).toString();
			// Only result 0 carries the service record in property 2. Array slots map to record
			// properties: 2 to 11, 3 to 12, 4 to 13, 5 to 14, 6 to 15, 7 to 16, 8 to 10, 9 to 0.
			if(resultC==0)
			{
				SoapObject dataService1 = (SoapObject) r.getProperty(2);        	   	
				Log.d("consultaServicio ", " Registros "+ dataService1.getPropertyCount());
				Log.d("consultaServicio", r.getProperty(2).toString());				
				DatosServicio[2] = dataService1.getProperty(11).toString();				
				DatosServicio[3] = dataService1.getProperty(12).toString();				
				DatosServicio[4] = dataService1.getProperty(13).toString();
				DatosServicio[5] = dataService1.getProperty(14).toString();
				DatosServicio[6] = dataService1.getProperty(15).toString();
				DatosServicio[7] = dataService1.getProperty(16).toString();
				DatosServicio[8] = dataService1.getProperty(10).toString();
				DatosServicio[9] = dataService1.getProperty(0).toString();

				Borrar_mensaje();
			}
						    
	  }
		catch(Exception e){
	  	   Log.d("LOG", "Error: " +e.toString() );
	  	   e.printStackTrace();
			// On any exception slots 5-9 are blanked, but slots 2-4 keep whatever was set or stay
			// null.
			DatosServicio[5] = "";
			DatosServicio[6] = "";
			DatosServicio[7] = "";
			DatosServicio[8] = "";
			DatosServicio[9] = "";
	  }

		return DatosServicio;   	  
	}

	public String[] ConsultaServicioConductor(){
		accesoWS consultaServicio = new accesoWS();
		consultaServicio.creaRequest("consultaServicioFinalizado","Operador");
		consultaServicio.request.addProperty("id_taxi",id_taxi);
		consultaServicio.request.addProperty("id_servicio",Id_servicio);
		SoapObject r = consultaServicio.ejecutaRequest();

		if(r==null){
			Toast.makeText(getBaseContext(), "Problemas con la conexion a internet, intente de nuevo", Toast.LENGTH_LONG).show();
			return null;
		}
		String DatosServicio [] = new String[10];
		resultC =3;
		try{
			Log.d("LOG", "resultCode " +r.getProperty(0).toString() );
			resultCode = r.getProperty(0).toString();
			resultC = Integer.parseInt(resultCode);
			Log.d("LOG", "result " +r.getProperty(1).toString() );
			DatosServicio[0] = r.getProperty(0).toString();
			DatosServicio[1] = r.getProperty(1).toString();
			if(resultC==0)
			{
				SoapObject dataService1 = (SoapObject) r.getProperty(2);
				Log.d("consultaServicio ", " Registros"+ dataService1.getPropertyCount());
				Log.d("consultaServicio", r.getProperty(2).toString());
				DatosServicio[2] = dataService1.getProperty(11).toString();
				DatosServicio[3] = dataService1.getProperty(12).toString();
				DatosServicio[4] = dataService1.getProperty(13).toString();
				DatosServicio[5] = dataService1.getProperty(14).toString();
				DatosServicio[6] = dataService1.getProperty(15).toString();
				DatosServicio[7] = dataService1.getProperty(16).toString();
				DatosServicio[8] = dataService1.getProperty(10).toString();
				DatosServicio[9] = dataService1.getProperty(0).toString();

				Borrar_mensaje();
			}

		}
		catch(Exception e){
			// Unlike ConsultaServicio, slots left unset here stay null after an exception.
			Log.d("LOG", "Error: " +e.toString() );
			e.printStackTrace();
		}

		return DatosServicio;
	}

	public void actualizaPanelServicio(){
		TextView statusServicio = (TextView) findViewById(R.id.statusServicio);
		TextView nombreOperador = (TextView) findViewById(R.id.nombreOperador);
		TextView modeloColorTaxi = (TextView) findViewById(R.id.modeloColorTaxi);
		TextView placasTaxi = (TextView) findViewById(R.id.placasTaxi);
		ImageView fotoConductorServicio = (ImageView) findViewById(R.id.fotoConductorServicio);
		Button botonContactarOperador = (Button) findViewById(R.id.botonContactarOperador);

		accesoWS consultaServicio = new accesoWS();
		consultaServicio.creaRequest("consultaServicio","Pasajero");
		consultaServicio.request.addProperty("id_pasajero",ID);
		consultaServicio.request.addProperty("id_servicio",Id_servicio);
		SoapObject r = consultaServicio.ejecutaRequest();
		if(r==null){
			Toast.makeText(getBaseContext(), "Problemas con la conexion a internet, intente de nuevo", Toast.LENGTH_LONG).show();
			return;
		}
		Log.d("LOG", "resultCode " +r.getProperty(0).toString() );
		Log.d("LOG", "result " +r.getProperty(1).toString() );
		if(r.getProperty(0).toString().equals("0"))
		{
			SoapObject registro_servicio = (SoapObject) r.getProperty(2);
			// Record property 9 holds the status text shown in the panel.
			statusServicio.setText(registro_servicio.getProperty(9).toString());
			String[] DatosServicio = null;
			// Operator data is one "|" separated string: 0 name, 1 phone, 2 plates, 3 model and
			// color, 4 longitude, 5 latitude. Longitude comes before latitude.
			try { DatosServicio = registro_servicio.getProperty(0).toString().split("\\|"); }
			catch (Exception e) {}
			if(DatosServicio==null || DatosServicio.equals("") || DatosServicio.length<=4){
				nombreOperador.setText("--------");
				placasTaxi.setText("----");
				modeloColorTaxi.setText("---");
				fotoConductorServicio.setImageResource(R.drawable.driver_256);
			}
			else{
				nombreOperador.setText(DatosServicio[0]);
				placasTaxi.setText(DatosServicio[2]);
				modeloColorTaxi.setText(DatosServicio[3]);

				final String telefono = DatosServicio[1];
				final String longitudOperador = DatosServicio[4];
				final String latitudOperador = DatosServicio[5];
				try{
					final LatLng ORG = new LatLng(Double.parseDouble(latitudOperador),Double.parseDouble(longitudOperador));
					MarkerOptions OP = new MarkerOptions();
					OP.position(ORG);
					OP.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("marker2",100,70)));

					OP.title("Taxi en ruta a origen");

					// The first known position creates the marker and records the point in
					// markerPoints. Later updates reuse the same marker.
					if(markerOperador==null){
						markerOperador = mapa.addMarker(OP);
						markerPoints.add(ORG);
					}else{
						// Desplaza el marcador existente hacia la nueva posicion con una animacion lineal
						final Handler handler = new Handler();
						final long start = SystemClock.uptimeMillis();
						Projection proj = mapa.getProjection();
						// The round trip through screen coordinates snaps the animation start to
						// the nearest screen pixel of the marker's current position.
						Point startPoint = proj.toScreenLocation(markerOperador.getPosition());
						final LatLng startLatLng = proj.fromScreenLocation(startPoint);
						final long duration = 500;

						final Interpolator interpolator = new LinearInterpolator();

						handler.post(new Runnable() {
							@Override
							public void run() {
								long elapsed = SystemClock.uptimeMillis()-start;
								// Linear blend from start to ORG over 500 ms. A frame is posted
								// every 26 ms, about 20 frames, until t reaches 1.
								float t = interpolator.getInterpolation((float)elapsed/duration);
								double lng = t*ORG.longitude + (1-t)*startLatLng.longitude;
								double lat = t*ORG.latitude + (1-t)*startLatLng.latitude;
								markerOperador.setPosition(new LatLng(lat, lng));

								if(t < 1.0){
									handler.postDelayed(this, 26);
								}
							}
						});
					}
					Log.d("VentanaMapa", "Pintamos el icono de la posicion del taxi");
				}
				catch(Exception e){
					Log.d("VentanaMapa", "Error al obtener la ubicacion del taxi");
					Log.d("VentanaMapa", e.toString());
				}
				botonContactarOperador.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getActionMasked();
						// Action 1 is MotionEvent.ACTION_UP, so the call is placed when the finger
						// lifts, not on every move.
						if(action==1){
							contactaOperador(telefono);
						}
						return false;
					}
				});
				try{
					// Record property 10 holds the photo as Base64. Any decode failure leaves the
					// image already shown.
					byte[] decodedString = Base64.decode(registro_servicio.getProperty(10).toString(), Base64.DEFAULT);
					Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
					RoundedBitmapDrawable roundedImg = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
					// A radius equal to the full height is more than half of any side, so a square
					// photo is drawn as a circle.
					roundedImg.setCornerRadius( bitmap.getHeight());
					fotoConductorServicio.setImageDrawable(roundedImg);
				}catch(Exception e){ e.getMessage(); }
			}
		}
	}
}
