/*
 * Shows an update screen for the timetable data of the city in app.slot, and downloads that data
 * over HTTP in a chain of worker threads. load() reads the stored date stamp. paint() compares
 * that stamp with the one fetched from last.txt to decide whether newer data exists. keyPressed()
 * starts either the check or the six-file download. Each worker fetches one file into the shared
 * buffer and then calls runStage, which parks that buffer in a per-file field and starts the
 * thread for the next file; step 6 writes all seven records of the slot and reloads the app's
 * data. The busy, worker and buffer fields are shared between the event thread and these workers.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Fields of this canvas are written both by the key handler and by download threads; while busy is
 * true, key handling stops until the last thread of a chain finishes.
 */
public final class MonthlyDataCanvas extends Canvas {

    /**
     * Genitive month names, indexed 0 to 11 by (date % 372) / 31, the month part of a packed
     * stamp.
     */
    private String[] monthNames = {
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря"
    };

    /**
     * Display of the app, looked up once in the constructor and used to bring this canvas or the
     * route canvas to the front.
     */
    Display display;
    /**
     * Owner app; it supplies the slot, the record store, the renderer and the other objects that
     * step 6 refreshes.
     */
    transport app;
    /**
     * width, height and lineHeight are refreshed at the start of every paint, so they hold real
     * values only after the first paint.
     */
    int width;
    int height;
    /**
     * Download progress in whole percent, normally 0 to 100; each fetch resets it to 0, and paint
     * draws it as the filled width of the bottom bar.
     */
    int progress = 0;
    /**
     * Packed stamp of the data currently stored for the slot; paint compares it with lastDate to
     * decide whether the server has newer data.
     */
    int date;
    int lineHeight;
    /**
     * Selected button: 0 is check or load, 1 is clear, 2 is exit; UP and DOWN keep it within 0 to
     * 2.
     */
    int menuIndex;

    /**
     * Each worker sets busy at the start of run, and only the last worker of a chain clears it;
     * while it is true, keys are ignored and the progress bar is drawn.
     */
    boolean busy;
    /**
     * Recomputed in paint whenever lastDate holds a stamp; it switches the first button from the
     * check action to the load action.
     */
    boolean hasData;
    /**
     * Makes paint show the load error, taking precedence over the stamp comparison; set by
     * showError or by a failed save in step 6.
     */
    boolean failed;

    /**
     * Body of the most recent fetch. Every fetch assigns a new StringBuffer here, so each stage
     * must copy the reference out before the next fetch starts.
     */
    StringBuffer buffer;
    /**
     * Per-file holders, filled by runStage steps 1 to 5 and released again in step 6 after their
     * records are written.
     */
    StringBuffer stopBuffer;
    StringBuffer busBuffer;
    StringBuffer tramBuffer;
    StringBuffer equalityBuffer;
    StringBuffer trolBuffer;

    /**
     * Raw text of the stored stamp record, read in load.
     */
    String readValue;
    /**
     * Status line chosen in paint from failed, lastDate and date.
     */
    String statusText;
    /**
     * Body of last.txt from the latest check. It is empty until a check succeeds, and after a full
     * download it is written as the stamp record of the slot.
     */
    String lastDate;
    /**
     * Text of the bottom bar while busy: the check label or the step counter of the download.
     */
    String statusMessage;

    /**
     * Thread that currently owns the download; each run compares it with itself, so only the final
     * thread of a chain clears busy and this reference.
     */
    Thread worker;
    /**
     * Line shown under the header, built from date in load, in step 6 and by the clear action.
     */
    String infoText;

    /**
     * load must run before the first paint, because paint reads lastDate and infoText, which are
     * set there.
     */
    MonthlyDataCanvas(transport app) {
        this.app = app;
        this.display = Display.getDisplay(this.app);
    }

    /**
     * Resets the screen state for the current slot and shows this canvas. A stored stamp shorter
     * than three characters counts as absent, and the slot's built-in stamp app.cityStamps[slot -
     * 1] is used instead, so slot must be at least 1 here.
     */
    final void load() {
        // An empty lastDate makes paint show the not-checked status until a new check completes.
        statusMessage = "";
        lastDate = "";
        menuIndex = 0;
        hasData = false;
        busy = false;
        failed = false;
        // Each slot owns seven consecutive records, 13 + 7 * slot through 19 + 7 * slot; the stamp
        // is the first of them, so slot 1 reads record 20 and slot 2 reads record 27.
        readValue = app.store.readRecord((byte)(13 + 7 * app.slot));
        // Dates are packed as day + 31 * month + 372 * (year - 2006).
        this.date = readValue.length() < 3
            ? app.cityStamps[app.slot - 1]
            : Integer.parseInt(readValue);
        // Worked example with date 5000: 5000 / 372 = 13 is the year offset; 5000 % 372 = 164 and
        // 164 / 31 = 5 picks monthNames[5]; 5000 % 31 = 9 is the day. date % 31 equals (date %
        // 372) % 31 because 372 is 12 * 31.
        this.infoText = new StringBuffer()
            .append("Последние данные от ")
            .append(this.date % 31)
            .append(" ")
            .append(monthNames[(this.date % 372) / 31])
            .append(" ")
            .append(2006 + this.date / 372)
            .append("г.")
            .toString();
        // The first paint after this computes the status from the fields reset above.
        this.display.setCurrent(this);
    }

