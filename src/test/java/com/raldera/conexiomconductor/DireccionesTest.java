/*
 * Plain JUnit tests of Direcciones.parse on hand-written JSON, with no device or server.
 */
package com.raldera.conexiomconductor;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class DireccionesTest {

    @Test
    public void stepsPolylinesAreDecodedInOrderIntoOneRoute() throws JSONException {
        // One route with one leg and two steps, each step holding one encoded polyline.
        JSONObject response = new JSONObject("{\"routes\":[{\"legs\":[{\"steps\":["
                + "{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC\"}},"
                + "{\"polyline\":{\"points\":\"_flwFn`faV_mqNvxq`@\"}}]}]}]}");
        List<List<HashMap<String, String>>> routes = new Direcciones().parse(response);

        assertEquals(1, routes.size());
        // Each step yields two points, appended in step order. The third point repeats the second
        // because each polyline is decoded from zero and nothing is deduplicated. Values are
        // compared as Double.toString strings.
        String[][] expected = {{"38.5", "-120.2"}, {"40.7", "-120.95"}, {"40.7", "-120.95"}, {"43.252", "-126.453"}};
        assertEquals(expected.length, routes.get(0).size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], routes.get(0).get(i).get("lat"));
            assertEquals(expected[i][1], routes.get(0).get(i).get("lng"));
        }
    }

    @Test
    public void noRouteGivesAnEmptyListAndAMissingFieldThrows() throws JSONException {
        // An empty routes array gives an empty list whatever the status says.
        assertEquals(0, new Direcciones().parse(new JSONObject("{\"status\":\"ZERO_RESULTS\",\"routes\":[]}")).size());
        try {
            // Without a routes key, getJSONArray throws JSONException.
            new Direcciones().parse(new JSONObject("{\"status\":\"REQUEST_DENIED\"}"));
        } catch (JSONException expected) {
            return;
        }
        // Reached only if parse returned normally.
        throw new AssertionError("a response without routes must throw");
    }
}
