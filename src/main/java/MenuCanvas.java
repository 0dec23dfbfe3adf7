import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// выбиралка транспорта
final class MenuCanvas extends Canvas  {
    int contentHeight,contentWidth;///cache
    transport app;//link to main midlet
    /**
     * Mode 1 marks the route screen's fromStop and toStop in the list.
     */
    int mode = 0; // 1 - mark start and end points of the route screen
    int scrollOffset;
    int itemCount;// number of rows in the list
    int typeCode;//type and way code of the route
    int loopIndex;
    int rowIndex;
    int drawY;
    int stopIndex;
    int routeCount;//count of routes
    int visibleRows;
    int endIndex;
    int highlightIndex;
    int secondHighlightIndex;
    int itemColor;
    Vector items;
    Vector route;
    boolean bothWays;

// ctr
MenuCanvas(transport app){super();this.app =app;items = new Vector();}

/**
 * Fills the list with the stops of the route called name and makes this screen current. A name
 * starting with a type prefix sets the kind itself and loses its first four chars. Otherwise the
 * kind comes from app.routeFilter, or from app.transportType when the filter is 0.
 */
final void showList(String name, int mode) {
    this.mode = mode;
    boolean found = false; // route name already matched once
    secondHighlightIndex = -1;
    highlightIndex = -1;
    items.removeAllElements();
    scrollOffset = 0;
    itemCount = 0;
    int kind = 0; // unknown type
    // A name starting with 'А' or 'Т' must be at least three chars long for charAt(2).
    switch (name.charAt(0)) {
        case 'А':
            switch (name.charAt(2)) {
                case 'т':
                    kind = 4;
                    break;
            }
            break;
        case 'М':
            if (name.charAt(1) == 'а') { // as bus
                kind = 1;
            }
            break;
        case 'Т':
            switch (name.charAt(2)) {
                case 'л':// trolleybus
                    kind = 3;
                    break;
                case 'м':// trams
                    kind = 2;
                    break;
            }
            break;
    }
    if (kind > 0) {
        // cut string to name without "М ", "Т " etc...
        name = name.substring(4);
    } else {
        kind = app.routeFilter
                == 0 ? app.transportType : app.routeFilter;
    }
    // now, i have only name like, as 214, or 6
    if (name.indexOf(' ') > 0) {
        // Keeps only the text before the first space. A space at index 0 is left as is, because
        // indexOf must be > 0.
        name = name.substring(0, name.indexOf(' '));
    }
    routeCount = app.routes.size();
    // 
    // select transport by type and name
    // 
    loopIndex = 0;
    while (loopIndex < routeCount) {
        // check each element
        route = (Vector) (app.routes.elementAt(loopIndex));
        // Route layout: element 0 is the name and element 1 is the code, whose hundreds give the
        // kind and last two digits a direction flag (302 is kind 3, flag 2). Elements 2 onward are
        // indexes into app.stopNames.
        typeCode = ((Integer) route.elementAt(1)).intValue();

        if (kind == typeCode / 100) { // this is right form of transport?
            // yes, right :-))))
            // if right route name?
            if (name.compareTo((String) (route.elementAt(0))) == 0) {
                // first well add reverse
                if (typeCode % 100 == 2) {
                    // add reverse element
                    items.addElement("--обратно--");
                    // Flag 2 puts a reverse row before the stops. It counts as a row, so highlight
                    // indexes shift by one.
                    itemCount += 1;
                }
                // With flag 0 both marks may be set in any order. Otherwise the start mark is
                // taken only before the end is found, and the end only after the start.
                bothWays = (typeCode % 100) == 0;
                rowIndex = 2; // start elements index

                while (rowIndex < route.size()) {// select elements of this bus
                    stopIndex = ((Integer) (route.elementAt(rowIndex))).intValue();
                    items.addElement(app.stopNames.elementAt(stopIndex));

                    if ((mode == 1)
                            && (app.routeCanvas.fromStop == stopIndex) && (bothWays || (secondHighlightIndex < 0))) {
                        // if we start from this element - 
                        // make it active
                        highlightIndex = itemCount;
                    }

                    if ((mode == 1) && (secondHighlightIndex < 0)
                            && (app.routeCanvas.toStop == stopIndex) && (bothWays || (highlightIndex >= 0))) {
                        // if we start from this element - 
                        // make it active
                        secondHighlightIndex = itemCount;
                    }

                    itemCount++;
                    rowIndex++;
                }
                // stop after the second matching entry
                if (found) {
                    break;
                }
                found = true;
            } else if (found) {
                break;
            }
        }

        loopIndex++;
    }

    Display.getDisplay(app).setCurrent(this);
}
//-- draw the list
protected final void paint(Graphics g1)
{
    contentWidth = getWidth()-2;// 2 px reserved for the scroll bar
    contentHeight = getHeight();
    TextRenderer tRend = app.renderer;
    // Each row takes a line height plus 1 px, and the +2 lets the last row drop its gap. With a
    // 160 px height and 11 px lines that gives 162/12 = 13 rows.
    visibleRows = (contentHeight+2)/(app.renderer.getLineHeight()+1);
    g1.setColor(0xc8dede); // background
    g1.fillRect(0,0,contentWidth+2,contentHeight);
    drawY = 0;
    endIndex = scrollOffset + visibleRows;
    tRend.setAlignment(TextRenderer.ALIGN_LEFT,TextRenderer.ALIGN_TOP);
    for(loopIndex=scrollOffset;loopIndex<endIndex && loopIndex<itemCount;loopIndex++)
    {
        itemColor=0; // black text to start
        // Rows strictly between the marks are tinted. If only one mark is set, -1 acts as the
        // other end, so every row before the set mark is tinted.
        if((loopIndex > highlightIndex && loopIndex < secondHighlightIndex) ||
                (loopIndex > secondHighlightIndex && loopIndex < highlightIndex))
        {
            itemColor=0x1020d0; // highlighted text
        }
        g1.setColor((loopIndex==highlightIndex || loopIndex==secondHighlightIndex)?0x1020d0:itemColor);
        tRend.drawText(g1,2,drawY,(String)(items.elementAt(loopIndex)));// draw text of element off list (with offset 2 from left and up border)
        drawY+= app.renderer.getLineHeight()+1; // 1 pixel as space betwen elements
    }
        // add scroll bar
    if (visibleRows < items.size()) {
        g1.setColor(0x229933);
        g1.fillRect(contentWidth+1, 0, 1, contentHeight); // outer line
        g1.setColor(0x112233);
        // The thumb is a tenth of the height, and its top runs from 0 to 9/10 of the height. For
        // example, offset 5 of 10 hidden rows on 160 px gives 5*9*160/10/10 = 72.
        g1.fillRect(contentWidth-1, scrollOffset*9*contentHeight/10/(items.size()-visibleRows), 3, contentHeight/10);
    }
}
//-- control keys
public final void keyPressed(int key)
    {
        int gamekey = getGameAction(key);
        switch(gamekey)
            {
            case Canvas.UP:// Вверх
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
                break;
            case Canvas.DOWN:// вниз
                if ((scrollOffset + visibleRows) < itemCount) {
                    scrollOffset++;
                }
                break;
            case Canvas.LEFT:// PgUp
                // Paging by visibleRows-1 keeps one row of the previous page on screen.
                scrollOffset -= (visibleRows - 1);
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                break;
            case Canvas.RIGHT:// PgDn
                if ((scrollOffset + visibleRows) < itemCount) {
                    scrollOffset += (visibleRows - 1);
                }
                // Clamps so the last page ends at the final row. The floor of 0 covers lists
                // shorter than the screen.
                if ((scrollOffset + visibleRows) > itemCount) {
                    scrollOffset = itemCount - visibleRows;
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                break;
            case Canvas.FIRE:
                Display.getDisplay(app).setCurrent(app.routeCanvas);
                break;
            default: break;
            }
        repaint();
    }
}
