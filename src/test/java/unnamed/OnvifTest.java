package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** ONVIF SOAP requests, as a client POSTs them. */
public class OnvifTest extends AppTestBase {

    private String soap(String body) throws Exception {
        String response = post("/onvif/device_service",
                "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>" + body + "</s:Body></s:Envelope>");
        assertTrue(response.contains("Content-Type: application/soap+xml"));
        return body(response);
    }

    @Test
    public void capabilitiesAndServicesNameTheHostTheClientUsed() throws Exception {
        String host = "http://127.0.0.1:" + port + "/onvif/";
        assertTrue(soap("\n  <GetCapabilities/>\n").contains(host + "device_service"));
        assertTrue(soap("<GetServices/>").contains(host + "media_service"));
    }

    @Test
    public void profilesAndConfigurationsHaveTheCurrentSize() throws Exception {
        AppSettings.getInstance().setResolutionIndex(2);
        for (String action : new String[] { "GetProfiles", "GetProfile", "GetVideoSources", "GetVideoSourceConfiguration",
                "GetVideoSourceConfigurations", "GetVideoEncoderConfiguration", "GetVideoEncoderConfigurations",
                "GetVideoEncoderConfigurationOptions" }) {
            String answer = soap("<" + action + "/>");
            assertTrue(action, answer.contains("1280") && answer.contains("720") && answer.contains(action + "Response"));
        }
    }

    @Test
    public void streamUriOpensAsRtspOrHttp() throws Exception {
        String rtsp = soap("<GetStreamUri/>");
        assertTrue(rtsp, rtsp.contains("<tt:Uri>rtsp://127.0.0.1:" + port + "/h264</tt:Uri>"));
        String http = soap("<GetStreamUri><StreamSetup><Transport><Protocol>HTTP</Protocol></Transport></StreamSetup></GetStreamUri>");
        assertTrue(http, http.contains("<tt:Uri>http://127.0.0.1:" + port + "/rtsp</tt:Uri>"));
        try (java.net.Socket socket = connect("OPTIONS rtsp://127.0.0.1:" + port + "/h264 RTSP/1.0\r\nCSeq: 1\r\n\r\n")) {
            assertTrue(readHead(socket.getInputStream()).startsWith("RTSP/1.0 200 OK"));
        }
    }

    @Test
    public void snapshotUriServesTheSnapshot() throws Exception {
        String answer = soap("<GetSnapshotUri/>");
        String uri = answer.replaceAll("(?s).*<tt:Uri>(.*?)</tt:Uri>.*", "$1");
        assertTrue(uri, uri.equals("http://127.0.0.1:" + port + "/live.jpg"));
        assertTrue(get("/live.jpg").contains("image/jpeg"));
    }

    @Test
    public void networkInterfacesAndCreatedProfile() throws Exception {
        String interfaces = soap("<GetNetworkInterfaces/>");
        assertTrue(interfaces, interfaces.contains("<tt:Name>" + AppSettings.getInstance().getNetworkInterface() + "</tt:Name>"));
        assertTrue(interfaces.contains("127.0.0.1"));
        String created = soap("<CreateProfile><Name>mine</Name><Token>t1</Token></CreateProfile>");
        assertTrue(created, created.contains("token=\"t1\"") && created.contains("<tt:Name>mine</tt:Name>"));
    }

    @Test
    public void otherActionsAndNonXmlAreNotSupported() throws Exception {
        assertTrue(soap("<Reboot/>").contains("ter:ActionNotSupported"));
        assertTrue(soap("<hashCode/>").contains("ter:ActionNotSupported"));
        assertTrue(body(post("/onvif/device_service", "no xml here")).contains("ter:ActionNotSupported"));
        assertTrue(get("/api/ping").contains("pong"));
    }
}
