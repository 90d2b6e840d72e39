/*
 * Runs the map screen for both a passenger and a taxi operator, choosing the role from the stored
 * "perfil" value in onCreate. A passenger pans the map so the camera listener reverse-geocodes its
 * centre, fixes an origin and then a destination, gets a SOAP quote and sends the request. After
 * that, Timer_Consulta_servicio and Consultar_Servicio poll about every ten seconds, switch panels
 * and open the closing dialogs. An operator runs a ten-second loop, Ventana_Status_operador, that
 * moves its marker, pings its position through enviar_localizacion and reacts to offers and to
 * status codes "92" and "93". Background tasks and dialogs share activity fields such as
 * Id_servicio, resultC, resultado and markerPoints, so each call depends on what earlier calls
 * left in them.
 */
package com.raldera.conexiomconductor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View.OnTouchListener;
import android.view.View;
import android.view.Window;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * Map screen shared by the "Operador" and "Pasajero" profiles. The profile and IDs come from
 * shared preferences in onCreate. A passenger fixes an origin, then a destination, before a
 * request can be sent.
 *
 * Map activity for the passenger. It handles map clicks, Google API client connection callbacks
 * and map readiness, and shows the end-of-service rating dialogs. NewApi lint warnings are
 * suppressed for the whole class.
 *
 * Actividad con el mapa y el flujo del servicio de taxi: llegada al origen y
 * al destino, consulta del servicio y rechazo del servicio.
 */