    // Each download stage stores the previous file and starts the next one; step 6 saves everything.
    final void runStage(final int step) {
        // runStage is called from inside the worker that has just finished a fetch, so it runs on
        // that worker thread, and steps 1 to 5 start the next thread before the caller returns.
        // success is used only by step 6.
        boolean success = true;

        // Steps 1 to 5 each take the file just fetched from buffer, set the counter for the next
        // file, and start a worker whose stage field picks the next URL; step n starts stage n +
        // 2.
        switch (step) {
            case 1:
                // Taking the reference here, before worker.start below, keeps the stoping.dat
                // body, because the next fetch assigns a fresh buffer instead of clearing this
                // one.
                stopBuffer = buffer;
                // The counter names the file about to load: stoping.dat was 1 of 6, so busing.dat
                // is 2.
                statusMessage = "2 из 6";
                // Replacing worker here, before the calling thread reaches its worker != this
                // check, makes that thread return without clearing busy, so busy stays true across
                // the whole chain.
                worker = new Thread() {
                    // Stage 3 selects busing.dat in the switch below; nothing in this thread
                    // changes stage, so its other cases are not reached.
                    int stage = 3;

                    // Runs the one fetch chosen by stage, then either hands the body to runStage
                    // or records the failure.
                    public final void run() {
                        // The previous thread already left busy true; setting it again here also
                        // covers the threads that keyPressed starts.
                        busy = true;
                        // Stage to file: 1 is last.txt, 2 stoping.dat, 3 busing.dat, 4 tram.dat, 5
                        // equality.dat, 6 trol.dat, 7 autob.dat; stages 2 to 7 call runStage(stage
                        // - 1) on success.
                        switch (stage) {
                            case 1:
                                statusMessage = "Проверка";
                                // Stage 1 only checks: the body of last.txt becomes lastDate, and
                                // the next paint compares it with date.
                                if (fetch("http://transit.example/data/" + app.slot + "/last.txt")) {
                                    lastDate = buffer.toString();
                                    repaint();
                                    break;
                                }
                                // A failed fetch ends the chain here; busy is then cleared below,
                                // because worker still points at this thread.
                                showError();
                                break;

                            case 2:
                                if (fetch("http://transit.example/data/" + app.slot + "/stoping.dat")) {
                                    runStage(1);
                                    break;
                                }
                                showError();
                                break;

                            case 3:
                                // The case this thread runs; on success runStage(2) stores the
                                // body in busBuffer and starts the tram.dat thread.
                                if (fetch("http://transit.example/data/" + app.slot + "/busing.dat")) {
                                    runStage(2);
                                    break;
                                }
                                showError();
                                break;

                            case 4:
                                if (fetch("http://transit.example/data/" + app.slot + "/tram.dat")) {
                                    runStage(3);
                                    break;
                                }
                                showError();
                                break;

                            case 5:
                                if (fetch("http://transit.example/data/" + app.slot + "/equality.dat")) {
                                    runStage(4);
                                    break;
                                }
                                showError();
                                break;

                            case 6:
                                if (fetch("http://transit.example/data/" + app.slot + "/trol.dat")) {
                                    runStage(5);
                                    break;
                                }
                                showError();
                                break;

                            case 7:
                                if (fetch("http://transit.example/data/" + app.slot + "/autob.dat")) {
                                    runStage(6);
                                    break;
                                }
                                showError();
                                break;
                        }
                        // After a successful stage 2 to 6, runStage has installed the next thread,
                        // so this one exits with busy still set. Stage 1, stage 7 and any failure
                        // leave worker equal to this, which ends the busy state.
                        if (worker != this) {
                            return;
                        }
                        busy = false;
                        worker = null;
                    }

                    // Downloads url into a new shared buffer and returns true only for an HTTP 200
                    // response read to the end. Each byte is appended as one char, so the text
                    // holds byte values 0 to 255 with no character decoding. Other status codes
                    // and IOExceptions return false, which run turns into showError.
                    private boolean fetch(String url) {
                        int count = 0;
                        // Resetting progress before connecting makes the bar start empty for every
                        // file.
                        progress = 0;
                        // A new buffer object, rather than a cleared old one, is what lets
                        // runStage keep earlier files by reference.
                        buffer = new StringBuffer();
                        HttpConnection connection = null;
                        DataInputStream stream = null;
                        try {
                            connection = (HttpConnection)Connector.open(url);
                            connection.setRequestMethod("GET");
                            // getResponseCode sends the GET and waits for the status line of the
                            // response.
                            int code = connection.getResponseCode();
                            if (code == 200) {
                                stream = connection.openDataInputStream();
                                // Content length as reported by the server; it is used only for
                                // the percentage below.
                                int total = (int)connection.getLength();
                                progress = 0;
                                repaint();
                                int current;
                                while ((current = stream.read()) != -1) {
                                    buffer.append((char)current);
                                    ++count;
                                    // Integer percent of bytes read. With total 2000, bytes 1 to
                                    // 19 give 0 and byte 20 gives 1, so repaint runs only when the
                                    // whole percent changes, about a hundred times per file.
                                    int percent = 100 * count / total;
                                    if (percent != progress) {
                                        progress = percent;
                                        repaint();
                                    }
                                }
                                // Closing and nulling both before returning leaves nothing open
                                // once the body is read.
                                stream.close();
                                connection.close();
                                connection = null;
                                stream = null;
                                return true;
                            }
                            // Any status other than 200, redirects included, counts as a failure,
                            // and the body is not read.
                            connection.close();
                            connection = null;
                            stream = null;
                            return false;
                        } catch (IOException e) {
                            // stream is still null when the failure came before
                            // openDataInputStream; the NullPointerException from this close is
                            // swallowed by catch Exception, as is one from connection when
                            // Connector.open itself failed.
                            try { stream.close(); } catch (Exception ignore) {}
                            try { connection.close(); } catch (Exception ignore) {}
                            return false;
                        }
                    }
                };
                worker.start();
                break;

            case 2:
                // busing.dat, fetched by the stage-3 thread, is parked here before the tram.dat
                // fetch replaces buffer.
                busBuffer = buffer;
                // Counter for tram.dat, the third of the six files.
                statusMessage = "3 из 6";
                // The stage-3 thread sees this replacement on return and leaves busy set.
                worker = new Thread() {
                    // Stage 4 selects tram.dat; on success it calls runStage(3).
                    int stage = 4;

                    public final void run() {
                        busy = true;
                        switch (stage) {
                            case 1:
                                statusMessage = "Проверка";
                                if (fetch("http://transit.example/data/" + app.slot + "/last.txt")) {
                                    lastDate = buffer.toString();
                                    repaint();
                                    break;
                                }
                                showError();
                                break;

                            case 2:
                                if (fetch("http://transit.example/data/" + app.slot + "/stoping.dat")) {
                                    runStage(1);
                                    break;
                                }
                                showError();
                                break;

                            case 3:
                                if (fetch("http://transit.example/data/" + app.slot + "/busing.dat")) {
                                    runStage(2);
                                    break;
                                }
                                showError();
                                break;

                            case 4:
                                // The case this thread runs; the tram.dat body is handed to
                                // runStage(3), which stores it in tramBuffer.
                                if (fetch("http://transit.example/data/" + app.slot + "/tram.dat")) {
                                    runStage(3);
                                    break;
                                }
                                showError();
                                break;

                            case 5:
                                if (fetch("http://transit.example/data/" + app.slot + "/equality.dat")) {
                                    runStage(4);
                                    break;
                                }
                                showError();
                                break;

                            case 6:
                                if (fetch("http://transit.example/data/" + app.slot + "/trol.dat")) {
                                    runStage(5);
                                    break;
                                }
                                showError();
                                break;

                            case 7:
                                if (fetch("http://transit.example/data/" + app.slot + "/autob.dat")) {
                                    runStage(6);
                                    break;
                                }
                                showError();
                                break;
                        }
                        // A successful stage 4 has already moved worker to the equality.dat
                        // thread, so this thread returns here.
                        if (worker != this) {
                            return;
                        }
                        busy = false;
                        worker = null;
                    }

                    // Same download routine as in every worker: a new buffer per call, and true
                    // only for a full 200 response.
                    private boolean fetch(String url) {
                        int count = 0;
                        progress = 0;
                        buffer = new StringBuffer();
                        HttpConnection connection = null;
                        DataInputStream stream = null;
                        try {
                            connection = (HttpConnection)Connector.open(url);
                            connection.setRequestMethod("GET");
                            int code = connection.getResponseCode();
                            if (code == 200) {
                                stream = connection.openDataInputStream();
                                int total = (int)connection.getLength();
                                progress = 0;
                                repaint();
                                int current;
                                while ((current = stream.read()) != -1) {
                                    buffer.append((char)current);
                                    ++count;
                                    // Progress for tram.dat, recomputed per byte from its own
                                    // content length.
                                    int percent = 100 * count / total;
                                    if (percent != progress) {
                                        progress = percent;
                                        repaint();
                                    }
                                }
                                stream.close();
                                connection.close();
                                connection = null;
                                stream = null;
                                return true;
                            }
                            connection.close();
                            connection = null;
                            stream = null;
                            return false;
                        } catch (IOException e) {
                            try { stream.close(); } catch (Exception ignore) {}
                            try { connection.close(); } catch (Exception ignore) {}
                            return false;
                        }
                    }
                };
                worker.start();
                break;

            case 3:
                // tram.dat, fetched by the stage-4 thread, is parked here before the next fetch
                // assigns a new buffer.
                tramBuffer = buffer;
                // Counter for equality.dat, the fourth file.
                statusMessage = "4 из 6";
                worker = new Thread() {
                    // Stage 5 selects equality.dat; on success it calls runStage(4).
                    int stage = 5;

                    public final void run() {
                        busy = true;
                        switch (stage) {
                            case 1:
                                statusMessage = "Проверка";
                                if (fetch("http://transit.example/data/" + app.slot + "/last.txt")) {
                                    lastDate = buffer.toString();
                                    repaint();
                                    break;
                                }
                                showError();
                                break;

                            case 2:
                                if (fetch("http://transit.example/data/" + app.slot + "/stoping.dat")) {
                                    runStage(1);
                                    break;
                                }
                                showError();
                                break;

                            case 3:
                                if (fetch("http://transit.example/data/" + app.slot + "/busing.dat")) {
                                    runStage(2);
                                    break;
                                }
                                showError();
                                break;

                            case 4:
                                if (fetch("http://transit.example/data/" + app.slot + "/tram.dat")) {
                                    runStage(3);
                                    break;
                                }
                                showError();
                                break;

                            case 5:
                                // The case this thread runs; the body goes to runStage(4), which
                                // keeps it in equalityBuffer.
                                if (fetch("http://transit.example/data/" + app.slot + "/equality.dat")) {
                                    runStage(4);
                                    break;
                                }
                                showError();
                                break;

                            case 6:
                                if (fetch("http://transit.example/data/" + app.slot + "/trol.dat")) {
                                    runStage(5);
                                    break;
                                }
                                showError();
                                break;

                            case 7:
                                if (fetch("http://transit.example/data/" + app.slot + "/autob.dat")) {
                                    runStage(6);
                                    break;
                                }
                                showError();
                                break;
                        }
                        // After success, worker already names the trol.dat thread, so busy is left
                        // for that thread to clear.
                        if (worker != this) {
                            return;
                        }
                        busy = false;
                        worker = null;
                    }

                    // Same per-file download as the other workers; a false return ends the chain
                    // through showError.
                    private boolean fetch(String url) {
                        int count = 0;
                        progress = 0;
                        buffer = new StringBuffer();
                        HttpConnection connection = null;
                        DataInputStream stream = null;
                        try {
                            connection = (HttpConnection)Connector.open(url);
                            connection.setRequestMethod("GET");
                            int code = connection.getResponseCode();
                            if (code == 200) {
                                stream = connection.openDataInputStream();
                                int total = (int)connection.getLength();
                                progress = 0;
                                repaint();
                                int current;
                                while ((current = stream.read()) != -1) {
                                    buffer.append((char)current);
                                    ++count;
                                    // Percent of equality.dat read so far, from 0 at the first
                                    // repaint up to 100 at the last byte.
                                    int percent = 100 * count / total;
                                    if (percent != progress) {
                                        progress = percent;
                                        repaint();
                                    }
                                }
                                stream.close();
                                connection.close();
                                connection = null;
                                stream = null;
                                return true;
                            }
                            connection.close();
                            connection = null;
                            stream = null;
                            return false;
                        } catch (IOException e) {
                            try { stream.close(); } catch (Exception ignore) {}
                            try { connection.close(); } catch (Exception ignore) {}
                            return false;
                        }
                    }
                };
                worker.start();
                break;

            case 4:
                // equality.dat, fetched by the stage-5 thread, is kept here until step 6 writes it
                // to record 17 + 7 * slot.
                equalityBuffer = buffer;
                // Counter for trol.dat, the fifth file.
                statusMessage = "5 из 6";
                worker = new Thread() {
                    // Stage 6 selects trol.dat; on success it calls runStage(5).
                    int stage = 6;

                    public final void run() {
                        busy = true;
                        switch (stage) {
                            case 1:
                                statusMessage = "Проверка";
                                if (fetch("http://transit.example/data/" + app.slot + "/last.txt")) {
                                    lastDate = buffer.toString();
                                    repaint();
                                    break;
                                }
                                showError();
                                break;

                            case 2:
                                if (fetch("http://transit.example/data/" + app.slot + "/stoping.dat")) {
                                    runStage(1);
                                    break;
                                }
                                showError();
                                break;

                            case 3:
                                if (fetch("http://transit.example/data/" + app.slot + "/busing.dat")) {
                                    runStage(2);
                                    break;
                                }
                                showError();
                                break;

                            case 4:
                                if (fetch("http://transit.example/data/" + app.slot + "/tram.dat")) {
                                    runStage(3);
                                    break;
                                }
                                showError();
                                break;

                            case 5:
                                if (fetch("http://transit.example/data/" + app.slot + "/equality.dat")) {
                                    runStage(4);
                                    break;
                                }
                                showError();
                                break;

                            case 6:
                                // The case this thread runs; on success runStage(5) stores
                                // trol.dat and starts the final autob.dat thread.
                                if (fetch("http://transit.example/data/" + app.slot + "/trol.dat")) {
                                    runStage(5);
                                    break;
                                }
                                showError();
                                break;

                            case 7:
                                if (fetch("http://transit.example/data/" + app.slot + "/autob.dat")) {
                                    runStage(6);
                                    break;
                                }
                                showError();
                                break;
                        }
                        // On success worker already names the autob.dat thread, so this thread
                        // returns without touching busy.
                        if (worker != this) {
                            return;
                        }
                        busy = false;
                        worker = null;
                    }

                    // Same download routine again; it replaces buffer, so trolBuffer is taken in
                    // step 5 before the autob.dat fetch begins.
                    private boolean fetch(String url) {
                        int count = 0;
                        progress = 0;
                        buffer = new StringBuffer();
                        HttpConnection connection = null;
                        DataInputStream stream = null;
                        try {
                            connection = (HttpConnection)Connector.open(url);
                            connection.setRequestMethod("GET");
                            int code = connection.getResponseCode();
                            if (code == 200) {
                                stream = connection.openDataInputStream();
                                int total = (int)connection.getLength();
                                progress = 0;
                                repaint();
                                int current;
                                while ((current = stream.read()) != -1) {
                                    buffer.append((char)current);
                                    ++count;
                                    // Progress of trol.dat in whole percent, repainted only on
                                    // change.
                                    int percent = 100 * count / total;
                                    if (percent != progress) {
                                        progress = percent;
                                        repaint();
                                    }
                                }
                                stream.close();
                                connection.close();
                                connection = null;
                                stream = null;
                                return true;
                            }
                            connection.close();
                            connection = null;
                            stream = null;
                            return false;
                        } catch (IOException e) {
                            try { stream.close(); } catch (Exception ignore) {}
                            try { connection.close(); } catch (Exception ignore) {}
                            return false;
                        }
                    }
                };
                worker.start();
                break;

            case 5:
                // trol.dat, fetched by the stage-6 thread, is kept until step 6 writes it to
                // record 18 + 7 * slot.
                trolBuffer = buffer;
                // Counter for autob.dat, the last file; its body stays in buffer itself, with no
                // separate holder.
                statusMessage = "6 из 6";
                worker = new Thread() {
                    // Stage 7 selects autob.dat and calls runStage(6), which saves everything
                    // without starting another thread.
                    int stage = 7;

                    public final void run() {
                        busy = true;
                        switch (stage) {
                            case 1:
                                statusMessage = "Проверка";
                                if (fetch("http://transit.example/data/" + app.slot + "/last.txt")) {
                                    lastDate = buffer.toString();
                                    repaint();
                                    break;
                                }
                                showError();
                                break;

                            case 2:
                                if (fetch("http://transit.example/data/" + app.slot + "/stoping.dat")) {
                                    runStage(1);
                                    break;
                                }
                                showError();
                                break;

                            case 3:
                                if (fetch("http://transit.example/data/" + app.slot + "/busing.dat")) {
                                    runStage(2);
                                    break;
                                }
                                showError();
                                break;

                            case 4:
                                if (fetch("http://transit.example/data/" + app.slot + "/tram.dat")) {
                                    runStage(3);
                                    break;
                                }
                                showError();
                                break;

                            case 5:
                                if (fetch("http://transit.example/data/" + app.slot + "/equality.dat")) {
                                    runStage(4);
                                    break;
                                }
                                showError();
                                break;

                            case 6:
                                if (fetch("http://transit.example/data/" + app.slot + "/trol.dat")) {
                                    runStage(5);
                                    break;
                                }
                                showError();
                                break;

                            case 7:
                                // The final fetch of the chain; runStage(6) then runs on this same
                                // thread.
                                if (fetch("http://transit.example/data/" + app.slot + "/autob.dat")) {
                                    runStage(6);
                                    break;
                                }
                                showError();
                                break;
                        }
                        // runStage(6) does not replace worker, so this last thread reaches the
                        // lines below and clears busy and worker.
                        if (worker != this) {
                            return;
                        }
                        busy = false;
                        worker = null;
                    }

                    // Same download routine; after it returns true, buffer holds autob.dat for
                    // step 6.
                    private boolean fetch(String url) {
                        int count = 0;
                        progress = 0;
                        buffer = new StringBuffer();
                        HttpConnection connection = null;
                        DataInputStream stream = null;
                        try {
                            connection = (HttpConnection)Connector.open(url);
                            connection.setRequestMethod("GET");
                            int code = connection.getResponseCode();
                            if (code == 200) {
                                stream = connection.openDataInputStream();
                                int total = (int)connection.getLength();
                                progress = 0;
                                repaint();
                                int current;
                                while ((current = stream.read()) != -1) {
                                    buffer.append((char)current);
                                    ++count;
                                    // Progress of autob.dat; when it reaches 100 the bar is full
                                    // just before the save in step 6.
                                    int percent = 100 * count / total;
                                    if (percent != progress) {
                                        progress = percent;
                                        repaint();
                                    }
                                }
                                stream.close();
                                connection.close();
                                connection = null;
                                stream = null;
                                return true;
                            }
                            connection.close();
                            connection = null;
                            stream = null;
                            return false;
                        } catch (IOException e) {
                            try { stream.close(); } catch (Exception ignore) {}
                            try { connection.close(); } catch (Exception ignore) {}
                            return false;
                        }
                    }
                };
                worker.start();
                break;

            // Runs on the stage-7 thread once autob.dat is in buffer. Records 14 to 19 (plus 7 *
            // slot) receive the six files in order, and record 13 receives lastDate last; an
            // exception skips every write after it and marks the save as failed.
            case 6:
                try {
                    // Each holder is nulled right after its text is taken, so no reference to it
                    // remains by the System.gc call at the end.
                    String stopRecord = stopBuffer.toString();
                    stopBuffer = null;
                    app.store.writeRecord((byte)(14 + 7 * app.slot), stopRecord);

                    String busRecord = busBuffer.toString();
                    busBuffer = null;
                    app.store.writeRecord((byte)(15 + 7 * app.slot), busRecord);

                    String tramRecord = tramBuffer.toString();
                    tramBuffer = null;
                    app.store.writeRecord((byte)(16 + 7 * app.slot), tramRecord);

                    String equalityRecord = equalityBuffer.toString();
                    equalityBuffer = null;
                    app.store.writeRecord((byte)(17 + 7 * app.slot), equalityRecord);

                    String trolRecord = trolBuffer.toString();
                    trolBuffer = null;
                    app.store.writeRecord((byte)(18 + 7 * app.slot), trolRecord);

                    // buffer still holds autob.dat, the body of the last fetch.
                    String autobRecord = buffer.toString();
                    buffer = null;
                    app.store.writeRecord((byte)(19 + 7 * app.slot), autobRecord);

                    // Written last: this is the stamp that load reads to tell which data the slot
                    // holds.
                    app.store.writeRecord((byte)(13 + 7 * app.slot), lastDate);
                } catch (Exception e) {
                    // Any exception from the string conversions or the writes lands here.
                    success = false;
                }
                if (success) {
                    hasData = false;
                    busy = false;
                    failed = false;
                    // lastDate becomes the stored stamp, so paint now finds date equal to it and
                    // reports no newer data.
                    date = Integer.parseInt(lastDate);
                    // Same packing as in load, with a different label for data loaded just now.
                    this.infoText = new StringBuffer()
                        .append("Имеем данные от ")
                        .append(date % 31)
                        .append(" ")
                        .append(monthNames[(date % 372) / 31])
                        .append(" ")
                        .append(2006 + date / 372)
                        .append("г.")
                        .toString();
                    // Reloads the app's data from the records just written, sets the stop range
                    // from 0 to the last index of app.stopNames, then calls
                    // app.pickerCanvas.scanLetters; an empty stop list would give endStop -1.
                    app.dataLoader.load();
                    app.startStop = 0;
                    app.endStop = app.stopNames.size() - 1;
                    app.pickerCanvas.scanLetters();
                } else {
                    // On failure all seven records of the slot are blanked; the next load then
                    // finds a stamp shorter than three characters and falls back to the built-in
                    // stamp.
                    failed = true;
                    app.store.writeRecord((byte)(13 + 7 * app.slot), "");
                    app.store.writeRecord((byte)(14 + 7 * app.slot), "");
                    app.store.writeRecord((byte)(15 + 7 * app.slot), "");
                    app.store.writeRecord((byte)(16 + 7 * app.slot), "");
                    app.store.writeRecord((byte)(17 + 7 * app.slot), "");
                    app.store.writeRecord((byte)(18 + 7 * app.slot), "");
                    app.store.writeRecord((byte)(19 + 7 * app.slot), "");
                }
                repaint();
                // On both paths app.dataLoader ends as a new DataLoader; on success this happens
                // after the reload above.
                app.dataLoader = new DataLoader(app);
                break;
        }
        // Runs after every step on the calling worker thread; in step 6 all six file buffers have
        // just been released.
        System.gc();
    }

