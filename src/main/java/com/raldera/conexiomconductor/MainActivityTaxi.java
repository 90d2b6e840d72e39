/*
 * Handles operator login. onCreate first checks the shared preferences: if an id_usuario is
 * stored, it opens VentanaMapa and finishes without building any UI. Otherwise it shows the form,
 * offers to turn on GPS, requests the permissions and wires the login button. On touch-up, the
 * button handler checks both fields, fetches the FCM token into FCMtoken and calls IniciarSesion.
 * IniciarSesion sends usuario, contra and FCMtoken through accesoWS on an AsyncTask. On an
 * accepted Operador reply, it writes the session to the same preferences file, which lets the next
 * launch skip the form.
 */
package com.raldera.conexiomconductor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.ksoap2.serialization.SoapObject;

@SuppressLint("NewApi")
public class MainActivityTaxi extends Activity {


	/**
	 * Request code for the whole permission batch.
	 */
	public final static int MY_PERMISSIONS_REQUEST = 1;
    private static final String TAG = "IniciaSesion";
    /**
     * Gates the debug log in onResume; because it is true, that log is always written.
     */
    private static final boolean D = true;
	AlertDialog alerta = null;
	/**
	 * Filled by the login button handler just before IniciarSesion reads it. If fetching the token
	 * throws, the field keeps its previous value, starting with "".
	 */
	String FCMtoken = "";
	Button registro;
	Button botonIniciaSesion;
	ImageView logo1;
	EditText user_operador1;
	EditText pass_operador1;
	String usuario="";
	String contra="";
	/**
	 * Starts non-zero and is overwritten with the parsed result code of each reply.
	 */
	int resultC=1;
	String resultCode="";
	String resultado="";
	String correo1;
	String perfil;
	TextView versionTextView;

