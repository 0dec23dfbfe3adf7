/*
 * Draws and drives the main screen of a city transport route finder on a MIDP canvas. When
 * app.routeFilter is 0 it shows a search form: start stop, end stop, transport type and a
 * scrollable list of found routes. Otherwise it shows a grid of route names for one transport
 * type. Key presses move focus, scroll, cycle the transport type and open three pop-up menus
 * (main, type filter, city), and choices are saved through app.store records. Fire on the search
 * row starts a background thread that scans app.routes for routes holding both stops, and
 * optionally pairs routes holding only one of them through a shared stop via app.slotTable. Layout
 * values such as lineHeight, listRows, visibleRows and lastRow are computed in paint and read by
 * keyPressed, while routeList, foundCount and searching are written by the search thread and read
 * by paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Keeps all screen state in package-visible fields; the transport object supplies route data,
 * settings, the text renderer, the persistent store and the other screens this one switches to.
 */
public final class RouteCanvas extends Canvas {
    
    /**
     * Capacity of itemFlags and itemPositions; the search thread enlarges both arrays when
     * app.routes holds more entries than this.
     */
    int listSize;
    
    /**
     * Number of direct routes at the front of routeList; entries at or after this index are
     * transfer variants, drawn wrapped and highlighted by the renderer instead of by a flat fill.
     */
    int foundCount;
    
    /**
     * Set to the running search thread, which sets it back to null when it finishes.
     */
    Thread searchThread;
    
    /**
     * Route Vector being laid out in the grid: element 0 is the name, element 1 an Integer type
     * code, the remaining elements stop indices.
     */
    Vector currentRow;
    
    /**
     * Application object owning routes, stop names, settings, store and the other screens.
     */
    transport app;
    
    /**
     * Eight entries, matching the 0..7 range that menuIndex wraps over; entry 0 is rewritten in
     * paint from transferSetting.
     */
    final String[] mainMenu = {
        "", "Поиск маршрута", "Маршруты", "Город", "Настройки", 
        "Обновления", "об Авторе", "Выход"
    };
    
    /**
     * Indexed by app.transportType: 0 means all types, 1..4 a single type, the same number as a
     * route's type code divided by 100.
     */
    final String[] transportNames = {
        "Весь транспорт", "Маршрутки", "Трамваи", 
        "Троллейбусы", "Автобусы"
    };
    
    /**
     * Index 0 cancels; slots 1..4 are filled in paint with the type name, or "---" when the
     * matching app.hasX flag is false.
     */
    final String[] filterMenuItems = {
        "Отмена", "", "", "", ""
    };
    
    /**
     * Prefix per type code / 100, added to route names only when all types are searched so mixed
     * results stay distinguishable.
     */
    final String[] typePrefixes = {"", "Мар.", "Трм.", "Трл.", "Авт."};
    
    // Selection indices
    int scrollOffset, selectedRow, selectedColumn;
    /**
     * Highlighted entries of the city, filter and main pop-up menus.
     */
    int cityIndex, filterIndex, menuIndex;
    /**
     * Pixel height of one text line, refreshed on each paint from the renderer's current font.
     */
    int lineHeight;
    
    // Grid scroll position and layout
    int scrollRow, positionX, visibleRows, listRows;
    /**
     * itemIndex is a shared loop cursor; lastRow and columnWidth describe the grid laid out by the
     * latest paint.
     */
    int itemIndex, lastRow, gridRow, columnWidth;
    /**
     * lastColumn is the rightmost selectable column on the selected row, narrower when that row is
     * a partial last row; currentIndex counts drawn grid items to cycle rowColors.
     */
    int currentIndex, lastColumn, itemType;
    /**
     * routeCount is the size of app.routes captured by the search thread.
     */
    int columnPos, itemCount, routeCount;
    
    // Start and end stops of the running search
    int fromStop, toStop;
    
    /**
     * Canvas size, refreshed in paint and reused by drawMenu.
     */
    int width, height;
    
    // UI state
    boolean menuOpen;
    /**
     * Key handling checks menuOpen first, then the filter menu, then the city menu, so only the
     * first open one receives navigation keys.
     */
    boolean filterMenuOpen = false;
    boolean cityMenuOpen = false;
    /**
     * Set when a search starts and cleared when its thread ends; both scan loops also test it, so
     * they stop as soon as it turns false.
     */
    boolean searching = false;
    /**
     * Set at search start and cleared whenever results are discarded; paint shows the not-found
     * text only while this is set and routeList is empty.
     */
    boolean noResults = false;
    
    /**
     * Per-route bits from the direct scan: 1 the route holds the start stop, 2 the end stop, 4 the
     * start was met after the end on a route whose type code % 100 is positive. Routes of another
     * transport type stay 0.
     */
    int[] itemFlags;
    /**
     * Per-route stop position from the direct scan: the first start-stop position, overwritten by
     * each end-stop position met.
     */
    int[] itemPositions;
    
    // Focus on main screen elements
    int focusRow = 0;
    /**
     * Latest search results: direct routes inserted ordered by stop count, then transfer variants
     * appended in slot order.
     */
    PriorityList routeList;
    
    /**
     * pendingName is reused for the first leg of a transfer and for the result handed to
     * menuCanvas; selectedName is the grid cell found under the cursor during paint.
     */
    String currentName, selectedName, pendingName;
    
    /**
     * Text colours cycled by grid item count so neighbouring route names differ.
     */
    static final int[] rowColors = {0x2030B0, 0x40A030, 0xC01050};
    
