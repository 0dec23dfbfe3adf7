import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

import static org.junit.Assert.assertTrue;

// The MIDlet in MicroEmulator with no window, set up as org.microemu.app.Headless does, and its keys.
final class Phone {
    transport app;

    // Starts the MIDlet (again) and waits for the route-search screen; fresh = with an empty record store.
    static Phone start(boolean fresh) {
        // The first call starts MicroEmulator with an in-memory record store. Later calls reuse it
        // and only restart the MIDlet.
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "transport"});
        } else {
            if (fresh) {
                ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        Phone phone = new Phone();
        phone.app = (transport) MIDletBridge.getCurrentMIDlet();
        // Loading runs behind the splash, so the test waits until the route screen is shown.
        phone.waitFor(() -> phone.app.routeCanvas != null && phone.current() == phone.app.routeCanvas);
        phone.sync();
        return phone;
    }

    Displayable current() {
        return Display.getDisplay(app).getCurrent();
    }

    // Game actions (Canvas.UP .. Canvas.FIRE) go through the device's key for them, other codes as they are.
    void press(int... keys) {
        for (int key : keys) {
            // MIDP game actions are the codes 1..8, and each device maps them to its own key. Key
            // constants such as KEY_NUM3 (51) are already key codes.
            int code = key >= 1 && key <= 8 ? app.routeCanvas.getKeyCode(key) : key;
            MIDletBridge.getMIDletAccess(app).getDisplayAccess().keyPressed(code);
            sync();
        }
    }

    // Key 3 opens the menu, then DOWN to the item and FIRE.
    void menu(int item) {
        press(Canvas.KEY_NUM3);
        while (app.routeCanvas.menuIndex != item) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }

    // Lets the event thread handle what was queued before, and the repaints that follow.
    void sync() {
        // A callSerially call runs only after the events queued before it. The repaints those
        // events cause are queued behind it, hence three rounds.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(app).callSerially(done::countDown);
            try {
                assertTrue("event thread stuck", done.await(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // From "Начальная" or "Конечная остановка": the picker, the name's letter cell, then the name.
    void pick(String name) {
        PickerCanvas picker = app.pickerCanvas;
        press(Canvas.FIRE);
        int cell = 0;
        char first = name.charAt(0);
        // Digit names are in cell 0. A letter's cell is the count of present letters up to and
        // including it, e.g. with only А and Б present, names starting with Б are in cell 2.
        if (first > '9') {
            for (int i = 0; i <= first - 1040; i++) {
                cell += picker.hasLetter[i] ? 1 : 0;
            }
        }
        // With 7 columns, cell 9 is row 1, column 2. This assumes the picker opens on row 0,
        // column 0.
        while (picker.gridRow != cell / app.columns) {
            press(Canvas.DOWN);
        }
        while (picker.column != cell % app.columns) {
            press(Canvas.RIGHT);
        }
        press(Canvas.FIRE);
        // The loop is capped at 100 presses so that a name not in the list cannot loop forever.
        // FIRE then picks whatever is selected.
        for (int i = 0; i < 100 && !name.equals(app.stopNames.elementAt(nthListed(picker, picker.selected))); i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }

    /**
     * This turns the picker's position within the shown group into an index into stopNames.
     * letterIndex 0 is the group of names starting with a digit or another character up to '9'.
     */
    private int nthListed(PickerCanvas picker, int n) {
        for (int i = 0; i < app.stopNames.size(); i++) {
            char c = ((String) app.stopNames.elementAt(i)).charAt(0);
            if ((picker.letterIndex == 0 ? c <= '9' : c == picker.letter) && n-- == 0) {
                return i;
            }
        }
        return -1;
    }

    // FIRE on the "поиск" row, then the lines found.
    List<String> search() {
        press(Canvas.FIRE);
        // The search runs on its own thread, so FIRE returns before the results exist.
        waitFor(() -> !app.routeCanvas.searching);
        sync();
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < app.routeCanvas.routeList.size(); i++) {
            lines.add((String) app.routeCanvas.routeList.itemAt(i));
        }
        return lines;
    }

    String stop(int index) {
        return (String) app.stopNames.elementAt(index);
    }
}
