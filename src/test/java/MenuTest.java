/*
 * Drives the menu that key 3 opens on the route-search screen, through Phone, and checks what each
 * item changes in the MIDlet's fields. Most tests then start the MIDlet again with
 * Phone.start(false), which keeps the record store, to show that the change was saved. Items are
 * chosen by index: 0 transfers, 1 route search, 2 route grid, 3 city list, 4 settings and 6 about;
 * exit is reached by wrapping up from the top.
 */
import static javax.microedition.lcdui.Canvas.DOWN;
import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.KEY_NUM3;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_POUND;
import static javax.microedition.lcdui.Canvas.LEFT;
import static javax.microedition.lcdui.Canvas.RIGHT;
import static javax.microedition.lcdui.Canvas.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    /**
     * JUnit builds a new instance for every test, so each test begins from an empty record store
     * with city 1 and the default settings.
     */
    final Phone phone = Phone.start(true);
    final transport app = phone.app;

    /**
     * Counts DOWN presses from the first entry, so it relies on focus starting at index 0 in the
     * list that was just opened.
     */
    private void choose(int index) {
        for (int i = 0; i < index; i++) {
            phone.press(DOWN);
        }
        phone.press(FIRE);
    }

    @Test
    public void transfersToggleIsSaved() {
        // Item 0 turns transferSetting from its default 0 to 1, and the restarted MIDlet reads 1
        // back from the record store.
        phone.menu(0);
        assertEquals(1, app.transferSetting);
        assertEquals(1, Phone.start(false).app.transferSetting);
    }

    @Test
    public void routeGridListsATypesRoutesAndOpensOne() {
        phone.menu(2);
        // In the type list, index 2 is trams, so routeFilter becomes 2 and the grid opens with
        // route "3" selected.
        choose(2); // Трамваи
        assertEquals(2, app.routeFilter);
        RouteCanvas grid = app.routeCanvas;
        assertEquals("3", grid.selectedName);
        // The tram row has three cells, so three RIGHT presses wrap around and end on "3" again.
        phone.press(RIGHT, RIGHT, RIGHT); // 3, 6 and the tram of this time mode; the way back of 6 is not listed
        assertEquals("3", grid.selectedName);
        // LEFT from the first cell wraps to the last one, and a second LEFT reaches "6".
        phone.press(LEFT, LEFT);
        assertEquals("6", grid.selectedName);
        // All cells sit on one row, so UP and DOWN leave the selection unchanged.
        phone.press(UP, DOWN);
        assertEquals("6", grid.selectedName);
        // FIRE opens the selected route's stops in menuCanvas, with "--обратно--" between the
        // forward stops and the way back; FIRE on that list returns to the same grid object.
        phone.press(FIRE);
        assertSame(app.menuCanvas, phone.current());
        assertEquals(Arrays.asList("Школа", "Центр", "Садовая", "Дворец спорта", "--обратно--",
                "Дворец спорта", "Стадион", "Школа"), app.menuCanvas.items);
        phone.press(FIRE);
        assertSame(grid, phone.current());

        // The filter survives a restart, and phone.app is swapped so that menu() and press() work
        // on the restarted instance's screens.
        transport again = Phone.start(false).app;
        assertEquals(2, again.routeFilter);
        phone.app = again;
        phone.menu(1); // Поиск маршрута
        // Choosing the route search resets routeFilter to 0, and the next line shows that the
        // reset is saved too.
        assertEquals(0, again.routeFilter);
        assertEquals(0, Phone.start(false).app.routeFilter);
    }

    @Test
    public void cityLoadsItsStopsAndRoutesAndOpensAtTheNextStart() {
        phone.menu(3);
        // Index 0 of the city list is the cancel entry and leaves slot 1; index 2 loads the second
        // city.
        choose(0); // Отмена
        assertEquals(1, app.slot);
        phone.menu(3);
        choose(2);
        assertEquals(2, app.slot);
        // Loading the second city replaces the stop and route vectors and picks new start and end
        // stops. It also rebuilds the picker's hasLetter table, which is indexed by char minus
        // 1040 (the code of 'А').
        assertEquals(26, app.stopNames.size());
        assertEquals(5, app.routes.size());
        assertFalse(app.hasTram);
        assertEquals("2-я Речная", phone.stop(app.startStop));
        assertEquals("Школьная", phone.stop(app.endStop));
        assertFalse(app.pickerCanvas.hasLetter['Я' - 1040]);
        assertTrue(app.pickerCanvas.hasLetter['Ф' - 1040]);

        // After a restart the second city, its title and its last stop (index 25 of 26) as end
        // stop come back.
        transport again = Phone.start(false).app;
        assertEquals(2, again.slot);
        assertEquals("Озёрск", again.splashCanvas.titleText);
        assertEquals(25, again.endStop);
    }

    @Test
    public void aTypeTheCityLacksCannotBeChosen() {
        phone.menu(3);
        choose(2);
        phone.menu(2);
        // A type the city lacks is shown as "---", and choosing it leaves routeFilter at 0 and
        // closes the filter menu.
        assertEquals("---", app.routeCanvas.filterMenuItems[2]);
        choose(2);
        assertEquals(0, app.routeFilter);
        assertFalse(app.routeCanvas.filterMenuOpen);
    }

    @Test
    public void settingsOkSavesForTheNextStartAndCancelDrops() {
        phone.menu(4);
        OptionsCanvas options = app.optionsCanvas;
        assertSame(options, phone.current());
        phone.press(UP, FIRE, DOWN, FIRE); // Крупный, Далее
        // KEY_NUM4 sets the column count directly, without moving focus.
        phone.press(KEY_NUM4, FIRE); // 4 columns, Далее
        phone.press(UP, UP, UP, FIRE, DOWN, DOWN, DOWN, FIRE); // 3 variants, Далее
        assertEquals(3, options.page);
        // On the last page, # is taken as the menu key, and ОК saves and returns to the route
        // screen.
        phone.press(UP, KEY_POUND, DOWN, FIRE); // menu key #, ОК
        assertSame(app.routeCanvas, phone.current());

        transport again = Phone.start(false).app;
        assertEquals(2, again.fontSize);
        assertEquals(4, again.columns);
        assertEquals(3, again.searchLimit);
        assertEquals(KEY_POUND, again.menuKey);

        phone.app = again;
        // With menuKey set to #, that key opens the route-screen menu just as key 3 does.
        phone.press(KEY_POUND);
        assertTrue(again.routeCanvas.menuOpen);
        phone.press(DOWN, DOWN, DOWN, DOWN, FIRE); // Настройки
        assertSame(again.optionsCanvas, phone.current());
        // The choice stays in optionsCanvas.fontSize until ОК; Отмена drops it, so both the live
        // value and the saved value stay 2.
        phone.press(UP, UP, UP, FIRE); // Мелкий
        assertEquals(0, again.optionsCanvas.fontSize);
        phone.press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE); // Отмена
        assertSame(again.routeCanvas, phone.current());
        assertEquals(2, again.fontSize);
        assertEquals(2, Phone.start(false).app.fontSize);
    }

    @Test
    public void settingsTakeEffect() {
        phone.menu(4);
        phone.press(UP, FIRE, DOWN, FIRE, KEY_NUM4, FIRE);
        phone.press(UP, FIRE, DOWN, FIRE, UP, KEY_POUND, DOWN, FIRE); // все, #
        // The large font gives a line height of 15.
        assertEquals(15, app.renderer.getLineHeight());
        assertEquals(5, app.searchLimit);

        // The second # closes the menu again before item 2 is used.
        phone.press(KEY_POUND);
        assertTrue(app.routeCanvas.menuOpen);
        phone.press(KEY_POUND);
        phone.menu(2);
        // With four columns, row one holds 5, 12, 21 and 33 and row two holds 45. LEFT from 5
        // wraps to 33, DOWN moves to 45, and DOWN again wraps back to 5.
        phone.press(DOWN, FIRE); // Маршрутки: 5, 12, 21, 33 / 45 in 4 columns
        phone.press(LEFT);
        assertEquals("33", app.routeCanvas.selectedName);
        phone.press(DOWN);
        assertEquals("45", app.routeCanvas.selectedName);
        phone.press(DOWN);
        assertEquals("5", app.routeCanvas.selectedName);

        phone.menu(1);
        phone.press(FIRE);
        assertSame(app.pickerCanvas, phone.current());
        // The picker splits its width, less 2 pixels, evenly among the configured columns; # then
        // leaves the picker for the route screen.
        assertEquals((app.pickerCanvas.getWidth() - 2) / 4, app.pickerCanvas.cellWidth);
        phone.press(KEY_POUND);
        assertSame(app.routeCanvas, phone.current());
    }

    @Test
    public void aboutShowsAndAnyKeyReturns() {
        phone.menu(6);
        assertSame(app.aboutCanvas, phone.current());
        phone.press(KEY_NUM4);
        assertSame(app.routeCanvas, phone.current());
    }

    @Test
    public void exitEndsTheApp() {
        // Key 3 opens the menu and UP wraps to the exit item. FIRE is sent without press(), so no
        // sync() runs on a MIDlet that is ending; the wait passes once the emulator's current
        // MIDlet is another one.
        phone.press(KEY_NUM3, UP);
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().keyPressed(app.routeCanvas.getKeyCode(FIRE));
        phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != app);
    }
}
