/*
 * Runs real accesoWS requests against the stub back-end through AppTestBase.call. It checks how
 * replies are read: top-level codes, nested SoapObject records and Vector lists. It also checks
 * that a nil value reaches the server and that faults and unreachable hosts come back as null.
 */
package com.raldera.conexiomconductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.ksoap2.serialization.SoapObject;

public class AccesoWSTest extends AppTestBase {

    @Test
    public void readsCodesNestedRecordsAndLists() {
        // fcm_id goes out as null. In the login reply, property 0 is the result code, 3 the
        // display name, 4 a value that reads back as "", and 7 the taxi id that the other calls
        // use.
        SoapObject login = call("iniciaSesionWS", "Pasajero", "usuario", "juan", "password", "taxi123", "fcm_id", null);
        assertEquals("0", login.getProperty(0).toString());
        assertEquals("Juan Perez", login.getProperty(3).toString());
        assertEquals("", login.getProperty(4).toString());
        assertEquals("7", login.getProperty(7).toString());

        call("generaReferenciaOperador", "Operador", "id_operador", "10", "monto", "500");
        // Property 4 of the list reply is a Vector of SoapObject records. The amount sent as "500"
        // comes back as "500.00".
        Vector<?> references = (Vector<?>) call("listaReferenciasOperador", "Operador", "id_operador", "10").getProperty(4);
        assertEquals(1, references.size());
        assertEquals("500.00", ((SoapObject) references.get(0)).getProperty(0).toString());

        String id = driveService(1);
        // driveService(1) stops after acceptance. The service record has 18 fields, and the first
        // is a pipe-separated string of name, phone and plate.
        SoapObject service = (SoapObject) call("consultaServicio", "Pasajero", "id_pasajero", "20", "id_servicio", id).getProperty(2);
        assertEquals(18, service.getPropertyCount());
        assertTrue(service.getProperty(0).toString().startsWith("Juan Perez|5512345678|ABC-123|"));
        // Latitude and longitude are sent as null. Property 2, the offers list, comes back empty.
        Vector<?> offers = (Vector<?>) call("pingTaxi", "Operador", "id_taxi", "7", "longitud", null, "latitud", null,
                "exactitud", "1", "app_version", "1.0").getProperty(2);
        assertTrue(offers.isEmpty());
    }

    @Test
    public void nilValueIsSentAndErrorsGiveNull() {
        accesoWS ws = new accesoWS();
        ws.creaRequest("guardaValoracionServicio", "Pasajero");
        ws.request.addProperty("id_pasajero", "20");
        ws.request.addProperty("id_servicio", driveService(3));
        // The cast selects the addProperty overload that takes an Object, so a nil value is sent.
        // The server answers with its validation message in property 1.
        ws.request.addProperty("valoracion", (Integer) null);
        assertEquals("Seleccione una calificacion", ws.ejecutaRequest().getProperty(1).toString());

        // A SOAP Fault (a method the back-end lacks) and an unreachable address give null.
        assertNull(call("metodoInexistente", "Pasajero"));
        // The call cannot connect to this address. stopServers clears the property after the test.
        System.setProperty("conexiom.ws.url", "http://127.0.0.1:9/");
        assertNull(call("consultaStatusTaxi", "Operador", "id_taxi", "7"));
    }
}
