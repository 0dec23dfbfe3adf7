import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// bitmap font renderer, glyphs are loaded from resources
public final class TextRenderer {
    /**
     * Values that are not one of the three constants for an axis are ignored. The setting persists
     * for later drawText calls.
     */
    final void setAlignment(int h,int v) {
        if (h == ALIGN_RIGHT || h == ALIGN_LEFT || h == ALIGN_HCENTER) {
            horizontalAlign = h;
        }
        if (v == ALIGN_TOP || v == ALIGN_BOTTOM || v == ALIGN_VCENTER) {
            verticalAlign = v;
        }
    }

    // set font size
    final void setFontSize(int size) {
        // Invalid sizes and the current size are no-ops. glyphWidths and glyphData are filled only
        // through this call, and fontSize starts at -1, so the first valid size always loads.
        if ((fontSize == size) || (size!=MEDIUM_FONT && size!=SMALL_FONT && size!=BIG_FONT)) return;
        loadFontData(size);
        fontSize = size;
    }

    /**
     * This value also sets drawText's baseline offset and drawWrappedText's line step.
     */
    final int getLineHeight() {
        switch (fontSize) {
            case BIG_FONT:
                return 15;
            case SMALL_FONT:
                return 7;
            default:
                return 11;
        }
    }
    static final int MEDIUM_FONT = 8;
    static final int SMALL_FONT = 7;
    static final int BIG_FONT = 9;

    // horizontal alignment variants
    static final int ALIGN_HCENTER = 4;
    static final int ALIGN_LEFT = 5;
    static final int ALIGN_RIGHT = 6;
    // vertical alignment variants
    static final int ALIGN_TOP = 1;
    static final int ALIGN_BOTTOM = 2;
    static final int ALIGN_VCENTER = 3;



    InputStream stream;
    DataInputStream dataStream;
    private int  verticalAlign  = ALIGN_TOP; // align variants
    private int horizontalAlign = ALIGN_LEFT;
    private int fontSize        = -1;// current font size
    int[] glyphRects; // bounds of simple glyphs
    int charIndex, rectIndex, glyphIndex, charCount; // loop counters and number of chars
    /**
     * Added to every y in drawText.
     */
    int extraLineSpacing = 0;// 0 for BIG and MEDIUM and 1 for SMALL

    char[] charTable; // table with char codes
    int[] glyphWidths; // widths of glyphs
    int[] glyphRectCounts; // rect counts in glyphs
    int[][] glyphData; // glyph data storage

    public TextRenderer(transport app) {

        //-- first read the number of symbols (first byte of /s) into charCount
        try {stream=this.getClass().getResourceAsStream("/s");dataStream=new DataInputStream(stream);} catch (Exception e) {}
        // The glyph count is a single unsigned byte, so at most 255 glyphs.
        try {charCount = (dataStream.read() & 0xFF);} catch (IOException e) {}
        try {dataStream.close();} catch (IOException e) {}
        dataStream = null;

        //-- Now we know charCount, that's why we can create Table
        charTable = new char[charCount];
        try {stream=this.getClass().getResourceAsStream("/m");dataStream=new DataInputStream(stream);} catch (Exception e) {}
        try
        {for (charIndex = 0; charIndex < charCount; charIndex++)
            {
                // /m has one byte per glyph. charTable[i] is the decoded char drawn by glyph i.
                charTable[charIndex] = transport.decodeChar((char) (dataStream.read()));
            }
        } catch (IOException e) {}
        try {dataStream.close();} catch (IOException e) {}
        dataStream = null;
        stream = null;
        // create glyph data table
        glyphData = new int[charCount][];
    }

