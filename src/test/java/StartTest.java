/*
 * Starts the MIDlet with an empty record store and checks the state it reaches on the route-search
 * screen: city 1 of the two bundled cities with its stops, routes and equalities, and the default
 * value of every setting that transport keeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsOnTheRouteSearchScreenWithCityOneAndDefaults() {
        Phone phone = Phone.start(true);
        transport app = phone.app;
        assertEquals(1, app.slot);
        assertEquals("Заречный", app.cityItems[1]);
        assertEquals(2, app.cityCount);
        assertEquals(28, app.stopNames.size());
        assertEquals("Дворец спорта", phone.stop(app.startStop));
        assertEquals("Центр", phone.stop(app.endStop));
        // trams 10 (code 8) and 11 (code 9) run in different time modes: one of them is kept, as one-way
        assertEquals(16, app.routes.size());
        // Each route is a Vector with the name at element 0 and an Integer at element 1, 201 for
        // this route.
        java.util.Vector last = (java.util.Vector) app.routes.elementAt(9);
        assertTrue(last.elementAt(0).equals("10") || last.elementAt(0).equals("11"));
        assertEquals(201, ((Integer) last.elementAt(1)).intValue());
        assertTrue(app.hasMarshrutka && app.hasTram && app.hasTrol && app.hasBus);
        // In equalities the key "5" maps to "4".
        assertEquals("4", app.equalities.get("5"));
        // These defaults are what the settings hold when the record store has none of them.
        assertEquals(1, app.transportType);
        assertEquals(1, app.fontSize);
        assertEquals(0, app.transferSetting);
        assertEquals(7, app.columns);
        assertEquals(2, app.searchLimit);
        assertEquals(0, app.routeFilter);
        assertEquals(-1, app.menuKey);
        assertEquals(0, app.routeCanvas.focusRow);
        assertFalse(app.routeCanvas.menuOpen);
    }
}
