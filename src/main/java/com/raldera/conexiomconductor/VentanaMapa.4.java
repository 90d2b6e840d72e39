package com.raldera.conexiomconductor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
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
import org.ksoap2.serialization.SoapObject;

/**
 * Map activity for the passenger. It handles map clicks, Google API client connection callbacks
 * and map readiness, and shows the end-of-service rating dialogs. NewApi lint warnings are
 * suppressed for the whole class.
 */
@SuppressLint("NewApi")
public class VentanaMapa extends AppCompatActivity
implements GoogleMap.OnMapClickListener,GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback{
	
	private GoogleMap mapa;
	
	 /**
	  * Sent as id_servicio when the rating is saved. It stays empty until something assigns the
	  * current service.
	  */
	 String Id_servicio="";
	 
	 /**
	  * Star rating from 1 to 5, set by the star touch listeners. It stays null until a star is
	  * touched.
	  */
	 Integer valoracion;
	
	 	/**
	 	 * Point-selection mode. "O" goes with the "Fijar lugar de origen" prompt, and the empty
	 	 * string means no point is being fixed.
	 	 */
	 	String fijaOrigenDestino="";
	
	
	 	TextView direccionOrigen;
	 	TextView direccionDestino;
	 	Button fijarPuntoTexto;
	 	ImageView centroMapa;
	 	
	 	
	 	
	 	/**
	 	 * Shows the finished-service dialog with the trip figures and the star rating form, then
	 	 * resets the map screen for a new origin and destination.
	 	 */
	 	public void PopUp_finalizar() {
	 		
			 // ConsultaServicio must return at least 9 entries. Indexes 2 to 7 are read outside
			 // the try block, so a shorter array throws there. Only index 8, the photo, is
			 // guarded.
			 String[] datos= ConsultaServicio();			
			 
			
	 		
	 		AlertDialog.Builder builder = new AlertDialog.Builder(VentanaMapa.this);
	 		builder.setTitle("Servicio finalizado");
	 		
	         // Get the layout inflater
	         LayoutInflater inflater = VentanaMapa.this.getLayoutInflater();
	         View view=inflater.inflate(R.layout.finaliza_servicio_pasajero_layout, null);
	         builder.setView(view);
	         
	         final TextView distancia=(TextView)view.findViewById(R.id.distancia_real);
	         final TextView tiempo=(TextView)view.findViewById(R.id.tiempo_real);
	         final TextView costo=(TextView)view.findViewById(R.id.costo_real);
	         final TextView terminacion=(TextView)view.findViewById(R.id.terminacion_tarjeta);
	         final TextView fecha=(TextView)view.findViewById(R.id.fecha_pago);
	         final TextView resultado=(TextView)view.findViewById(R.id.resultado_pago);
	         final ImageView ImageEstrella1=(ImageView)view.findViewById(R.id.estrella1);
	         final ImageView ImageEstrella2=(ImageView)view.findViewById(R.id.estrella2);
	         final ImageView ImageEstrella3=(ImageView)view.findViewById(R.id.estrella3);
	         final ImageView ImageEstrella4=(ImageView)view.findViewById(R.id.estrella4);
	         final ImageView ImageEstrella5=(ImageView)view.findViewById(R.id.estrella5);
	         final EditText Comentario=(EditText)view.findViewById(R.id.comentario);
	         final Spinner QueFueMal=(Spinner)view.findViewById(R.id.que_fue_mal);
	         final LinearLayout LLQueFueMal=(LinearLayout)view.findViewById(R.id.LayoutQueFueMal);
	         final ImageView fotoConductor=(ImageView)view.findViewById(R.id.foto_conductor_finalizado);
	         
	         
	         ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(VentanaMapa.this,R.array.que_fue_mal_array, android.R.layout.simple_spinner_item);
	         adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	       // Apply the adapter to the spinner
	         QueFueMal.setAdapter(adapter);
	         
	         
	         // Touching star n lights stars 1 to n and dims the rest, so the row always shows
	         // exactly the chosen rating. The listener fires on every touch event (down, move,
	         // up), and the last one wins.
	         ImageEstrella1.setOnTouchListener(new OnTouchListener() 
			    {
			     public boolean onTouch(View v, MotionEvent event) 
			     {                    
			    	 ImageEstrella1.setImageResource(R.drawable.estrella_on);
		             ImageEstrella2.setImageResource(R.drawable.estrella_off);
		             ImageEstrella3.setImageResource(R.drawable.estrella_off);
		             ImageEstrella4.setImageResource(R.drawable.estrella_off);
		             ImageEstrella5.setImageResource(R.drawable.estrella_off);
		             
		             // Any rating below 5 reveals the "what went wrong" picker.
		             LLQueFueMal.setVisibility(View.VISIBLE);
		             
		             valoracion=1;		             
		             
			      // Returning false leaves the event unconsumed, so the view's own click or press
			      // handling still runs.
			      return false;
			     }
			    });
	         
	         ImageEstrella2.setOnTouchListener(new OnTouchListener() 
			    {
			     public boolean onTouch(View v, MotionEvent event) 
			     {                    
			    	 ImageEstrella1.setImageResource(R.drawable.estrella_on);
		             ImageEstrella2.setImageResource(R.drawable.estrella_on);
		             ImageEstrella3.setImageResource(R.drawable.estrella_off);
		             ImageEstrella4.setImageResource(R.drawable.estrella_off);
		             ImageEstrella5.setImageResource(R.drawable.estrella_off);
		             
		             LLQueFueMal.setVisibility(View.VISIBLE);
		             valoracion=2;
		             
			      return false;
			     }
			    });
	         
	         ImageEstrella3.setOnTouchListener(new OnTouchListener() 
			    {
			     public boolean onTouch(View v, MotionEvent event) 
			     {                    
			    	 ImageEstrella1.setImageResource(R.drawable.estrella_on);
		             ImageEstrella2.setImageResource(R.drawable.estrella_on);
		             ImageEstrella3.setImageResource(R.drawable.estrella_on);
		             ImageEstrella4.setImageResource(R.drawable.estrella_off);
		             ImageEstrella5.setImageResource(R.drawable.estrella_off);
		             
		             LLQueFueMal.setVisibility(View.VISIBLE);
		             valoracion=3;
		             
			      return false;
			     }
			    });
	         
	         ImageEstrella4.setOnTouchListener(new OnTouchListener() 
			    {
			     public boolean onTouch(View v, MotionEvent event) 
			     {                    
			    	 ImageEstrella1.setImageResource(R.drawable.estrella_on);
		             ImageEstrella2.setImageResource(R.drawable.estrella_on);
		             ImageEstrella3.setImageResource(R.drawable.estrella_on);
		             ImageEstrella4.setImageResource(R.drawable.estrella_on);
		             ImageEstrella5.setImageResource(R.drawable.estrella_off);
		             
		             LLQueFueMal.setVisibility(View.VISIBLE);
		             
		             valoracion=4;
		             
			      return false;
			     }
			    });
	         
	         ImageEstrella5.setOnTouchListener(new OnTouchListener() 
			    {
			     public boolean onTouch(View v, MotionEvent event) 
			     {                    
			    	 ImageEstrella1.setImageResource(R.drawable.estrella_on);
		             ImageEstrella2.setImageResource(R.drawable.estrella_on);
		             ImageEstrella3.setImageResource(R.drawable.estrella_on);
		             ImageEstrella4.setImageResource(R.drawable.estrella_on);
		             ImageEstrella5.setImageResource(R.drawable.estrella_on);
		             
		             // A full rating hides the picker, but its current selection is still sent
		             // with the rating.
		             LLQueFueMal.setVisibility(View.GONE);
		             
		             valoracion=5;
		             
			      return false;
			     }
			    });
	         
	         
	         
	         try{
	        	 // datos[8] is the driver photo as Base64 text. Flag 0 is Base64.DEFAULT.
	        	 byte[] decodedByte = Base64.decode(datos[8], 0);
	        	 // decodeByteArray returns null for bytes that are not an image. The getHeight
	        	 // call below then throws, and the catch leaves the layout's default photo.
	        	 Bitmap bitmap =	 BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	        	 
	        	 RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
	        	 // The radius equals the full height, which is at least half of it, so the corners
	        	 // round completely. For example, a 200x200 photo with radius 200 draws as a
	        	 // circle, and a 300x200 one draws as a pill shape.
	        	 roundedBitmapDrawable.setCornerRadius(bitmap.getHeight());
	        	        	 
	             fotoConductor.setImageDrawable(roundedBitmapDrawable);
	        	 	        	 
	         }catch(Exception e1){e1.getMessage();}
	         
	         
	         
	         
	         
	         // Index order from ConsultaServicio: 2 distance, 3 time, 4 cost, 5 card ending, 6
	         // payment date, 7 payment result.
	         tiempo.setText(datos[3]);
	         distancia.setText(datos[2]);
	         costo.setText(datos[4]);
	         terminacion.setText(datos[5]);
	         fecha.setText(datos[6]);
	         resultado.setText(datos[7]);
	         
	         
	         
	         
	         // Add action buttons
	                builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
	                   @Override
	                   public void onClick(DialogInterface dialog, int id) {
	                	   
	                	   // Mode 0 is MODE_PRIVATE. If "ID_own" was never stored, the passenger
	                	   // id goes out as an empty string.
	                	   SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.app_shared_reg), 0);
	       				String IdPasajero=pref.getString("ID_own","");
	                	   
	                	   accesoWS aws=new accesoWS();
	                	   // The rating goes to the "guardaValoracionServicio" operation in the
	                	   // "Pasajero" service through accesoWS. The property names below are the
	                	   // server's parameter names.
	                	   aws.creaRequest("guardaValoracionServicio","Pasajero");
	                	   aws.request.addProperty("id_pasajero", IdPasajero);
	                	   aws.request.addProperty("id_servicio", Id_servicio);
	                	   aws.request.addProperty("valoracion", valoracion);
	                	   aws.request.addProperty("comentarios", Comentario.getText().toString());
	                	   // getSelectedItem returns the first array entry unless the user changed
	                	   // it, even when the picker is hidden.
	                	   aws.request.addProperty("que_fue_mal", QueFueMal.getSelectedItem().toString());
	                	
	                	   // A null reply is treated as a connection failure. Otherwise property 0
	                	   // holds the server's status code.
	                	   SoapObject res=aws.ejecutaRequest();
	                	   
	                	   
		                	   if(res!=null) {
		                		   
		                        	// Status "0" means the rating was stored. Any other value is
		                        	// reported as a storage error.
		                        	if(res.getProperty(0).toString().equals("0") ) {
		                        		
		                        		
		                        		Toast toast=Toast.makeText(getBaseContext(), "Calificacion almacenada, gracias",Toast.LENGTH_SHORT);
		                    			toast.show();
		                    			
		                    							                        		
		                        	}else{
		                        		
		                        		
		                        		Toast toast=Toast.makeText(getBaseContext(), "Error al almacnenar la calificacion",Toast.LENGTH_SHORT);
		                    			toast.show();
		                    			
		                        	}
		                	   }else{
		                			Toast toast=Toast.makeText(getBaseContext(), "Problemas con la conexion a internet, intente de nuevo",Toast.LENGTH_LONG);
		                  			toast.show();
		                		}
	                   }
	               })
	                       .setNegativeButton("Omitir", new DialogInterface.OnClickListener() {
	                           // "Omitir" closes the dialog without sending anything, so the
	                           // service keeps no rating from this screen.
	                           public void onClick(DialogInterface dialog, int id) {
	                              // User cancelled the dialog
	                        	   dialog.cancel();
	                           }
	                       });
	         
	         // show() does not block. Everything below runs at once, before the user rates, so the
	         // map reset does not depend on the dialog result.
	         AlertDialog dialog = builder.create();
	         dialog.show();
	         
	         
	         
	         fijaOrigenDestino="O";
	         // The map is set up to pick the next trip's origin: the prompt button and the centre
	         // marker are shown.
	         fijarPuntoTexto.setText("Fijar lugar de origen");
	         fijarPuntoTexto.setVisibility(View.VISIBLE);
	         centroMapa.setVisibility(View.VISIBLE);
	         
	         fijaOrigenDestino="";
				// The address labels go back to their prompts so no trace of the finished trip
				// remains.
				direccionDestino.setText("Seleccione Destino");
				direccionOrigen.setText("Seleccione Origen");
	        
	         // Called last, after the labels and mode are reset.
	         Mi_pocision_pre();
	         
		}
	 	
	 	
	 	
	 	/**
	 	 * Same dialog and rating form as PopUp_finalizar, for a cancelled service. The trip
	 	 * figures read "No aplica", and only the photo is taken from the service data.
	 	 */
	 	public void PopUpServicioCancelado() {
	 		
			 // Only datos[8] is used here. It is read inside the try block, so a short or missing
			 // entry just leaves the default photo.
			 String[] datos= ConsultaServicio();			
			 
			
	 		
	 		AlertDialog.Builder builder = new AlertDialog.Builder(VentanaMapa.this);
	 		builder.setTitle("Servicio cancelado");
	 		
	         // Get the layout inflater
	         LayoutInflater inflater = VentanaMapa.this.getLayoutInflater();
	         View view=inflater.inflate(R.layout.finaliza_servicio_pasajero_layout, null);
	         builder.setView(view);
	         
	         final TextView distancia=(TextView)view.findViewById(R.id.distancia_real);
	         final TextView tiempo=(TextView)view.findViewById(R.id.tiempo_real);
	         final TextView costo=(TextView)view.findViewById(R.id.costo_real);
	         final TextView terminacion=(TextView)view.findViewById(R.id.terminacion_tarjeta);
	         final TextView fecha=(TextView)view.findViewById(R.id.fecha_pago);
	         final TextView resultado=(TextView)view.findViewById(R.id.resultado_pago);
	         final ImageView ImageEstrella1=(ImageView)view.findViewById(R.id.estrella1);
	         final ImageView ImageEstrella2=(ImageView)view.findViewById(R.id.estrella2);
	         final ImageView ImageEstrella3=(ImageView)view.findViewById(R.id.estrella3);
	         final ImageView ImageEstrella4=(ImageView)view.findViewById(R.id.estrella4);
	         final ImageView ImageEstrella5=(ImageView)view.findViewById(R.id.estrella5);
	         final EditText Comentario=(EditText)view.findViewById(R.id.comentario);
	         final Spinner QueFueMal=(Spinner)view.findViewById(R.id.que_fue_mal);
	         final LinearLayout LLQueFueMal=(LinearLayout)view.findViewById(R.id.LayoutQueFueMal);
	         final ImageView fotoConductor=(ImageView)view.findViewById(R.id.foto_conductor_finalizado);
	         
	         
	         ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(VentanaMapa.this,R.array.que_fue_mal_array, android.R.layout.simple_spinner_item);
	         adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	       // Apply the adapter to the spinner
	         QueFueMal.setAdapter(adapter);
	         
	         
	         ImageEstrella1.setOnTouchListener(new OnTouchListener() 
			    {
			     public boolean onTouch(View v, MotionEvent event) 
			     {                    
			    	 ImageEstrella1.setImageResource(R.drawable.estrella_on);
		             ImageEstrella2.setImageResource(R.drawable.estrella_off);
		             ImageEstrella3.setImageResource(R.drawable.estrella_off);
		             ImageEstrella4.setImageResource(R.drawable.estrella_off);
		             ImageEstrella5.setImageResource(R.drawable.estrella_off);
		             
		             LLQueFueMal.setVisibility(View.VISIBLE);
		             
		             valoracion=1;		             
		             
			      return false;
			     }
			    });
	         
	         ImageEstrella2.setOnTouchListener(new OnTouchListener() 
			    {
			     public boolean onTouch(View v, MotionEvent event) 
			     {                    
			    	 ImageEstrella1.setImageResource(R.drawable.estrella_on);
		             ImageEstrella2.setImageResource(R.drawable.estrella_on);
		             ImageEstrella3.setImageResource(R.drawable.estrella_off);
		             ImageEstrella4.setImageResource(R.drawable.estrella_off);
		             ImageEstrella5.setImageResource(R.drawable.estrella_off);
		             
		             LLQueFueMal.setVisibility(View.VISIBLE);
		             valoracion=2;
		             
			      return false;
			     }
			    });
	         
	         ImageEstrella3.setOnTouchListener(new OnTouchListener() 
			    {
			     public boolean onTouch(View v, MotionEvent event) 
			     {                    
			    	 ImageEstrella1.setImageResource(R.drawable.estrella_on);
		             ImageEstrella2.setImageResource(R.drawable.estrella_on);
		             ImageEstrella3.setImageResource(R.drawable.estrella_on);
		             ImageEstrella4.setImageResource(R.drawable.estrella_off);
		             ImageEstrella5.setImageResource(R.drawable.estrella_off);
		             
		             LLQueFueMal.setVisibility(View.VISIBLE);
		             valoracion=3;
		             
			      return false;
			     }
			    });
	         
	         ImageEstrella4.setOnTouchListener(new OnTouchListener() 
			    {
			     public boolean onTouch(View v, MotionEvent event) 
			     {                    
			    	 ImageEstrella1.setImageResource(R.drawable.estrella_on);
		             ImageEstrella2.setImageResource(R.drawable.estrella_on);
		             ImageEstrella3.setImageResource(R.drawable.estrella_on);
		             ImageEstrella4.setImageResource(R.drawable.estrella_on);
		             ImageEstrella5.setImageResource(R.drawable.estrella_off);
		             
		             LLQueFueMal.setVisibility(View.VISIBLE);
		             
		             valoracion=4;
		             
			      return false;
			     }
			    });
	         
	         ImageEstrella5.setOnTouchListener(new OnTouchListener() 
			    {
			     public boolean onTouch(View v, MotionEvent event) 
			     {                    
			    	 ImageEstrella1.setImageResource(R.drawable.estrella_on);
		             ImageEstrella2.setImageResource(R.drawable.estrella_on);
		             ImageEstrella3.setImageResource(R.drawable.estrella_on);
		             ImageEstrella4.setImageResource(R.drawable.estrella_on);
		             ImageEstrella5.setImageResource(R.drawable.estrella_on);
		             
		             LLQueFueMal.setVisibility(View.GONE);
		             
		             valoracion=5;
		             
			      return false;
			     }
			    });
	         
	         
	         
	         try{
	        	 byte[] decodedByte = Base64.decode(datos[8], 0);
	        	 Bitmap bitmap =	 BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	        	 
	        	 RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
	        	 // Full-height radius, as in PopUp_finalizar: a square photo becomes a circle.
	        	 roundedBitmapDrawable.setCornerRadius(bitmap.getHeight());
	        	        	 
	             fotoConductor.setImageDrawable(roundedBitmapDrawable);
	        	 	        	 
	         }catch(Exception e1){e1.getMessage();}
	         
	         
	         
	         
	         
	         // A cancelled service has no distance, time, cost or payment, so every figure shows
	         // "No aplica".
	         tiempo.setText("No aplica");
	         distancia.setText("No aplica");
	         costo.setText("No aplica");
	         terminacion.setText("No aplica");
	         fecha.setText("No aplica");
	         resultado.setText("No aplica");
	         
	         
	         
	         
	         // Add action buttons
	                builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
	                   @Override
	                   public void onClick(DialogInterface dialog, int id) {
	                	   
	                	   SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.app_shared_reg), 0);
	       				String IdPasajero=pref.getString("ID_own","");
	                	   
	                	   accesoWS aws=new accesoWS();
	                	   aws.creaRequest("guardaValoracionServicio","Pasajero");
	                	   aws.request.addProperty("id_pasajero", IdPasajero);
	                	   aws.request.addProperty("id_servicio", Id_servicio);
	                	   // valoracion keeps whatever the last dialog set if no star was touched
	                	   // in this one, because the field belongs to the activity, not to the
	                	   // dialog.
	                	   aws.request.addProperty("valoracion", valoracion);
	                	   aws.request.addProperty("comentarios", Comentario.getText().toString());
	                	   aws.request.addProperty("que_fue_mal", QueFueMal.getSelectedItem().toString());
	                	
	                	   SoapObject res=aws.ejecutaRequest();
	                	   
	                	   
		                	   if(res!=null) {
		                		   
		                        	if(res.getProperty(0).toString().equals("0") ) {
		                        		
		                        		
		                        		Toast toast=Toast.makeText(getBaseContext(), "Calificacion almacenada, gracias",Toast.LENGTH_SHORT);
		                    			toast.show();
		                    			
		                    							                        		
		                        	}else{
		                        		
		                        		
		                        		Toast toast=Toast.makeText(getBaseContext(), "Error al almacnenar la calificacion",Toast.LENGTH_SHORT);
		                    			toast.show();
		                    			
		                        	}
		                	   }else{
		                			Toast toast=Toast.makeText(getBaseContext(), "Problemas con la conexion a internet, intente de nuevo",Toast.LENGTH_LONG);
		                  			toast.show();
		                		}
	                   }
	               })
	                       .setNegativeButton("Omitir", new DialogInterface.OnClickListener() {
	                           public void onClick(DialogInterface dialog, int id) {
	                              // User cancelled the dialog
	                        	   dialog.cancel();
	                           }
	                       });
	         
	         // Non-blocking, as in PopUp_finalizar. The reset below happens while the dialog is
	         // still open.
	         AlertDialog dialog = builder.create();
	         dialog.show();
	         
	         
	         
	         fijaOrigenDestino="O";
	         fijarPuntoTexto.setText("Fijar lugar de origen");
	         fijarPuntoTexto.setVisibility(View.VISIBLE);
	         centroMapa.setVisibility(View.VISIBLE);
	         
	         fijaOrigenDestino="";
				direccionDestino.setText("Seleccione Destino");
				direccionOrigen.setText("Seleccione Origen");
	        
	         Mi_pocision_pre();
	         
		}

}
