/*
 * Drives the route-search screen of city 1, where row 0 holds the start stop, row 1 the end stop
 * and row 2 both the type and the search. LEFT and RIGHT on row 2 change the type, and FIRE there
 * runs the search. Stops are chosen with Phone.pick and results are read with Phone.search. The
 * tests check result order, the cycling of types, one-way routes, equal stops, transfer variants,
 * saved stops and that a second search is not started.
 */
import static javax.microedition.lcdui.Canvas.DOWN;
import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.KEY_NUM1;
import static javax.microedition.lcdui.Canvas.KEY_NUM3;
import static javax.microedition.lcdui.Canvas.LEFT;
import static javax.microedition.lcdui.Canvas.RIGHT;
import static javax.microedition.lcdui.Canvas.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RouteSearchTest {
    /**
     * A new instance for each test means an empty record store and the default stops.
     */
    final Phone phone = Phone.start(true);
    final transport app = phone.app;

    /**
     * pick() begins with FIRE on the focused row, so focus is first moved up to the start-stop
     * row; each pick then moves focus down one row.
     */
    private void search(String from, String to) {
        while (app.routeCanvas.focusRow > 0) {
            phone.press(UP);
        }
        phone.pick(from);
        phone.pick(to);
    }

    /**
     * RIGHT steps through the types, so this loop ends only if the current city has the wanted
     * type.
     */
    private void transportType(int type) {
        while (app.transportType != type) {
            phone.press(RIGHT);
        }
    }

    @Test
    public void picksTheStopsAndKeepsThemForTheNextStart() {
        // FIRE twice opens the picker and then a letter cell. The first key 3 goes back to the
        // letter grid (letterIndex -1), and the second key 3 leaves the picker.
        phone.press(FIRE, FIRE);
        assertSame(app.pickerCanvas, phone.current());
        phone.press(KEY_NUM3);
        assertEquals(-1, app.pickerCanvas.letterIndex);
        phone.press(KEY_NUM3);
        assertSame(app.routeCanvas, phone.current());

        phone.pick("Больница");
        assertEquals(1, app.routeCanvas.focusRow);
        phone.pick("8 Марта");
        assertEquals(2, app.routeCanvas.focusRow);
        assertEquals("Больница", phone.stop(app.startStop));
        assertEquals("8 Марта", phone.stop(app.endStop));

        // The chosen stops are saved as their indices in stopNames, here 3 and 1.
        transport again = Phone.start(false).app;
        assertEquals(3, again.startStop);
        assertEquals(1, again.endStop);
    }

    @Test
    public void leftAndRightGoThroughTheTypesTheCityHas() {
        // City 1 has all four types, so RIGHT cycles 1, 2, 3, 4, 0 and wraps; from 2, three
        // presses reach 0, and two LEFT presses from 0 reach 3.
        phone.press(DOWN, DOWN, RIGHT);
        assertEquals(2, app.transportType);
        phone.press(RIGHT, RIGHT, RIGHT);
        assertEquals(0, app.transportType);
        phone.press(LEFT, LEFT);
        assertEquals(3, app.transportType);

        phone.menu(3);
        // In the city without trams, RIGHT from 1 skips type 2 and goes to 3, and LEFT skips back
        // to 1.
        phone.press(DOWN, DOWN, FIRE); // the second city has no trams
        phone.press(DOWN, DOWN);
        transportType(1);
        phone.press(RIGHT);
        assertEquals(3, app.transportType);
        phone.press(LEFT);
        assertEquals(1, app.transportType);
    }

    @Test
    public void findsTheDirectRoutesFewestStopsFirst() {
        phone.press(DOWN, DOWN);
        // Results are sorted by stop count, lowest first. With type 0 each line carries a short
        // prefix for its type.
        assertEquals(Arrays.asList("5 (3 ост.)", "12 (7 ост.)"), phone.search());
        transportType(0);
        assertEquals(Arrays.asList("Мар.5 (3 ост.)", "Трм.3 (3 ост.)", "Мар.12 (7 ост.)"), phone.search());

        search("Озеро", "Почта");
        // When no route links the stops, the list is empty and noResults is set.
        assertEquals(Collections.emptyList(), phone.search());
        assertTrue(app.routeCanvas.noResults);
    }

    @Test
    public void opensAFoundRouteWithTheRideMarked() {
        search("Центр", "Дворец спорта");
        transportType(2);
        assertEquals(Arrays.asList("6 (2 ост.)", "3 (3 ост.)"), phone.search());
        // KEY_NUM1 then FIRE opens the first result. highlightIndex and secondHighlightIndex mark
        // where the ride starts and ends, here Центр at 1 and Дворец спорта at 3.
        phone.press(KEY_NUM1, FIRE);
        MenuCanvas list = app.menuCanvas;
        assertSame(list, phone.current());
        assertEquals(Arrays.asList("Школа", "Центр", "Садовая", "Дворец спорта", "--обратно--",
                "Дворец спорта", "Стадион", "Школа"), list.items);
        assertEquals(1, list.highlightIndex);
        assertEquals(3, list.secondHighlightIndex);
        phone.press(FIRE);
        assertSame(app.routeCanvas, phone.current());

        phone.press(DOWN, FIRE);
        // For route 3 the ride starts at Центр (3) and ends at Дворец спорта (0), so the end mark
        // can come before the start mark.
        assertEquals(Arrays.asList("Дворец спорта", "Мира", "Почта", "Центр"), list.items);
        assertEquals(3, list.highlightIndex);
        assertEquals(0, list.secondHighlightIndex);
    }

    @Test
    public void fireDuringASearchStartsNoSecondOne() {
        phone.press(DOWN, DOWN);
        // While the test holds the equalities lock, the search thread cannot finish, so the second
        // FIRE comes during the search and must keep the same searchThread.
        synchronized (app.equalities) { // the search waits for the equalities
            phone.press(FIRE);
            Thread first = app.routeCanvas.searchThread;
            phone.press(FIRE);
            assertSame(first, app.routeCanvas.searchThread);
        }
        phone.waitFor(() -> !app.routeCanvas.searching);
        assertEquals(2, app.routeCanvas.routeList.size());
    }

    @Test
    public void aWordWiderThanTheLineKeepsALineOfItsOwn() {
        TextRenderer renderer = app.renderer;
        Graphics g = Image.createImage(240, 100).getGraphics();
        int line = renderer.getLineHeight();
        // The width is one pixel narrower than the word. The word alone still takes one line, and
        // a following word starts a second line; the method returns the height drawn.
        int width = renderer.measureText("Энергетиков") - 1;
        assertEquals(line, renderer.drawWrappedText(g, 0, 0, width, "Энергетиков", -1));
        assertEquals(2 * line, renderer.drawWrappedText(g, 0, 0, width, "Энергетиков 1", -1));
    }

    @Test
    public void oneWayRoutesGoOnlyTheirOwnWay() {
        phone.press(DOWN, DOWN);
        transportType(2);
        // With only trams, 3 is found, while route 6, which the grid test shows also passing both
        // stops, is not.
        assertEquals(Arrays.asList("3 (3 ост.)"), phone.search());
    }

    @Test
    public void stopsNamedInEqualityAreOnePlace() {
        search("Вокзал (ж/д)", "Театр");
        transportType(0);
        // The one trolleybus result depends on the equalities, which treat stops with different
        // names as one place.
        assertEquals(Arrays.asList("Трл.1 (3 ост.)"), phone.search());
    }

    @Test
    public void transferVariantsAreMergedByStopAndCountAndLimited() {
        phone.menu(0);
        assertEquals(1, app.transferSetting);
        search("Больница", "Ярмарка");
        transportType(0);
        // A variant line lists its routes, the transfer stop in quotes and the total stop count.
        // Routes with the same transfer stop and count share one line, as trolleybuses 2 and 4 do
        // here.
        String first = "Вар 1:  Трл.2 Трл.4 \"Институт\" Трл.1 (3 ост.)";
        String second = "Вар 2:  Мар.33 \"Юбилейная\" Авт.101 (4 ост.)";
        assertEquals(Arrays.asList(first, second), phone.search());

        // FIRE on a variant opens no list and stays on the route screen.
        phone.press(KEY_NUM1, FIRE); // a variant has no stop list
        assertSame(app.routeCanvas, phone.current());

        app.searchLimit = 5; // "все", as the settings set it
        // UP brings focus back from the results to the search row. With the limit at 5, a third
        // variant appears.
        phone.press(UP);
        assertEquals(Arrays.asList(first, second, "Вар 3:  Мар.45 \"Энергетиков\" Авт.101 (4 ост.)"), phone.search());

        transportType(3);
        // With one type chosen, the route names lose their type prefix.
        assertEquals(Arrays.asList("Вар 1:  2 4 \"Институт\" 1 (3 ост.)"), phone.search());
    }
}