    /**
     * Sizes the per-route search arrays to the current route count; the search thread enlarges
     * them later if app.routes grows.
     */
    RouteCanvas(transport transport) {
        app = transport;
        scrollRow = selectedRow = selectedColumn = 
            cityIndex = filterIndex = menuIndex = scrollOffset = 0;
        menuOpen = false;
        
        listSize = app.routes.size();
        itemFlags = new int[listSize];
        itemPositions = new int[listSize];
        routeList = new PriorityList();
    }
    
    /**
     * Renders the search form when routeFilter is 0 and the route grid otherwise, then overlays
     * any open pop-up; it also computes the layout values that keyPressed relies on.
     */
    protected final void paint(Graphics g) {
        // A menuKey of -1 means no soft key is mapped, so the "3 - меню" hint is drawn and one
        // line at the bottom is reserved for it.
        boolean showMenuHint = (app.menuKey == -1);
        
        // fontSize 1 and 2 pick the medium and big fonts; any other value falls back to small.
        if (app.fontSize == 1) {
            app.renderer.setFontSize(TextRenderer.MEDIUM_FONT);
        } else if (app.fontSize == 2) {
            app.renderer.setFontSize(TextRenderer.BIG_FONT);
        } else {
            app.renderer.setFontSize(TextRenderer.SMALL_FONT);
        }
        
        width = getWidth();
        height = getHeight();
        lineHeight = app.renderer.getLineHeight();
        
        // Number of whole grid rows on screen; keyPressed uses it to keep the grid selection in
        // view.
        visibleRows = height / lineHeight;
        
        g.setColor(0xC8DEDE);
        g.fillRect(0, 0, width, height);
        
        // Main route search screen
        if (app.routeFilter == 0) {
            // The result panel starts under the three form boxes; listRows is how many one-line
            // results fit below it, less the hint line. With height 320, lineHeight 16 and the
            // hint shown, panelY is 76 and listRows is (320 - 16 - 76) / 17 = 13.
            if (routeList.size() > 0) {
                g.setColor(0x29AAA7);
                int panelY = 4 * lineHeight + 12;
                int offset = showMenuHint ? 1 : 0;
                listRows = (height - (lineHeight * offset) - panelY) / (lineHeight + 1);
                g.fillRect(0, panelY, width, (lineHeight + 1) * listRows);
            }
            
            g.setColor(0xDD5555);
            // focusRow 0 and 1 are the start and end stop lines, 2 the search row, and 3 upward
            // the visible result rows, row 3 being the entry at scrollOffset.
            switch (focusRow) {
                case 0: g.fillRect(0, lineHeight + 4, width, lineHeight + 1); break;
                case 1: g.fillRect(0, 2 * lineHeight + 5, width, lineHeight + 1); break;
                case 2: g.fillRect(0, 3 * lineHeight + 8, width, lineHeight + 1); break;
                default:
                    // Only direct results get this flat highlight; transfer rows are highlighted
                    // by drawWrappedText. With no results the focus is pulled back to the search
                    // row.
                    if (routeList.size() > 0) {
                        if (focusRow + scrollOffset - 3 < foundCount) {
                            g.fillRect(0, 8 + (focusRow + 1) * (lineHeight + 1), width - 3, lineHeight + 1);
                        }
                    } else {
                        focusRow = 2;
                    }
            }
            
            // Inner and outer frames around the title, the two stop lines and the search row.
            g.setColor(0x405050);
            g.drawRoundRect(1, 1, width - 3, lineHeight, 2, 2);
            g.drawRoundRect(1, lineHeight + 3, width - 3, 2 * lineHeight + 2, 2, 2);
            g.drawRoundRect(1, 3 * lineHeight + 8, width - 3, lineHeight + 1, 2, 2);
            
            g.setColor(0x6C6C6C);
            g.drawRoundRect(0, 0, width - 1, lineHeight + 2, 3, 3);
            g.drawRoundRect(0, lineHeight + 2, width - 1, 2 * lineHeight + 4, 3, 3);
            g.drawRoundRect(0, 3 * lineHeight + 7, width - 1, lineHeight + 3, 3, 3);
            
            g.setColor(0x0000FF);
            app.renderer.setAlignment(TextRenderer.ALIGN_HCENTER, TextRenderer.ALIGN_TOP);
            // The title names what the focused row selects.
            app.renderer.drawText(g, width / 2, 1, 
                focusRow == 0 ? "Начальная остановка" : 
                focusRow == 1 ? "Конечная остановка" : 
                focusRow == 2 ? "поиск" : "Найденый маршрут");
            
            if (showMenuHint) {
                app.renderer.drawAlignedText(g, width, height, "3 - меню", TextRenderer.ALIGN_RIGHT, TextRenderer.ALIGN_BOTTOM);
            }
            
            app.renderer.setAlignment(TextRenderer.ALIGN_LEFT, TextRenderer.ALIGN_TOP);
            
            if (searching) {
                app.renderer.drawText(g, 3, 3 * lineHeight + 8, "Идет поиск");
            } else {
                app.renderer.drawText(g, 3, 3 * lineHeight + 8, "поиск");
            }
            
            g.setColor(0);
            
            // Both stop lines show the placeholder while app.endStop is negative, the same
            // condition that blocks picking stops and scanning in keyPressed and the search
            // thread.
            app.renderer.drawText(g, 4, lineHeight + 4, 
                app.endStop < 0 ? "Не загружено" : (String)app.stopNames.elementAt(app.startStop));
            
            app.renderer.drawText(g, 4, 2 * lineHeight + 4, 
                app.endStop < 0 ? "Не загружено" : (String)app.stopNames.elementAt(app.endStop));
            
            int yPos = 3 * lineHeight + 8;
            // While idle, the search row also shows the chosen transport type to the right of the
            // "поиск" label.
            if (!searching) {
                positionX = app.renderer.measureText("поиск");
                app.renderer.drawText(g, positionX + 20, yPos, transportNames[app.transportType]);
                
                // With the search row focused, small triangles left of the type name and at the
                // right edge hint that LEFT and RIGHT change the type; the per-line-height
                // vertical offset is applied before drawing and undone after.
                if (focusRow == 2) {
                    yPos += (lineHeight == 11 ? -1 : lineHeight == 7 ? -3 : 2);
                    int rightX = width - 10;
                    
                    g.drawLine(positionX + 16, yPos + 3, positionX + 16, yPos + 11);
                    g.drawLine(positionX + 15, yPos + 4, positionX + 15, yPos + 10);
                    g.drawLine(positionX + 14, yPos + 5, positionX + 14, yPos + 9);
                    g.drawLine(positionX + 13, yPos + 6, positionX + 13, yPos + 8);
                    g.drawLine(positionX + 12, yPos + 7, positionX + 12, yPos + 7);
                    
                    g.drawLine(rightX + 1, yPos + 3, rightX + 1, yPos + 11);
                    g.drawLine(rightX + 2, yPos + 4, rightX + 2, yPos + 10);
                    g.drawLine(rightX + 3, yPos + 5, rightX + 3, yPos + 9);
                    g.drawLine(rightX + 4, yPos + 6, rightX + 4, yPos + 8);
                    g.drawLine(rightX + 5, yPos + 7, rightX + 5, yPos + 7);
                    
                    yPos -= (lineHeight == 11 ? -1 : lineHeight == 7 ? -3 : 2);
                }
            }
            
            if (routeList.size() > 0) {
                int textX = 2;
                yPos += lineHeight + 3;
                
                // If the focused entry is a transfer variant, drawing starts at focusRow - 3
                // instead of 0, so the rows above it are left out.
                int startIdx = foundCount > focusRow - 3 + scrollOffset ? 0 : focusRow - 3;
                
                // Stops at listRows or at the list size, whichever comes first.
                for (itemIndex = startIdx; itemIndex < listRows && itemIndex < routeList.size(); itemIndex++) {
                    // Transfer variants may span several lines, so yPos advances by where
                    // drawWrappedText ended; direct routes take exactly one line plus one pixel.
                    if (itemIndex + scrollOffset >= foundCount) {
                        // The wrapped renderer returns the y where its text ended
                        yPos = app.renderer.drawWrappedText(g, textX, yPos, width - 3, 
                            (String)routeList.itemAt(itemIndex + scrollOffset), 
                            focusRow == 3 + itemIndex ? 0xDD5555 : -1) + 1;
                    } else {
                        app.renderer.drawText(g, textX, yPos, 
                            (String)routeList.itemAt(itemIndex + scrollOffset));
                        yPos += lineHeight + 1;
                    }
                }
                
                // A four-pixel scroll track runs down the right edge of the result panel, shaded
                // from dark to light.
                int scrollAreaX = width - 3;
                int scrollAreaY = 4 * lineHeight + 12;
                int scrollAreaHeight = (lineHeight + 1) * listRows - 1;
                
                g.setColor(0x7FA3BF);
                g.drawLine(scrollAreaX, scrollAreaY, scrollAreaX, scrollAreaY + scrollAreaHeight);
                g.setColor(0x97BBD7);
                g.drawLine(scrollAreaX + 1, scrollAreaY, scrollAreaX + 1, scrollAreaY + scrollAreaHeight);
                g.setColor(0xBFD7EF);
                g.drawLine(scrollAreaX + 2, scrollAreaY, scrollAreaX + 2, scrollAreaY + scrollAreaHeight);
                g.setColor(0xDFF3F7);
                g.drawLine(scrollAreaX + 3, scrollAreaY, scrollAreaX + 3, scrollAreaY + scrollAreaHeight);
                
                // The thumb appears only when results overflow the panel, sized to the visible
                // share. With a 220-pixel track, 13 rows and 26 results it is 110 pixels tall, and
                // at scrollOffset 13 it starts 110 pixels down the track.
                if (routeList.size() > listRows) {
                    int thumbHeight = scrollAreaHeight * listRows / routeList.size();
                    int thumbY = scrollAreaY + scrollAreaHeight * scrollOffset / routeList.size();
                    int thumbBottom = thumbY + thumbHeight;
                    
                    g.setColor(0xBFC3F7);
                    g.drawLine(scrollAreaX, thumbY, scrollAreaX, thumbBottom);
                    g.setColor(0x6F6FF7);
                    g.drawLine(scrollAreaX + 1, thumbY, scrollAreaX + 1, thumbBottom);
                    g.setColor(0x373BEF);
                    g.drawLine(scrollAreaX + 2, thumbY, scrollAreaX + 2, thumbBottom);
                    g.setColor(0x1010D7);
                    g.drawLine(scrollAreaX + 3, thumbY, scrollAreaX + 3, thumbBottom);
                }
            } else if (noResults) {
                g.setColor(0x0000FF);
                app.renderer.drawAlignedText(g, 2, yPos + lineHeight + 10, 
                    "Ничего не найдено", TextRenderer.ALIGN_LEFT, TextRenderer.ALIGN_TOP);
            }
        } 
        // Grid of the routes of the selected transport type
        else {
            g.setColor(0xEE1111);
            g.drawRect(0, 0, width - 1, height - 1);
            
            // Route names are laid out row by row in app.columns columns, filling columnPos before
            // advancing gridRow.
            columnPos = 0;
            gridRow = 0;
            lastColumn = app.columns - 1;
            columnWidth = width / app.columns;
            itemCount = app.routes.size();
            
            app.renderer.setAlignment(TextRenderer.ALIGN_HCENTER, TextRenderer.ALIGN_TOP);
            
            itemIndex = 0;
            currentIndex = 0;
            
            while (itemIndex < itemCount) {
                currentRow = (Vector)app.routes.elementAt(itemIndex);
                itemType = ((Integer)currentRow.elementAt(1)).intValue();
                
                // Only routes whose type code / 100 equals routeFilter and whose type code % 100
                // is not 2 take a grid cell.
                if (itemType % 100 != 2 && app.routeFilter == itemType / 100) {
                    currentName = (String)currentRow.elementAt(0);
                    // Colour follows the running count of grid items, not the row.
                    g.setColor(rowColors[currentIndex++ % 3]);
                    
                    // Rows above scrollRow take cells but are not drawn; rows below the screen are
                    // drawn past the canvas edge.
                    if (gridRow >= scrollRow) {
                        // The cell under the cursor is filled and its name remembered for the FIRE
                        // key.
                        if (columnPos == selectedColumn && gridRow == selectedRow) {
                            selectedName = currentName;
                            g.setColor(0xDD5555);
                            g.fillRect(columnPos * columnWidth, lineHeight * (gridRow - scrollRow), 
                                      columnWidth, lineHeight);
                            g.setColor(0);
                        }
                        
                        app.renderer.drawText(g, columnPos * columnWidth + columnWidth / 2, 
                            lineHeight * (gridRow - scrollRow), currentName);
                    }
                    
                    columnPos++;
                    if (columnPos == app.columns) {
                        columnPos = 0;
                        gridRow++;
                    }
                }
                itemIndex++;
            }
            
            // A completed row leaves columnPos at 0 with gridRow already past it. With 10 items in
            // 4 columns the loop ends at gridRow 2 and columnPos 2, so lastRow is 2 and holds two
            // cells.
            lastRow = gridRow - (columnPos == 0 ? 1 : 0);
            
            // On a partial last row the cursor column is clamped to its last cell and the frame is
            // redrawn at once, skipping the menus for this pass; lastColumn is narrowed so LEFT
            // and RIGHT wrap within the cells present.
            if (lastRow == selectedRow && columnPos > 0) {
                if (selectedColumn >= columnPos) {
                    selectedColumn = columnPos - 1;
                    repaint();
                    return;
                }
                lastColumn = columnPos - 1;
            }
        }
        
        // Draw menus
        if (menuOpen) {
            // Entry 0 names the transfer mode that pressing it switches to.
            mainMenu[0] = app.transferSetting == 1 ? "Без пересадок" : "С пересадкой";
            drawMenu(g, mainMenu, menuIndex);
        }
        
        if (filterMenuOpen) {
            // Types whose app flag is false show "---"; FIRE on them only closes the menu.
            filterMenuItems[1] = app.hasMarshrutka ? transportNames[1] : "---";
            filterMenuItems[2] = app.hasTram ? transportNames[2] : "---";
            filterMenuItems[3] = app.hasTrol ? transportNames[3] : "---";
            filterMenuItems[4] = app.hasBus ? transportNames[4] : "---";
            drawMenu(g, filterMenuItems, filterIndex);
        }
        
        if (cityMenuOpen) {
            // FIRE on city index 0 only closes this menu.
            drawMenu(g, app.cityItems, cityIndex);
        }
    }
    
