package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

/** The JSON API, with curl's requests. */
public class ApiTest extends AppTestBase {

    private JSONObject api(String action) throws Exception {
        String response = get("/api/" + action);
        assertTrue(response, response.startsWith("HTTP/1.1 200") && response.contains("Content-Type: application/json"));
        return new JSONObject(body(response));
    }

    @Test
    public void getConfigAnswersTheSettings() throws Exception {
        JSONObject config = api("getConfig");
        AppSettings settings = AppSettings.getInstance();
        assertEquals(settings.getFps(), config.getInt("fps"));
        assertEquals(settings.getBitrate(), config.getInt("bitrate"));
        assertEquals(settings.getProxyBitrate(), config.getInt("proxyBitrate"));
        assertEquals(settings.getJpegQuality(), config.getInt("jpegQuality"));
        assertEquals(port, config.getInt("port"));
        assertEquals(settings.getResolutionIndex(), config.getInt("resolutionIndex"));
    }

    @Test
    public void resolutionAndItsList() throws Exception {
        JSONObject resolution = api("getResolution");
        assertEquals(AppSettings.getInstance().getWidth(), resolution.getInt("width"));
        assertEquals(AppSettings.getInstance().getHeight(), resolution.getInt("height"));
        assertEquals("[{\"height\":240,\"width\":320},{\"height\":480,\"width\":640},{\"height\":720,\"width\":1280}]",
                api("resolutionList").getJSONArray("resolutions").toString());
    }

    @Test
    public void setConfigClampsAndApplies() throws Exception {
        assertEquals("{}", body(post("/api/setConfig", "fps=99&resolutionIndex=9&bitrate=1&proxyBitrate=99999999")));
        JSONObject config = api("getConfig");
        assertEquals(30, config.getInt("fps"));
        assertEquals(2, config.getInt("resolutionIndex"));
        assertEquals(50 * 1024, config.getInt("bitrate"));
        assertEquals(2048 * 1024, config.getInt("proxyBitrate"));
        assertEquals(1280, snapshot().getWidth());
        post("/api/setConfig", "fps=0&resolutionIndex=-3&bitrate=junk");
        config = api("getConfig");
        assertEquals(1, config.getInt("fps"));
        assertEquals(0, config.getInt("resolutionIndex"));
        assertEquals(50 * 1024, config.getInt("bitrate"));
        assertEquals(320, snapshot().getWidth());
    }

    @Test
    public void setResolutionChangesTheSnapshot() throws Exception {
        api("setResolution?width=1280&height=720");
        assertEquals(720, snapshot().getHeight());
    }

    @Test
    public void focusAndTorch() throws Exception {
        Camera camera = activity.getCamera();
        ShadowCamera shadow = shadowOf(camera);
        api("autoFocus");
        assertTrue(shadow.hasRequestedAutoFocus());
        api("toggleFlash");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        api("toggleFlash");
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void filtersSwitchByName() throws Exception {
        int dark = luma(snapshot(), 5, AppSettings.getInstance().getHeight() - 5);
        api("enableFilter?name=" + Rotation.ROTATE_180);
        Thread.sleep(300);
        assertTrue(luma(snapshot(), 5, AppSettings.getInstance().getHeight() - 5) > dark + 40);
        api("disableFilter?name=" + Rotation.ROTATE_180);
        Thread.sleep(300);
        assertTrue(luma(snapshot(), 5, AppSettings.getInstance().getHeight() - 5) < dark + 20);
    }

    @Test
    public void unknownActionIs404AndFailingOneIs500() throws Exception {
        assertTrue(get("/api/nothing").startsWith("HTTP/1.1 404"));
        assertTrue(get("/api/setResolution").startsWith("HTTP/1.1 500"));
    }
}
