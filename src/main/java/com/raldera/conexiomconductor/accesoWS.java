/*
 * Sends SOAP 1.1 calls through ksoap2 to one of two endpoints chosen by request type, and checks
 * whether any network is connected. creaRequest must run first: it records the method name and
 * type and creates the shared request that callers fill with properties. ejecutaRequest then
 * derives the action and URL, sends the call synchronously and returns the first child of the
 * response body, or null on any exception. The inner AsyncTask sends the same request on a
 * background thread and stores the first child into the shared result field.
 */
package com.raldera.conexiomconductor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class accesoWS {

    /**
     * Read from the system property conexiom.ws.url, with a fallback; it is both the XML namespace
     * of each request and the prefix of the endpoint URL.
     */
    public String NAMESPACE = System.getProperty("conexiom.ws.url", "https://service.example/");
    public String URL = "";
    private String METHOD_NAME = "";
    private String tipoRequest = "";
    public String SOAP_ACTION = "urn:wsPasajeros#solicitaServicio";

    public SoapObject request, response, result;
    HttpTransportSE transporte;


    void creaRequest(String methodName, String tipo) {
        METHOD_NAME = methodName;
        tipoRequest = tipo;
        request = new SoapObject(NAMESPACE, METHOD_NAME);
    }

    SoapObject ejecutaRequest() {
        // Example: creaRequest("login", "Operador") gives action urn:wsOperadores#login and URL
        // NAMESPACE + "wsOperadores.php?wsdl"; any other type, including empty, goes to
        // wsPasajeros.
        if (tipoRequest.equals("Operador")) {
            SOAP_ACTION = "urn:wsOperadores#" + METHOD_NAME;
            URL = NAMESPACE + "wsOperadores.php?wsdl";
        }
        else{
            SOAP_ACTION = "urn:wsPasajeros#" + METHOD_NAME;
            URL = NAMESPACE + "wsPasajeros.php?wsdl";
        }
        // Timeout in milliseconds.
        transporte = new HttpTransportSE(URL, 12000);
        try {
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = false;
            envelope.setOutputSoapObject(request);
            // Allows network I/O on the calling thread, which may be the main thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
            transporte.call(SOAP_ACTION, envelope,headers);
            response = (SoapObject) envelope.bodyIn;
            // A body without properties or with a non-object first child throws here, so the catch
            // returns null.
            result = (SoapObject) response.getProperty(0);
        } catch (Exception ex) {
            Log.d("accesoWS","Error: " +ex.toString());
            ex.printStackTrace();
            return null;
        }
        return result;
    }

    public static boolean verificaConexion(Context ctx) {
        boolean bConectado = false;
        ConnectivityManager connec = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] redes = connec.getAllNetworkInfo();
        Log.d("LOG", "verificaConexion: " + redes.toString());

        // Revisa si hay conexion
        for (int i = 0; i < redes.length; i++) {
            if (redes[i].getState() == NetworkInfo.State.CONNECTED) {
                bConectado = true;
            }
        }
        return bConectado;
    }

    public class callTransporte extends AsyncTask<String, Void, SoapObject> {
        public callTransporte() {
            super();
        }

        protected void onPreExecute(){

        }

        protected SoapObject doInBackground(String... params) {
            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = false;
                // Relies on transporte and SOAP_ACTION from an earlier ejecutaRequest; without
                // one, transporte is null, the call throws, and null is returned.
                envelope.setOutputSoapObject(request);
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                List< HeaderProperty > headers = new ArrayList < HeaderProperty > ();
                headers.add(new HeaderProperty("Connection", "close"));
                transporte.call(SOAP_ACTION, envelope, headers);
                response = (SoapObject) envelope.bodyIn;
            } catch (Exception ex) {
                Log.d("accesoWS", "Error: " + ex.toString());
                ex.printStackTrace();
                return null;
            }
            return response;
        }

        /**
         * Runs on the UI thread after the call; on failure result keeps its previous value.
         */
        protected void onPostExecute(SoapObject response) {
            Log.d("accesoWS", "onPostExecute:"+ response);
            if(response != null)
                result = (SoapObject) response.getProperty(0);
        }
    }
}