    private void loadFontData(int size) {
        String widthsFile, countsFile, rectsFile; // strings with file names
        // which file load
        // default: MEDIUM_FONT
        extraLineSpacing = 0;
        // The medium files are the default, and the switch below overrides them for the small and
        // big sizes.
        widthsFile = "/l2";
        countsFile = "/k2";
        rectsFile = "/d2";
        switch (size) {
            case SMALL_FONT:
                widthsFile = "/l1";
                countsFile = "/k1";
                rectsFile = "/d1";
                extraLineSpacing = 1;
                break;

            case BIG_FONT:
                widthsFile = "/l3";
                countsFile = "/k3";
                rectsFile = "/d3";
                break;
        }

        // load widths of symbols
        glyphWidths = new int[charCount];
        try {stream=this.getClass().getResourceAsStream(widthsFile);dataStream=new DataInputStream(stream);} catch (Exception e) {}
        try
        {for (charIndex = 0; charIndex < charCount; charIndex++)
            {
                // Widths are unsigned bytes, 0..255. read() returns -1 at end of stream instead of
                // throwing.
                glyphWidths[charIndex] = dataStream.read();
            }
        } catch (IOException e) {}
        try {dataStream.close();} catch (IOException e) {}

        // load rect count
        glyphRectCounts = new int[charCount];
        try {dataStream= new DataInputStream(stream = this.getClass().
                getResourceAsStream(countsFile));} catch (Exception e) {}
        
        try {

            for (charIndex = 0; charIndex < charCount; charIndex++)
            {
                glyphRectCounts[charIndex] = dataStream.read();
            }
        } catch (IOException e) {}
        try {dataStream.close();} catch (IOException e) {}
        
        // 
        // воссоздаем шрифт, собственно
        // 
        try {dataStream =new DataInputStream(stream =this.getClass().
                getResourceAsStream(rectsFile));} catch (Exception e) {}
        
        try
        {for (charIndex = 0; charIndex < charCount; charIndex++)
            {
                // create data for glyph[i]
                // i know  how much rect i have
                glyphData[charIndex] = new int[glyphRectCounts[charIndex]];
                // now load it, values are signed bytes
                for (rectIndex = 0;
                rectIndex < glyphRectCounts[charIndex]; rectIndex++)
                {
                    // each rect has 4 int's
                    glyphData[charIndex][rectIndex] = (byte) dataStream.read();
                }
            }
        } catch (IOException e) {}
        try {dataStream.close();} catch (IOException e) {}
        stream = null;
        dataStream = null;
    }

    final int measureText(String text) {
        int len = text.length(), textwidth = 0;
        char c;
        int index;
        for (int i=0; i < len;i++)
        {
            try {
                // U+0410..U+044F (64 chars) map straight to glyphs 0..63, so the font files must
                // start with these in order. Other chars are searched from glyph 64.
                if ((c = text.charAt(i)) >= '\u0410' && c <= '\u044F')
                {
                    index = (c - '\u0410'); // 'А' in UNICODE
                }
                else
                {  // find glyph for char with code 'c'
                    index = 64;// start pos
                    // With no match the index reaches charCount and the width lookup throws. The
                    // catch then uses glyph 90, so charCount must exceed 90.
                    while(index < charCount)
                    {
                        if (c == charTable[index])
                        {
                            break;
                        }
                        index++;
                    }
                }
                textwidth += glyphWidths[index]; // one more symbol
            } catch (ArrayIndexOutOfBoundsException e) {
                //-- char is not in charTable, so use width of glyph 90
                textwidth += glyphWidths[90];
            }
        }
        return textwidth;
    }

    /**
     * The alignment given here stays set for later drawText calls.
     */
    public final void drawAlignedText(Graphics g,int x,int y,String t,int hAlign,int vAlign) {
        if (hAlign == ALIGN_RIGHT || hAlign == ALIGN_LEFT || hAlign == ALIGN_HCENTER) {
            horizontalAlign = hAlign;
        }
        if (vAlign == ALIGN_TOP || vAlign == ALIGN_BOTTOM || vAlign == ALIGN_VCENTER) {
            verticalAlign = vAlign;
        }
        drawText(g,x,y,t);
    }

