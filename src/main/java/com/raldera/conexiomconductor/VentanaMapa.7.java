package com.raldera.conexiomconductor;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import org.ksoap2.serialization.SoapObject;

/**
 * Actividad con el mapa y el flujo del servicio de taxi: llegada al origen y
 * al destino, consulta del servicio y rechazo del servicio.
 */
@SuppressLint("NewApi")
public class VentanaMapa extends AppCompatActivity implements GoogleMap.OnMapClickListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

	TextView Mensaje1;
	ImageView centroMapa;
	TextView direccionDestino;
	TextView direccionOrigen;
	Button fijarPuntoTexto;
	String id_taxi;
	private GoogleMap mapa;
	ArrayList<LatLng> markerPoints;
	LinearLayout panelBotones;
	LinearLayout panelServicio;
	LinearLayout panelServicioConductor;
	int rutaPintada = 0;

	boolean consulta_servico = false;

	String ID = "";
	String resultCode = "";
	String Id_servicio = "";
	String resultado = "";
	/**
	 * Shared by every task in this activity. Each task overwrites it, with 0 meaning success, 1
	 * meaning an error shown to the user, and 3 meaning the response was never parsed.
	 */
	int resultC = 1;

	Button inicio;
	Button fin;
	Button solicitar;
	Button llegada3;
	Button llegadaDD3;
	private CountDownTimer Timer_consulta;
	String imagen_operador = "";
	String cadena6 = "";
	String cadena7 = "";
	String cadena1 = "";
	String cadena2 = "";
	String cadena3 = "";
	String fijaOrigenDestino = "";

	// True si la solicitud fue atendida por algun operador
	boolean Solicitud_atendida_operador = false;
	// True si la solicitud fue enviada a algun operador
	boolean Solicitud_enviada_operador = false;
	// True si el operador acepto la solicitud de viaje
	boolean Solicitud_aceptada_operador = false;
	// True si ya se indico al pasajero que su taxi va en ruta al origen
	boolean Consulta_recibida_pasajero = false;
	// True si se indica al usuario que su taxi llego al destino
	boolean llegando_destino_taxi = false;
	// True si se indica al usuario que su taxi llego al origen
	boolean llegando_origen_taxi = false;

	/**
	 * Registers arrival at the destination as the operator. On code 0 it hides the driver panel
	 * and opens the closing popup for the service.
	 */
	class Taxi_llegada_destino extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Creamos la comunicacion con el Servicio WEB
				accesoWS aw = new accesoWS();
				aw.creaRequest("registraLlegadaDestino", "Operador");

				// Enviamos los parametros
				aw.request.addProperty("id_taxi", id_taxi);
				aw.request.addProperty("id_servicio", Id_servicio);

				SoapObject resultado_xml = aw.ejecutaRequest();

				// Sentinel value set before parsing. If the call or the parse throws, resultC
				// stays 3, so onPostExecute matches neither the success branch (0) nor the error
				// branch (1).
				resultC = 3;
				Log.d("LOG", "llegar destino resultCode "
						+ resultado_xml.getProperty(0).toString());
				resultCode = resultado_xml.getProperty(0).toString();
				resultC = Integer.parseInt(resultCode);

				Log.d("LOG", "terminaServicio result "
						+ resultado_xml.getProperty(1).toString());
				resultado = resultado_xml.getProperty(1).toString();
				//Si el resultado es correcto
				if (resultC == 0) {

					Log.d("LOG", "result: " + resultado_xml.getProperty(1).toString());
					Log.d("LOG", "costoReal: " + resultado_xml.getProperty(2).toString());
					Log.d("LOG", "distanciaReal: " + resultado_xml.getProperty(3).toString());
					Log.d("LOG", "tiempoReal: " + resultado_xml.getProperty(4).toString());
					Log.d("LOG", "pagoResultCode: " + resultado_xml.getProperty(5).toString());
					Log.d("LOG", "pagoResult: " + resultado_xml.getProperty(6).toString());

					Log.d("VentanaMapa", "Esconde el panelServicioConductor");

					// doInBackground runs off the UI thread, so the view change has to be posted
					// to it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							panelServicioConductor.setVisibility(View.GONE);
						}
					});
					Log.d("VentanaMapa", "Esconde el panelServicioConductor");
				}

			} catch (Exception ex) {
				Log.d("LOG", "Error: " + ex.toString());
				ex.printStackTrace();
			}
			// This is the only return, so onPostExecute always runs its body. Failures are
			// signalled through resultC, not through this flag.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// La consulta fue ejecutada con exito
				cadena6 = "";
				cadena7 = "";
				
				//Terminado con exito en el backend
				if (resultC == 0) {
					Toast.makeText(getBaseContext(), "  " + resultado + " ",
							Toast.LENGTH_SHORT).show();
					llegada3.setVisibility(View.INVISIBLE);
					llegadaDD3.setVisibility(View.INVISIBLE);
					Mensaje1.setText(" ");
					Mensaje1.setVisibility(View.INVISIBLE);
					PopUpFinalizarConductor(Id_servicio);
					}else{
						Toast.makeText(getBaseContext(), " ** " + resultado + " **",
								Toast.LENGTH_SHORT).show();
					}
				}
		}

	}
	
	/**
	 * Registers arrival at the origin as the operator. On code 0 it opens navigation to the
	 * returned coordinates and paints the route.
	 */
	class Taxi_llegada_origen extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Creamos la comunicacion con el Servicio WEB
				accesoWS aw = new accesoWS();
				aw.creaRequest("registraLlegadaOrigen", "Operador");

				// Enviamos los parametros
				aw.request.addProperty("id_taxi", id_taxi);
				aw.request.addProperty("id_servicio", Id_servicio);

				SoapObject resultado_xml = aw.ejecutaRequest();

				resultC = 3;
				Log.d("LOG", "AceptaServicio resultCode "
						+ resultado_xml.getProperty(0).toString());
				resultCode = resultado_xml.getProperty(0).toString();
				resultC = Integer.parseInt(resultCode);

				Log.d("LOG", "AceptaServicio result "
						+ resultado_xml.getProperty(1).toString());
				resultado = resultado_xml.getProperty(1).toString();

				if (resultCode.equals("0")) {
					// Cleared before reading, so a response without coordinates leaves them empty.
					// The parseDouble in onPostExecute then throws and route painting is skipped.
					cadena6 = "";
					cadena7 = "";
					try{
					cadena6 = resultado_xml.getProperty(2).toString();
					cadena7 = resultado_xml.getProperty(3).toString();
					
					try {
					    // Property 3 goes first in the ll pair and property 2 second. PintaRuta
					    // below receives them in the opposite order.
					    String url = "waze://?ll=" + cadena7+"," + cadena6  + "&navigate=yes";
					    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					    startActivity(intent);
					} catch ( ActivityNotFoundException ex  ) {
					    // Thrown when no installed app handles the waze scheme. The user is sent
					    // to the store listing for com.waze instead.
					    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( "market://details?id=com.waze" ) );
					    startActivity(intent);
					}
					}catch(Exception e){
						Log.d("Log", "Sin coordenadas al destino" + e.toString());
						}
				}

			} catch (Exception ex) {
				Log.d("LOG", "Error: " + ex.toString());
				ex.printStackTrace();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// La consulta fue ejecutada con exito
				if (resultC == 0) {
					Toast.makeText(getBaseContext(), "" + resultado,
							Toast.LENGTH_SHORT).show();
					llegada3.setVisibility(View.INVISIBLE);
					llegadaDD3.setVisibility(View.VISIBLE);
					// Pintamos la ruta en el mapa
					try {
						PintaRuta(Double.parseDouble(cadena6),
								Double.parseDouble(cadena7), true);
					} catch (Exception e) {
						Log.d("Log", "Sin coordenadas al destino");
					}
				}
				// Only code 1 shows the error. The sentinel 3 finishes without any message.
				if (resultC == 1) {
					Toast.makeText(getBaseContext(), " ** " + resultado + " **",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	/**
	 * Queries the service state as the passenger and updates the map, popups and panels to match
	 * the reported state.
	 */
	class Consultar_Servicio_1 extends AsyncTask<String, Void, Boolean> {
		SoapObject servicio;
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Creamos la comunicacion con el Servicio WEB
				accesoWS aw = new accesoWS();
				aw.creaRequest("consultaServicio", "Pasajero");
				// Enviamos los parametros

				aw.request.addProperty("id_pasajero", ID);
				aw.request.addProperty("id_servicio", Id_servicio);
				
				SoapObject resultado_xml = aw.ejecutaRequest();
				
		        Log.d("LOG", "resultCode " + resultado_xml.getProperty(0).toString());
		        Log.d("LOG", "result " + resultado_xml.getProperty(1).toString());
								
				resultC = 3;
				Log.d("VentanaMapa", "consulta servicio id pasajero........." + ID);
				Log.d("VentanaMapa", "consulta servicio id servicio........." + Id_servicio);
		        Log.d("LOG", "resultCode " + resultado_xml.getProperty(0).toString());
				
				Log.d("LOG", "-------Resultado Pasajero-------");
				resultC = Integer.parseInt(resultado_xml.getProperty(0)
						.toString());

				// servicio is assigned only when the code is "0". Otherwise it stays null, the
				// reads below throw, and the outer catch leaves cadena1, cadena2 and cadena3
				// unchanged.
				if(resultado_xml.getProperty(0).toString().equals("0")) {
		        	servicio = (SoapObject) resultado_xml.getProperty(2);
					Log.d("VentanaMapa", "Servicio tamano........." + servicio.getPropertyCount());
					Log.d("VentanaMapa", "Servicio contenido........." + servicio.toString());
				}

				String campo = "";

				try{

					// An empty servicio throws here. That case means the request is still waiting,
					// and campo stays empty.
					campo = servicio.getProperty(0).toString();
				}catch(Exception ex){
					Log.d("VentanaMapa", "Servicio contenido......... servicio en espera");
				}

				if(servicio.getPropertyCount() != 0 && !campo.equals("")) {

					Log.d("LOG", "  datos_taxi " + servicio.getProperty(0).toString());
					Log.d("LOG", "  nombre_tipo_taxi " + servicio.getProperty(1).toString());
					Log.d("LOG", "  costo " + servicio.getProperty(2).toString());
					Log.d("LOG", "  distancia " + servicio.getProperty(3).toString());
					Log.d("LOG", "  tiempo " + servicio.getProperty(4).toString());
					Log.d("LOG", "  hora_peticion " + servicio.getProperty(5).toString());
					Log.d("LOG", "  nombre_causa_cancelacion  "
							+ servicio.getProperty(9).toString());

					Log.d("LOG", "--------------------------------------------------------");

					// Aqui colocamos el Mensaje de Respuesta
					cadena1 = servicio.getProperty(0).toString();
					cadena2 = servicio.getProperty(1).toString();
					imagen_operador = servicio.getProperty(10).toString();

				}

				// Property 9 holds the state text that onPostExecute compares against the known
				// state strings.
				if(servicio.getProperty(9).toString().equals(null) || servicio.getProperty(9).toString().equals("")) {
					cadena3 = "";

				}else{

					cadena3 = servicio.getProperty(9).toString();
				}

				Log.d("VentanaMapa", "...datos taxi... = "+cadena1);
				Log.d("VentanaMapa", "...causa... = "+cadena3);
				
					} catch (Exception ex) {
				Log.d("LOG", "Error: " + ex.toString());
				ex.printStackTrace();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// La consulta fue ejecutada con exito

				//Si el consulta fue exitosa
				if (resultC == 0 && servicio.getPropertyCount() != 0) {

					// El taxi se encuentra en camino al origen [Pintamos su posicion]
					if (cadena3.equals("Taxi en ruta a origen")) {

						try{
							// split takes a regex, so the pipe must be escaped. With fewer than
							// six fields the index throws, the outer catch swallows it, and no
							// marker is drawn.
							String[] Coord = cadena1.split("\\|");
							String Lon = Coord[4];
							String Lat = Coord[5];

							Log.d("VentanaMapa", "Coordenadas del taxi " + Lon + " " + Lat);
							try{

								LatLng latlong = new LatLng(Double.parseDouble(Lat), Double.parseDouble(Lon));

								MarkerOptions marker = new MarkerOptions();
								marker.position(latlong);

								marker.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("marker2", 100, 70)));
								marker.title("Taxi en ruta a origen");

								// Clearing first leaves only the latest taxi position on the map.
								mapa.clear();
								mapa.addMarker(marker).showInfoWindow();

								Log.d("VentanaMapa", "Pintamos el icono de la posicion del taxi pasajero");

								Log.d("VentanaMapa", "Pintamos la ruta");

							}catch(Exception ex){
								Log.d("VentanaMapa", "Error al obtener la ubicacion del taxi");
								ex.printStackTrace();
							}
						}catch(Exception ex){}
					}

					// Each of these flags makes its popup and panel change run only once, even
					// though the same state comes back on every query.
					if (cadena3.equals("Taxi en ruta a origen") && Consulta_recibida_pasajero ==false) {
						PopUpPasajero(cadena1, cadena2, cadena3,
								"", id_taxi, Id_servicio, imagen_operador);
						Consulta_recibida_pasajero = true;
						Toast.makeText(getBaseContext(), "" + resultado,
								Toast.LENGTH_SHORT).show();
						inicio.setEnabled(false);
						fin.setEnabled(false);
						solicitar.setEnabled(false);
						inicio.setTextColor(Color.parseColor("#BBBBBB"));
						fin.setTextColor(Color.parseColor("#BBBBBB"));
						solicitar.setTextColor(Color.parseColor("#BBBBBB"));
						panelBotones.setVisibility(View.GONE);
						panelServicio.setVisibility(View.VISIBLE);
						fijarPuntoTexto.setVisibility(View.GONE);
						centroMapa.setVisibility(View.GONE);
						fijaOrigenDestino = "";
						direccionDestino.setText("Seleccione Destino");
						direccionOrigen.setText("Seleccione Origen");
						actualizaPanelServicio();

					}else if (cadena3.equals("Taxi en ruta a destino") && llegando_origen_taxi ==false) {

						PopUpPasajero(cadena1, cadena2,"Su taxi ha llegado",
								"Esperando", id_taxi, Id_servicio, imagen_operador);
						llegando_origen_taxi  = true;
						Toast.makeText(getBaseContext(), "" + resultado,
								Toast.LENGTH_SHORT).show();
						panelBotones.setVisibility(View.GONE);
						panelServicio.setVisibility(View.VISIBLE);
						fijarPuntoTexto.setVisibility(View.GONE);
						centroMapa.setVisibility(View.GONE);
						fijaOrigenDestino = "";
						direccionDestino.setText("Seleccione Destino");
						direccionOrigen.setText("Seleccione Origen");
						actualizaPanelServicio();
						mapa.clear();

					}else if (cadena3.equals("Completado") && llegando_destino_taxi ==false) {

						rutaPintada = 0;
						PopUp_finalizar();

						// Stopping and nulling the timer ends further queries and lets a later
						// request create a new timer.
						if (Timer_consulta != null) {
							Timer_consulta.cancel();
							Timer_consulta = null;
						}

						consulta_servico = false;

						inicio.setEnabled(true);
						solicitar.setEnabled(true);
						inicio.setTextColor(Color.parseColor("#097f9a"));
						solicitar.setTextColor(Color.parseColor("#097f9a"));

						markerPoints.clear();
						mapa.clear();

						llegando_destino_taxi = true;
						Toast.makeText(getBaseContext(), resultado, Toast.LENGTH_SHORT).show();
						panelBotones.setVisibility(View.VISIBLE);
						panelServicio.setVisibility(View.GONE);
						centroMapa.setVisibility(View.VISIBLE);
						fijarPuntoTexto.setVisibility(View.VISIBLE);
						inicio.setEnabled(true);
						solicitar.setEnabled(false);
						// Emptied after handling so the state text from this query is not carried
						// forward.
						cadena3 = "";

					}else if (cadena3.equals("En espera de atencion") && llegando_destino_taxi == false) {

						inicio.setEnabled(false);
						fin.setEnabled(false);
						solicitar.setEnabled(false);
						inicio.setTextColor(Color.parseColor("#BBBBBB"));
						fin.setTextColor(Color.parseColor("#BBBBBB"));

						panelBotones.setVisibility(View.GONE);
						panelServicio.setVisibility(View.VISIBLE);
						fijarPuntoTexto.setVisibility(View.GONE);
						centroMapa.setVisibility(View.GONE);
						fijaOrigenDestino = "";
						direccionDestino.setText("Seleccione Destino");
						direccionOrigen.setText("Seleccione Origen");
						rutaPintada = 0;
						actualizaPanelServicio();

					}else if(!cadena3.equals("En espera de atencion") && !cadena3.equals("Completado") && !cadena3.equals("Taxi en ruta a destino") && !cadena3.equals("Taxi en ruta a origen")){

						PopUpServicioCancelado();
						rutaPintada = 0;
						if (Timer_consulta != null) {
							Timer_consulta.cancel();
							Timer_consulta = null;
						}

						consulta_servico = false;

						inicio.setEnabled(true);
						solicitar.setEnabled(true);
						inicio.setTextColor(Color.parseColor("#097f9a"));
						solicitar.setTextColor(Color.parseColor("#097f9a"));

						markerPoints.clear();
						mapa.clear();

						llegando_destino_taxi = true;
						Toast.makeText(getBaseContext(), resultado, Toast.LENGTH_SHORT).show();
						panelBotones.setVisibility(View.VISIBLE);
						panelServicio.setVisibility(View.GONE);
						centroMapa.setVisibility(View.VISIBLE);
						fijarPuntoTexto.setVisibility(View.VISIBLE);
						inicio.setEnabled(true);
						solicitar.setEnabled(false);
						cadena3 = "";
					}

				}
				
				//Error en el consulta
				if (resultC == 1) {
					Toast.makeText(getBaseContext(), resultado,Toast.LENGTH_SHORT).show();
					rutaPintada = 0;

				}
			}
		}
	}

	/**
	 * Rejects the current service as the operator and clears the request flags and the map.
	 */
	class RechazaServicio extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Creamos la comunicacion con el Servicio WEB
				accesoWS aw = new accesoWS();
				aw.creaRequest("rechazaServicio", "Operador");
				// Enviamos los parametros

				aw.request.addProperty("id_taxi", id_taxi);
				aw.request.addProperty("id_servicio", Id_servicio);

				SoapObject resultado_xml = aw.ejecutaRequest();
				
				resultC = 3;
				Log.d("LOG", "RechazaServicio resultCode " + resultado_xml.getProperty(0).toString());
				resultCode = resultado_xml.getProperty(0).toString();
				resultC = Integer.parseInt(resultCode);
					
				Log.d("LOG", "RechazaServicio result " + resultado_xml.getProperty(1).toString());
				resultado = resultado_xml.getProperty(1).toString();
						
				markerPoints.clear();
				mapa.clear();
					
					} catch (Exception ex) {
				Log.d("LOG", "Error: " + ex.toString());
				ex.printStackTrace();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// La consulta fue ejecutada con exito
				if (resultC == 0) {
					Toast.makeText(getBaseContext(), " " + resultado + " ",Toast.LENGTH_SHORT).show();
				   
				}
				if (resultC == 1) {
					Toast.makeText(getBaseContext(), " ** " + resultado + " **", Toast.LENGTH_SHORT).show();
					Solicitud_aceptada_operador = false;
				}
				// Reset whatever the code, so a new request can be sent. The accepted flag is
				// cleared only when the backend returns 1.
				Solicitud_atendida_operador = false;
				Solicitud_enviada_operador = false;
				
				mapa.clear();
				markerPoints.clear();
			}
		}

	}
}
