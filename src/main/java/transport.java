import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// мидлет: запускает заставку и хранит общие данные
public final class transport extends MIDlet {

    // screens and helpers, the splash creates them
    SplashCanvas splashCanvas;
    RouteCanvas routeCanvas;
    PickerCanvas pickerCanvas;
    MenuCanvas menuCanvas;
    OptionsCanvas optionsCanvas;
    MonthlyDataCanvas monthlyCanvas;
    AboutCanvas aboutCanvas;
    TextRenderer renderer;
    BookmarkStore store;
    DataLoader dataLoader;
    SlotTable slotTable;

    // data of the current city
    int slot; // current city, from 1 (record 19)
    Vector stopNames;
    Vector routes;
    Hashtable equalities;
    boolean hasMarshrutka, hasTram, hasTrol, hasBus;

    // cities
    Vector cityNames = new Vector();
    String[] cityItems;
    int cityCount;
    // date of the bundled data of each city: day + 31 * month + 372 * (year - 2006)
    int[] cityStamps = {1 + 31 * 7 + 372 * 20, 1 + 31 * 7 + 372 * 20};

    // settings, by record number
    int startStop; // 0: start stop
    int endStop; // 1: end stop
    int transportType; // 2: transport of the search, 0 = all
    int fontSize; // 3: 0..2
    int transferSetting; // 5: transfers on
    int columns; // 6: grid columns
    int searchLimit; // 7: transfer variants, 5 = all
    int routeFilter; // 9: route grid type, 0 = search screen
    int menuKey; // 14: menu key, -1 = none

    protected void startApp() {
        // startApp runs again after every pause, so the splash and the data loading are created
        // only once.
        if (splashCanvas == null) {
            splashCanvas = new SplashCanvas(this);
            splashCanvas.startLoading();
        }
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    // bundled file as text, "" when there is none
    final String readResource(String path) {
        StringBuffer text = new StringBuffer();
        // A missing resource gives a null stream, and the exception is swallowed, so the result is
        // "". A read error partway returns the text read so far. Each byte becomes one character,
        // so the file must be single-byte Windows-1251.
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            int c;
            while ((c = stream.read()) != -1) {
                text.append(decodeChar((char) c));
            }
            stream.close();
        } catch (Exception e) {}
        return text.toString();
    }

    // Windows-1251 byte to its character
    static char decodeChar(char c) {
        // The capital and small Cyrillic letters are one contiguous run in both encodings, e.g.
        // 0xE0 gives U+0430. Other bytes come back with their own value.
        if (c >= 0xC0 && c <= 0xFF) {
            return (char) (c - 0xC0 + '\u0410');
        }
        switch (c) {
            case 0xA8: return '\u0401';
            case 0xB8: return '\u0451';
            case 0xB9: return '\u2116';
        }
        return c;
    }

    static String bytesToString(byte[] b, int offset, int length) {
        StringBuffer text = new StringBuffer();
        for (int i = offset; i < offset + length; i++) {
            // Java bytes are signed, so without & 0xFF byte 0xC0 would become char 0xFFC0 and miss
            // the letter range.
            text.append(decodeChar((char) (b[i] & 0xFF)));
        }
        return text.toString();
    }

    // framed button, the focused one filled
    final void drawButton(Graphics g, int x, int y, int w, int h, boolean focused, String label) {
        if (focused) {
            g.setColor(0xDD5555);
            g.fillRect(x, y, w, h);
        }
        g.setColor(0x000000);
        g.drawRect(x, y, w, h);
        // This centres the label vertically, e.g. h = 20 and a line height of 15 put the text 2
        // pixels below y.
        renderer.drawAlignedText(g, x + w / 2, y + (h - renderer.getLineHeight()) / 2, label,
                TextRenderer.ALIGN_HCENTER, TextRenderer.ALIGN_TOP);
    }
}
