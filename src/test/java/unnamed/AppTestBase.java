package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valmetro.ocular.FullscreenActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its launcher does and talks to its server over real sockets. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<FullscreenActivity> activityController;
    protected FullscreenActivity activity;
    protected CameraController controller;
    protected StreamSession stream;
    protected int port;

    @Before
    public void startApp() throws Exception {
        activityController = Robolectric.buildActivity(FullscreenActivity.class).setup();
        activity = activityController.get();
        idle();
        controller = (CameraController) field(activity, "controller");
        stream = controller.getFilters();
        for (int i = 0; i < 200 && stream.getSps().length == 0; i++) {
            Thread.sleep(50);
        }
        port = AppSettings.getInstance().getServerPort();
    }

    @After
    public void stopApp() {
        if (controller != null) {
            controller.stop();
        }
    }

    protected static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Installs a connection filter on the app's server. */
    protected void filter(java.util.function.Predicate<RtspRequest> accepts) throws Exception {
        ((ConnectionListener) field(field(controller, "server"), "listener")).setConnectionFilter(new RtspServer() {
            @Override
            public boolean accepts(RtspRequest request) {
                return accepts.test(request);
            }
        });
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Socket connect(String request) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(15000);
        socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
        socket.getOutputStream().flush();
        return socket;
    }

    /** The whole answer to one request, read until the server closes the connection. */
    protected byte[] exchange(String request) throws IOException {
        try (Socket socket = connect(request)) {
            return socket.getInputStream().readAllBytes();
        } finally {
            idle();
        }
    }

    protected String get(String path) throws IOException {
        return new String(exchange("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n"),
                StandardCharsets.ISO_8859_1);
    }

    protected String post(String path, String body) throws IOException {
        return new String(exchange("POST " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port
                + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body), StandardCharsets.ISO_8859_1);
    }

    protected static String body(String response) {
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    protected BufferedImage snapshot() throws IOException {
        String response = get("/live.jpg");
        byte[] jpeg = body(response).getBytes(StandardCharsets.ISO_8859_1);
        return ImageIO.read(new ByteArrayInputStream(jpeg));
    }

    /** Reads the response head of a connection that stays open. */
    protected static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            head.write(b);
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    protected static byte[] readFully(InputStream in, int length) throws IOException {
        return in.readNBytes(length);
    }

    protected static int luma(BufferedImage image, int x, int y) {
        int rgb = image.getRGB(x, y);
        return (((rgb >> 16) & 0xFF) * 3 + ((rgb >> 8) & 0xFF) * 6 + (rgb & 0xFF)) / 10;
    }

    protected static void send(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
