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
        int barCellWidth = 12;
    Font smallFont; // жирный шрифт
    Font largeFont; // большой шрифт
    Image logoImage;// лого около названия
    Thread loaderThread; // временный поток для загрузки
    String titleText = "";

    // ctr
    public SplashCanvas(transport midlet) {
        super();
        app = midlet;
        
        // взять лого
        try {
            logoImage = Image.createImage("/images.jpeg");
            logoImage.getWidth();
            logoImage.getHeight();
        } catch (Exception e) {
            logoImage = null;
        }
        smallFont = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN, Font.SIZE_LARGE);
        progress = 0;
        display = Display.getDisplay(app);
    }

// начать свою загрузку
    final void startLoading() {
        display.setCurrent(this);
        // start create temporary thread
        loaderThread = new Thread() {

             int i;
             String temp;// temporary

            public void run() {
                // make bookmark system
                app.bookmarks = new BookmarkStore(app);
                // list all file into cities
                app.cityCount = 0;
                app.currentCity = Integer.parseInt(app.bookmarks.readRecord((byte) 19));

                if (app.currentCity < 1) {
                    app.currentCity = 1;
                }
                i = 1;
                while (true) {
                    temp = app.readResource("/" + (i) + ".cit");

                    if (temp.length() > 1) {
                        app.cityCount++;
                        app.cityNames.addElement(temp);
                    } else {
                        break;
                    }
                    i++;
                }
                titleText = (String) (app.cityNames.elementAt(app.currentCity - 1)); // set presented city

                // copy vectors to simple strings[]
                app.cityItems = new String[app.cityCount + 1];
                app.cityItems[0] = new String("Отмена"); // cancel item first
                for (i = 0; i < app.cityCount; i++) {
                    app.cityItems[i + 1] = new String((String) (app.cityNames.elementAt(i)));
                }
                app.cityNames = null; // let GC reclaim it

                progress++;repaint();

                if (app.bookmarks.readRecord((byte) (13+7*app.currentCity)).length()<1 ||
                        Integer.parseInt(app.bookmarks.readRecord((byte) (13+7*app.currentCity))) <=
                        app.cityStamps[app.currentCity-1] ) {
                    // no saved stamp or it is not newer than the city data:
                    // clear the records of this city
                    app.bookmarks.writeRecord((byte) (13+7*app.currentCity), "");
                    app.bookmarks.writeRecord((byte) (14+7*app.currentCity), "");
                    app.bookmarks.writeRecord((byte) (15+7*app.currentCity), "");
                    app.bookmarks.writeRecord((byte) (16+7*app.currentCity), "");
                    app.bookmarks.writeRecord((byte) (17+7*app.currentCity), "");
                    app.bookmarks.writeRecord((byte) (18+7*app.currentCity), "");
                    app.bookmarks.writeRecord((byte) (19+7*app.currentCity), "");
                }
                progress++;repaint();

                app.dataLoader = new DataLoader(app);
                app.dataLoader.load();// загрузить данные по маршрутам
                progress++;repaint();

                app.startHour = Integer.parseInt(app.bookmarks.readRecord((byte) 0));
                app.endHour = Integer.parseInt(app.bookmarks.readRecord((byte) 1));
                app.defaultType = Integer.parseInt(app.bookmarks.readRecord((byte) 2));
                app.modeSetting = Integer.parseInt(app.bookmarks.readRecord((byte) 3));
                app.historySetting = Integer.parseInt(app.bookmarks.readRecord((byte) 14));
                app.maskSetting =
                        Integer.parseInt(app.bookmarks.readRecord((byte) 5));
                app.maxSetting = Integer.parseInt(app.bookmarks.readRecord((byte) 6));
                app.stepSetting =
                        Integer.parseInt(app.bookmarks.readRecord((byte) 7));

                app.typeFilter = Integer.parseInt(app.bookmarks.readRecord((byte) 9));
                progress++;repaint();
                // fix some parameters

                if (app.typeFilter < 0) {
                    app.typeFilter = 0;
                }
                if (app.defaultType < 0) {
                    app.defaultType = 1;
                }
                if (app.maskSetting < 0) {
                    app.maskSetting = 0;
                }
                if (app.startHour < 0) {
                    app.startHour = 7;
                }
                if (app.endHour < 0) {
                    app.endHour = 23;
                }
                if (app.maxSetting < 0) {
                    app.maxSetting = 7;
                }
                if (app.modeSetting < 0) {
                    app.modeSetting = 1;
                }
                if (app.stepSetting < 0) {
                    app.stepSetting = 2;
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
                app.textRenderer = new TextRenderer(app);
                display.setCurrent(app.routeCanvas);
            }
        };
        
        loaderThread.start();
    }

    protected final void paint(Graphics g1) {
        canvasWidth =
                this.getWidth(); ///cache
        canvasHeight =
                this.getHeight();
        int cellWidth = ((canvasWidth - 24) / barCellWidth);
        g1.setColor(0xffffff);
        g1.fillRect(0,0,canvasWidth,canvasHeight);
        // draw logo

        if (logoImage != null) {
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
        g1.setFont(smallFont);
        g1.drawString("Загрузка", canvasWidth / 2,
                canvasHeight - 12,
                Graphics.HCENTER | Graphics.BOTTOM);
        g1.drawRect(10, canvasHeight - 10, canvasWidth - 20,
                7);

        int barY = canvasHeight - 8;
        for (int step = 0; step < progress; step++) {
            g1.fillRect(12+step*cellWidth, barY,cellWidth-1,4);
        }
    }
}
