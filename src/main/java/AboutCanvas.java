/*
 * Draws a fixed white information screen: a title in the large font, text rows in the bold font,
 * and a small "Press any key" hint at the bottom. Any key press makes app.routeCanvas the current
 * screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class AboutCanvas extends Canvas {
    /**
     * Size and centre are recomputed on every paint, so they follow any change in canvas size.
     */
    int canvasWidth;///cache
        int canvasHeight;
        int centerX;
    Font largeFont;
    Font boldFont;
    Font smallFont;
    Display display;
    transport app;

    int lineSpacing;

    /**
     * The three fonts are fetched once here, so paint only has to select them.
     */
    public AboutCanvas(transport m){super();
        app = m;
        smallFont = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN, Font.SIZE_LARGE);
        boldFont = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        display = Display.getDisplay(m);
    }

//-- show
final void show(){display.setCurrent(this);}
//-- any key returns to the route screen
public final void keyPressed(int key) {display.setCurrent(app.routeCanvas);}
//-- paint about screen
protected final void paint(Graphics g) {
    canvasWidth  = this.getWidth();/////cache
    canvasHeight = this.getHeight();
    centerX=canvasWidth/2;
    // The rows sit at k*lineSpacing+2; for example, a 160 px tall canvas gives rows at y=22, 42,
    // …, 122.
    lineSpacing = canvasHeight / 8;
    g.setColor(0xffffff);
    g.fillRect(0, 0, canvasWidth, canvasHeight);
    g.setColor(0x000000);
    g.setFont(largeFont);
    g.drawString("Маршрутки",centerX,0,Graphics.HCENTER|Graphics.TOP);
    g.setFont(boldFont);
    g.drawString("v 0.8.6", centerX, lineSpacing+2, Graphics.HCENTER|Graphics.TOP);
    g.drawString("© Alex Doe", centerX, 2*lineSpacing+2, Graphics.HCENTER|Graphics.TOP);
    g.drawString("ICQ: 12345678", centerX, 3*lineSpacing+2, Graphics.HCENTER|Graphics.TOP);
    g.drawString("e-mail:", centerX, 4*lineSpacing+2, Graphics.HCENTER|Graphics.TOP);
    g.drawString("alexdoe@mail.example", centerX, 5*lineSpacing+2, Graphics.HCENTER|Graphics.TOP);
    g.drawString("routes.example", centerX, 6*lineSpacing+2, Graphics.HCENTER|Graphics.TOP);
    g.setFont(smallFont);
    // With the BOTTOM anchor, y is the hint's lower edge, 3 px above the canvas bottom.
    g.drawString("Press any key", centerX,
            canvasHeight-3, Graphics.HCENTER|Graphics.BOTTOM);
    }   
}