    /**
     * Draws an octagon outline of radius 5 around (x,y). When selected, a 5 px plus shape is
     * filled in the centre.
     */
    public static void drawMarker(Graphics g,int x,int y,boolean selected) {
            g.drawLine(x-2,y-5,x+2,y-5);
            g.drawLine(x-2,y+5,x+2,y+5);
            g.drawLine(x-5,y-2,x-5,y+2);
            g.drawLine(x+5,y-2,x+5,y+2);
            g.drawLine(x-2,y-5,x-5,y-2);
            g.drawLine(x+2,y-5,x+5,y-2);
            g.drawLine(x-2,y+5,x-5,y+2);
            g.drawLine(x+2,y+5,x+5,y+2);
        if(selected){
            g.fillRect(x-2,y-1,5,3);
            g.fillRect(x-1,y-2,3,5);}
    }
    public final void drawText(Graphics g1,int x1,int y1,String str) {
        int textX = x1, textY = y1 + extraLineSpacing, len = str.length();
        if (verticalAlign == ALIGN_TOP) {
            // TOP moves y to the baseline at lineHeight-1; with the medium font and y=0,
            // rectangles are placed relative to y=10. VCENTER moves y down by half a line and
            // BOTTOM leaves it.
            textY += getLineHeight() - 1;
        } else if (verticalAlign == ALIGN_VCENTER) {
            textY += getLineHeight() / 2;
        }
        if (horizontalAlign == ALIGN_HCENTER) {
            // Subtracting half the measured width makes x the text's midpoint.
            textX -= (measureText(str) / 2);
        } else if (horizontalAlign==ALIGN_RIGHT) {
            textX -= measureText(str);
        }
        for (int i = 0; i < len; ++i) {
            textX += drawChar(g1, textX, textY, str.charAt(i));
        }
    }

    /**
     * Returns the y below the last line, advancing by getLineHeight per line. A background of -1
     * means no fill. Otherwise each line's strip from x=0 to width is filled regardless of x.
     */
    public final int drawWrappedText(Graphics g,int x,int y,int width,String text,int background) {
        int space=0, processedChars=0, oldcolor = g.getColor();
        while (processedChars >=0 ) {
            // space holds the end of the longest prefix measured narrower than width.
            if ((processedChars=text.indexOf(" ",processedChars+1)) < 0) {
                // end of text - print last of string
                if (space > 0 && measureText(text) > width) {
                    // last word does not fit - break at the last space
                    if (background!=-1) {
                        g.setColor(background);
                        g.fillRect(0,y,width,getLineHeight()+1);
                        g.setColor(oldcolor);
                    }
                    drawText(g,x,y,text.substring(0,space));
                    y += getLineHeight();
                    text=text.substring(space+1); // skip "space"
                }
                // print last portion of text
                if (background!=-1) {
                    g.setColor(background);
                    g.fillRect(0,y,width,getLineHeight()+1);
                    g.setColor(oldcolor);
                }
                drawText(g,x,y,text);
                y += getLineHeight();
                break;
            }
            // just continue processing
            if (measureText(text.substring(0,processedChars)) < width) {
                space = processedChars;// not limit - create chain optimal length
            } else {
                if (space == 0) {
                    // A word wider than width is drawn whole on its own line.
                    space = processedChars; // the first word alone is wider - it gets its own line
                }
                if (background!=-1) {
                    g.setColor(background);
                    g.fillRect(0,y,width,getLineHeight()+1);
                    g.setColor(oldcolor);
                }
                drawText(g,x,y,text.substring(0,space));
                y += getLineHeight();
                text=text.substring(space+1);
                // Reset after each emitted line. The next search starts at index 1 because of
                // processedChars+1.
                processedChars = space = 0;
            }
        }
        return y;
    }
    
    public final int drawWrappedTextNoBackground(Graphics g1,int x1,int y1,int width,String text){
        return drawWrappedText(g1,x1,y1,width,text,(-1));
    }

    private int drawChar(Graphics g,int x,int y,char c) {
        try {
            if (c >= '\u0410' && c <= '\u044F') {
                glyphIndex = (c - '\u0410'); // 'А' in UNICODE
            } else {//    find glyph for char with code 'c'
                glyphIndex = 64; // start pos

                while(glyphIndex < charCount) {
                    if (c == charTable[glyphIndex]) {
                        break;
                    }

                    glyphIndex++;
                }
            }
            // An index past the table throws, and the catch falls back to glyph 90.
            glyphRects = glyphData[glyphIndex];
        } catch (ArrayIndexOutOfBoundsException e) {
            // char is not in charTable, so use glyph 90;
            // array "glyphData" have same size, so it is a
            // safe exit from
            // "catch (ArrayIndexOutOfBoundsException e)"
            glyphRects = glyphData[glyphIndex = 90];
        }
        // draw glyph
        for (charIndex=0; charIndex < glyphRects.length; charIndex+=4) {
            g.fillRect(x+glyphRects[charIndex],y+glyphRects[charIndex+1],
                    glyphRects[charIndex+2],glyphRects[charIndex+3]);
        }
        // drawText advances the pen by this width.
        return(glyphWidths[glyphIndex]);// return proper width off glyph
    }
}