    /**
     * Called from a worker after a failed fetch; the error shows on the next paint, and the same
     * worker then clears busy, because worker still equals it.
     */
    final void showError() {
        failed = true;
        repaint();
    }

    /**
     * Draws the header, the stored stamp, the check result, three buttons and, while busy, a
     * progress bar. It also sets hasData, so the label and action of the first button follow the
     * last paint rather than the moment a check finished.
     */
    protected final void paint(Graphics graphics) {
        width = getWidth();
        height = getHeight();
        // The renderer's line height drives every vertical offset below.
        lineHeight = app.renderer.getLineHeight();

        graphics.setColor(0xC8DEDE);
        graphics.fillRect(0, 0, width, height);

        graphics.setColor(0x1111FF);
        graphics.drawRect(0, 0, width - 1, height - 1);

        graphics.setColor(0xC0C8FF);
        // Header box: a filled rounded rectangle lineHeight + 2 tall, outlined in a second colour.
        graphics.fillRoundRect(2, 2, width - 5, lineHeight + 2, 2, 2);

        graphics.setColor(0xDD5555);
        graphics.drawRoundRect(2, 2, width - 5, lineHeight + 2, 2, 2);

        graphics.setColor(0xFF);
        app.renderer.drawAlignedText(graphics, width / 2, 3, "Обновления", TextRenderer.ALIGN_HCENTER, TextRenderer.ALIGN_TOP);
        app.renderer.setAlignment(TextRenderer.ALIGN_LEFT, TextRenderer.ALIGN_TOP);

        // drawWrappedTextNoBackground returns the y below the wrapped text; the next line, the
        // status and the buttons are placed from it.
        int y = app.renderer.drawWrappedTextNoBackground(graphics, 2, lineHeight + 6, width - 4, this.infoText);
        y = app.renderer.drawWrappedTextNoBackground(graphics, 2, y + 2, width - 4, "Информация о последних данных:");

        graphics.setColor(0);
        // The order matters: failed wins, then a missing check (lastDate shorter than two
        // characters, such as the empty string from load), then the stamp comparison, where
        // lastDate must parse as an integer.
        if (failed) {
            statusText = "Ошибка загрузки";
        } else if (lastDate.length() < 2) {
            statusText = "Отсутствует";
        } else if (date < Integer.parseInt(lastDate)) {
            statusText = "Данные есть";
            hasData = true;
        } else {
            statusText = "Данных нет";
            hasData = false;
        }
        app.renderer.drawText(graphics, 2, y + 2, statusText);

        // Buttons are lineHeight + 6 tall and start lineHeight + 8 apart, leaving a 2-pixel gap;
        // with lineHeight 12 their tops are y + 16, y + 36 and y + 56.
        app.drawButton(graphics, 8, y + lineHeight + 4, width - 16, lineHeight + 6, menuIndex == 0, hasData ? "Загрузить" : "Проверить");
        app.drawButton(graphics, 8, y + 2 * lineHeight + 12, width - 16, lineHeight + 6, menuIndex == 1, "Стереть РМС");
        app.drawButton(graphics, 8, y + 3 * lineHeight + 20, width - 16, lineHeight + 6, menuIndex == 2, "Выход");

        // Bottom bar: the filled width is width * progress / 100, so 50 percent on a 176-pixel
        // canvas fills 88 pixels.
        if (busy) {
            graphics.setColor(0xC8DEDE);
            graphics.fillRect(0, height - lineHeight, width, lineHeight);
            graphics.setColor(0x1111FF);
            graphics.drawRect(0, height - lineHeight - 1, width - 1, lineHeight);
            graphics.fillRect(0, height - lineHeight, width * progress / 100, lineHeight);
            graphics.setColor(0);
            // Centred step text above the bar, anchored at its bottom edge.
            app.renderer.drawAlignedText(graphics, width / 2, height - 2, this.statusMessage, TextRenderer.ALIGN_HCENTER, TextRenderer.ALIGN_BOTTOM);
        }
    }

