/*
 * Loads one data set, chosen by owner.slot, into the owner's stop-name list, route list and
 * equality table. Each part comes from a saved record in owner.store, or from a resource file
 * under "/<slot>" when the record is too short. load() resets the three owner collections, then
 * hands each text to one of three line parsers that split on commas and newlines and skip carriage
 * returns. Route rows get a type offset added to their second field. A final pass rewrites or
 * removes codes 208 and 209 by the current hour. The fields are scratch state reused during
 * load().
 */
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

final class DataLoader {
    transport owner;
    String text = "";
    String basePath;
    int nightMode;
    int rowIndex;
    int rowCode;
    Vector row;
    Calendar calendar = Calendar.getInstance();

    DataLoader(transport owner) {
        this.owner = owner;
    }

    final void load() {
        // Resource folder for the current slot; for example, slot 2 gives "/2".
        basePath = new StringBuffer().append("/").append(owner.slot).toString();
        owner.stopNames = new Vector();
        owner.routes = new Vector();
        owner.equalities = new Hashtable();
        // A saved record is used unless it is too short; then the bundled file is read.
        text = owner.store.readRecord((byte)(14 + 7 * owner.slot));
        if (text.length() < 3)
            text = owner.readResource(new StringBuffer().append(basePath).append("/stoping.dat").toString());
        parseNames(text);
        text = owner.store.readRecord((byte)(15 + 7 * owner.slot));
        if (text.length() < 3)
            text = owner.readResource(new StringBuffer().append(basePath).append("/busing.dat").toString());
        // Minibus text must exceed three characters to be parsed; the other route kinds below need
        // only one character once the fallback has run.
        if (text.length() > 3) {
            // Offset 100 marks these routes, and tram.dat, trol.dat and autob.dat use 200, 300 and
            // 400, so a second field of 5 here becomes 105.
            parseRoutes(text, 100);
            owner.hasMarshrutka = true;
        } else
            owner.hasMarshrutka = false;
        text = owner.store.readRecord((byte)(16 + 7 * owner.slot));
        // Route records shorter than ten characters are replaced by the resource, unlike the
        // three-character limit used for names and busing.dat.
        if (text.length() < 10)
            text = owner.readResource(new StringBuffer().append(basePath).append("/tram.dat").toString());
        if (text.length() > 0) {
            parseRoutes(text, 200);
            owner.hasTram = true;
        } else
            owner.hasTram = false;
        text = owner.store.readRecord((byte)(18 + 7 * owner.slot));
        if (text.length() < 10)
            text = owner.readResource(new StringBuffer().append(basePath).append("/trol.dat").toString());
        if (text.length() > 0) {
            parseRoutes(text, 300);
            owner.hasTrol = true;
        } else
            owner.hasTrol = false;
        text = owner.store.readRecord((byte)(19 + 7 * owner.slot));
        if (text.length() < 10)
            text = owner.readResource(new StringBuffer().append(basePath).append("/autob.dat").toString());
        if (text.length() > 0) {
            parseRoutes(text, 400);
            owner.hasBus = true;
        } else
            owner.hasBus = false;
        text = owner.store.readRecord((byte)(17 + 7 * owner.slot));
        if (text.length() < 3)
            text = owner.readResource(new StringBuffer().append(basePath).append("/equality.dat").toString());
        if (text.length() > 0)
            parseMap(text);
        nightMode = calendar.get(Calendar.HOUR_OF_DAY);
        // Mode 1 covers hours 16 to 19, 23, 0 and 1; at 17:30 the mode is 1, and at 21:00 it is 0.
        nightMode = (nightMode > 15 && nightMode < 20 || nightMode > 22 || nightMode < 2) ? 1 : 0;
        // Codes 208 and 209 become 201 in their own time mode and are dropped otherwise.
        for (rowIndex = owner.routes.size(); --rowIndex >= 0;) {
            row = (Vector)owner.routes.elementAt(rowIndex);
            rowCode = ((Integer)row.elementAt(1)).intValue();
            // A tram.dat line whose second field is 8 arrives here as 208.
            if (rowCode == 208) {
                if (nightMode == 0)
                    row.setElementAt(new Integer(201), 1);
                else
                    owner.routes.removeElement(row);
            } else
            if (rowCode == 209)
                if (nightMode == 1)
                    row.setElementAt(new Integer(201), 1);
                else
                    owner.routes.removeElement(row);
        }

    }

    /**
     * Adds each non-empty line to owner.stopNames in order; text after the last '\n' is not added,
     * because only a newline flushes the word.
     */
    private void parseNames(String text) {
        char chars[];
        int charCount = (chars = text.toCharArray()).length;
        StringBuffer word = new StringBuffer();
        for (int i = 0; i < charCount; i++)
            if (chars[i] != '\r')
                if (chars[i] == '\n') {
                    if (word.length() > 0)
                        owner.stopNames.addElement(word.toString());
                    word.setLength(0);
                } else {
                    word.append(chars[i]);
                }

    }

    // The first field of a line stays text, the others become numbers; the second one gets the offset added.
    private void parseRoutes(String text, int offset) {
        Vector row = new Vector();
        boolean isFirstToken = true;
        char chars[];
        int charCount = (chars = text.toCharArray()).length;
        StringBuffer word = new StringBuffer();
        for (int i = 0; i < charCount; i++)
            if (chars[i] != '\r') {
                // Commas and newlines both end a field, empty fields as in ",," are skipped, and a
                // non-numeric field after the first makes Integer.valueOf throw.
                if (chars[i] == ',' || chars[i] == '\n') {
                    if (word.length() > 0) {
                        if (isFirstToken) {
                            isFirstToken = false;
                            row.addElement(word.toString());
                        } else
                            row.addElement(Integer.valueOf(word.toString()));
                        word.setLength(0);
                    }
                    if (chars[i] == '\n')
                        if (row.size() > 1) {
                            row.setElementAt(new Integer(((Integer)row.elementAt(1)).intValue() + offset), 1);
                            owner.routes.addElement(row);
                            // A fresh Vector is needed because the stored row stays referenced by
                            // owner.routes.
                            row = new Vector();
                            isFirstToken = true;
                        }
                } else {
                    word.append(chars[i]);
                }
            }

    }


    /**
     * Puts the first two fields of each line into owner.equalities as key and value; extra fields
     * are ignored, lines with fewer than two fields are dropped, and a repeated key keeps the
     * later value.
     */
    private void parseMap(String text) {
        Vector row = new Vector();
        char chars[];
        int charCount = (chars = text.toCharArray()).length;
        StringBuffer word = new StringBuffer();
        for (int i = 0; i < charCount; i++)
            if (chars[i] != '\r')
                if (chars[i] == ',' || chars[i] == '\n') {
                    if (word.length() > 0) {
                        row.addElement(word.toString());
                        word.setLength(0);
                    }
                    if (chars[i] == '\n') {
                        if (row.size() > 1)
                            owner.equalities.put(row.elementAt(0), row.elementAt(1));
                        // Reusing the row is fine because put stored the field strings, not the
                        // row itself.
                        row.removeAllElements();
                    }
                } else {
                    word.append(chars[i]);
                }

    }
}
