/*
 * Checks the updates screen, menu item 5, against stubs/DataServer.java. It runs as a separate
 * process serving stubs/data, and the app reaches it through the http.proxyHost and http.proxyPort
 * properties. Each test opens the screen from a fresh start, then checks, downloads, erases, fails
 * on a dead port, or blocks a download mid-way to see that keys are ignored.
 */
import static javax.microedition.lcdui.Canvas.DOWN;
import static javax.microedition.lcdui.Canvas.FIRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The updates screen against the data server stand-in in stubs/, reached as the app's HTTP proxy.
public class UpdatesTest {
    /**
     * One server process serves the whole class; it is started once before all tests and stopped
     * after them.
     */
    static Process server;
    static String port;

    final Phone phone = Phone.start(true);
    final transport app = phone.app;
    final MonthlyDataCanvas updates = app.monthlyCanvas;

    /**
     * Port 0 lets the system choose a free port, and closing the socket frees it again, either for
     * the server or as a port where nothing listens.
     */
    static String freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "" + socket.getLocalPort();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        port = freePort();
        // The JDK's own java launcher runs the server from source, with its output written to
        // target/data-server.log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DataServer.java", port, "stubs/data")
                .redirectErrorStream(true).redirectOutput(new File("target/data-server.log")).start();
        // Connects every 100 ms, up to 300 tries, until the server accepts a connection.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
                break;
            } catch (Exception e) {
                assertTrue("data server did not start", i < 300);
                Thread.sleep(100);
            }
        }
        // The host is set once here, and openUpdates sets the port for each test, so a test can
        // aim at a closed port or at its own socket.
        System.setProperty("http.proxyHost", "127.0.0.1");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private void openUpdates(String proxyPort) {
        System.setProperty("http.proxyPort", proxyPort);
        phone.menu(5);
        assertSame(updates, phone.current());
    }

    // FIRE on "Проверить", then wait until the screen tells the outcome.
    private void check() {
        phone.press(FIRE);
        // The check has finished once no worker thread is left and the busy flag is clear.
        phone.waitFor(() -> updates.worker == null && !updates.busy);
        phone.sync();
    }

    private void download() {
        openUpdates(port);
        // Before a download, the info line names the date of the bundled data.
        assertEquals("Последние данные от 1 августа 2026г.", updates.infoText);
        check();
        assertEquals("Данные есть", updates.statusText);
        phone.press(FIRE);
        // The wait ends only when the info line starts with "Имеем" and no worker is left, so the
        // new data have been loaded as well as downloaded.
        phone.waitFor(() -> updates.infoText.startsWith("Имеем") && updates.worker == null); // the data loaded too
        phone.sync();
    }

    @Test
    public void checksAndDownloadsNewerDataAndUsesThem() {
        download();
        assertEquals("Имеем данные от 15 ноября 2026г.", updates.infoText);
        assertEquals("Данных нет", updates.statusText);
        // The downloaded data take effect at once: a new end stop, a new letter in the picker and
        // a new route in the search.
        assertEquals("Яхт-клуб", phone.stop(app.endStop));
        assertTrue(app.pickerCanvas.hasLetter['Я' - 1040]);
        phone.press(DOWN, DOWN, FIRE); // Выход
        assertSame(app.routeCanvas, phone.current());
        phone.press(DOWN, DOWN);
        assertEquals(Arrays.asList("50 (2 ост.)"), phone.search());

        transport again = Phone.start(false).app;
        // After a restart the downloaded data are still used: 29 stops and 17 routes.
        assertEquals(29, again.stopNames.size());
        assertEquals(17, again.routes.size());
    }

    @Test
    public void eraseBringsBackTheBundledData() {
        download();
        // DOWN, FIRE erases the downloaded data, and the restart shows the bundled counts again
        // (28 and 16).
        phone.press(DOWN, FIRE);
        assertEquals("Последние данные от 1 августа 2026г.", updates.infoText);
        transport again = Phone.start(false).app;
        assertEquals(28, again.stopNames.size());
        assertEquals(16, again.routes.size());
    }

    @Test
    public void anUnreachableServerIsALoadError() throws Exception {
        // Nothing listens on the fresh port, so the check fails. Pointing the proxy back at the
        // server makes the next check on the same screen succeed.
        openUpdates(freePort());
        check();
        assertEquals("Ошибка загрузки", updates.statusText);
        System.setProperty("http.proxyPort", port);
        check();
        assertEquals("Данные есть", updates.statusText);
    }

    @Test
    public void keysWaitWhileTheNextFileDownloads() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        // A server on loopback reads the request line, skips headers up to the blank line and
        // answers with a 4-byte body.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // answers every file with "9999", but busing.dat, the second one, not until it closes
            new Thread(() -> {
                while (true) {
                    try (Socket socket = server.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        String file = request.readLine();
                        while (!request.readLine().isEmpty()) {
                        }
                        if (file.contains("busing.dat")) {
                            held.countDown();
                            // For busing.dat it first signals held and then blocks in a second
                            // accept. That accept throws when the try block closes the server
                            // socket, and the thread ends.
                            server.accept();
                        }
                        socket.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 4\r\n\r\n9999".getBytes());
                    } catch (IOException closed) {
                        return;
                    }
                }
            }).start();
            openUpdates("" + server.getLocalPort());
            check();
            phone.press(FIRE);
            // Once busing.dat has been requested, the download is mid-way: busy is set and DOWN
            // leaves menuIndex at 0.
            assertTrue(held.await(10, TimeUnit.SECONDS));
            Thread.sleep(300); // the thread that fetched stoping.dat has started the next one and ends
            assertTrue(updates.busy);
            phone.press(DOWN);
            assertEquals(0, updates.menuIndex);
        }
        // Closing the socket ends the held download, so busy clears before the next test.
        phone.waitFor(() -> !updates.busy);
    }
}
