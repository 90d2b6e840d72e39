package com.raldera.conexiomconductor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map screen shared by the "Operador" and "Pasajero" profiles. The profile and IDs come from
 * shared preferences in onCreate. A passenger fixes an origin, then a destination, before a
 * request can be sent.
 */
@SuppressLint("NewApi")
public class VentanaMapa extends AppCompatActivity implements
		GoogleMap.OnMapClickListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {
	private static final String TAG = "VentanaMapa";
	private static final boolean D = true;

	ImageView centroMapa;
	ImageView botonMinimizar;
	Switch statusTaxi;

	private CountDownTimer Timer_consulta;

	private CountDownTimer timer_for_R1;
	String id_taxi;
	Marker markerOperador = null;
	int rutaPintada = 0;
	String direccion_Org = "";
	String direccion_Dst = "";

	String Distancia1="";
	String tarifa_convencional="";
	String tarifa_ejecutivo="";
	String Tiempo="";
	String Distancia="";
	String IdTarjetas="";
	String tarifa_convencional_tarjeta="";
	String tarifa_ejecutivo_tarjeta="";
	String texto_promocion="";
	String[] IdTarjetaDetalleArray;
	String Longitud2;
	String Latitud2;
	String id_tipo_pago="0";
	String id_tarjeta = "";
	String id_tipo_servicio = "2";
	String Id_causa_cancelacion = "";

	boolean ping_taxi = false;
	boolean consulta_servico = false;
	String ID = "";
	String resultCode = "";
	String Id_servicio = "";
	String resultado = "";
	String saldo = "";
	int resultC = 1;

	int status_conexion = 0;
	String imagen_operador = "";

	String cadena6 = "";
	String cadena7 = "";
	String cadena8 = "";
	String cadena9 = "";
	String cadena5 = "";
	String cadena4 = "";
	String cadena3 = "";
	String cadena1 = "";
	String cadena2 = "";
	String Costo = "";

	String idStatusServicio = "";
	String statusServicio = "";
	String fijaOrigenDestino = "";

	RelativeLayout mapaLayout;
	LinearLayout panelBotones;
	LinearLayout panelServicio;
	LinearLayout panelServicioConductor;
	LinearLayout panelOrigenDestino;
	LinearLayout buscarPanel;
	Button buscarButton1;
	EditText buscarText1;
	ListView autocompletaText;
	TextView Mensaje1;
	TextView direccionOrigen;
	TextView direccionDestino;

	Button fijarPuntoTexto;

	Button inicio;
	Button solicitar;
	Button fin;
	Button llegada3;
	Button llegadaDD3;
	ProgressBar Proceso;

	TextView buscarRed;
	String Latitud;
	String Longitud;
	double lat;
	double lon;
	int distancia1;
	int tiempo1;


	double lat2;
	double lon2;

	CountDownTimer Timer_m;
	private int SECONDS = 1000;
	private int SECONDS_TO_COUNTDOWN_T1 = 10;

	private int SECONDS2 = 1000;
	private int SECONDS_TO_COUNTDOWN_T2 = 10;

	private int SECONDS3 = 1000;
	private int SECONDS_TO_COUNTDOWN_T3 = 10;

	ArrayList<LatLng> markerPoints;

	private GoogleMap mapa;

	boolean Solicitud_atendida_operador = false;
	boolean Solicitud_enviada_operador = false;
	boolean Solicitud_aceptada_operador = false;

	boolean Consulta_recibida_pasajero = false;
	boolean llegando_destino_taxi = false;
	boolean llegando_origen_taxi = false;


	Button botonCancelaServicio;
	Button botonContactarPasajero;
	TextView textoOrigen;
	TextView textoDestino;
	TextView direccionOrigenConductor;
	TextView direccionDestinoConductor;
	TextView nombrePasajero;
	boolean panelServicioConductorMinimizado = false;

	Integer valoracion;
	String Direccion;
	String Perfil1;
	String token;
	String nombre_usuario;
	String vacio;
	String[] causaCancelacionOperadorArray;
	static float Radius;
	TextView saldoText;

	int distancia=0;

	float saldo_float;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Facebook SDK is initialised before activateApp, which needs it ready.
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);

		String[] PERMISSIONS = {
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CALL_PHONE,
				Manifest.permission.INTERNET,
		};

		// The permission request is asynchronous. Setup below continues without waiting for the
		// user's answer, using request code 1.
		if(!hasPermissions(this, PERMISSIONS)){
			ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
		}

		setContentView(R.layout.activity_mapa);

		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

		markerPoints = new ArrayList<LatLng>();

		mapaLayout=(RelativeLayout) findViewById(R.id.mapaLayout);
		panelBotones=(LinearLayout) findViewById(R.id.panelBotones);
		panelServicio=(LinearLayout) findViewById(R.id.panelServicio);
		panelServicioConductor=(LinearLayout) findViewById(R.id.panelServicioConductor);
		panelOrigenDestino=(LinearLayout) findViewById(R.id.panelOrigenDestino);
		buscarPanel = (LinearLayout)findViewById(R.id.searchPanel);
		buscarButton1 = (Button)findViewById(R.id.buscarButton);
		buscarText1 = (EditText)findViewById(R.id.buscarText);
		autocompletaText = (ListView) findViewById(R.id.autoCompletaText);

		buscarRed=(TextView) findViewById(R.id.red);
		Mensaje1=(TextView) findViewById(R.id.mensaje);

		inicio=(Button) findViewById(R.id.button2);
		solicitar=(Button) findViewById(R.id.button3);
		fin=(Button) findViewById(R.id.button1);
		Proceso=(ProgressBar) findViewById(R.id.progressBar1M);

		llegada3=(Button) findViewById(R.id.llegandoO1);
		llegadaDD3=(Button) findViewById(R.id.llegandoD1);

		direccionOrigen = (TextView) findViewById(R.id.direccionOrigenPanelDirecciones);
		direccionDestino = (TextView) findViewById(R.id.direccionDestinoPanelDirecciones);
		fijarPuntoTexto = (Button) findViewById(R.id.fijarPuntoTexto);
		centroMapa = (ImageView) findViewById(R.id.centroMapa);

		botonMinimizar = (ImageView) findViewById(R.id.botonMinimizar);
		botonCancelaServicio = (Button) findViewById(R.id.botonCancelaServicio);
		botonContactarPasajero = (Button) findViewById(R.id.botonContactarPasajero);
		textoOrigen = (TextView) findViewById(R.id.textoOrigen);
		textoDestino = (TextView) findViewById(R.id.textoDestino);
		direccionOrigenConductor = (TextView) findViewById(R.id.direccionOrigen);
		direccionDestinoConductor = (TextView) findViewById(R.id.direccionDestino);
		nombrePasajero = (TextView) findViewById(R.id.nombrePasajero);

		llegada3.getBackground().setAlpha(80);
		Mensaje1.getBackground().setAlpha(90);

		vacio="";

		// The three action buttons start disabled and grey. The origin and destination steps
		// enable inicio and solicitar.
		solicitar.setEnabled(false);
		solicitar.setTextColor(Color.parseColor("#BBBBBB"));
		fin.setEnabled(false);
		fin.setTextColor(Color.parseColor("#BBBBBB"));
		inicio.setEnabled(false);
		inicio.setTextColor(Color.parseColor("#BBBBBB"));

		// Profile, user ID and taxi ID are read from the app's private preferences. Missing keys
		// give "".
		SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.app_shared_reg), Context.MODE_PRIVATE);
		Perfil1 = pref.getString("perfil", "");
		ID = pref.getString("ID_own", "");
		id_taxi = pref.getString("id_taxi", "");

		// Without a stored user ID the screen cannot work. Status is cleared and the activity
		// closes. The else branch keeps the rest of the setup from running in that case.
		if ( ID.equals(null) || ID.equals("") ){
			Log.d(TAG, "Usuario no loggeado");
			Toast.makeText(getApplicationContext(), "Error... Registro de usuario perdido \n", Toast.LENGTH_LONG).show();
			borrar_status();
			finish();

		}else{
			Log.d(TAG, "Registro encontrado...."+Perfil1+ " "+ ID);
			// An operator gets no trip-planning controls. Location collection runs in
			// ColectaCoordenadasService. Both profiles then run Consultar_Activo.
			if (Perfil1.equals("Operador")){
				inicio.setVisibility(View.INVISIBLE);
				fin.setVisibility(View.INVISIBLE);
				Proceso.setVisibility(View.VISIBLE);
				solicitar.setVisibility(View.INVISIBLE);
				panelOrigenDestino.setVisibility(View.GONE);
				centroMapa.setVisibility(View.GONE);
				fijarPuntoTexto.setVisibility(View.GONE);
				startService(new Intent(this, ColectaCoordenadasService.class));
				new Consultar_Activo().execute();
			}
			if (Perfil1.equals("Pasajero")){
				inicio.setVisibility(View.VISIBLE);
				solicitar.setVisibility(View.VISIBLE);
				Proceso.setVisibility(View.VISIBLE);
				new Consultar_Activo().execute();
			}
			((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
			Mi_pocision_pre();
			control_run_mapa();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "++ ON START MAPA ++");
		control_run_mapa();
	}

	@SuppressLint("ClickableViewAccessibility")
	private void control_run_mapa(){
		Log.d(TAG, "control_run_mapa()");
		fijarPuntoTexto.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View vistA, MotionEvent event) {
				final int action = event.getActionMasked();
				switch (action) {
					case MotionEvent.ACTION_UP: {
						hideSoftKeyboard(VentanaMapa.this);
						Log.d(TAG, "fijaOrigenDestino: antes :"+fijaOrigenDestino);
						buscarText1.setText("");
						// fijaOrigenDestino drives the passenger flow: "" or "O" fixes the origin
						// and moves to "D"; "D" fixes the destination and moves to "OK". In "OK" a
						// tap only logs the marker count. An empty value counts as the origin
						// step, so the first tap works without pressing inicio.
						if (fijaOrigenDestino.equals("") || fijaOrigenDestino.equals("O")) {
							fijaOrigenDestino = "D";
							fijarPuntoTexto.setText("Fijar lugar de destino");

							inicio.setEnabled(true);
							inicio.setTextColor(Color.parseColor("#097f9a"));
							try {
								// Latitud and Longitud are strings and are parsed here. A null or
								// non-numeric value throws, and the catch below turns that into a
								// toast instead of a crash.
								LatLng marker = new LatLng(Double.parseDouble(Latitud), Double.parseDouble(Longitud));
								MarkerOptions opciones = new MarkerOptions();
								opciones.position(marker);
								opciones.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("marker12t", 80, 100)));

								mapa.addMarker(opciones);
								// The origin is always added before the destination, and inicio
								// clears the list. So a full pass leaves the origin at index 0 and
								// the destination at index 1.
								markerPoints.add(marker);
							} catch (Exception e) {
								Log.d(TAG, "fijaOrigenDestino: error " + e.toString());
								Toast.makeText(getBaseContext(), "Error al obtener las coordenadas geogr\u00e1ficas", Toast.LENGTH_LONG).show();
							}
						} else {
							if (fijaOrigenDestino.equals("D")) {
								fijaOrigenDestino = "OK";
								fijarPuntoTexto.setVisibility(View.GONE);
								centroMapa.setVisibility(View.GONE);
								inicio.setEnabled(true);
								inicio.setTextColor(Color.parseColor("#097f9a"));
								solicitar.setEnabled(true);
								solicitar.setTextColor(Color.parseColor("#097f9a"));
								try {

									LatLng marker = new LatLng(Double.parseDouble(Latitud2), Double.parseDouble(Longitud2));
									MarkerOptions opciones = new MarkerOptions();
									opciones.position(marker);
									opciones.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("marker12t", 80, 100)));
									mapa.addMarker(opciones);
									markerPoints.add(marker);
									// The route is drawn only after the destination marker exists.
									// It is inside the try, so a failed coordinate parse skips
									// drawing.
									PintaRutaOrigenDestino();
								} catch (Exception e) {
									Log.d(TAG, "fijaOrigenDestino: error " + e.toString());
									Toast.makeText(getBaseContext(), "Error al obtener las coordenadas geograficas", Toast.LENGTH_LONG).show();
								}
							}
							Log.d(TAG, "fijaOrigenDestino: marcadores "+markerPoints.size() );
						}
						break;
					}
				}
				// Returning false leaves the event unconsumed, so the button's own pressed state
				// and click handling still run.
				return false;
			}
		});

		inicio.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View vistA, MotionEvent event) {
				final int action = event.getActionMasked();

				switch (action) {
					case MotionEvent.ACTION_UP: {

						// Restarts the trip from the origin step and disables both buttons until
						// new points are fixed.
						fijaOrigenDestino = "O";
						fijarPuntoTexto.setText("Fijar lugar de origen");
						fijarPuntoTexto.setVisibility(View.VISIBLE);
						centroMapa.setVisibility(View.VISIBLE);
						direccion_Org = "";
						direccionOrigen.setText(direccion_Org);
						// The coordinates are reset to "0" rather than null, so a parse before new
						// values arrive yields 0.0 instead of throwing.
						Latitud = "0";
						Longitud = "0";
						direccion_Dst = "";
						direccionDestino.setText(direccion_Dst);
						Latitud2 = "0";
						Longitud2 = "0";

						solicitar.setEnabled(false);
						solicitar.setTextColor(Color.parseColor("#BBBBBB"));
						inicio.setEnabled(false);
						inicio.setTextColor(Color.parseColor("#BBBBBB"));
						// clear() removes every marker, including the operator's. markerOperador
						// is nulled so the stale reference is not reused.
						mapa.clear();
						markerOperador = null;
						markerPoints.clear();
						Mi_pocision_pre();

						break;
					}
				}
				return false;
			}
		});

		solicitar.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View vistA, MotionEvent event) {
				final int action = event.getActionMasked();

				switch (action) {
					case MotionEvent.ACTION_UP: {
						PopUp_solicitar();
						break;
					}
				}
				return false;
			}
		});

		buscarButton1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View vistA, MotionEvent event) {
				final int action = event.getActionMasked();
				switch (action) {
					case MotionEvent.ACTION_UP: {
						autocompletaText.setVisibility(View.GONE);
						hideSoftKeyboard(VentanaMapa.this);
						Buscar_dir_1(null);
						break;
					}
					// Any other touch action, such as DOWN or MOVE, also hides the keyboard.
					default:
						hideSoftKeyboard(VentanaMapa.this);
				}
				return false;
			}
		});

		botonMinimizar.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View vistA, MotionEvent event) {
				final int action = event.getActionMasked();
				switch (action) {
					case MotionEvent.ACTION_UP: {

						// Toggles the six driver-panel views together between VISIBLE and GONE.
						// The flag and the arrow icon must change in step, or the next tap inverts
						// the wrong way.
						if (panelServicioConductorMinimizado) {
							botonMinimizar.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
							panelServicioConductorMinimizado = false;
							textoOrigen.setVisibility(View.VISIBLE);
							textoDestino.setVisibility(View.VISIBLE);
							direccionOrigenConductor.setVisibility(View.VISIBLE);
							direccionDestinoConductor.setVisibility(View.VISIBLE);
							botonCancelaServicio.setVisibility(View.VISIBLE);
							botonContactarPasajero.setVisibility(View.VISIBLE);
						} else {
							botonMinimizar.setImageResource(R.drawable.ic_arrow_drop_up_black_24dp);
							panelServicioConductorMinimizado = true;
							textoOrigen.setVisibility(View.GONE);
							textoDestino.setVisibility(View.GONE);
							direccionOrigenConductor.setVisibility(View.GONE);
							direccionDestinoConductor.setVisibility(View.GONE);
							botonCancelaServicio.setVisibility(View.GONE);
							botonContactarPasajero.setVisibility(View.GONE);
						}
						break;
					}
				}
				return false;
			}
		});

		buscarText1.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			// Starts a new autocomplete request on every text change. A blank or whitespace-only
			// query hides the list without a request.
			public void onTextChanged(CharSequence s, int start, int before, int count){

				//Creating the instance of GetPlaces

				GetPlaces places = new GetPlaces();
				String search = buscarText1.getText().toString();

				if(search.trim().isEmpty()){
					autocompletaText.setVisibility(View.GONE);
				}else {
					//Invoking the asynchronous task
					places.execute(search);
					autocompletaText.setVisibility(View.VISIBLE);
				}
			}
			class GetPlaces extends AsyncTask<String, Void, ArrayList<String>> {
				@Override
				protected ArrayList<String> doInBackground(String... params) {
					ArrayList<String> resultList = new ArrayList<>();
					try {
						// The input is URL-encoded as UTF-8. Results are biased toward the current
						// Latitud/Longitud within a 20000 m radius, in Spanish.
						String search ="https://maps.googleapis.com/maps/api/place/queryautocomplete/json?"
								+ "input="+URLEncoder.encode(params[0].toString(), "UTF-8")
								+ "&location="+Latitud+","+Longitud
								+"&language=es"
								+ "&radius="+20000
								+ "&"
								+"&key="+getResources().getString(R.string.google_api);
						Log.i("VentanaMapa ", search);
						//Send request to Google place autoComplete API
						URL url = new URL(search);
						URLConnection conn = url.openConnection();
						BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						StringBuffer json = new StringBuffer();

						String line;
						while ((line = reader.readLine())!= null){
							json.append(line);
						}

						JSONObject result = new JSONObject(json.toString());
						JSONArray array = new JSONArray(result.getString("predictions"));

						for (int i=0; i < array.length(); i++){
							JSONObject place = (JSONObject) array.get(i);
							resultList.add(place.getString("description"));
						}
					}catch (IOException | JSONException e){}
					return resultList;
				}

				@Override
				protected void onPostExecute(ArrayList<String> result) {

					//Show the places in a listview
					ArrayAdapter adapter = new ArrayAdapter<>(getBaseContext(), R.layout.support_simple_spinner_dropdown_item);
					autocompletaText.setAdapter(adapter);
					for (String string : result) {
						adapter.add(string);
						adapter.notifyDataSetChanged();
					}
				}
			}
		});

		autocompletaText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// The chosen suggestion is copied into the search box and searched as if the
				// search button were pressed.
				String str = autocompletaText.getItemAtPosition(position).toString();
				Log.i("Autocomplete", str);
				buscarText1.setText(str);
				autocompletaText.setVisibility(View.GONE);
				hideSoftKeyboard(VentanaMapa.this);
				Buscar_dir_1(null);
			}
		});

	}

	/**
	 * Hides the soft keyboard for whichever view of the given activity has focus.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager =
				(InputMethodManager) activity.getSystemService(
						Activity.INPUT_METHOD_SERVICE);
		View focus = activity.getCurrentFocus();
		// Nothing focused: no keyboard to hide
		if (focus == null) {
			return;
		}
		inputMethodManager.hideSoftInputFromWindow(
				focus.getWindowToken(), 0);
	}

}