@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class VentanaMapa extends AppCompatActivity implements
		GoogleMap.OnMapClickListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {
	/**
	 * Log tag for the messages written in onCreate, onStart and the control_run_mapa handlers; the
	 * other methods pass literal tags instead.
	 */
	private static final String TAG = "VentanaMapa";
	private static final boolean D = true;

	/**
	 * Image fixed over the map centre that shows where the next point will be fixed. It is shown
	 * while a passenger picks points and hidden once the destination is fixed, for an operator,
	 * and while a service is under way.
	 */
	ImageView centroMapa;
	ImageView botonMinimizar;
	/**
	 * Switch inside the status dialog. It is assigned only when that dialog opens and gets a
	 * reply, and its touch listener reads it afterwards.
	 */
	Switch statusTaxi;

	/**
	 * Passenger polling timer. Each run starts the next one while consulta_servico is true; the
	 * completed and cancelled branches of Consultar_Servicio cancel it and set it to null.
	 */
	private CountDownTimer Timer_consulta;

	/**
	 * Operator loop timer. Ventana_Status_operador replaces it on each run and does not cancel the
	 * one it replaces.
	 */
	private CountDownTimer Timer_status_operador;
	/**
	 * Taxi id read from the "id_taxi" preference in onCreate and sent with every operator SOAP
	 * request in this class.
	 */
	String id_taxi;

    /**
     * The single taxi marker, created on the first position and then slid to each new one. It is
     * set back to null right after mapa.clear() in the new-trip handler and after an operator
     * cancellation, so the next update adds a new marker instead of animating one that is no
     * longer on the map.
     */
    Marker markerOperador = null;

    /**
     * Route flag, 0 or 1. PintaRuta requests directions only while it is 0 and then sets it to 1;
     * the passenger status branches reset it to 0 so a later service can draw again.
     */
    int rutaPintada = 0;
	/**
	 * Address lines from the first reverse-geocoding match, shown in the origin and destination
	 * text views and logged before a request.
	 */
	String direccion_Org = "";
	String direccion_Dst = "";

	/**
	 * Straight-line distance in metres from Buscar_dir_1, kept as text.
	 */
	String Distancia1="";
	/**
	 * Quote values copied from the cotizaServicio reply by CotizaServicio before they are
	 * formatted: the two fares are reply properties 2 and 3, the card fares are properties 7 and
	 * 8, and the promotion text is property 9.
	 */
	String tarifa_convencional="";
	String tarifa_ejecutivo="";
	/**
	 * Reused for the time and distance of a reply. They first hold the server's raw seconds and
	 * metres, then the formatted text from Calcular_tiempo and Distance.
	 */
	String Tiempo="";
	String Distancia="";
	/**
	 * Raw card list from quote property 6, in the form "id,label|id,label". PopUp_solicitar
	 * declares a Spinner with the same name, which hides this field inside that method.
	 */
	String IdTarjetas="";
	String tarifa_convencional_tarjeta="";
	String tarifa_ejecutivo_tarjeta="";
	String texto_promocion="";
	/**
	 * Card ids that run parallel to the card spinner: the label at spinner position i belongs to
	 * the id at index i.
	 */
	String[] IdTarjetaDetalleArray;
	/**
	 * Destination coordinates as text. The camera listener fills them in mode "D", PintaRuta
	 * overwrites them, and the new-trip handler sets both to "0".
	 */
	String Longitud2;
	String Latitud2;
	/**
	 * Payment type sent with solicitaServicio. It is "1" while the card switch is on and "0"
	 * otherwise; PopUp_solicitar sets "1" when the quote lists at least one card.
	 */
	String id_tipo_pago="0";
	/**
	 * Card id sent with the request. It is "0" when no card is used and otherwise an entry of
	 * IdTarjetaDetalleArray.
	 */
	String id_tarjeta = "";
	/**
	 * Service type sent as tipo_servicio. It starts at "2", and the service switch in
	 * PopUp_solicitar sets "1" or "2".
	 */
	String id_tipo_servicio = "2";
	/**
	 * Cause id for an operator cancellation. It is chosen from causaCancelacionOperadorArray just
	 * before the task runs and cleared after a successful cancellation.
	 */
	String Id_causa_cancelacion = "";

	/**
	 * While true, each finished operator timer starts the next one. Consultar_Activo sets it
	 * before starting the loop.
	 */
	boolean ping_taxi = false;
	/**
	 * While true, each finished passenger poll timer starts the next one. Solicitar_servicio sets
	 * it when a request finds taxis, and the completed and cancelled branches clear it.
	 */
	boolean consulta_servico = false;
	/**
	 * Own user id from the "ID_own" preference. An empty value makes onCreate blank the stored
	 * user and close the screen.
	 */
	String ID = "";
	/**
	 * Last reply code as text; resultC below holds the same code as an int.
	 */
	String resultCode = "";
	
	 /**
	  * Id of the current service. For a passenger, solicitaServicio sets it; for an operator, the
	  * ping reply sets it from the offer or from the status fields. The status branch of
	  * enviar_localizacion skips the value "0".
	  */
	 String Id_servicio = "";
	/**
	 * Message text of the last reply, shown in toasts.
	 */
	String resultado = "";
	/**
	 * Balance text from reply property 3 of consultaStatusTaxi or actualizaStatusTaxi, with a "$"
	 * sign that is stripped before parsing.
	 */
	String saldo = "";

	/**
	 * Reply code shared by the SOAP calls here, starting at 1. Background tasks set it to 3 before
	 * parsing, so a missing or malformed reply reaches onPostExecute as neither 0 (success) nor 1
	 * (refusal).
	 */
	int resultC = 1;
    /**
     * Connection status from consultaStatusTaxi property 2. The value 1 is stored as "conectado"
     * "1" and any other value as "0".
     */
    int status_conexion = 0;
	/**
	 * Base64 driver photo text from service property 10, passed to PopUpPasajero.
	 */
	String imagen_operador = "";

	/**
	 * Point the operator's route is drawn to, as text. It holds the pickup point from the offer,
	 * then the destination after registraLlegadaOrigen succeeds, and it is emptied after arrival
	 * at the destination or after a cancellation.
	 */
	String longitudRuta = "";
	String latitudRuta = "";
	/**
	 * Destination coordinates of the offer, taken from properties 9 and 8.
	 */
	String longitudDestino = "";
	String latitudDestino = "";
	/**
	 * Client phone and name from offer properties 11 and 10, shown in the offer dialog.
	 */
	String telefonoCliente = "";
	String nombreCliente = "";
	/**
	 * For a passenger, the service status name (service property 9) that Consultar_Servicio
	 * branches on. For an operator, the offer's destination address (property 5).
	 */
	String cadena3 = "";
	/**
	 * Pipe-separated taxi data from service property 0. Fields 4 and 5 are the taxi's longitude
	 * and latitude, and PopUpPasajero shows fields 0, 2 and 3.
	 */
	String datosTaxi = "";
	/**
	 * For a passenger, the taxi type name (service property 1). For an operator, the offer's
	 * origin address (property 4).
	 */
	String cadena2 = "";
	/**
	 * Cost text from solicitaServicio property 3; here it is only logged.
	 */
	String Costo = "";

	/**
	 * Service status code from pingTaxi property 3 when no offer is pending. enviar_localizacion
	 * shows the arrival buttons for "92" and "93" and stores the code in preferences.
	 */
	String idStatusServicio = "";
	/**
	 * Status name from pingTaxi property 4.
	 */
	String statusServicio = "";
	
	 	/**
	 	 * Point-selection mode. "O" goes with the "Fijar lugar de origen" prompt, and the empty
	 	 * string counts as that origin step too.
	 	 */
	 	String fijaOrigenDestino = "";

	RelativeLayout mapaLayout;
	/**
	 * Passenger trip buttons. They are hidden while a service is under way and shown again when it
	 * is completed or cancelled.
	 */
	LinearLayout panelBotones;
	/**
	 * Passenger service panel, filled by actualizaPanelServicio.
	 */
	LinearLayout panelServicio;
	/**
	 * Operator service panel, filled by actualizaPanelServicioOperador. It is shown for statuses
	 * "92" and "93" and hidden after arrival at the destination or a cancellation.
	 */
	LinearLayout panelServicioConductor;
	/**
	 * Passenger origin and destination panel; hidden for an operator.
	 */
	LinearLayout panelOrigenDestino;
	LinearLayout buscarPanel;
	Button buscarButton1;
	EditText buscarText1;
	/**
	 * Suggestion list filled by the GetPlaces task; it is shown while the search text is not
	 * blank.
	 */
	ListView autocompletaText;
	TextView mensaje;
	TextView direccionOrigen;
	TextView direccionDestino;

	/**
	 * Button that fixes the point under the map centre. Its label names the step being fixed,
	 * origin or destination.
	 */
	Button fijarPuntoTexto;

	/**
	 * New-trip button, which resets both points. It is enabled again as soon as one point is
	 * fixed.
	 */
	Button inicio;
	/**
	 * Request button. It is enabled when the destination is fixed, so both points exist when the
	 * quote is asked for.
	 */
	Button solicitar;
	Button fin;
	Button llegadaOrigen;
	Button llegadaDestino;
	ProgressBar Proceso;

	TextView buscarRed;
	/**
	 * Origin coordinates as text for a passenger. For an operator they hold its own last known
	 * position, which is sent with each ping.
	 */
	String Latitud;
	String Longitud;
	/**
	 * Operator's last known position in degrees, set by Mi_pocision_operador. Buscar_dir_1
	 * measures its distance from this point.
	 */
	double lat;

    double lon;
	/**
	 * Quote distance in metres and time in seconds as integers, before Distance and
	 * Calcular_tiempo format them.
	 */
	int distancia1;
	int tiempo1;

    /**
     * Last searched or drawn point in degrees, set by Buscar_dir_1 and PintaRuta.
     */
    double lat2;
	double lon2;

	/**
	 * Most recent message-hiding timer started by Borrar_mensaje.
	 */
	CountDownTimer Timer_m;
	/**
	 * Each timer below runs SECONDS_TO_COUNTDOWN × SECONDS ms, that is 10 × 1000 = 10 s, and ticks
	 * every second into an empty onTick. T1 drives the operator loop, T2 drives Borrar_mensaje and
	 * T3 drives passenger polling.
	 */
	private int SECONDS = 1000; //milliseconds
	private int SECONDS_TO_COUNTDOWN_T1 = 10;

	private int SECONDS2 = 1000; //milliseconds
	private int SECONDS_TO_COUNTDOWN_T2 = 10;
	private int SECONDS3 = 1000;
	private int SECONDS_TO_COUNTDOWN_T3 = 10;

	/**
	 * Points the route is drawn between: index 0 is the origin (or the operator's position), index
	 * 1 is the destination (or the operator's target). Points added after the first two never
	 * change the route.
	 */
	ArrayList<LatLng> markerPoints;

	/**
	 * Map set in onMapReady and null until then. Mi_pocision_pre checks for null; the other map
	 * calls assume the map is already ready.
	 */
	private GoogleMap mapa;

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
	 * Operator cancel button. actualizaPanelServicioOperador sets its listener after each
	 * successful refresh.
	 */
	Button botonCancelaServicio;
	/**
	 * Operator contact button, whose listener is also set by actualizaPanelServicioOperador with
	 * the passenger's phone.
	 */
	Button botonContactarPasajero;
	/**
	 * Labels and address views that the minimize arrow hides and shows together with both operator
	 * buttons.
	 */
	TextView textoOrigen;
	TextView textoDestino;
	TextView direccionOrigenConductor;
	TextView direccionDestinoConductor;
	TextView nombrePasajero;
	/**
	 * True while the operator panel is collapsed to its header.
	 */
	boolean panelServicioConductorMinimizado = false;
	 
	 /**
	  * Star rating sent with guardaValoracionServicio. It is an Integer so the passenger dialogs
	  * can leave it null until a star is touched; the operator dialog starts it at 5.
	  */
	 Integer valoracion;
	/**
	 * Last reverse-geocoded address line from Buscar_dir_1 or PintaRuta.
	 */
	String Direccion;
	/**
	 * Role from the "perfil" preference, "Operador" or "Pasajero" in the branches here, and empty
	 * when missing. onCreate sets it before the menu, the map and the task callbacks compare it
	 * without a null check.
	 */
	String perfil;
	/**
	 * Session values read from preferences by Consultar_Activo; nombre_usuario fills the welcome
	 * message.
	 */
	String token;
	String nombre_usuario;
	/**
	 * Empty string that borrar_status writes into each stored user field.
	 */
	String vacio;
	/**
	 * Cause ids indexed by the position of the cancellation spinner, filled each time the cancel
	 * dialog opens.
	 */
	String[] causaCancelacionOperadorArray;
	/**
	 * Earth radius in metres used by getDistance, which writes it on each call.
	 */
	static float Radius;
	TextView saldoText;

	/**
	 * Last distance in metres computed by Buscar_dir_1.
	 */
	int distancia=0;

	/**
	 * Balance as a number after the "$" is removed. Below 5.00 the status icon becomes
	 * ic_sin_saldo.
	 */
	float saldo_float;

	/**
	 * Builds the screen in a fixed order: content view and map request, view lookup, disabled
	 * buttons, then the stored user. An empty stored id blanks the stored fields and closes the
	 * screen. Otherwise the role decides which controls show, an operator also starts
	 * ColectaCoordenadasService, and both roles run Consultar_Activo, which only acts for an
	 * operator.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initializes the Facebook SDK and logs app activation before the screen is built.
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);

		// These permissions are requested together under request code 1. The request is
		// asynchronous, so onCreate goes on before the user answers, and the location calls below
		// each check permission again themselves.
		String[] PERMISSIONS = {
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CALL_PHONE,
				Manifest.permission.INTERNET,
		};

		if(!hasPermissions(this, PERMISSIONS)){
			ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
		}

		// The layout must be set before any findViewById call below.
		setContentView(R.layout.activity_mapa);

		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

		// Created before control_run_mapa installs the handlers that add to it.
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
		mensaje=(TextView) findViewById(R.id.mensaje);

		inicio=(Button) findViewById(R.id.button2);
		solicitar=(Button) findViewById(R.id.button3);
		fin=(Button) findViewById(R.id.button1);
		Proceso=(ProgressBar) findViewById(R.id.progressBar1M);

		llegadaOrigen=(Button) findViewById(R.id.llegandoO1);
		llegadaDestino=(Button) findViewById(R.id.llegandoD1);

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

		// setAlpha takes 0 to 255, so 80 and 90 leave these two backgrounds about a third opaque.
		llegadaOrigen.getBackground().setAlpha(80);
		mensaje.getBackground().setAlpha(90);

		vacio="";

		// The three action buttons start disabled with the disabled text colour. The fix-point
		// handler enables inicio, and fixing the destination enables solicitar.
		solicitar.setEnabled(false);
		solicitar.setTextColor(Color.parseColor("#BBBBBB"));
		fin.setEnabled(false);
		fin.setTextColor(Color.parseColor("#BBBBBB"));
		inicio.setEnabled(false);
		inicio.setTextColor(Color.parseColor("#BBBBBB"));

		// Reads the role and ids from the private preferences file named by the app_shared_reg
		// string.
		SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.app_shared_reg), Context.MODE_PRIVATE);
		perfil = pref.getString("perfil", "");
		ID = pref.getString("ID_own", "");
		id_taxi = pref.getString("id_taxi", "");

		// An empty id means no stored user: the stored fields are blanked and the activity closes.
		// finish does not return, but the rest of the setup sits in the else branch, so it is
		// skipped.
		if ( ID.equals(null) || ID.equals("") ){
			Log.d(TAG, "Usuario no loggeado");
			Toast.makeText(getApplicationContext(), "Error... Registro de usuario perdido \n", Toast.LENGTH_LONG).show();
			borrar_status();
			finish();

		}else{
			Log.d(TAG, "Registro encontrado...."+perfil+ " "+ ID);
			// The operator hides the passenger controls, starts ColectaCoordenadasService and runs
			// Consultar_Activo, which starts the position loop.
			if (perfil.equals("Operador")){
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
			// A passenger gets the trip buttons. Consultar_Activo changes nothing on screen for
			// this role.
			if (perfil.equals("Pasajero")){
				inicio.setVisibility(View.VISIBLE);
				solicitar.setVisibility(View.VISIBLE);
				Proceso.setVisibility(View.VISIBLE);
				new Consultar_Activo().execute();
			}
			((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
			// Centres the camera on the last known location only if the map is already ready;
			// otherwise the call has no effect.
			Mi_pocision_pre();
			// Installs the touch, text and list handlers; onStart installs them again.
			control_run_mapa();
		}
	}

	/**
	 * Logs, then reinstalls the screen handlers on every start. setOnTouchListener and
	 * setOnItemClickListener replace the handlers set in onCreate.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "++ ON START MAPA ++");
		control_run_mapa();
	}

	/**
	 * Wires the controls. The fix-point button walks through origin, destination and done; inicio
	 * resets the trip; solicitar opens the quote dialog; the search box drives place suggestions
	 * and geocoding; the arrow collapses the operator panel. Most touch handlers act only on
	 * ACTION_UP and return false, so the view still handles the event itself.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void control_run_mapa(){
		Log.d(TAG, "control_run_mapa()");
		// Fixes the point under the map centre. In mode "" or "O", the camera-resolved Latitud and
		// Longitud become marker 0 and the mode moves to "D". In mode "D", Latitud2 and Longitud2
		// become marker 1, the mode becomes "OK" and the route is drawn. Example: a first tap with
		// Latitud "19.43" adds the origin marker, and a second tap adds the destination and
		// enables solicitar.
		fijarPuntoTexto.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View vistA, MotionEvent event) {
				final int action = event.getActionMasked();
				switch (action) {
					case MotionEvent.ACTION_UP: {
						hideSoftKeyboard(VentanaMapa.this);
						Log.d(TAG, "fijaOrigenDestino: antes :"+fijaOrigenDestino);
						// Emptying the search text makes the text watcher hide the suggestion
						// list.
						buscarText1.setText("");
						if (fijaOrigenDestino.equals("") || fijaOrigenDestino.equals("O")) {
							// inicio is enabled so the user can start over once any point is
							// fixed.
							inicio.setEnabled(true);
							inicio.setTextColor(Color.parseColor("#097f9a"));
							try {
								// Latitud is still null if no camera address has resolved yet.
								// parseDouble then throws, the catch shows a toast and the mode
								// stays the same, so the user can retry.
								LatLng marker = new LatLng(Double.parseDouble(Latitud), Double.parseDouble(Longitud));
								MarkerOptions opciones = new MarkerOptions();
								opciones.position(marker);
								// Icon scaled to 80×100 pixels; the same icon marks both points.
								opciones.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("marker12t", 80, 100)));

								mapa.addMarker(opciones);
								markerPoints.add(marker);
								// The step moves on only once the origin is fixed.
								fijaOrigenDestino = "D";
								fijarPuntoTexto.setText("Fijar lugar de destino");
							} catch (Exception e) {
								Log.d(TAG, "fijaOrigenDestino: error " + e.toString());
								Toast.makeText(getBaseContext(), "Error al obtener las coordenadas geogr\u00e1ficas", Toast.LENGTH_LONG).show();
							}
						} else {
							if (fijaOrigenDestino.equals("D")) {
								inicio.setEnabled(true);
								inicio.setTextColor(Color.parseColor("#097f9a"));
								try {

									// Uses the destination text that the camera listener writes
									// while the mode is "D".
									LatLng marker = new LatLng(Double.parseDouble(Latitud2), Double.parseDouble(Longitud2));
									MarkerOptions opciones = new MarkerOptions();
									opciones.position(marker);
									opciones.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("marker12t", 80, 100)));
									mapa.addMarker(opciones);
									markerPoints.add(marker);
									// The step moves on and the request is enabled only once the
									// destination is fixed.
									fijaOrigenDestino = "OK";
									fijarPuntoTexto.setVisibility(View.GONE);
									centroMapa.setVisibility(View.GONE);
									solicitar.setEnabled(true);
									solicitar.setTextColor(Color.parseColor("#097f9a"));
									// Draws the route between marker 0 and marker 1 without
									// checking rutaPintada.
									PintaRutaOrigenDestino();
								} catch (Exception e) {
									Log.d(TAG, "fijaOrigenDestino: error " + e.toString());
									Toast.makeText(getBaseContext(), "Error al obtener las coordenadas geograficas", Toast.LENGTH_LONG).show();
								}
							}
							// Mode "OK" reaches here without adding anything, so extra taps after
							// both points are fixed only log.
							Log.d(TAG, "fijaOrigenDestino: marcadores "+markerPoints.size() );
						}
						break;
					}
				}
				return false;
			}
		});

		// Starts a new trip. It sets mode "O", clears both addresses, sets all four coordinate
		// strings to "0", disables both buttons, clears the map and markers, then recentres the
		// camera so the camera listener fills a fresh origin.
		inicio.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View vistA, MotionEvent event) {
				final int action = event.getActionMasked();

				switch (action) {
					case MotionEvent.ACTION_UP: {

						fijaOrigenDestino = "O";
						fijarPuntoTexto.setText("Fijar lugar de origen");
						fijarPuntoTexto.setVisibility(View.VISIBLE);
						centroMapa.setVisibility(View.VISIBLE);
						direccion_Org = "";
						direccionOrigen.setText(direccion_Org);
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
						mapa.clear();
						// The marker was removed by clear, so the next taxi position adds a new
						// marker instead of animating a stale reference.
						markerOperador = null;
						markerPoints.clear();
						// The recentring move fires the camera listener, which writes the origin
						// because the mode is now "O".
						Mi_pocision_pre();

						break;
					}
				}
				return false;
			}
		});

		// Opens the quote dialog. PopUp_solicitar calls CotizaServicio directly, so the dialog
		// appears only after the quote reply has returned.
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

		// On ACTION_UP the suggestion list closes and the typed text is geocoded. Any other
		// action, such as the initial ACTION_DOWN, only hides the keyboard.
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
					default:
						hideSoftKeyboard(VentanaMapa.this);
				}
				return false;
			}
		});

		// Toggles the operator panel between full and collapsed. Collapsed hides the address views
		// and both buttons and shows the up arrow; expanded restores them and shows the down
		// arrow.
		botonMinimizar.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View vistA, MotionEvent event) {
				final int action = event.getActionMasked();
				switch (action) {
					case MotionEvent.ACTION_UP: {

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

		// Each change that leaves non-blank text starts a lookup and shows the list; blank text
		// hides the list without a request. The other two watcher methods do nothing.
		buscarText1.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			public void onTextChanged(CharSequence s, int start, int before, int count){

				//Creating the instance of GetPlaces

				GetPlaces places = new GetPlaces();
				// A new task instance is needed for each change, because an AsyncTask can be
				// executed only once.
				String search = buscarText1.getText().toString();

				if(search.trim().isEmpty()){
					autocompletaText.setVisibility(View.GONE);
				}else {
					//Invoking the asynchronous task
					places.execute(search);
					autocompletaText.setVisibility(View.VISIBLE);
				}
			}
			// Fetches place-autocomplete predictions off the UI thread and returns their
			// description strings; onPostExecute puts them in a new adapter.
			class GetPlaces extends AsyncTask<String, Void, ArrayList<String>> {
				@Override
				protected ArrayList<String> doInBackground(String... params) {
					ArrayList<String> resultList = new ArrayList<>();
					try {
						// The base URL comes from the conexiom.maps.url system property, with the
						// public Maps endpoint as the fallback. The input is URL-encoded as UTF-8,
						// and results are biased to within 20000 m of the current Latitud,Longitud
						// and returned in Spanish.
						String search =System.getProperty("conexiom.maps.url", "https://maps.googleapis.com/maps/api/") + "place/queryautocomplete/json?"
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
						// Reads the whole response into one string before parsing it.
						while ((line = reader.readLine())!= null){
							json.append(line);
						}
						reader.close();

						JSONObject result = new JSONObject(json.toString());
						// Only the description text of each prediction is kept.
						JSONArray array = new JSONArray(result.getString("predictions"));

						for (int i=0; i < array.length(); i++){
							JSONObject place = (JSONObject) array.get(i);
							resultList.add(place.getString("description"));
						}
					}catch (IOException | JSONException e){}
					// Network and JSON failures are swallowed above, so the list built up to that
					// point, possibly empty, is still returned and shown.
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

		// Copies the chosen suggestion into the box and geocodes it. setText fires the watcher,
		// which starts a lookup and shows the list; hiding the list afterwards keeps it closed,
		// and the late result only refills the hidden adapter.
		autocompletaText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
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
	 * Hides the soft keyboard of the given activity's focused view.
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


    /**
     * Inflates the menu. For any role other than "Pasajero", it also runs consultaStatusTaxi
     * directly on the UI thread to set the status icon and to store the "conectado" flag that
     * enviar_localizacion checks before each ping.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_ventana_mapa, menu);

        final MenuItem item = menu.findItem(R.id.status_operador);

        // perfil must already be set here. Passengers get no status item, and no request is made
        // for them.
        if (perfil.equals("Pasajero")){
            item.setVisible(false);
        }
        else {

            try {
                accesoWS access = new accesoWS();
                access.creaRequest("consultaStatusTaxi", "Operador");
                access.request.addProperty("id_taxi", id_taxi);
                SoapObject resultXML = access.ejecutaRequest();
                // Reply layout: property 0 is the code, 1 the message, 2 the connection status and
                // 3 the balance text with a "$" sign.
                resultCode = resultXML.getProperty(0).toString();
                resultC = Integer.parseInt(resultCode);
                Log.d("LOG", "consultaStatusTaxi " + resultXML.getProperty(0).toString() + " result " + resultXML.getProperty(1).toString() + " " + resultXML.getProperty(2).toString());
                resultado = resultXML.getProperty(1).toString();
                status_conexion = Integer.parseInt(resultXML.getProperty(2).toString());
                saldo = resultXML.getProperty(3).toString();
                // Example: "$3.50" loses its sign and parses to 3.5.
                saldo_float = Float.parseFloat(saldo.replace("$", ""));
                if (resultC == 0) {

                    SharedPreferences prefs;
                    SharedPreferences.Editor editor;

                    prefs = getSharedPreferences(getResources().getString(R.string.app_shared_reg), Context.MODE_PRIVATE);
                    editor = prefs.edit();

                    // Icon choice: connected with a balance of at least 5.00 shows ic_aceptar,
                    // connected below 5.00 shows ic_sin_saldo, and any other status shows
                    // ic_cancelar whatever the balance. Example: status 1 with "$3.50" shows
                    // ic_sin_saldo.
                    if (status_conexion == 1) {
                        editor.putString("conectado", "1");
                        item.setIcon(R.drawable.ic_aceptar);
                        if (saldo_float < 5.00) {
                            item.setIcon(R.drawable.ic_sin_saldo);
                        }
                    } else {
                        editor.putString("conectado", "0");
                        item.setIcon(R.drawable.ic_cancelar);
                    }

                    // commit writes synchronously, so the flag is in place before the next ping
                    // reads it.
                    editor.commit();
                }
            }
            catch(Exception e)
            {
                // Any failure, such as no reply or an unparsable balance, leaves the inflated icon
                // and the stored flag as they were and only shows a toast.
                Log.d("VentanaMapa", "Conexión: error "+e.toString());
                Toast.makeText(getBaseContext(),
                        "Error al obtener las coordenadas geograficas",
                        Toast.LENGTH_LONG).show();
            }
        }
        // Returning true makes the menu show.
        return true;
    }

    /**
     * Handles the menu. The status item opens a dialog with the connection switch and the balance.
     * The other items open their screens or, for salir, blank the stored user and close.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.status_operador:
                // The dialog is not cancelable, so only its cancel button closes it.
                AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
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
                        return false;
                    }
                });

                // The status is queried again on the UI thread after the dialog is shown, so the
                // switch and the balance fill in once the reply arrives.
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
                    // The switch and the balance view are looked up only after a reply. If the
                    // call throws before this point, the switch gets no listener.
                    statusTaxi = (Switch) layoutView.findViewById(R.id.status_taxi);
                    saldoText = (TextView) layoutView.findViewById(R.id.saldo);
                    saldoText.setText(resultXML.getProperty(3).toString());

                    if (resultC == 0) {
                        SharedPreferences prefs;
                        SharedPreferences.Editor editor;

                        prefs = getSharedPreferences(getResources().getString(R.string.app_shared_reg), Context.MODE_PRIVATE);
                        editor = prefs.edit();

                        // Connected leaves the switch unchecked and any other status checks it, so
                        // a checked switch means disconnected here.
                        if (status_conexion == 1) {
                            statusTaxi.setChecked(false);
                            editor.putString("conectado", "1");
                            item.setIcon(R.drawable.ic_aceptar);
                        } else {
                            statusTaxi.setChecked(true);
                            editor.putString("conectado", "0");
                            item.setIcon(R.drawable.ic_cancelar);
                        }

                        saldo_float = Float.parseFloat(saldo.replace("$", "").trim());


                        // This balance check comes after the status icon is set, so a balance
                        // below 5.00 shows ic_sin_saldo even when disconnected.
                        if (saldo_float < 5.00) {
                            item.setIcon(R.drawable.ic_sin_saldo);
                        }

                        editor.commit();
                    }

                    // onTouch runs before the Switch handles the event, so at ACTION_UP isChecked
                    // still shows the state from before this tap toggles it. An unchecked
                    // (connected) switch therefore sends "0" and a checked one sends "1", in line
                    // with the inverted mapping above.
                    statusTaxi.setOnTouchListener(new View.OnTouchListener() {

                        public boolean onTouch(View touchedView, MotionEvent event) {
                            switch (event.getActionMasked()) {
                                case MotionEvent.ACTION_UP:

                                    try {
                                        String conectado = "0";

                                        if (statusTaxi.isChecked()) {
                                            conectado = "1";
                                        }

                                        // The icon is set before the reply arrives, from the same
                                        // pre-toggle state.
                                        item.setIcon(statusTaxi.isChecked() ? R.drawable.ic_aceptar : R.drawable.ic_cancelar);

                                        accesoWS access = new accesoWS();
                                        access.creaRequest("actualizaStatusTaxi", "Operador");
                                        access.request.addProperty("id_taxi", id_taxi);
                                        access.request.addProperty("conectado", conectado);
                                        SoapObject resultXML = access.ejecutaRequest();

                                        resultCode = resultXML.getProperty(0).toString();
                                        resultC = Integer.parseInt(resultCode);
                                        // Reply property 3 is read as the balance, as in
                                        // consultaStatusTaxi, and can switch the icon to
                                        // ic_sin_saldo.
                                        saldo = resultXML.getProperty(3).toString();
                                        saldo_float = Float.parseFloat(saldo.replace("$", ""));
                                        if (saldo_float < 5.00) {
                                            item.setIcon(R.drawable.ic_sin_saldo);
                                        }

                                        SharedPreferences prefs;
                                        SharedPreferences.Editor editor;

                                        prefs = getSharedPreferences(getResources().getString(R.string.app_shared_reg), Context.MODE_PRIVATE);
                                        editor = prefs.edit();
                                        // The stored flag is written only after a successful
                                        // server call. A refusal or any exception leaves the
                                        // previous value.
                                        if (resultC == 0) {
                                            editor.putString("conectado", conectado);
                                            editor.commit();
                                        }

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
                Intent i = new Intent(this, ListaServiciosPasajero.class);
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
            // Blanks the stored user before closing, so the next onCreate finds no id and ends at
            // once.
            case R.id.salir:
                borrar_status();
                finish();
                return true;
            default:
                return false;
        }
    }

    /**
     * Drops a yellow default marker at the tapped point. It is not added to markerPoints, so it
     * never becomes an origin or destination, and the next mapa.clear removes it.
     */
    @Override
    public void onMapClick(LatLng point) {

        mapa.addMarker(new MarkerOptions()
                .position(point)
                .icon(BitmapDescriptorFactory
                        .defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)));

    }

    /**
     * Asks before leaving. Salir finishes the activity and Cancelar only closes the dialog; the
     * title is a custom black TextView with centred white text.
     */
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
                                return;
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Back only opens the exit dialog. The default handling is not called, so the activity closes
     * only through that dialog.
     */
    @Override
    public void onBackPressed() {

        PopUp_salir();

    }

    /**
     * Geocodes the search text to its first match and moves the camera there, which lets the
     * camera listener fill the current origin or destination. It then reverse-geocodes that point
     * for a toast and for direccion_Dst, and measures the straight-line distance from lat,lon.
     * Callers here pass null for the view.
     */
    public void Buscar_dir_1(View view) {
        String direccion1 = buscarText1.getText().toString();

        try {

            Geocoder geocoder = new Geocoder(getBaseContext(),
                    Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocationName(
                    direccion1, 1);
            // No match leaves lat2 and lon2 at their previous values, and the distance below then
            // uses those.
            if (!addresses.isEmpty()) {

                Log.d("VentanaMapa", "..searchFor.." + direccion1);
                if (addresses.size() > 0) {
                    LatLng latLng = new LatLng(addresses.get(0).getLatitude(),
                            addresses.get(0).getLongitude());
                    mapa.moveCamera(CameraUpdateFactory.newLatLng(latLng));

                    lat2 = addresses.get(0).getLatitude();
                    lon2 = addresses.get(0).getLongitude();

                    // A coordinate of exactly 0 skips the reverse lookup.
                    if (lat2 != 0 && lon2 != 0) {

                        try {

                            Geocoder geocoder1 = new Geocoder(this, Locale.getDefault());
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

            // Example: from lat,lon 19.43,-99.13 to lat2,lon2 19.44,-99.13 the result is about
            // 1111 m.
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
            // A failed forward lookup skips the distance update. A failed reverse lookup is caught
            // inside, and the distance is still computed.
            ex.printStackTrace();
        }

    }

    /**
     * Adds a marker at the given point, taking longitude first and latitude second, and appends it
     * to markerPoints. It overwrites lat2, lon2, Latitud2 and Longitud2 and reverse-geocodes the
     * point into direccion_Dst. In the operator loop, Mi_pocision_operador leaves the operator at
     * index 0, so a pickup passed here becomes index 1 and the route runs from the operator to the
     * pickup.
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
            // locationmarker scaled to 80×100 pixels.
            options.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("locationmarker", 80, 100)));


            mapa.addMarker(options);


            markerPoints.add(latLng);

            // With one point nothing is drawn yet. A third or later point is added to the list,
            // but the route still joins the first two.
            if (markerPoints.size() >= 2) {
                LatLng origin = markerPoints.get(0);
                LatLng dest = markerPoints.get(1);

                if (rutaPintada == 0) {
                    String url = getDirectionsUrl(origin, dest);

                    DownloadTask downloadTask = new DownloadTask();

                    downloadTask.execute(url);
                    // Set right after the download starts, so later calls only add markers until a
                    // status branch resets the flag to 0.
                    rutaPintada = 1;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Downloads the directions JSON off the UI thread and hands the text to a new ParserTask. A
     * failed download yields an empty string, which ParserTask cannot parse, so it ends in its
     * route-failure toast.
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

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            ParserTask parserTask = new ParserTask();

            parserTask.execute(result);

        }
    }

    /**
     * Requests the route between markerPoints 0 and 1 each time it is called, without the
     * rutaPintada check; with fewer than two points it does nothing.
     */
    public void PintaRutaOrigenDestino() {
        try {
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


    /**
     * Animates the camera to zoom 15 on the last known location from the best provider, disabled
     * providers included. It does nothing without a location permission, without a stored
     * location, or before the map is ready. For a passenger, the camera move fires the camera
     * listener, which fills the origin or destination field.
     */
    public void Mi_pocision_pre() {

        final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;

        } else {

            Location location = null;

            Log.d("VentanaMapa", "Mi_pocision_pre getLastKnownLocation");
            location = locationManager.getLastKnownLocation(locationManager
                    .getBestProvider(criteria, false));

            if (location != null && mapa != null) {

                Log.d("VentanaMapa", "Mi_pocision_pre getLastKnownLocation" + location.getLatitude() + " " + location.getLongitude());

                mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));

            }
        }
    }

    /**
     * Loads a drawable by its resource name and scales it to width × height pixels without
     * filtering. getIdentifier returns 0 for a name that has no drawable, so callers must pass
     * names that exist.
     */
    public Bitmap resizeMapIcons(String iconName, int width, int height) {
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(iconName, "drawable", getPackageName()));
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, false);
        return resizedBitmap;
    }

    /**
     * Refreshes the operator position from the last known location. It stores the position in lat,
     * lon, Latitud and Longitud, adds the operator marker or slides the existing one, and puts the
     * point back into markerPoints. For the "Operador" role it then starts enviar_localizacion
     * even when no location was found, in which case the previous Latitud and Longitud are sent.
     */
    public void Mi_pocision_operador(View view) {

        try {
            // The list is cleared first, and the operator position found below is put back as
            // its first point, whether the marker is created or moved.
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
                // marker2 scaled to 100×70 pixels. The options are used only when the marker is
                // added for the first time.
                options.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("marker2", 100, 70)));
                options.title("Operador");

                if (markerOperador != null) {
                    final Handler handler = new Handler();
                    final long start = SystemClock.uptimeMillis();
                    Projection proj = mapa.getProjection();
                    // The start position goes to screen pixels and back, so it is the marker's
                    // position as drawn on the current projection.
                    Point startPoint = proj.toScreenLocation(markerOperador.getPosition());
                    final LatLng startLatLng = proj.fromScreenLocation(startPoint);
                    final long duration = 500;

                    final Interpolator interpolator = new LinearInterpolator();

                    // Anima el marcador desde su posición actual hasta la nueva
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            long elapsed = SystemClock.uptimeMillis() - start;
                            // Linear progress clamped to 1. Example: 260 ms after the start, t is
                            // 0.52 and the marker sits 52% of the way from its start to ORG; once
                            // 500 ms have passed, t is 1 and posting stops.
                            float t = Math.min(1f, interpolator.getInterpolation((float) elapsed / duration));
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
                }
                markerPoints.add(ORG);


            } else {
                Toast.makeText(getApplicationContext(),
                        "Hubo un inconveniente al obtener las coordenadas, verifique el estado de GPS",
                        Toast.LENGTH_LONG).show();
            }
        }
        if (perfil.equals("Operador")) {
            Log.d("VentanaMapa", "..Mandamos la Direcci\ufffdn..");
            new enviar_localizacion().execute();
        }
    }

    /**
     * Builds the Directions request from the two points and the key resource. Example: origin
     * 19.43,-99.13 and destination 19.4,-99.17 give the base followed by
     * "directions/json?origin=19.43,-99.13&destination=19.4,-99.17&sensor=false&key=" and the key.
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
        String url = System.getProperty("conexiom.maps.url", "https://maps.googleapis.com/maps/api/") + "directions/" + output + "?" + parameters;

        Log.d("VentanaMapa", "getDirectionsUrl: " + url);
        return url;
    }

    /**
     * Returns the whole response body as one string, or an empty string if opening, connecting or
     * reading throws, since those errors are only logged. The stream and the connection are
     * released in finally; only a failure of that close can reach the caller as an IOException.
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
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    /**
     * Keeps the map and sets its type and click listener, then stops early without a location
     * permission. Only with permission does it enable the location layer and the controls and
     * install the camera listener that fills the passenger's addresses.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {


        mapa = googleMap;

        if (mapa != null) {
            mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mapa.setOnMapClickListener(this);

            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return;
            }
            // Shows the device location dot and its button; this needs the permission checked just
            // above.
            mapa.setMyLocationEnabled(true);

            mapa.setPadding(0,0,0,0);
            mapa.getUiSettings().setZoomControlsEnabled(true);
            mapa.getUiSettings().setCompassEnabled(true);


            // Each time the camera moves, the map center is reverse-geocoded, and only the first
            // match is used. perfil must be set before the map is ready, and only the "Pasajero"
            // profile updates any address.
            mapa.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition camPos) {
                    // camPos.target is the map centre, the point centroMapa marks.
                    final LatLng mPosition = camPos.target;
                    Log.d("VentanaMapa", "onCameraChange: " + mPosition.latitude+ " "+mPosition.longitude);

                    if(mPosition.latitude != 0 && mPosition.latitude != 0 && mPosition!=null && perfil.equals("Pasajero")) {
                        // The lookup blocks, so it runs off the UI thread; its result is applied
                        // back on it. No result at all updates nothing.
                        new AsyncTask<Void, Void, List<Address>>() {
                            IOException error;

                            @Override
                            protected List<Address> doInBackground(Void... params) {
                                try {
                                    return new Geocoder(getBaseContext(), Locale.getDefault()).getFromLocation(mPosition.latitude, mPosition.longitude, 1);
                                } catch (IOException e) {
                                    error = e;
                                    return null;
                                }
                            }

                            @Override
                            protected void onPostExecute(List<Address> addresses) {
                                // A lookup IOException only logs and shows a toast; the address
                                // and coordinate fields keep their previous values.
                                if (error != null) {
                                    Log.d("VentanaMapa", "Geocoder: error " + error.toString());
                                    Toast.makeText(getBaseContext(),"Error al obtener las coordenadas geograficas, revise su conexión a internet",Toast.LENGTH_SHORT).show();

                                    error.printStackTrace();
                                }
                                else if (addresses != null && !addresses.isEmpty()) {
                                    Address addressGoogle = addresses.get(0);
                                    // Mode "" or "O" writes the origin and mode "D" the
                                    // destination. Mode "OK" matches neither, so panning after
                                    // both points are fixed changes nothing.
                                    if(fijaOrigenDestino.equals("O") || fijaOrigenDestino.equals("")) {
                                        direccion_Org = addressGoogle.getAddressLine(0);

                                        direccionOrigen.setText(direccion_Org);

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
                            }
                        }.execute();

                    }
                }
            });


    }
    }



    /**
     * Only logs; nothing that this activity started is stopped here.
     */
    public void onPause() {
        super.onPause();
        Log.d("VentanaMapa", "...In onPause()...");

    }

    /**
     * Only logs.
     */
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

    /**
     * Haversine great-circle distance in whole metres, truncated toward zero, with an earth radius
     * of 6371000 m. Example: from 19.43,-99.13 to 19.44,-99.13, dLat is 0.01° = 0.0001745 rad, c
     * is about 0.0001745, and the result is 1111.
     */
    public static int getDistance(double lat1, double lon1,double lat2, double lon2) {

        Radius = 6371000;

        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.asin(Math.sqrt(a));
        return (int)(Radius * c);
    }

    /**
     * Formats metres for display. From 1000 up it shows kilometres with one truncated decimal,
     * left out when that decimal is 0; below 1000 it shows metres. Examples: 2345 gives "2.3 Kms",
     * 1050 gives "1 Km", 850 gives "850 metros" and 1 gives "1 metro".
     */
    public static String Distance(int Distancia){
        String Dist = "";

        if(Distancia >= 1000) {
            int Km = Distancia / 1000;
            int res = Distancia - (Km*1000);
            // res / 100 keeps only the hundreds digit of the remainder, so 1999 gives "1.9 Km",
            // not 2.0.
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
     * Formats seconds as hours and minutes and drops any leftover seconds. Examples: 3725 gives "1
     * hrs.2  min.", 7200 gives "2 hrs.0  min.", 900 gives "15  min.", and 59 or 0 gives "0  min.".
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

        // Zero or negative seconds leave Minutos at 0.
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
     * Overwrites the stored user fields with empty strings and commits them; both "Perfil" and
     * "perfil" are blanked. Keys not listed, such as "conectado", "token" and "nombre_usuario",
     * keep their values. onCreate treats the empty "ID_own" as no user.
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

        editor.putString("perfil", vacio.toString());

        editor.putString("Registro", vacio.toString());


        editor.commit();
    }



    /**
     * Fetches a quote and, if its status is "0", shows the request dialog with time, distance and
     * a price picked from a 2×2 table by the service and payment switches; confirming starts
     * Solicitar_servicio. A null quote shows a connection toast, and any other status shows
     * nothing more here.
     */
    public void PopUp_solicitar(){
        // A null result means the quote could not be fetched, and any status other than "0" that it
        // was refused. Otherwise the code reads indices 0 to 12, so the array must have at least 13
        // entries.
        final String lista_cotizacion[] = CotizaServicio();
        if (lista_cotizacion== null){
            Toast.makeText(getBaseContext(), "Problemas con la conexion a internet, intente de nuevo",Toast.LENGTH_LONG).show();
        }else if("0".equals(lista_cotizacion[0])){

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

            // The card list has the form "id,label|id,label". Example: "7,Tarjeta 1234|9,Tarjeta
            // 5678" gives the labels "Tarjeta 1234" and "Tarjeta 5678" and the ids "7" and "9" at
            // the same positions. An empty string still splits into one empty element, hence the
            // second check below.
            String ArrayTarjetas[] = lista_cotizacion[5].split("\\|");

            IdTarjetaDetalleArray = new String[ArrayTarjetas.length];


            //si existen idtarjetas, pago con tarjeta, en caso contrario pago con efectivo
            if(ArrayTarjetas.length>0&&!lista_cotizacion[5].equals("")){

                for (int i=0;i<ArrayTarjetas.length;i++){

                    String DatosTarjeta[] = ArrayTarjetas[i].split(",");
                    // Each entry must hold an id and a label separated by a comma.
                    list.add(DatosTarjeta[1]);
                    IdTarjetaDetalleArray[i] = DatosTarjeta[0];
                    Log.d("LOG", DatosTarjeta[0]+" "+DatosTarjeta[1]);

                }


                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);

                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // attaching data adapter to spinner
                IdTarjetas.setAdapter(dataAdapter);
                // setChecked runs before the switch listener is attached, so no change callback
                // fires here, and the first card becomes the default.
                TipoPago.setEnabled(true);
                TipoPago.setChecked(true);
                id_tipo_pago="1";
                id_tarjeta = IdTarjetaDetalleArray[0];
                TextCostoEstimado.setText(lista_cotizacion[6]);
                costoPromocion.setText(lista_cotizacion[11]);
            }
            else{
                // With no cards, the payment switch is disabled and stays off, so the list of
                // cards is hidden and the prices come from the no-card entries.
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



            // Price table: executive with card shows entries 7 and 12, executive without card 4
            // and 10, conventional with card 6 and 11, and conventional without card 3 and 9, each
            // pair being the fare and then the promotional fare.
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



            // Same table as the service switch, read from the other side. Turning the card on also
            // takes the id of the card selected in the spinner.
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
                        id_tarjeta = IdTarjetaDetalleArray[IdTarjetas.getSelectedItemPosition()];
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


            // Keeps id_tarjeta in step with the spinner. Setting the adapter also fires one
            // selection for position 0 once the spinner is laid out.
            IdTarjetas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    id_tarjeta = IdTarjetaDetalleArray[IdTarjetas.getSelectedItemPosition()];

                }

                public void onNothingSelected(AdapterView<?> parent) {

                }
            }

            );


            // The promotion text and the promotional price show only when the quote carries a
            // promotion text.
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
                    switch(e.getActionMasked()) {
                        case MotionEvent.ACTION_UP:
                            alertDialog.dismiss();
                            break;
                    }
                    return false;
                }
            });

            // Solicitar_servicio reads the id_tipo_servicio, id_tipo_pago and id_tarjeta values
            // that the switches and the spinner left.
            botonConfirmar.setOnTouchListener(new View.OnTouchListener(){
                public boolean onTouch(View v, MotionEvent e){
                    switch(e.getActionMasked()) {
                        case MotionEvent.ACTION_UP:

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
	 	
	 	
	 	
	 	/**
	 	 * Shows the passenger's end-of-trip dialog with the finished service's data from
	 	 * ConsultaServicio and a five-star rating; Aceptar sends guardaValoracionServicio and
	 	 * Omitir just closes. It then resets the screen for a new trip and recentres the map.
	 	 */
	 	public void PopUp_finalizar() {
	 		
			 // Slots used below: 2 distance, 3 time, 4 cost, 5 card ending, 6 date, 7 payment
			 // result and 8 the driver photo.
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
	         
	         
	         // Cleared so a rating from an earlier dialog is not sent; it stays null if Aceptar is
	         // pressed before any star is touched.
	         valoracion = null;
	         // Touching star n lights stars 1 to n and sets valoracion to n; ratings 1 to 4 show
	         // the "what went wrong" spinner. The listener runs for every event of a touch and
	         // returns false, so the repeats within one touch only set the same value again.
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
	        	 // datos[8] is the driver photo as Base64 text.
	        	 byte[] decodedByte = Base64.decode(datos[8], Base64.DEFAULT);
	        	 Bitmap bitmap =	 BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	        	 
	        	 // A corner radius equal to the bitmap height, more than half of each side of a
	        	 // square photo, draws the photo as a circle; any decoding failure in this block
	        	 // leaves the layout's own image.
	        	 RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
	        	 roundedBitmapDrawable.setCornerRadius(bitmap.getHeight());
	        	        	 
	             fotoConductor.setImageDrawable(roundedBitmapDrawable);
	        	 	        	 
	         }catch(Exception e1){e1.getMessage();}
	         
	         
	         
	         
	         
	         tiempo.setText(datos[3]);
	         distancia.setText(datos[2]);
	         costo.setText(datos[4]);
	         terminacion.setText(datos[5]);
	         fecha.setText(datos[6]);
	         resultado.setText(datos[7]);
	         
	         
	         
	         
	         // Add action buttons
	                builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
	                   // Runs the rating request directly in the click handler, on the UI thread.
	                   // A "0" in reply property 0 means the rating was stored.
	                   @Override
	                   public void onClick(DialogInterface dialog, int id) {
	                	   
	                	   // If "ID_own" was never stored, the passenger
	                	   // id goes out as an empty string.
	                	   SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.app_shared_reg), Context.MODE_PRIVATE);
	       				String IdPasajero=pref.getString("ID_own","");
	                	   
	                	   accesoWS aws=new accesoWS();
	                	   aws.creaRequest("guardaValoracionServicio","Pasajero");
	                	   aws.request.addProperty("id_pasajero", IdPasajero);
	                	   aws.request.addProperty("id_servicio", Id_servicio);
	                	   aws.request.addProperty("valoracion", valoracion);
	                	   aws.request.addProperty("comentarios", Comentario.getText().toString());
	                	   // The spinner is filled from a resource array, so it has a selected
	                	   // item to send.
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
	         
	         AlertDialog dialog = builder.create();
	         dialog.show();
	         
	         
	         
	         // The mode is set to "O" and then to "". Both count as the origin step in the camera
	         // listener, so the recentring below fills a new origin.
	         fijaOrigenDestino="O";
	         fijarPuntoTexto.setText("Fijar lugar de origen");
	         fijarPuntoTexto.setVisibility(View.VISIBLE);
	         centroMapa.setVisibility(View.VISIBLE);
	         
	         fijaOrigenDestino="";
				direccionDestino.setText("Seleccione Destino");
				direccionOrigen.setText("Seleccione Origen");
	        
	         Mi_pocision_pre();
	         
		}
	 	
	 	
	 	
	 	/**
	 	 * Same rating dialog as PopUp_finalizar, titled as cancelled, with every trip value shown
	 	 * as "No aplica"; only the driver photo comes from ConsultaServicio.
	 	 */
	 	public void PopUpServicioCancelado() {
	 		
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
	         valoracion = null;
	         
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
	        	 byte[] decodedByte = Base64.decode(datos[8], Base64.DEFAULT);
	        	 Bitmap bitmap =	 BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	        	 
	        	 RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
	        	 roundedBitmapDrawable.setCornerRadius(bitmap.getHeight());
	        	        	 
	             fotoConductor.setImageDrawable(roundedBitmapDrawable);
	        	 	        	 
	         }catch(Exception e1){e1.getMessage();}
	         
	         
	         
	         
	         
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
	                	   
	                	   SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.app_shared_reg), Context.MODE_PRIVATE);
	       				String IdPasajero=pref.getString("ID_own","");
	                	   
	                	   accesoWS aws=new accesoWS();
	                	   aws.creaRequest("guardaValoracionServicio","Pasajero");
	                	   aws.request.addProperty("id_pasajero", IdPasajero);
	                	   aws.request.addProperty("id_servicio", Id_servicio);
	                	   // valoracion is null if no star was touched in this dialog.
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
	         
	         AlertDialog dialog = builder.create();
	         dialog.show();
	         
	         
	         
	         // Resets the screen to the origin step, as PopUp_finalizar does.
	         fijaOrigenDestino="O";
	         fijarPuntoTexto.setText("Fijar lugar de origen");
	         fijarPuntoTexto.setVisibility(View.VISIBLE);
	         centroMapa.setVisibility(View.VISIBLE);
	         
	         fijaOrigenDestino="";
				direccionDestino.setText("Seleccione Destino");
				direccionOrigen.setText("Seleccione Origen");
	        
	         Mi_pocision_pre();
	         
		}

	/**
	 * Shows the operator's end-of-service dialog from ConsultaServicioConductor and, on Aceptar,
	 * sends the rating for idServicioFinalizado. The data query uses the Id_servicio field and the
	 * rating uses the argument; the callers here pass Id_servicio for both. Nothing is shown if
	 * the query gets no reply.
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
		// Starts at 5, so Aceptar without touching a star sends five stars.
		valoracion = 5;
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
        // fixed card-rejected message; none (the query failed) leaves the field blank.
        if(DatosServicio[7] == null || DatosServicio[7].indexOf("exitosamente") > -1){
            view_resultado_pago.setText(DatosServicio[7]);
        }
        else{
        	view_resultado_pago.setText("Tarjeta rechazada, intente otro medio de pago");
		}
     		
        
        alert.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            	getSharedPreferences(getResources().getString(R.string.app_shared_reg), Context.MODE_PRIVATE);
				accesoWS consultaServicio = new accesoWS();
				consultaServicio.creaRequest("guardaValoracionServicio","Operador");  
				//total de parametros a enviar 
				//id_taxi,id_servicio,valoracion,comentarios,que_fue_mal 

				consultaServicio.request.addProperty("id_taxi",id_taxi);
				consultaServicio.request.addProperty("id_servicio",idServicioFinalizado);      
				consultaServicio.request.addProperty("valoracion",valoracion);
				consultaServicio.request.addProperty("comentarios",Comentario.getText().toString());
				// Five stars send an empty "que_fue_mal"; lower ratings send the spinner's
				// selection.
				if(valoracion.equals(5))
					consultaServicio.request.addProperty("que_fue_mal","");
				else
					consultaServicio.request.addProperty("que_fue_mal",QueFueMal.getSelectedItem().toString());
				SoapObject resultado_servicio = consultaServicio.ejecutaRequest();
				
				if(resultado_servicio==null){
					Toast.makeText(getBaseContext(), "Problemas con la conexion a internet, intente de nuevo", Toast.LENGTH_LONG).show();
					return;
				}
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

	/**
	 * One step of the operator loop. After 10 s it refreshes the operator position, which also
	 * pings the server, then tries to draw the route to longitudRuta and latitudRuta, then starts
	 * the next step while ping_taxi is true. Mi_pocision_operador must run first because it clears
	 * markerPoints and puts the operator back at index 0, so the target becomes index 1.
	 */
	public void Ventana_Status_operador(View v){
		 Log.d("VentanaMapa", "timer____");
			
	    // Timer_status_operador keeps only the latest timer. Calling this while a step is pending
	    // starts a second, independent chain.
	    Timer_status_operador = new CountDownTimer(SECONDS_TO_COUNTDOWN_T1 * SECONDS , SECONDS) {

	        public void onTick(long millisUntilFinished) {
	        }

	        public void onFinish() {
			
				Mi_pocision_operador(null);
				try{
				    Log.d("Log", "Mi_pocision_operador. Ruta Pintada: "+rutaPintada+" Origen: "+longitudRuta+" Destino: "+latitudRuta);
					// longitudRuta and latitudRuta must hold numeric text. If either is empty or not a
					// number, parseDouble throws, only "sin datos de ruta" is logged, and the loop
					// still continues.
					PintaRuta(Double.parseDouble(longitudRuta),Double.parseDouble(latitudRuta),false);
					Log.d("Log", "Pinta ruta.");
				}
				catch(Exception e){Log.d("Log", "sin datos de ruta");
				}
				if(ping_taxi)
				Ventana_Status_operador(null);
				
	        }
	     }.start();
		
	}
	public void Borrar_mensaje(){
		
	    // Each call starts a fresh 10 s timer and replaces Timer_m without cancelling the earlier
	    // one, so the earliest pending timer decides when mensaje is hidden.
	    Timer_m = new CountDownTimer(SECONDS_TO_COUNTDOWN_T2 * SECONDS2 , SECONDS2) {

	        public void onTick(long millisUntilFinished) {
	        }
	        
	        // When the timer ends the message is blanked and hidden; onTick does nothing.
	        public void onFinish() {
					mensaje.setText(" ");
					mensaje.setVisibility(View.INVISIBLE);
	     }
	        
	    }.start();
			
		
	}	    

	/**
	 * Requests a quote for the fixed origin and destination and returns the 13 display strings
	 * that PopUp_solicitar reads. Slot 0 carries the outcome: "0" for success and "1" for a
	 * refusal or a failure before the reply was read; a null return means no reply. Time and
	 * distance are formatted by Calcular_tiempo and Distance, and prices as "$" followed by a
	 * grouped number.
	 */
	public String[] CotizaServicio(){
		// Pre-filled with "1", so an exception before the reply is read still returns a refused
		// result instead of null.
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
			// tiempo and distancia go out as the fixed text "1"; the values shown come from the
			// reply.
			consultaServicio.request.addProperty("tiempo","1"); 
			consultaServicio.request.addProperty("distancia","1");			      
			SoapObject resultado_servicio =consultaServicio.ejecutaRequest();
							
			if(resultado_servicio==null){
				Toast.makeText(getBaseContext(), "Problemas con la conexion a internet, intente de nuevo", Toast.LENGTH_LONG).show();
				return null;
			}
			Log.d("solicitaCotizacion", "doInBackground:" +resultado_servicio.toString());
			// A reply replaces the array with 13 empty slots. A code other than 0 or 1 leaves slot
			// 0 null, so the caller shows nothing.
			DatosServicio = new String[13];
			resultC = Integer.parseInt(resultado_servicio.getProperty(0).toString());
			resultado = resultado_servicio.getProperty(1).toString();
			if(resultado_servicio.getProperty(0).toString().equals("0"))
			{
				Log.d("LOG", "result " +resultado_servicio.getProperty(1).toString() );
				Log.d("LOG", "-------Cotiza Servicio-------" );
				resultado = resultado_servicio.getProperty(1).toString();
				// Reply properties: 2 and 3 are the fares, 4 the time, 5 the distance, 6 the card
				// list, 7 and 8 the card fares, 9 the promotion text, and 10 to 13 the promotional
				// fares.
				tarifa_convencional         = (resultado_servicio.getProperty(2).toString());
				tarifa_ejecutivo            = (resultado_servicio.getProperty(3).toString());              
				tarifa_convencional_tarjeta = (resultado_servicio.getProperty(7).toString());
				tarifa_ejecutivo_tarjeta    = (resultado_servicio.getProperty(8).toString()); 
				texto_promocion             = (resultado_servicio.getProperty(9).toString());              
				Tiempo                      = (resultado_servicio.getProperty(4).toString());
				Distancia                   = (resultado_servicio.getProperty(5).toString());
				IdTarjetas                  = (resultado_servicio.getProperty(6).toString());
				// Time and distance must be integer text. A non-numeric value throws, is logged,
				// and leaves slot 0 null.
				tiempo1  = Integer.parseInt(Tiempo);
				distancia1 = Integer.parseInt(Distancia);
				Log.d("VentanaMapa", "......Costo....." + Costo);
				Log.d("VentanaMapa", "Encontrado...........");
				Distancia = Distance(distancia1);
				Tiempo= Calcular_tiempo(tiempo1);
				// DecimalFormat uses the default locale. In a locale that groups with commas,
				// 1234.567 becomes "1,234.57" and 85.0 becomes "85".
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
			// A refused quote (code 1) is marked "1" and its message shown.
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
	
	
	/**
	 * Queries the passenger's current service on the calling thread and returns ten strings: 0 the
	 * code, 1 the message, and, when the code is 0, 2 to 7 from service properties 11 to 16, 8 the
	 * photo from property 10, and 9 property 0. After a toast it returns null when there is no
	 * reply.
	 */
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
		// 3 until the code is parsed, so a parse failure leaves a value that is neither 0 nor 1.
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
			// On a failure, slots 5 to 9 become empty strings, while slots 2 to 4 may stay null.
			DatosServicio[5] = "";
			DatosServicio[6] = "";
			DatosServicio[7] = "";
			DatosServicio[8] = "";
			DatosServicio[9] = "";
	  }

		return DatosServicio;   	  
	}

	/**
	 * Operator version of ConsultaServicio, using consultaServicioFinalizado with id_taxi. The
	 * slot layout is the same, but a failure leaves unread slots null instead of empty.
	 */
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
			Log.d("LOG", "Error: " +e.toString() );
			e.printStackTrace();
		}

		return DatosServicio;
	}

	/**
	 * Refreshes the passenger service panel from consultaServicio on the calling thread; the
	 * callers here are onPostExecute methods, so it runs on the UI thread. Property 9 is the
	 * status text, property 0 the taxi data "name|phone|plates|model|longitude|latitude", and
	 * property 10 the driver photo.
	 */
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
			statusServicio.setText(registro_servicio.getProperty(9).toString());
			String[] DatosServicio = null;
			try { DatosServicio = registro_servicio.getProperty(0).toString().split("\\|"); }
			catch (Exception e) {}
			// Fewer than six fields shows placeholders, since index 5 is read below. Example:
			// "Nombre|Tel|ABC-123|Modelo|-99.13|19.43" fills the name, plates and model and puts
			// the taxi at 19.43,-99.13.
			if(DatosServicio==null || DatosServicio.equals("") || DatosServicio.length<=5){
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

					// The first position adds the marker and records it in markerPoints; later
					// positions slide it over 500 ms, as in Mi_pocision_operador.
					if(markerOperador==null){
						markerOperador = mapa.addMarker(OP);
						markerPoints.add(ORG);
					}else{
						// Desplaza el marcador existente hacia la nueva posicion con una animacion lineal
						final Handler handler = new Handler();
						final long start = SystemClock.uptimeMillis();
						Projection proj = mapa.getProjection();
						Point startPoint = proj.toScreenLocation(markerOperador.getPosition());
						final LatLng startLatLng = proj.fromScreenLocation(startPoint);
						final long duration = 500;

						final Interpolator interpolator = new LinearInterpolator();

						handler.post(new Runnable() {
							@Override
							public void run() {
								long elapsed = SystemClock.uptimeMillis()-start;
								float t = Math.min(1f, interpolator.getInterpolation((float)elapsed/duration));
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
				// Replaced on each refresh, so the button calls the latest phone number.
				botonContactarOperador.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getActionMasked();
						// The call is placed when the finger lifts, not on every move.
						if(action==MotionEvent.ACTION_UP){
							contactaOperador(telefono);
						}
						return false;
					}
				});
				try{
					byte[] decodedString = Base64.decode(registro_servicio.getProperty(10).toString(), Base64.DEFAULT);
					Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
					RoundedBitmapDrawable roundedImg = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
					roundedImg.setCornerRadius( bitmap.getHeight());
					fotoConductorServicio.setImageDrawable(roundedImg);
				}catch(Exception e){ e.getMessage(); }
			}
		}
	}
	
	/**
	 * Refreshes the operator service panel. Reply service properties: 9 is the status text, 13 the
	 * passenger name, 14 the phone, 15 and 16 the addresses, and 27 the status code. A non-zero
	 * reply code clears markerPoints.
	 */
	public void actualizaPanelServicioOperador()
	{
		// The SOAP request runs off the UI thread; the reply is handled back on it, so the views
		// can be set directly.
		new AsyncTask<Void, Void, SoapObject>() {
		    protected SoapObject doInBackground(Void... params) {
				accesoWS consultaServ = new accesoWS();
				consultaServ.creaRequest("consultaServicio","Operador");
				consultaServ.request.addProperty("id_taxi",VentanaMapa.this.id_taxi);
				consultaServ.request.addProperty("id_servicio",VentanaMapa.this.Id_servicio);
				return consultaServ.ejecutaRequest();
		    }
		    protected void onPostExecute(SoapObject result) {
				if(result == null) {
					Toast.makeText(getBaseContext(),
							"Problemas con la conexion a internet, intente de nuevo", Toast.LENGTH_LONG).show();
					return ;
				}
				Log.d("LOG", "resultCode " + result.getProperty(0).toString());
				Log.d("LOG", "result " + result.getProperty(1).toString());
				if(result.getProperty(0).toString().equals("0"))
				{ 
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

					// Status "92" draws toward the point from properties 24 and 23, and "93"
					// toward the point from 26 and 25; the first of each pair is passed as
					// PintaRuta's longitude argument.
					if(Estatuscode.equals("92")) {
						PintaRuta(new Double(soapResul.getProperty(24).toString()),new Double(soapResul.getProperty(23).toString()), true);
					}
					if(Estatuscode.equals("93")) {
						PintaRuta(new Double(soapResul.getProperty(26).toString()),new Double(soapResul.getProperty(25).toString()), true);
					}

					botonContactarPasajero.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getActionMasked() == MotionEvent.ACTION_UP) {
								contactaPasajero(Telefono_pasajero);
							}
							return false;
						}
					});
					 
					// The cancel button opens the cancellation dialog with the passenger's phone
					// as its argument.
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
					markerPoints.clear();
				} 
			}}.execute();
	}
	
	/**
	 * Passenger polling: every 10 s it runs Consultar_Servicio and starts the next timer while
	 * consulta_servico is true. The task runs asynchronously, so the flag is checked before that
	 * run's result arrives; a completed or cancelled service therefore also cancels the
	 * Timer_consulta already started, which stops the chain.
	 */
	public void Timer_Consulta_servicio() 
	{
		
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
				Consulta_servicio();
				if(consulta_servico) {
					Timer_Consulta_servicio();
				}
			}
		}.start();
	}
	
   
   /**
    * Alerts the operator to a new offer with a sound, a music-stream volume of index 10 and a 2 s
    * vibration, then shows the non-cancelable offer dialog with the client's name, phone and
    * addresses. Accept runs AceptaServicio and reject runs RechazaServicio; only dato1 to dato4
    * are displayed.
    */
   private void PopUpOperador(String dato1,String dato2,String dato3,String dato4,String dato5,String dato6,String dato7,String fotodriver)
   {
      try
      {
         final MediaPlayer mpintro = MediaPlayer.create(VentanaMapa.this,R.raw.taxi);
         mpintro.start();
         AudioManager mobilemode = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
         // Sets an absolute volume index, not a percentage, with no volume UI (flags 0).
         mobilemode.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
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
      
      // Marked as attended while the dialog is open, so the next ping does not open a second offer
      // dialog. AceptaServicio and RechazaServicio clear the flag when their replies arrive.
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
   
   /**
    * Starts one asynchronous status query.
    */
   private void Consulta_servicio() {
	   new Consultar_Servicio().execute();
	   
   }
   
   /**
    * Alerts the passenger with a sound and a vibration and shows the taxi card. dato1 is the
    * pipe-separated taxi data and needs at least four fields: "Nombre|Tel|ABC-123|Modelo" shows
    * "Nombre" and then "Unidad: ABC-123(Modelo)". dato2 follows "Servicio :", and dato3 and dato4
    * are shown as given.
    */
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
      try{
    	  byte[] decodedString = Base64.decode(fotodriver, Base64.DEFAULT);
    	  Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    	  RoundedBitmapDrawable roundedBitmap = RoundedBitmapDrawableFactory.create(getResources(), decodedByte);
    	  roundedBitmap.setCornerRadius(decodedByte.getHeight());
      	
      	 tvfoto.setImageDrawable(roundedBitmap);
      	}
      	catch (Exception e)
      	{
      	 e.getMessage();
      	}

      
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

	/**
	 * Confirms arrival at the pickup point. Confirmar runs Taxi_llegada_origen and Cancelar closes
	 * the dialog.
	 */
	public void PopUp_llegando(){	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Confirmar Arribo").setTitle("Confirmar llegada con el pasajero").setCancelable(false)
		.setPositiveButton("Confirmar", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,int id){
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
	
	/**
	 * Confirms arrival at the destination. Confirmar runs Taxi_llegada_destino and enables inicio.
	 */
	public void PopUp_llegando_destino(){	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Confirmar llegada a destino").setTitle("\u00bfEsta seguro?").setCancelable(false)
		.setPositiveButton("Confirmar", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,int id){
				new Taxi_llegada_destino().execute();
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
	
	/**
	 * Forces icons to show in the action-bar overflow menu by calling setOptionalIconsVisible
	 * through reflection, for menus whose class is named MenuBuilder. A missing method is logged;
	 * any other reflection failure is rethrown as a RuntimeException.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
	    if(featureId == Window.FEATURE_ACTION_BAR && menu != null){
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

	/**
	 * Offers a call or a text message to the given number. ACTION_CALL dials at once and needs the
	 * CALL_PHONE permission requested in onCreate; the sms: URI opens a messaging app. The only
	 * dialog button just closes the dialog.
	 */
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
    			Intent llamar = new Intent(Intent.ACTION_CALL);
    			llamar.setData(Uri.parse(num));
    			// Returning true consumes the touch, so the button's click handling never runs.
    			// Only the lift of the finger places the call, so one tap places it once.
    			if (event.getActionMasked() == MotionEvent.ACTION_UP) startActivity(llamar);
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
				if (event.getActionMasked() == MotionEvent.ACTION_UP) startActivity(mensajes);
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
	
	/**
	 * Same dialog and layout as contactaOperador, titled for the passenger.
	 */
	public void contactaPasajero(final String telefono) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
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
    			if (event.getActionMasked() == MotionEvent.ACTION_UP) startActivity(llamar);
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
				if (event.getActionMasked() == MotionEvent.ACTION_UP) startActivity(mensajes);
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
	

	
	
	/**
	 * Asks for a cancellation cause and, on confirmation, runs the cancelaServicioOperador task
	 * with the matching cause id and enables inicio.
	 */
	public void cancelaServicioOperador(final String telefono) {
		// Maps spinner positions to cause ids: position 0 sends "6", position 2 sends "3" and
		// position 6 sends "9". causa_cancelacion_operador_array must list its entries in this
		// order and have no more than seven.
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
	 * Returns true only if every listed permission is granted, stopping at the first one that is
	 * not. A null context or list checks nothing and returns true.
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
	
	/**
	 * Empty callbacks required by the GoogleApiClient interfaces this class implements.
	 */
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
	 * Sends cancelaServicio with the chosen cause. On code 0 it hides the operator panel and
	 * clears the map through runOnUiThread; onPostExecute then hides the arrival buttons, opens
	 * the rating dialog and resets the cause. It returns true even when the call fails, so
	 * onPostExecute decides by resultC alone.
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
				// Set after the request and before parsing. A missing reply throws at the next
				// read and leaves 3, which leads to the error toast showing the previous message.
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
					runOnUiThread(new Runnable() {
					    public void run() {
							panelServicioConductor.setVisibility(View.GONE);
							// markerOperador is reset together with the clear, so the next
							// position adds a new marker.
							mapa.clear();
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
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean parametros){
			if(parametros){
				// Emptied whatever the outcome, so the operator loop stops drawing toward the
				// cancelled service's target.
				longitudRuta = "";
				latitudRuta = "";
				if(resultC == 0){
					Toast.makeText(getBaseContext(),"  "+resultado+" ",Toast.LENGTH_SHORT).show();
					llegadaOrigen.setVisibility(View.INVISIBLE);
					llegadaDestino.setVisibility(View.INVISIBLE);
					mensaje.setText(" ");
					mensaje.setVisibility(View.INVISIBLE);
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

	/**
	 * Sends registraLlegadaDestino. On code 0 the reply also carries cost, distance, time and
	 * payment result in properties 2 to 6, which are only logged; the panel is hidden, and
	 * onPostExecute hides the arrival buttons and the message and opens the rating dialog.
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

				// Sentinel value set before parsing. If there is no reply or the parse throws,
				// resultC stays 3, so onPostExecute skips the success branch (0) and shows the
				// error toast.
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
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// doInBackground returns true on every path, so the route target is cleared whatever
			// the code, and even a failed arrival stops the loop's route drawing.
			if (result) {
				// La consulta fue ejecutada con exito
				longitudRuta = "";
				latitudRuta = "";
				
				//Terminado con exito en el backend
				if (resultC == 0) {
					Toast.makeText(getBaseContext(), "  " + resultado + " ",
							Toast.LENGTH_SHORT).show();
					llegadaOrigen.setVisibility(View.INVISIBLE);
					llegadaDestino.setVisibility(View.INVISIBLE);
					mensaje.setText(" ");
					mensaje.setVisibility(View.INVISIBLE);
					PopUpFinalizarConductor(Id_servicio);
					}else{
						Toast.makeText(getBaseContext(), " ** " + resultado + " **",
								Toast.LENGTH_SHORT).show();
					}
				}
		}

	}
	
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

				// Both coordinates are cleared first, so a reply without them leaves an empty
				// target instead of the pickup point.
				if (resultCode.equals("0")) {
					longitudRuta = "";
					latitudRuta = "";
					try{
					longitudRuta = resultado_xml.getProperty(2).toString();
					latitudRuta = resultado_xml.getProperty(3).toString();
					
					try {
					    // The link takes latitude first, then longitude.
					    String url = "waze://?ll=" + latitudRuta+"," + longitudRuta  + "&navigate=yes";
					    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					    startActivity(intent);
					} catch ( ActivityNotFoundException ex  ) {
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
					llegadaOrigen.setVisibility(View.INVISIBLE);
					llegadaDestino.setVisibility(View.VISIBLE);
					// Pintamos la ruta en el mapa
					try {
						// PintaRuta adds the destination marker; a new route is requested only if
						// rutaPintada has been reset to 0.
						PintaRuta(Double.parseDouble(longitudRuta),
								Double.parseDouble(latitudRuta), true);
					} catch (Exception e) {
						Log.d("Log", "Sin coordenadas al destino");
					}
				}
				// Codes other than 0 and 1, the sentinel 3 included, show nothing.
				if (resultC == 1) {
					Toast.makeText(getBaseContext(), " ** " + resultado + " **",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	/**
	 * Polls the passenger's service and drives the screen from its status name, service property
	 * 9, kept in cadena3. The one-shot flags Consulta_recibida_pasajero, llegando_origen_taxi and
	 * llegando_destino_taxi make each transition's dialog show once, and Solicitar_servicio clears
	 * them for the next request.
	 */
	class Consultar_Servicio extends AsyncTask<String, Void, Boolean> {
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
				resultado = resultado_xml.getProperty(1).toString();

				// servicio is assigned only when the code is "0". Otherwise it stays null, the
				// reads below throw, and the outer catch leaves datosTaxi, cadena2 and cadena3
				// unchanged.
				if(resultado_xml.getProperty(0).toString().equals("0")) {
		        	servicio = (SoapObject) resultado_xml.getProperty(2);
					Log.d("VentanaMapa", "Servicio tamano........." + servicio.getPropertyCount());
					Log.d("VentanaMapa", "Servicio contenido........." + servicio.toString());
				}

				// campo stays empty when the service has no property 0, as happens while it waits
				// for a taxi.
				String campo = "";

				try{

					campo = servicio.getProperty(0).toString();
				}catch(Exception ex){
					Log.d("VentanaMapa", "Servicio contenido......... servicio en espera");
				}

				// The taxi data, type name and photo are copied only when property 0 is not empty,
				// so the previous values stay otherwise.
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
					datosTaxi = servicio.getProperty(0).toString();
					cadena2 = servicio.getProperty(1).toString();
					imagen_operador = servicio.getProperty(10).toString();

				}

				if(servicio.getProperty(9).toString().equals(null) || servicio.getProperty(9).toString().equals("")) {
					cadena3 = "";

				}else{

					cadena3 = servicio.getProperty(9).toString();
				}

				Log.d("VentanaMapa", "...datos taxi... = "+datosTaxi);
				Log.d("VentanaMapa", "...causa... = "+cadena3);
				
					} catch (Exception ex) {
				Log.d("LOG", "Error: " + ex.toString());
				ex.printStackTrace();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// resultC is tested first, so servicio, which is null unless the code was 0, is read
			// only after a successful reply.
			if (result) {
				// La consulta fue ejecutada con exito

				//Si el consulta fue exitosa
				if (resultC == 0 && servicio.getPropertyCount() != 0) {

					// El taxi se encuentra en camino al origen [Pintamos su posicion]
					if (cadena3.equals("Taxi en ruta a origen")) {

						// While the taxi heads to the origin, every poll clears the map and
						// redraws the taxi at fields 5 (latitude) and 4 (longitude) of datosTaxi,
						// with its info window open.
						try{
							String[] Coord = datosTaxi.split("\\|");
							String Lon = Coord[4];
							String Lat = Coord[5];

							Log.d("VentanaMapa", "Coordenadas del taxi " + Lon + " " + Lat);
							try{

								LatLng latlong = new LatLng(Double.parseDouble(Lat), Double.parseDouble(Lon));

								MarkerOptions marker = new MarkerOptions();
								marker.position(latlong);

								marker.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("marker2", 100, 70)));
								marker.title("Taxi en ruta a origen");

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

					// Only on the first poll in this status: shows the taxi card, disables the
					// trip buttons, switches to the service panel and refreshes it.
					if (cadena3.equals("Taxi en ruta a origen") && Consulta_recibida_pasajero ==false) {
						PopUpPasajero(datosTaxi, cadena2, cadena3,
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

						// Only on the first poll after pickup: reports the arrival, refreshes the
						// panel and then clears the map.
						PopUpPasajero(datosTaxi, cadena2,"Su taxi ha llegado",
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

						// Completed: the closing dialog runs first and queries the service again;
						// then the poll timer already started is cancelled and the flag cleared,
						// so no further poll starts. The branch ends with inicio enabled and
						// solicitar disabled, so a new trip starts from inicio.
						rutaPintada = 0;
						PopUp_finalizar();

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

					}else if (cadena3.equals("En espera de atencion") && llegando_destino_taxi == false) {

						// Waiting for a taxi: runs on every poll, keeps the service panel up and
						// resets rutaPintada.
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

						// Any other status, an empty one included, is handled as a cancellation:
						// the cancelled dialog is shown and polling stops, as in the completed
						// branch.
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
					// Code 1 shows the server message; the sentinel 3 from a failed poll shows
					// nothing.
					Toast.makeText(getBaseContext(), resultado,Toast.LENGTH_SHORT).show();
					rutaPintada = 0;

				}
			}
		}
	}

	/**
	 * Sends rechazaServicio for the offered service and clears the map. Whatever the result,
	 * onPostExecute clears both request flags so a new offer can open its dialog.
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
						
				runOnUiThread(new Runnable() {
					public void run() {
						markerPoints.clear();
						mapa.clear();
					}
				});
					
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
				// A refusal of the rejection also clears the accepted flag.
				if (resultC == 1) {
					Toast.makeText(getBaseContext(), " ** " + resultado + " **", Toast.LENGTH_SHORT).show();
					Solicitud_aceptada_operador = false;
				}
				Solicitud_atendida_operador = false;
				Solicitud_enviada_operador = false;
				
				mapa.clear();
				markerPoints.clear();
			}
		}

	}


    /**
     * Sends solicitaServicio with the fixed points, the service type and the payment choice; a
     * reply code of 0 brings the service id, cost, time and distance in properties 2 to 5.
     * onPostExecute starts polling unless the message says no taxis are free, re-enables the
     * buttons when none are, and disables them on code 1.
     */
    class Solicitar_servicio extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Cleared first, so a failed request leaves no old service id for polling to use.
                Id_servicio = "";
                Log.d("VentanaMapa", ".2.ID.." + ID);
                Log.d("VentanaMapa", ".2.Tipo_servicio..Ejecutivo");
                Log.d("VentanaMapa", ".2.Latitud1.." + Latitud);
                Log.d("VentanaMapa", ".2.Longitud1.." + Longitud);
                Log.d("VentanaMapa", ".2.Latitud2.." + Latitud2);
                Log.d("VentanaMapa", ".2.Longitud1.." + Longitud2);
                Log.d("VentanaMapa", ".2.Direcci\ufffdn Org.." + direccion_Org);
                Log.d("VentanaMapa", ".2.Direcci\ufffdn Dst.." + direccion_Dst);


                accesoWS req = new accesoWS();
                req.creaRequest("solicitaServicio", "Pasajeros");

                req.request.addProperty("id_pasajero", ID);
                req.request.addProperty("tipo_servicio", id_tipo_servicio);
                req.request.addProperty("lat_ori", Latitud);
                req.request.addProperty("lon_ori", Longitud);
                req.request.addProperty("lat_dst", Latitud2);
                req.request.addProperty("lon_dst", Longitud2);
                // Addresses go out as empty strings, and time and distance as "1".
                req.request.addProperty("direccion_ori", "");
                req.request.addProperty("direccion_dst", "");
                req.request.addProperty("tiempo", "1");
                req.request.addProperty("distancia", "1");
                req.request.addProperty("id_tipo_pago", id_tipo_pago);
                req.request.addProperty("id_tarjeta", id_tarjeta);

                SoapObject result = req.ejecutaRequest();

                // No reply: the toast is posted to the UI thread, and returning false makes
                // onPostExecute do nothing.
                if (result == null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getBaseContext(), "Problemas con la conexion a internet, intente de nuevo", Toast.LENGTH_LONG).show();
                        }
                    });
                    return false;
                }

                resultC = 3;

                Log.d("LOG", "resultCode " + result.getProperty(0).toString());
                resultCode = result.getProperty(0).toString();
                resultC = Integer.parseInt(resultCode);

                Log.d("LOG", "result " + result.getProperty(1).toString());
                Log.d("LOG", "-------solicitaServicio result-------");

                resultado = "";
                resultado = result.getProperty(1).toString();
                if (resultC == 0) {

                    Id_servicio = result.getProperty(2).toString();
                    Costo = result.getProperty(3).toString();

                    Distancia = "";
                    Tiempo = "";
                    if (result.getProperty(4).toString() != null) {
                        Tiempo = result.getProperty(4).toString();
                    }
                    if (result.getProperty(5).toString() != null) {
                        Distancia = result.getProperty(5).toString();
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

                // The comparison is by content, so the exact message text decides between polling
                // and the no-taxis path.
                if ((resultC == 0) && !resultado.equals(new String("No hay taxis disponibles"))) {

                    // Clears the one-shot status flags so the dialogs of the new service each show
                    // once, then starts polling.
                    Consulta_recibida_pasajero = false;
                    llegando_destino_taxi = false;
                    llegando_origen_taxi = false;
                    Toast.makeText(getBaseContext(), "Taxis encontrados, esperando respuesta", Toast.LENGTH_LONG).show();
                    consulta_servico = true;
                    Timer_Consulta_servicio();

                }

                if ((resultC == 0) && resultado.equals(new String("No hay taxis disponibles"))) {

                    inicio.setEnabled(true);
                    inicio.setTextColor(Color.parseColor("#097f9a"));

                    solicitar.setEnabled(true);
                    solicitar.setTextColor(Color.parseColor("#097f9a"));

                    Toast.makeText(getBaseContext(), "Por el momento no hay taxis disponibles, vuelva a intentar", Toast.LENGTH_LONG).show();
                }

                if (resultC == 1) {

                    mensaje.setVisibility(View.INVISIBLE);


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
     * the UI thread. perfil must be set before execute, because it is compared without a null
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

            if (perfil.equals("Operador")) {
                Log.d("VentanaMapa", "Registro encontrado: Operador");

                Proceso.clearAnimation();
                Proceso.setVisibility(View.INVISIBLE);


                SharedPreferences preferences2 = getSharedPreferences(getResources().getString(R.string.app_shared_reg), Context.MODE_PRIVATE);
                nombre_usuario = preferences2.getString("nombre_usuario", "");
                token = preferences2.getString("token", "");
                preferences2.getString("id_taxi", "");

                mensaje.setText("Bienvenido " + nombre_usuario);
                mensaje.setVisibility(View.VISIBLE);
                Borrar_mensaje();


                // Set before the first step so the loop keeps rescheduling itself.
                ping_taxi = true;
                Mi_pocision_pre();
                rutaPintada = 0;
                // The first loop step fires after 10 s.
                Ventana_Status_operador(null);
                panelBotones.setVisibility(View.GONE);
                panelServicio.setVisibility(View.GONE);
                // Checks at once for a service already assigned to this taxi.
                actualizaPanelServicioOperador();

            }
        }
    }


    /**
     * Pings the operator position when the stored "conectado" flag is "1". Reply property 2 lists
     * offers: with at least one, the first offer's id, addresses, client and coordinates are
     * copied; otherwise properties 3 to 5 give the current service status code, name and id.
     * onPostExecute opens the offer dialog or shows the arrival controls, then stores the status
     * and the service id in preferences.
     */
    class enviar_localizacion extends AsyncTask<String, Void, Boolean> {

        /**
         * Stays null when the taxi is disconnected or when the call fails before the list is read,
         * and then onPostExecute skips the screen updates.
         */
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
                    // The app version from resources goes with each ping.
                    req.request.addProperty("app_version", getResources().getString(R.string.app_version));


                    SoapObject result = req.ejecutaRequest();
                    if (result == null) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getBaseContext(), "Problemas con la conexion a internet, intente de nuevo", Toast.LENGTH_LONG).show();
                            }
                        });
                        return false;
                    }

                    Log.d("VentanaMapa", "...Latitud... = " + Latitud);
                    Log.d("VentanaMapa", "...Longitud... = " + Longitud);
                    Log.d("LOG", "result " + result.getProperty(0).toString());
                    Log.d("LOG", "resultCode " + result.getProperty(1).toString());

                    Log.d("LOG", "-------servicios-------");
                    Log.d("LOG", result.getProperty(2).toString());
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

                        // Offer fields: 0 service id, 4 and 5 addresses, 10 client name, 11 phone,
                        // 6 to 9 pickup and drop coordinates.
                        Id_servicio = datos.getProperty(0).toString();
                        cadena2 = datos.getProperty(4).toString();
                        cadena3 = datos.getProperty(5).toString();
                        nombreCliente = datos.getProperty(10).toString();
                        telefonoCliente = datos.getProperty(11).toString();
                        // Longitude goes into longitudRuta and latitude into latitudRuta (index 7 is
                        // lon_ori and index 6 is lat_ori). The same pattern puts the destination
                        // in longitudDestino and latitudDestino. AceptaServicio depends on this
                        // order when it builds the Waze link and calls PintaRuta.
                        longitudRuta = datos.getProperty(7).toString();
                        latitudRuta = datos.getProperty(6).toString();
                        longitudDestino = datos.getProperty(9).toString();
                        latitudDestino = datos.getProperty(8).toString();

                    } else {
                        // Without an offer, these properties describe the service in progress, if
                        // any.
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
                        // An offer opens the dialog only when no earlier offer is pending or open.
                        if (!Solicitud_enviada_operador && !Solicitud_atendida_operador) {

                            PopUpOperador(nombreCliente, telefonoCliente, cadena2, cadena3, id_taxi, Id_servicio, longitudRuta, latitudRuta);

                            Solicitud_enviada_operador = true;
                            Solicitud_atendida_operador = false;
                        }
                    }

                    // When Id_servicio is "0", the status buttons are left alone. Status "92"
                    // shows llegadaOrigen and status "93" shows llegadaDestino, and only one of the
                    // two is visible at a time.
                    if (!Id_servicio.equals("0")) {

                        // These branches run on every ping while the status holds, about every 10
                        // s, so the operator panel is refreshed that often. runOnUiThread here
                        // runs at once, since onPostExecute already runs on the UI thread.
                        if (idStatusServicio.equals("92")) {


                            llegadaOrigen.setVisibility(View.VISIBLE);
                            llegadaDestino.setVisibility(View.INVISIBLE);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    panelServicioConductor.setVisibility(View.VISIBLE);
                                }
                            });
                            actualizaPanelServicioOperador();

                        }

                        if (idStatusServicio.equals("93")) {

                            llegadaOrigen.setVisibility(View.INVISIBLE);
                            llegadaDestino.setVisibility(View.VISIBLE);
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

            // Stored even when the ping failed or was skipped, so preferences keep the last values
            // these fields hold.
            SharedPreferences.Editor editor2 = getSharedPreferences(getResources().getString(R.string.app_shared_reg), Context.MODE_PRIVATE).edit();
            editor2.putString("idStatusServicio", idStatusServicio);
            editor2.putString("idServicio", Id_servicio);
            editor2.commit();

        }//onPost

    }


    class AceptaServicio extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {

            // 3 until the reply is parsed; a missing reply throws at its first read and keeps 3.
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
                    llegadaOrigen.setVisibility(View.VISIBLE);
                    // Passes the pickup longitude (longitudRuta) first and the pickup latitude
                    // (latitudRuta) second.
                    PintaRuta(Double.parseDouble(longitudRuta), Double.parseDouble(latitudRuta), true);

                    try {

                        try {

                            String uri = "waze://?ll=" + latitudRuta + "," + longitudRuta + "&navigate=yes";
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(i);
                        } catch (ActivityNotFoundException ex) {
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

                Solicitud_atendida_operador = false;
                Solicitud_enviada_operador = false;

            }

        }
    }


    /**
     * Parses the directions JSON with Direcciones off the UI thread into routes, each a list of
     * points with "lat" and "lng" strings, and draws a 10-pixel polyline. A parse failure returns
     * null, which throws at result.size and shows the outer toast; an empty route list leaves
     * lineOptions null, which fails at addPolyline and shows the inner toast.
     */
    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {

            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;

            try {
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
                    points = new ArrayList<LatLng>();
                    lineOptions = new PolylineOptions();

                    // Fetching i-th route
                    List<HashMap<String, String>> path = result.get(i);

                    // Fetching all the points in i-th route
                    for (int j = 0; j < path.size(); j++) {
                        HashMap<String, String> point = path.get(j);

                        // Each point's coordinates must parse as numbers; a bad one ends the loop
                        // in the outer catch.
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
