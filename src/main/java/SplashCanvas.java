/*
 * Shows a loading screen while a background thread prepares the application, then hands over to
 * the route screen. startLoading makes this canvas current and starts the thread. The thread reads
 * the city slot and settings through BookmarkStore, lists the city resources, loads route data,
 * constructs each screen and finally makes app.routeCanvas current. After each stage it increments
 * progress and calls repaint, and paint draws one filled bar cell per completed stage. The thread
 * writes titleText and progress, and paint reads them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// экран загрузки 
public final class SplashCanvas extends Canvas {
    
    Display display;
    transport app; // системные значения
        int canvasWidth;             ////cache
        int canvasHeight;
        int progress;// loading steps done
        /**
         * Run increments progress twelve times, so the bar is full exactly when loading ends.
         */
        int barCells = 12;
    Font boldFont; // жирный шрифт
    Font largeFont; // большой шрифт
    Image logoImage;// лого около названия
    Thread loaderThread; // временный поток для загрузки
    /**
     * Stays empty until the thread picks the city name, so early paints show no title.
     */
    String titleText = "";

    // ctr
    public SplashCanvas(transport midlet) {
        super();
        app = midlet;
        
        // взять лого
        try {
            // A missing or unreadable image leaves logoImage null, and paint then skips the logo.
            logoImage = Image.createImage("/images.jpeg");
        } catch (Exception e) {
            logoImage = null;
        }
        boldFont = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN, Font.SIZE_LARGE);
        progress = 0;
        display = Display.getDisplay(app);
    }