    /**
     * Moves the selection or runs the selected button. Keys are dropped while a chain is busy, so
     * clear and exit cannot run during a download.
     */
    public final void keyPressed(int keyCode) {
        if (busy) {
            return;
        }

        switch (getGameAction(keyCode)) {
            case UP:
                // UP from 0 wraps to 2, and DOWN from 2 wraps to 0.
                if (--menuIndex < 0) {
                    menuIndex = 2;
                }
                break;

            case DOWN:
                if (++menuIndex > 2) {
                    menuIndex = 0;
                }
                break;

            case FIRE:
                switch (menuIndex) {
                    case 0:
                        // With newer data reported by the last paint, FIRE starts the download
                        // chain; otherwise this block is skipped and the check below runs.
                        if (hasData) {
                            // Set before the thread starts, so the first repaint from fetch
                            // already shows the counter.
                            statusMessage = "1 из 6";
                            worker = new Thread() {
                                // Stage 2 fetches stoping.dat and hands it to runStage(1), which
                                // starts the rest of the chain.
                                int stage = 2;

                                public final void run() {
                                    busy = true;
                                    switch (stage) {
                                        case 1:
                                            statusMessage = "Проверка";
                                            if (fetch("http://transit.example/data/" + app.slot + "/last.txt")) {
                                                lastDate = buffer.toString();
                                                repaint();
                                                break;
                                            }
                                            showError();
                                            break;

                                        case 2:
                                            // The case this first download thread runs.
                                            if (fetch("http://transit.example/data/" + app.slot + "/stoping.dat")) {
                                                runStage(1);
                                                break;
                                            }
                                            showError();
                                            break;

                                        case 3:
                                            if (fetch("http://transit.example/data/" + app.slot + "/busing.dat")) {
                                                runStage(2);
                                                break;
                                            }
                                            showError();
                                            break;

                                        case 4:
                                            if (fetch("http://transit.example/data/" + app.slot + "/tram.dat")) {
                                                runStage(3);
                                                break;
                                            }
                                            showError();
                                            break;

                                        case 5:
                                            if (fetch("http://transit.example/data/" + app.slot + "/equality.dat")) {
                                                runStage(4);
                                                break;
                                            }
                                            showError();
                                            break;

                                        case 6:
                                            if (fetch("http://transit.example/data/" + app.slot + "/trol.dat")) {
                                                runStage(5);
                                                break;
                                            }
                                            showError();
                                            break;

                                        case 7:
                                            if (fetch("http://transit.example/data/" + app.slot + "/autob.dat")) {
                                                runStage(6);
                                                break;
                                            }
                                            showError();
                                            break;
                                    }
                                    // On success runStage(1) has replaced worker, so this first
                                    // thread returns with busy still set.
                                    if (worker != this) {
                                        return;
                                    }
                                    busy = false;
                                    worker = null;
                                }

                                // Same download routine as the chained workers; it leaves
                                // stoping.dat in buffer for runStage(1).
                                private boolean fetch(String url) {
                                    int count = 0;
                                    progress = 0;
                                    buffer = new StringBuffer();
                                    HttpConnection connection = null;
                                    DataInputStream stream = null;
                                    try {
                                        connection = (HttpConnection)Connector.open(url);
                                        connection.setRequestMethod("GET");
                                        int code = connection.getResponseCode();
                                        if (code == 200) {
                                            stream = connection.openDataInputStream();
                                            int total = (int)connection.getLength();
                                            progress = 0;
                                            repaint();
                                            int current;
                                            while ((current = stream.read()) != -1) {
                                                buffer.append((char)current);
                                                ++count;
                                                int percent = 100 * count / total;
                                                if (percent != progress) {
                                                    progress = percent;
                                                    repaint();
                                                }
                                            }
                                            stream.close();
                                            connection.close();
                                            connection = null;
                                            stream = null;
                                            return true;
                                        }
                                        connection.close();
                                        connection = null;
                                        stream = null;
                                        return false;
                                    } catch (IOException e) {
                                        try { stream.close(); } catch (Exception ignore) {}
                                        try { connection.close(); } catch (Exception ignore) {}
                                        return false;
                                    }
                                }
                            };
                            worker.start();
                            // Leaves the menu switch, skipping the check below.
                            break;
                        }

                        // Clearing failed lets paint show the result of the new check instead of
                        // an old error.
                        failed = false;
                        worker = new Thread() {
                            // Stage 1 fetches last.txt only and calls no runStage, so this thread
                            // ends the busy state itself.
                            int stage = 1;

                            public final void run() {
                                busy = true;
                                switch (stage) {
                                    case 1:
                                        statusMessage = "Проверка";
                                        if (fetch("http://transit.example/data/" + app.slot + "/last.txt")) {
                                            // lastDate keeps the body exactly as received; paint
                                            // parses it on the next repaint.
                                            lastDate = buffer.toString();
                                            repaint();
                                            break;
                                        }
                                        showError();
                                        break;

                                    case 2:
                                        if (fetch("http://transit.example/data/" + app.slot + "/stoping.dat")) {
                                            runStage(1);
                                            break;
                                        }
                                        showError();
                                        break;

                                    case 3:
                                        if (fetch("http://transit.example/data/" + app.slot + "/busing.dat")) {
                                            runStage(2);
                                            break;
                                        }
                                        showError();
                                        break;

                                    case 4:
                                        if (fetch("http://transit.example/data/" + app.slot + "/tram.dat")) {
                                            runStage(3);
                                            break;
                                        }
                                        showError();
                                        break;

                                    case 5:
                                        if (fetch("http://transit.example/data/" + app.slot + "/equality.dat")) {
                                            runStage(4);
                                            break;
                                        }
                                        showError();
                                        break;

                                    case 6:
                                        if (fetch("http://transit.example/data/" + app.slot + "/trol.dat")) {
                                            runStage(5);
                                            break;
                                        }
                                        showError();
                                        break;

                                    case 7:
                                        if (fetch("http://transit.example/data/" + app.slot + "/autob.dat")) {
                                            runStage(6);
                                            break;
                                        }
                                        showError();
                                        break;
                                }
                                // worker is still this thread after a check, so the code below
                                // always clears busy here.
                                if (worker != this) {
                                    return;
                                }
                                busy = false;
                                worker = null;
                            }

                            // Same download routine; here it fetches only the small last.txt file.
                            private boolean fetch(String url) {
                                int count = 0;
                                progress = 0;
                                buffer = new StringBuffer();
                                HttpConnection connection = null;
                                DataInputStream stream = null;
                                try {
                                    connection = (HttpConnection)Connector.open(url);
                                    connection.setRequestMethod("GET");
                                    int code = connection.getResponseCode();
                                    if (code == 200) {
                                        stream = connection.openDataInputStream();
                                        int total = (int)connection.getLength();
                                        progress = 0;
                                        repaint();
                                        int current;
                                        while ((current = stream.read()) != -1) {
                                            buffer.append((char)current);
                                            ++count;
                                            int percent = 100 * count / total;
                                            if (percent != progress) {
                                                progress = percent;
                                                repaint();
                                            }
                                        }
                                        stream.close();
                                        connection.close();
                                        connection = null;
                                        stream = null;
                                        return true;
                                    }
                                    connection.close();
                                    connection = null;
                                    stream = null;
                                    return false;
                                } catch (IOException e) {
                                    try { stream.close(); } catch (Exception ignore) {}
                                    try { connection.close(); } catch (Exception ignore) {}
                                    return false;
                                }
                            }
                        };
                        worker.start();
                        break;

                    case 1:
                        // Clear blanks the slot's seven records and falls back to the built-in
                        // stamp. lastDate is left as it was, so paint compares the reset date with
                        // the last check.
                        app.store.writeRecord((byte)(13 + 7 * app.slot), "");
                        app.store.writeRecord((byte)(14 + 7 * app.slot), "");
                        app.store.writeRecord((byte)(15 + 7 * app.slot), "");
                        app.store.writeRecord((byte)(16 + 7 * app.slot), "");
                        app.store.writeRecord((byte)(17 + 7 * app.slot), "");
                        app.store.writeRecord((byte)(18 + 7 * app.slot), "");
                        app.store.writeRecord((byte)(19 + 7 * app.slot), "");
                        date = app.cityStamps[app.slot - 1];
                        this.infoText = new StringBuffer()
                            .append("Последние данные от ")
                            .append(date % 31)
                            .append(" ")
                            .append(monthNames[(date % 372) / 31])
                            .append(" ")
                            .append(2006 + date / 372)
                            .append("г.")
                            .toString();
                        break;

                    case 2:
                        // Exit drops the worker reference and shows the route canvas; it is
                        // reachable only while busy is false.
                        worker = null;
                        display.setCurrent(app.routeCanvas);
                        break;
                }
                break;
        }
        // Every key handled while not busy ends in a repaint, which also recomputes hasData.
        repaint();
    }
}