	/**
	 * Holds property 5 of an accepted reply, which is stored in the preferences under "token".
	 */
	String token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The SDK is initialised here, before activateApp logs the app activation on the next
		// line.
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);

		// Same preferences file that IniciarSesion writes and RecargaSaldo reads.
		SharedPreferences settings = getSharedPreferences(this.getResources().getString(R.string.app_shared_reg), Context.MODE_PRIVATE);
		// An empty default means no stored session, so the login form is shown.
		String temp_id_usuario = settings.getString("id_usuario", "");

		/* VALIDAR SI ESTA LOGUEADO */
		if (!temp_id_usuario.equals("")){
			Log.d(TAG, "Registro encontrado...." + settings.getString("perfil", "") + " " + settings.getString("id_usuario", ""));
			Log.d(TAG, "Voy al mapa");
			Intent i = new Intent(this, VentanaMapa.class);
			startActivity(i);
			// Finishing here skips the else branch entirely, so no layout is set and no
			// permissions are requested.
			finish();
		}
		else {

			// The content view is set only on this branch, and every view lookup below depends on
			// it.
			setContentView(R.layout.activity_main_activity_taxi);

			versionTextView = (TextView) findViewById(R.id.app_version);
			versionTextView.setText("InteliTaxi - " + this.getResources().getString(R.string.app_name) + ": v" + this.getResources().getString(R.string.app_version)  + " " + this.getResources().getString(R.string.app_build_date));


			triggerNotification();

			logo1 = (ImageView) findViewById(R.id.imageView1_logo);
			user_operador1 = (EditText) findViewById(R.id.user_operador1);
			pass_operador1 = (EditText) findViewById(R.id.pass_operador1);
			botonIniciaSesion = (Button) findViewById(R.id.IniciaSesion);




			final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// The dialog does not block the rest of onCreate; permissions and the login button are
			// set up regardless of the user's answer.
			if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				AlertNoGps();

			}

			String[] requiredPermissions = new String[]{
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.CALL_PHONE,
					Manifest.permission.INTERNET,
			};
			// If any one permission is missing, all four are requested together under
			// MY_PERMISSIONS_REQUEST. The answer arrives in onRequestPermissionsResult.
			if (!hasPermissions(this, requiredPermissions))
			{
				ActivityCompat.requestPermissions(this, requiredPermissions, MY_PERMISSIONS_REQUEST);
			}


			// Se obtiene el correo de Registro para inicializar la variable correo
			correo1 = settings.getString("Correo", "");
			// The default "3" is used when nothing is stored, and it never equals "Operador".
			perfil = settings.getString("perfil", "3");

			if (perfil.equals("Operador")) {
				// The map is started without finish(), so this login screen stays beneath it on
				// the back stack.
				this.startActivity(new Intent(MainActivityTaxi.this, VentanaMapa.class));
			}

			botonIniciaSesion.setOnTouchListener( new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Acts only when the finger lifts. Returning false lets the button still run
					// its own touch handling, such as its pressed state.
					if (event.getActionMasked() == MotionEvent.ACTION_UP) {
						usuario=user_operador1.getText().toString().trim();
						contra= pass_operador1.getText().toString().trim();
						// The checks run on trimmed text, so a field holding only spaces counts as
						// empty and stops the login.
						if (usuario.equals("")){
							Toast noUsuario = Toast.makeText(getBaseContext(), "Introduzca su nombre de Usuario", Toast.LENGTH_SHORT);
							noUsuario.show();
							return false;
						}
						if (contra.equals("")){
							Toast noPass = Toast.makeText(getBaseContext(), "Introduzca su Contraseña", Toast.LENGTH_SHORT);
							noPass.show();
							return false;
						}
						// A failure to get the token is only logged, and login continues with
						// whatever FCMtoken holds.
						try
						{
							FirebaseMessaging.getInstance().setAutoInitEnabled(true);
							FCMtoken = FirebaseInstanceId.getInstance().getToken();
							Log.d(TAG, "FCM token: " + FCMtoken);
						}
						catch (Exception ex)
						{
							Log.d(TAG, "Problema al obtener el FCM token");
						}
						IniciarSesion();
					}
					return false;
				}
			});
		}
		/* END VALIDAR LOGUEADO */

	}

	private void requestPermission(String permission, int requestCode) {
		ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
	}

	private void triggerNotification()
	{
		try
		{
			Log.d(TAG, "triggerNotification End");
		}
		catch(Exception ex)
		{
			Log.d(TAG, ex.getMessage().toString());
		}
	}

	private void AlertNoGps() {
		// The dialog cannot be dismissed by Back or an outside tap; "Si" opens the system location
		// settings and "No" just closes it. The result is kept in alerta.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("El uso de esta aplicación requiere activar El sistema GPS, ¿Desea activarlo?")
				.setCancelable(false)
				.setPositiveButton("Si", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
										final int id) {
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog,
								final int id) {
				dialog.cancel();
			}
		});
		alerta = builder.create();
		alerta.show();
	}

	
		@Override
	    public void onStart() {
	        super.onStart();
			Log.e(TAG, "++ ON START ++");

	        // Runs on every start, including when the activity returns from the GPS settings
	        // screen.
	        control_run();
	
	    }
		@Override
	    public void onResume() {
	        super.onResume();
			Log.d(TAG, "...-Resume-...");

			if(D) Log.d(TAG, "...onResume - try connect...");
	    }
		@Override
	    public void onDestroy() {
	       super.onDestroy();

	       Log.d(TAG, "...-Destroy Principal-...");       
	    }
		@SuppressLint("ClickableViewAccessibility")
		private void control_run() {

			Log.d(TAG, "control_run()");
		}
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.main_activity_taxi, menu);
			return true;
		}

		/**
		 * The signature fits an XML onClick handler. IniciarSesion passes null because the view is
		 * not read.
		 */
		public void mapa_operador(View view){
			Intent i =new Intent(MainActivityTaxi.this, VentanaMapa.class);
			startActivity(i);
		}
		
		/**
		 * Sends the credentials and FCM id. Response properties: 0 result code (0 = success), 1
		 * message, 2 id_usuario, 3 nombre_usuario, 5 token, 6 tipo, 7 id_taxi. Only tipo
		 * "Operador" is accepted; any other tipo gets the same message as bad credentials. A
		 * reply that can't be read (non-numeric code, missing properties) gets the connection message.
		 */
		public void IniciarSesion(){
				// Declared final so the anonymous AsyncTask below can use it in doInBackground.
				final accesoWS metodo= new accesoWS();
				metodo.creaRequest("iniciaSesionWS", "Pasajero");
				metodo.request.addProperty("usuario", usuario);
				metodo.request.addProperty("password",contra);
				metodo.request.addProperty("fcm_id",FCMtoken);
				Log.d(TAG, "...Dentro de Iniciar Sesion");
			// The request runs off the UI thread; its reply is handled back on it.
			new AsyncTask<Void, Void, SoapObject>() {
			@Override
			protected SoapObject doInBackground(Void... params) {
				// Runs off the UI thread. A null result is treated as a connection failure in
				// onPostExecute.
				return metodo.ejecutaRequest();
			}
			@Override
			protected void onPostExecute(SoapObject mensaje) {
			// Runs on the UI thread, so the toasts, preference writes and activity start below can
			// touch the UI directly.
			try {
	    		if (mensaje == null){
					Toast noCon = Toast.makeText(getBaseContext(), "Problemas con la conexión a internet, intente de nuevo", Toast.LENGTH_LONG);
					noCon.show();
	    			return;
	    		}
	    		Log.d("LOG","resultCode "+mensaje.getProperty(0).toString());
	        	resultCode = mensaje.getProperty(0).toString();
	        	resultC = Integer.parseInt(resultCode);
	    	    Log.d("LOG","result "+mensaje.getProperty(1).toString());
	    	    resultado=mensaje.getProperty(1).toString();
				if (resultC == 0) {
					String tipo = mensaje.getProperty(6).toString();
					if (tipo.equals("Operador")){
						String id_usuario = mensaje.getProperty(2).toString();
						String nombre_usuario = mensaje.getProperty(3).toString();
						token = mensaje.getProperty(5).toString();
						String id_taxi = mensaje.getProperty(7).toString();
						Log.d(TAG, "...id_usuario: " + id_usuario);
						Log.d(TAG, "...nombre_usuario... = " + nombre_usuario);
						Log.d(TAG, "...tipo... = " + tipo);
						Log.d(TAG, "...id_taxi... = " + id_taxi);
						Toast bienvenido = Toast.makeText(getBaseContext(), "Bienvenido "+nombre_usuario, Toast.LENGTH_SHORT);
						bienvenido.show();

						final SharedPreferences settings3 = getSharedPreferences(getResources().getString(R.string.app_shared_reg), Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings3.edit();
						//perfil del usuario
						editor.putString("perfil", tipo.toString());
						//id del usuario logueado
						editor.putString("id_usuario", id_usuario.toString());
						// Stores the same user id under a second key, "ID_own", alongside
						// "id_usuario".
						editor.putString("ID_own", id_usuario.toString());
						editor.putString("nombre_usuario", nombre_usuario.toString());
						editor.putString("token", token.toString());
						editor.putString("id_taxi", id_taxi.toString());

						// commit writes synchronously, so the session is on disk before
						// VentanaMapa starts. The next launch then finds id_usuario and skips the
						// form.
						editor.commit();
						user_operador1.setText("");
						pass_operador1.setText("");

						mapa_operador(null);
						// Closes the login screen after the map is started, so Back from the map
						// does not return to the form.
						finish();

					} else {
						Toast opInco = Toast.makeText(getBaseContext(), "Usuario o password incorrecto, intente de nuevo", Toast.LENGTH_SHORT);
						opInco.show();
					}
				} else {
					Toast userInco = Toast.makeText(getBaseContext(), "Usuario o password incorrecto, intente de nuevo", Toast.LENGTH_SHORT);
					userInco.show();
				}
			} catch (Exception e) {
				Log.d("LOG","Error: " + e.toString());
				e.printStackTrace();
				Toast.makeText(getBaseContext(), "Problemas con la conexión a internet, intente de nuevo", Toast.LENGTH_LONG).show();
			}  
			}
			}.execute();
		}

	@Override
	public void onRequestPermissionsResult(
			final int requestCode, final String[] permissions, final int[] grantResults)
	{
		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST:
			{
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{

					}
				}
				break;
			}
		}
	}

	/**
	 * Returns false at the first permission that is not granted. It returns true when all are
	 * granted, when the array is empty, or when context or permissions is null. For example, if
	 * ACCESS_FINE_LOCATION is denied, the loop stops there and the request in onCreate is made.
	 */
	public static boolean hasPermissions(Context context, String... permissions)
	{
		if (context != null && permissions != null)
		{
			for (String permission : permissions)
			{
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
				{
					return false;
				}
			}
		}
		return true;
	}

}