    /**
     * Treats idx modulo 5 as a transport type: 0 (all types) is always allowed and 1..4 follow the
     * app's availability flags. The cycling loops in keyPressed depend on this to stop, since
     * within five steps some value is 0 modulo 5.
     */
    private boolean isEnabled(int idx) {
        switch (idx % 5) {
            case 1: return app.hasMarshrutka;
            case 2: return app.hasTram;
            case 3: return app.hasTrol;
            case 4: return app.hasBus;
            default: return true;
        }
    }
    
    /**
     * Gives each key to the open pop-up first, then to the grid or the search form, and repaints
     * at the end unless the app is closing.
     */
    public final void keyPressed(int keyCode) {
        int gameAction;
        
        // The mapped soft key toggles the main menu only when no sub-menu is open; KEY_NUM3 does
        // the same whether or not a soft key is mapped.
        if (app.menuKey != -1 && app.menuKey == keyCode && !filterMenuOpen && !cityMenuOpen) {
            menuOpen = !menuOpen;
        } else {
            switch (keyCode) {
                case KEY_NUM3:
                    if (!filterMenuOpen && !cityMenuOpen) {
                        menuOpen = !menuOpen;
                    }
                    break;
                    
                case KEY_NUM1:
                    // Jumps straight to the first result when there are any.
                    if (routeList.size() > 0) {
                        focusRow = 3;
                        scrollOffset = 0;
                    }
                    break;
                    
                default:
                    gameAction = getGameAction(keyCode);
                    switch (gameAction) {
                        case UP:
                            if (menuOpen) {
                                // Wraps over the eight main menu entries.
                                menuIndex = menuIndex > 0 ? menuIndex - 1 : 7;
                            } else if (filterMenuOpen) {
                                filterIndex = filterIndex > 0 ? filterIndex - 1 : 4;
                            } else if (cityMenuOpen) {
                                // City index runs from 0 to app.cityCount inclusive.
                                cityIndex = cityIndex > 0 ? cityIndex - 1 : app.cityCount;
                            } else if (app.routeFilter == 0) {
                                if (focusRow > 0) {
                                    // At the first visible result with the list scrolled, UP
                                    // scrolls instead of leaving the list.
                                    if (focusRow == 3 && scrollOffset > 0) {
                                        scrollOffset--;
                                    } else {
                                        focusRow--;
                                    }
                                }
                            } else {
                                // Wrapping from row 0 to lastRow puts the selection below the
                                // window, so scrollRow is set to show the last visibleRows rows.
                                selectedRow = selectedRow == 0 ? lastRow : selectedRow - 1;
                                if (selectedRow < scrollRow) {
                                    scrollRow = selectedRow;
                                } else if (selectedRow >= scrollRow + visibleRows) {
                                    scrollRow = lastRow - visibleRows + 1;
                                }
                            }
                            break;
                            
                        case DOWN:
                            if (menuOpen) {
                                menuIndex = menuIndex < 7 ? menuIndex + 1 : 0;
                            } else if (filterMenuOpen) {
                                filterIndex = filterIndex < 4 ? filterIndex + 1 : 0;
                            } else if (cityMenuOpen) {
                                cityIndex = cityIndex < app.cityCount ? cityIndex + 1 : 0;
                            } else if (app.routeFilter == 0) {
                                // Focus moves down the result rows until the bottom visible row
                                // (listRows + 2) or the last result (size + 2); past that DOWN
                                // scrolls. With 5 rows and 8 results, focus goes from 3 to 7, then
                                // scrollOffset climbs to 3.
                                if (focusRow < 2) {
                                    focusRow++;
                                } else if (routeList.size() > 0) {
                                    if (focusRow - listRows < 2) {
                                        if (focusRow - routeList.size() < 2) {
                                            focusRow++;
                                        }
                                    } else if (listRows + scrollOffset < routeList.size()) {
                                        scrollOffset++;
                                    }
                                }
                            } else {
                                // Wrapping to row 0 resets scrollRow through the first branch;
                                // otherwise the window moves down one row at a time.
                                selectedRow = selectedRow == lastRow ? 0 : selectedRow + 1;
                                if (selectedRow < scrollRow) {
                                    scrollRow = selectedRow;
                                } else if (selectedRow >= scrollRow + visibleRows) {
                                    scrollRow = scrollRow + 1;
                                }
                            }
                            break;
                            
                        case LEFT:
                            if (!menuOpen && !filterMenuOpen && !cityMenuOpen) {
                                if (app.routeFilter > 0) {
                                    // In the grid LEFT and RIGHT wrap over the columns of the
                                    // selected row.
                                    selectedColumn = selectedColumn == 0 ? lastColumn : selectedColumn - 1;
                                } else if (focusRow == 2) {
                                    // Step back to the previous enabled transport type
                                    app.transportType = (app.transportType + 4);
                                    // Adding 4 and counting down moves one type back modulo 5,
                                    // skipping unavailable types. From type 2 it tries 6, which is
                                    // type 1; if that is unavailable, 5 gives type 0, which always
                                    // passes.
                                    while (!isEnabled(app.transportType)) {
                                        app.transportType--;
                                    }
                                    
                                    app.transportType = app.transportType % 5;
                                    // Results are dropped because they were found for the old
                                    // type.
                                    routeList.clear();
                                    noResults = false;
                                } else if (focusRow > 2 && scrollOffset > 0) {
                                    // Pages back by listRows - 1, not below 0, so one row of the
                                    // previous page stays in view.
                                    scrollOffset = scrollOffset - (listRows - 1) < 0 ? 0 : scrollOffset - (listRows - 1);
                                }
                            }
                            break;
                            
                        case RIGHT:
                            if (!menuOpen && !filterMenuOpen && !cityMenuOpen) {
                                if (app.routeFilter > 0) {
                                    selectedColumn = selectedColumn == lastColumn ? 0 : selectedColumn + 1;
                                } else if (focusRow == 2) {
                                    // Steps forward until an available type, then reduces modulo
                                    // 5; from type 4 it reaches 5, which is type 0.
                                    do {
                                        app.transportType++;
                                    } while (!isEnabled(app.transportType));
                                    
                                    app.transportType = app.transportType % 5;
                                    routeList.clear();
                                    noResults = false;
                                } else if (focusRow > 2 && listRows < routeList.size()) {
                                    // Pages forward by listRows - 1, clamped so the last page is
                                    // full. With 13 rows and 30 results from offset 12 it would
                                    // reach 24 and is clamped to 17.
                                    scrollOffset = scrollOffset + (listRows - 1);
                                    if (scrollOffset + listRows > routeList.size()) {
                                        scrollOffset = routeList.size() - listRows;
                                    }
                                }
                            }
                            break;
                            
                        case FIRE:
                            if (menuOpen) {
                                // Any main menu choice first drops results and returns focus to
                                // the start stop line.
                                routeList.clear();
                                noResults = false;
                                focusRow = 0;
                                
                                switch (menuIndex) {
                                    case 0:
                                        app.transferSetting = 1 - app.transferSetting;
                                        // Record ids used with app.store here: 5 transfer setting,
                                        // 9 route filter, 19 city slot, 2 transport type, 0 and 1
                                        // start and end stops.
                                        app.store.writeRecord((byte)5, "" + app.transferSetting);
                                        break;
                                    case 1:
                                        app.routeFilter = 0;
                                        app.store.writeRecord((byte)9, "" + app.routeFilter);
                                        break;
                                    case 2:
                                        filterMenuOpen = true;
                                        break;
                                    case 3:
                                        cityMenuOpen = true;
                                        break;
                                    case 4:
                                        app.optionsCanvas.show();
                                        break;
                                    case 5:
                                        app.monthlyCanvas.load();
                                        break;
                                    case 6:
                                        app.aboutCanvas.show();
                                        break;
                                    case 7:
                                        // Returns before menuOpen is cleared and before the final
                                        // repaint, since the app is closing.
                                        app.destroyApp(true);
                                        return;
                                }
                                menuOpen = false;
                            } else if (filterMenuOpen) {
                                // Index 0 is the cancel entry and unavailable types are ignored,
                                // mirroring the "---" labels; a new filter resets the grid cursor
                                // and scroll.
                                if (filterIndex > 0) {
                                    boolean enabled = false;
                                    switch (filterIndex) {
                                        case 1: enabled = app.hasMarshrutka; break;
                                        case 2: enabled = app.hasTram; break;
                                        case 3: enabled = app.hasTrol; break;
                                        case 4: enabled = app.hasBus; break;
                                        default: enabled = true;
                                    }
                                    
                                    if (enabled) {
                                        app.routeFilter = filterIndex;
                                        app.store.writeRecord((byte)9, "" + app.routeFilter);
                                        scrollRow = selectedRow = selectedColumn = 0;
                                    }
                                }
                                filterMenuOpen = false;
                            } else if (cityMenuOpen) {
                                if (cityIndex > 0) {
                                    app.slot = cityIndex;
                                    app.store.writeRecord((byte)19, "" + app.slot);
                                    scrollRow = selectedRow = selectedColumn = 0;
                                    
                                    // The city's data is loaded before the stops are reset,
                                    // because endStop is taken from the new stopNames size: start
                                    // becomes the first stop and end the last.
                                    app.dataLoader.load();
                                    app.startStop = 0;
                                    app.store.writeRecord((byte)0, "" + app.startStop);
                                    app.endStop = app.stopNames.size() - 1;
                                    app.store.writeRecord((byte)1, "" + app.endStop);
                                    app.pickerCanvas.scanLetters();
                                }
                                cityMenuOpen = false;
                            } else if (app.routeFilter > 0) {
                                // selectedName was captured by the last paint under the grid
                                // cursor.
                                app.menuCanvas.showList(selectedName, 0);
                            } else {
                                switch (focusRow) {
                                    case 0:
                                    case 1:
                                        // Picking a stop needs loaded data; results are dropped
                                        // since they belong to the old stops.
                                        if (app.endStop >= 0) {
                                            routeList.clear();
                                            noResults = false;
                                            app.pickerCanvas.show();
                                        }
                                        break;
                                        
                                    case 2:
                                        // FIRE while a search is running is ignored.
                                        if (searching) {
                                            break;
                                        }
                                        routeList.clear();
                                        app.store.writeRecord((byte)2, "" + app.transportType);
                                        searching = true;
                                        // Set up front so the not-found text shows whenever the
                                        // list stays empty.
                                        noResults = true;
                                        scrollOffset = 0;
                                        
                                        searchThread = new Thread() {
                                            public final void run() {
                                                // Runs the direct scan, then optionally the transfer
                                                // scan, filling routeList and repainting as it goes.
                                                routeCount = app.routes.size();
                                                
                                                // Grows the per-route arrays when the route table
                                                // holds more entries than they do.
                                                if (routeCount > listSize) {
                                                    listSize = routeCount;
                                                    itemFlags = new int[listSize];
                                                    itemPositions = new int[listSize];
                                                }
                                                
                                                // Initialize search parameters
                                                fromStop = app.startStop;
                                                toStop = app.endStop;
                                                
                                                // Stops listed in app.equalities are replaced by
                                                // their mapped index, and the scans compare route
                                                // stops against the mapped values.
                                                String equalStop = (String)app.equalities.get(fromStop + "");
                                                if (equalStop != null) {
                                                    fromStop = Integer.parseInt(equalStop);
                                                }
                                                
                                                equalStop = (String)app.equalities.get(toStop + "");
                                                if (equalStop != null) {
                                                    toStop = Integer.parseInt(equalStop);
                                                }
                                                
                                                // Restarts at 0 because routeList was cleared before
                                                // the thread started.
                                                foundCount = 0;
                                                
                                                // With no loaded data (endStop negative) both scans
                                                // are skipped and the search ends with an empty
                                                // list.
                                                if (app.endStop >= 0) {
                                                    for (outer = 0; outer < routeCount && searching; outer++) {
                                                        // Reset before the type filter so skipped routes
                                                        // never count as start-only or end-only in the
                                                        // transfer phase.
                                                        itemFlags[outer] = 0;
                                                        route = (Vector)app.routes.elementAt(outer);
                                                        
                                                        typeCode = ((Integer)route.elementAt(1)).intValue();
                                                        
                                                        if (app.transportType > 0 && app.transportType != typeCode / 100) {
                                                            continue;
                                                        }
                                                        
                                                        text = (String)route.elementAt(0);
                                                        
                                                        // Stop entries start at index 2.
                                                        for (inner = 2; inner < route.size(); inner++) {
                                                            value = ((Integer)route.elementAt(inner)).intValue();
                                                            
                                                            // Start after end on a route whose type code % 100
                                                            // is positive sets bit 4 and scanning goes on; a
                                                            // later end stop clears it with &= 3 and stops with
                                                            // both bits set. For type code % 100 of zero or
                                                            // less, either order stops the scan as a match.
                                                            if (value == fromStop) {
                                                                // The start position is stored only while neither
                                                                // stop has been met.
                                                                if (itemFlags[outer] == 0) {
                                                                    itemPositions[outer] = inner;
                                                                }
                                                                itemFlags[outer] |= 1;
                                                                fromPos = inner;
                                                                
                                                                if ((itemFlags[outer] & 3) == 3) {
                                                                    if (typeCode % 100 <= 0) {
                                                                        break;
                                                                    }
                                                                    itemFlags[outer] |= 4;
                                                                }
                                                            }
                                                            
                                                            if (value == toStop) {
                                                                // Each end stop overwrites the position, so an
                                                                // end-only route keeps its last end-stop position.
                                                                itemPositions[outer] = inner;
                                                                itemFlags[outer] |= 2;
                                                                itemFlags[outer] &= 3;
                                                                toPos = inner;
                                                                if (itemFlags[outer] == 3) {
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        
                                                        // Distance is the count of stops between the two
                                                        // positions. Start at index 3 and end at 9 gives "(6
                                                        // ост.)" with priority 6.
                                                        if (itemFlags[outer] == 3 && (itemFlags[outer] & 4) == 0) {
                                                            value = Math.abs(fromPos - toPos);
                                                            routeList.insertSorted(
                                                                (app.transportType != 0 ? "" : typePrefixes[typeCode / 100]) + 
                                                                text + " (" + value + " ост.)", value
                                                            );
                                                            foundCount++;
                                                            // Repainting per match lets results appear while the
                                                            // scan continues.
                                                            repaint();
                                                        }
                                                    }
                                                }
                                                
                                                // Pairs each start-only route (flag 1) with each
                                                // end-only route (flag 2) when transfers are enabled
                                                // and the scan was not stopped.
                                                if (app.endStop >= 0 && app.transferSetting == 1 && searching) {
                                                    // Reset with searchLimit when it is below 5,
                                                    // otherwise with 999, the same bound used when
                                                    // reading the table back.
                                                    app.slotTable.reset(app.searchLimit < 5 ? app.searchLimit : 999);
                                                    
                                                    for (outer = 0; outer < routeCount && searching; outer++) {
                                                        if (itemFlags[outer] == 1) {
                                                            route = (Vector)app.routes.elementAt(outer);
                                                            
                                                            for (inner = 0; inner < routeCount && searching; inner++) {
                                                                if (itemFlags[inner] != 2) {
                                                                    continue;
                                                                }
                                                                
                                                                forwardDistance = -1;
                                                                backDistance = -1;
                                                                
                                                                otherRoute = (Vector)app.routes.elementAt(inner);
                                                                
                                                                pos = itemPositions[inner];
                                                                
                                                                // Walks the second route backward from its end-stop
                                                                // position, down to index 2, looking for a stop
                                                                // shared with the first route; the first hit is the
                                                                // one nearest the destination. On the first route
                                                                // the shared stop must lie after the start position
                                                                // unless that route's type code % 100 is 0.
                                                                while (--pos > 1 && backDistance < 0) {
                                                                    value = ((Integer)otherRoute.elementAt(pos)).intValue();
                                                                    
                                                                    length = route.size();
                                                                    
                                                                    for (scan = 2; scan < length; scan++) {
                                                                        if (value == ((Integer)route.elementAt(scan)).intValue()) {
                                                                            
                                                                            if (((Integer)route.elementAt(1)).intValue() % 100 == 0 || scan > itemPositions[outer]) {
                                                                                // Start at index 3 of the first route with the
                                                                                // shared stop at 6, and end at index 9 of the second
                                                                                // route with the shared stop at 5, gives (9 - 5) +
                                                                                // |3 - 6| = 7 stops.
                                                                                backDistance = itemPositions[inner] - pos + Math.abs(itemPositions[outer] - scan);
                                                                                backStop = value;
                                                                                break;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                
                                                                length = ((Vector)app.routes.elementAt(inner)).size();
                                                                
                                                                pos = itemPositions[inner];
                                                                
                                                                // Searching past the end stop is tried only when the
                                                                // second route's type code % 100 is 0.
                                                                if (((Integer)((Vector)app.routes.elementAt(inner)).elementAt(1)).intValue() % 100 == 0) {
                                                                    while (++pos < length && forwardDistance < 0) {
                                                                        value = ((Integer)((Vector)app.routes.elementAt(inner)).elementAt(pos)).intValue();
                                                                        
                                                                        for (scan = 2; scan < route.size(); scan++) {
                                                                            if (value == ((Integer)route.elementAt(scan)).intValue() && 
                                                                                (((Integer)route.elementAt(1)).intValue() % 100 == 0 || scan > itemPositions[outer])) {
                                                                                
                                                                                forwardDistance = pos - itemPositions[inner] + Math.abs(itemPositions[outer] - scan);
                                                                                forwardStop = value;
                                                                                break;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                
                                                                // Pairs with no shared stop in either direction are
                                                                // skipped.
                                                                if (backDistance < 0 && forwardDistance < 0) continue;
                                                                
                                                                // The backward result is kept when there is no
                                                                // forward one, or when it is positive and shorter;
                                                                // the choice ends up in forwardDistance and
                                                                // forwardStop.
                                                                if (forwardDistance < 0 || backDistance > 0 && backDistance < forwardDistance) {
                                                                    forwardDistance = backDistance;
                                                                    forwardStop = backStop;
                                                                }
                                                                
                                                                // Type prefixes are added only when all types are
                                                                // searched, as in the direct phase.
                                                                if (app.transportType == 0) {
                                                                    typeCode = ((Integer)route.elementAt(1)).intValue();
                                                                    pendingName = typePrefixes[typeCode / 100] + route.elementAt(0);
                                                                    typeCode = ((Integer)((Vector)app.routes.elementAt(inner)).elementAt(1)).intValue();
                                                                    text = typePrefixes[typeCode / 100] + 
                                                                        ((Vector)app.routes.elementAt(inner)).elementAt(0);
                                                                } else {
                                                                    pendingName = (String)route.elementAt(0);
                                                                    text = (String)((Vector)app.routes.elementAt(inner)).elementAt(0);
                                                                }
                                                                
                                                                // Records the first route's name, the transfer stop
                                                                // index, the second route's name and the total stop
                                                                // count.
                                                                app.slotTable.put(pendingName, forwardStop, text, forwardDistance);
                                                            }
                                                        }
                                                    }
                                                    
                                                    int maxRoutes = app.searchLimit < 5 ? app.searchLimit : 999;
                                                    // Reads slots until the limit or the first priority
                                                    // of 999 or more; each line is "Вар N:", the
                                                    // first-leg names, the quoted transfer stop, the
                                                    // second-leg names and the stop count.
                                                    for (outer = 0; outer < maxRoutes && app.slotTable.priorities[outer] < 999; outer++) {
                                                        text = "Вар " + (outer + 1) + ":  ";
                                                        
                                                        for (pos = 0; pos < app.slotTable.keyLists[outer].size(); pos++) {
                                                            text += app.slotTable.keyLists[outer].elementAt(pos) + " ";
                                                        }
                                                        
                                                        text += "\"" + app.stopNames.elementAt(app.slotTable.codes[outer]) + "\"";
                                                        
                                                        for (pos = 0; pos < app.slotTable.valueLists[outer].size(); pos++) {
                                                            text += " " + app.slotTable.valueLists[outer].elementAt(pos);
                                                        }
                                                        
                                                        text += " (" + app.slotTable.priorities[outer] + " ост.)";
                                                        
                                                        // Appending after the sorted direct routes keeps
                                                        // foundCount a valid boundary between the two kinds.
                                                        routeList.add(text);
                                                    }
                                                }
                                                
                                                // Clearing the flag lets a new search start and
                                                // switches the search row label back.
                                                searching = false;
                                                repaint();
                                                searchThread = null;
                                            }
                                            
                                            // Search state
                                            int outer, inner, value, pos, scan, fromPos, toPos, length, typeCode,
                                                backStop, backDistance, forwardDistance, forwardStop;
                                            Vector route, otherRoute;
                                            String text;
                                        };
                                        searchThread.start();
                                        break;
                                        
                                    default:
                                        if (routeList.size() > 0) {
                                            // The selected entry is at scrollOffset + focusRow -
                                            // 3; entries starting with 'В', as every "Вар"
                                            // transfer line does, are not opened.
                                            pendingName = (String)routeList.itemAt(scrollOffset + focusRow - 3);
                                            if (pendingName.charAt(0) == 'В') {
                                                return;
                                            }
                                            // Results open menuCanvas with mode 1, while grid
                                            // cells use mode 0.
                                            app.menuCanvas.showList(pendingName, 1);
                                        }
                                }
                            }
                            break;
                    }
                    break;
            }
        }
        
        // Every key, including unmapped ones, ends with a repaint.
        repaint();
    }
    
    /**
     * Draws a centred pop-up sized to the widest item plus padding, with selectedIndex filled.
     * With lineHeight 16, eight items and height 320, the box starts at y 91 and is 138 pixels
     * tall, item 0 is drawn at y 96 and its highlight starts at y 97.
     */
    private void drawMenu(Graphics g, String[] items, int selectedIndex) {
        int menuWidth = 0;
        int menuHeight = items.length * lineHeight;
        
        for (int i = 0; i < items.length; i++) {
            int textWidth = app.renderer.measureText(items[i]);
            if (textWidth > menuWidth) {
                menuWidth = textWidth;
            }
        }
        
        menuWidth += 10;
        int menuY = (height - menuHeight) / 2 - 5;
        
        g.setColor(0xC0C8FF);
        g.fillRoundRect((width - menuWidth) / 2 - 5, menuY, menuWidth + 10, menuHeight + 10, 5, 5);
        g.setColor(0xDD5555);
        g.drawRoundRect((width - menuWidth) / 2 - 5, menuY, menuWidth + 10, menuHeight + 10, 5, 5);
        
        g.fillRect((width - menuWidth) / 2 - 2, menuY + 6 + selectedIndex * lineHeight, 
                  menuWidth + 4, lineHeight);
        
        g.setColor(0x0000FF);
        int centerX = width / 2;
        // Starting one line plus 5 pixels above... so the first item lands 5 pixels below the box
        // top after the first step.
        int currentY = menuY - (lineHeight - 5);
        
        app.renderer.setAlignment(TextRenderer.ALIGN_HCENTER, TextRenderer.ALIGN_TOP);
        
        for (int i = 0; i < items.length; i++) {
            currentY += lineHeight;
            app.renderer.drawText(g, centerX, currentY, items[i]);
        }
    }
    
    /**
     * Stores a chosen stop index as the start stop when focus is on row 0 and as the end stop
     * otherwise, saves it, and moves focus on to the end stop line or the search row.
     */
    final void setIndex(int index) {
        if (focusRow == 0) {
            app.startStop = index;
            app.store.writeRecord((byte)0, "" + app.startStop);
            focusRow = 1;
        } else {
            app.endStop = index;
            app.store.writeRecord((byte)1, "" + app.endStop);
            focusRow = 2;
        }
        repaint();
    }
}