// начать свою загрузку
    final void startLoading() {
        // The canvas is shown before the thread starts, so the first stages are already visible.
        display.setCurrent(this);
        // start create temporary thread
        loaderThread = new Thread() {

             int i;
             String cityName;

            public void run() {
                // make bookmark system
                app.store = new BookmarkStore(app);
                // list all file into cities
                app.cityCount = 0;
                // The selected city slot is kept under key 19; a missing record reads as -1 and is
                // raised to 1 below.
                app.slot = Integer.parseInt(app.store.readRecord((byte) 19));

                if (app.slot < 1) {
                    app.slot = 1;
                }
                i = 1;
                // City names come from /1.cit, /2.cit and so on; the loop stops at the first
                // resource whose text is at most one character long, so the numbering must have no
                // gaps.
                while (true) {
                    cityName = app.readResource("/" + i + ".cit");

                    if (cityName.length() > 1) {
                        app.cityCount++;
                        app.cityNames.addElement(cityName);
                    } else {
                        break;
                    }
                    i++;
                }
                // The slot is 1-based, hence slot-1 as the index into the city names.
                titleText = (String) (app.cityNames.elementAt(app.slot - 1)); // set presented city

                // copy vectors to simple strings[]
                app.cityItems = new String[app.cityCount + 1];
                // With the cancel entry at index 0, each city's position in cityItems equals its
                // slot number.
                app.cityItems[0] = "Отмена"; // cancel item first
                for (i = 0; i < app.cityCount; i++) {
                    app.cityItems[i + 1] = (String) (app.cityNames.elementAt(i));
                }
                // From here on, only cityItems holds the city names.
                app.cityNames = null; // let GC reclaim it

                progress++;repaint();

                // Each slot owns keys 13+7*slot through 19+7*slot; for example, slot 2 uses 27 to
                // 33, the first of which holds a stamp. The length check runs first, so an empty
                // stamp never reaches parseInt. The seven records are cleared when the stamp is
                // empty or not greater than cityStamps[slot-1].
                if (app.store.readRecord((byte) (13+7*app.slot)).length()<1 ||
                        Integer.parseInt(app.store.readRecord((byte) (13+7*app.slot))) <=
                        app.cityStamps[app.slot-1] ) {
                    // no saved stamp or it is not newer than the city data:
                    // clear the records of this city
                    app.store.writeRecord((byte) (13+7*app.slot), "");
                    app.store.writeRecord((byte) (14+7*app.slot), "");
                    app.store.writeRecord((byte) (15+7*app.slot), "");
                    app.store.writeRecord((byte) (16+7*app.slot), "");
                    app.store.writeRecord((byte) (17+7*app.slot), "");
                    app.store.writeRecord((byte) (18+7*app.slot), "");
                    app.store.writeRecord((byte) (19+7*app.slot), "");
                }
                progress++;repaint();

                // Route data is loaded only after the slot's records have been checked or cleared.
                app.dataLoader = new DataLoader(app);
                app.dataLoader.load();// загрузить данные по маршрутам
                progress++;repaint();

                // Settings use keys 0–3, 5–7, 9 and 14; any missing key parses to -1.
                app.startStop = Integer.parseInt(app.store.readRecord((byte) 0));
                app.endStop = Integer.parseInt(app.store.readRecord((byte) 1));
                app.transportType = Integer.parseInt(app.store.readRecord((byte) 2));
                app.fontSize = Integer.parseInt(app.store.readRecord((byte) 3));
                app.menuKey = Integer.parseInt(app.store.readRecord((byte) 14));
                app.transferSetting =
                        Integer.parseInt(app.store.readRecord((byte) 5));
                app.columns = Integer.parseInt(app.store.readRecord((byte) 6));
                app.searchLimit =
                        Integer.parseInt(app.store.readRecord((byte) 7));

                app.routeFilter = Integer.parseInt(app.store.readRecord((byte) 9));
                progress++;repaint();
                // fix some parameters

                if (app.routeFilter < 0) {
                    // A negative value, as left by a missing record, is replaced by a default; for
                    // example, with no key 0 or key 1, startStop becomes 7 and endStop becomes 23.
                    app.routeFilter = 0;
                }
                if (app.transportType < 0) {
                    app.transportType = 1;
                }
                if (app.transferSetting < 0) {
                    app.transferSetting = 0;
                }
                if (app.startStop < 0) {
                    app.startStop = 7;
                }
                if (app.endStop < 0) {
                    app.endStop = 23;
                }
                if (app.columns < 0) {
                    app.columns = 7;
                }
                if (app.fontSize < 0) {
                    app.fontSize = 1;
                }
                if (app.searchLimit < 0) {
                    app.searchLimit = 2;
                }

                

                // create and open GUI 
                progress++;
                repaint();
                app.pickerCanvas = new PickerCanvas(app); // выбор точек
                progress++;
                repaint();
                app.optionsCanvas = new OptionsCanvas(app);
                progress++;
                repaint();
                app.menuCanvas = new MenuCanvas(app); // выбор транспорта
                progress++;
                repaint();
                app.slotTable = new SlotTable(); // таблица расписаний
                progress++;
                repaint();

                app.routeCanvas = new RouteCanvas(app); // нарисовать маршрут
                progress++;
                repaint();

                app.aboutCanvas = new AboutCanvas(app); // об авторах

                progress++;
                repaint();
                app.monthlyCanvas = new MonthlyDataCanvas(app);

                progress++;
                repaint();
                
                

                // open main form
                app.renderer = new TextRenderer(app);
                // The renderer is created after all the screens, just before the route screen is
                // shown.
                display.setCurrent(app.routeCanvas);
            }
        };
        
        // Because loading runs on its own thread, paint can run between stages and show the
        // progress.
        loaderThread.start();
    }

    protected final void paint(Graphics g1) {
        canvasWidth =
                this.getWidth(); ///cache
        canvasHeight =
                this.getHeight();
        // The 24 px margin gives, for example, a 176 px wide canvas (176-24)/12 = 12 px cells.
        int cellWidth = ((canvasWidth - 24) / barCells);
        g1.setColor(0xffffff);
        g1.fillRect(0,0,canvasWidth,canvasHeight);
        // draw logo

        if (logoImage != null) {
            // The logo is placed below the two large-font header lines.
            g1.drawImage(logoImage, canvasWidth / 2,
                    2 * largeFont.getHeight(), Graphics.HCENTER |
                    Graphics.TOP);
        }
        g1.setFont(largeFont);

        // draw headers
        g1.setColor(0x000000);
        g1.drawString(titleText, canvasWidth / 2, 0,
                Graphics.HCENTER | Graphics.TOP);
        g1.drawString("v 0.8.6", canvasWidth / 2,
                largeFont.getHeight(),
                Graphics.HCENTER | Graphics.TOP);

        g1.setColor(0x0011ee);
        g1.setFont(boldFont);
        g1.drawString("Загрузка", canvasWidth / 2,
                canvasHeight - 12,
                Graphics.HCENTER | Graphics.BOTTOM);
        // The outline starts at x=10 and the cells start at x=12, so the filled cells sit inside
        // the frame with a 2 px gap.
        g1.drawRect(10, canvasHeight - 10, canvasWidth - 20,
                7);

        int barY = canvasHeight - 8;
        for (int step = 0; step < progress; step++) {
            g1.fillRect(12+step*cellWidth, barY,cellWidth-1,4);
        }
    }
}
