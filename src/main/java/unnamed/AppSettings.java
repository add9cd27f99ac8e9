/*
 * Wraps the default SharedPreferences of the running activity with typed getters and setters for
 * the streaming settings. It also reports the camera's preview sizes and the device's network
 * address. Each setter writes with commit and then calls fire, which moves to the main thread and
 * calls the listeners of that key before the listeners of every key. The listener lists are
 * copy-on-write, so a listener may add or remove listeners while it is being called. getInstance
 * keeps one instance per activity object, and a new one starts with empty listener lists and no
 * camera.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valmetro.ocular.FullscreenActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's settings, kept in its default SharedPreferences. Setters fire the listeners of their
 * key. The bit rate is kept in kb/s, as the settings screen shows it.
 */
public class AppSettings {
    public enum SettingKey {
        name, ip, resolution, bitrate, fps, jpegQuality, proxyBitrate, port
    }

    public interface SettingListener {
        void onSettingChanged(SettingKey key, AppSettings settings);
    }

    private static AppSettings instance;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Holds one list per key, all created in the constructor, so listeners.get(key) is never null.
     */
    private final EnumMap<SettingKey, List<SettingListener>> listeners = new EnumMap<>(SettingKey.class);
    /**
     * These listeners are called for every key, after that key's own listeners.
     */
    private final List<SettingListener> allListeners = new CopyOnWriteArrayList<>();
    /**
     * Set by CameraController. Until then getSupportedSizes is empty, so setResolutionIndex and
     * setResolution do nothing.
     */
    private Camera camera;
    private NetworkInterface networkInterface;
    /**
     * Chosen by refreshNetwork. null means no network, which getConnectionState reports as 0 and
     * getLinkId as an empty string.
     */
    private InetAddress address;

    AppSettings(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (SettingKey key : SettingKey.values()) {
            listeners.put(key, new CopyOnWriteArrayList<SettingListener>());
        }
        // On first run only, it makes a random six-digit link id, zero-padded (42 becomes
        // "000042"), together with a password. Both are then kept across launches.
        if (!prefs.contains("linkId")) {
            prefs.edit().putString("linkId", String.format("%06d", new Random().nextInt(1000000))).apply();
            resetPassword();
        }
        // Finds the address at once, so getConnectionState and getLinkId are correct from the
        // start.
        refreshNetwork();
    }

    /**
     * The settings of the running activity.
     */
    public static synchronized AppSettings getInstance() {
        // The comparison is by reference: whenever FullscreenActivity.instance is a different
        // object from the stored context, a new AppSettings is built for it.
        if (instance == null || instance.context != FullscreenActivity.instance) {
            instance = new AppSettings(FullscreenActivity.instance);
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public Activity getActivity() {
        // The cast holds when the instance came from getInstance, whose context is the activity.
        return (Activity) context;
    }

    void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void addListener(SettingListener listener) {
        allListeners.add(listener);
    }

    public void addListener(SettingKey key, SettingListener listener) {
        listeners.get(key).add(listener);
    }

    public void removeKeyListener(SettingKey key, SettingListener listener) {
        listeners.get(key).remove(listener);
    }

    /**
     * Listeners run on the main thread, as they may touch views.
     */
    private void fire(final SettingKey key) {
        // Off the main thread, the same call is posted to the main looper and this call returns at
        // once. Listeners then run later, in the order the changes were posted.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> fire(key));
            return;
        }
        for (SettingListener l : listeners.get(key)) {
            l.onSettingChanged(key, this);
        }
        for (SettingListener l : allListeners) {
            l.onSettingChanged(key, this);
        }
    }

    private void putInt(SettingKey key, String name, int value) {
        // commit returns after the value is stored, so the listeners called next read the new
        // value.
        prefs.edit().putInt(name, value).commit();
        fire(key);
    }

    public List<Camera.Size> getSupportedSizes() {
        // Asks the camera on every call. With no camera the result is an empty list, never null.
        return camera == null ? Collections.<Camera.Size>emptyList() : camera.getParameters().getSupportedPreviewSizes();
    }

    public int getResolutionIndex() {
        return prefs.getInt("resolutionIndex", 0);
    }

    /**
     * Selects the index-th supported preview size; an index outside the list is ignored.
     */
    public void setResolutionIndex(int index) {
        List<Camera.Size> sizes = getSupportedSizes();
        // Width and height are stored alongside the index, so getWidth and getHeight need no
        // camera afterwards.
        if (index >= 0 && index < sizes.size()) {
            prefs.edit().putInt("resolutionIndex", index).putInt("width", sizes.get(index).width)
                    .putInt("height", sizes.get(index).height).commit();
            fire(SettingKey.resolution);
        }
    }

    public void setResolution(int width, int height) {
        List<Camera.Size> sizes = getSupportedSizes();
        // A size the camera doesn't list changes nothing and fires nothing.
        for (int i = 0; i < sizes.size(); i++) {
            if (sizes.get(i).width == width && sizes.get(i).height == height) {
                setResolutionIndex(i);
            }
        }
    }

    public int getWidth() {
        // Reads 640x480 until a resolution has been chosen.
        return prefs.getInt("width", 640);
    }

    public int getHeight() {
        return prefs.getInt("height", 480);
    }

    public int getFps() {
        return prefs.getInt("fps", 30);
    }

    public void setFps(int fps) {
        putInt(SettingKey.fps, "fps", fps);
    }

    public int getJpegQuality() {
        return prefs.getInt("jpegQuality", 50);
    }

    public void setJpegQuality(int quality) {
        putInt(SettingKey.jpegQuality, "jpegQuality", quality);
    }

    /**
     * In bits per second.
     */
    public int getBitrate() {
        // The stored string is in kb/s. The default "1024" gives 1024 * 1024 = 1048576 b/s, and a
        // non-numeric string throws NumberFormatException.
        return Integer.parseInt(prefs.getString("bitrate", "1024")) * 1024;
    }

    public void setBitrate(int bitrate) {
        // Converts to kb/s by integer division: 1500000 b/s is stored as "1464" and read back as
        // 1464 * 1024 = 1499136.
        prefs.edit().putString("bitrate", String.valueOf(bitrate / 1024)).commit();
        fire(SettingKey.bitrate);
    }

    public int getProxyBitrate() {
        // Unlike bitrate, this is stored as an int already in b/s; the default is 524288.
        return prefs.getInt("proxyBitrate", 512 * 1024);
    }

    public void setProxyBitrate(int bitrate) {
        putInt(SettingKey.proxyBitrate, "proxyBitrate", bitrate);
    }

    public int getServerPort() {
        return prefs.getInt("port", 8080);
    }

    public void setServerPort(int port) {
        putInt(SettingKey.port, "port", port);
    }

    public int getSampleRate() {
        // The audio format values here are fixed: no preference or listener covers them.
        return 44100;
    }

    /**
     * The AAC profile (object type): 2 is LC.
     */
    public int getAacProfile() {
        return 2;
    }

    public int getAacBitrate() {
        return 64000;
    }

    public String getLinkId() {
        // Hidden as an empty string while there is no network address.
        return getConnectionState() == 0 ? "" : prefs.getString("linkId", "");
    }

    public String getLinkPassword() {
        return prefs.getString("linkPassword", "");
    }

    public void resetPassword() {
        // Makes a new random four-digit code, zero-padded (7 gives "0007"). No listener is fired.
        prefs.edit().putString("linkPassword", String.format("%04d", new Random().nextInt(10000))).commit();
    }

    /**
     * 0 until the device has a network address, 1 after.
     */
    public int getConnectionState() {
        return address == null ? 0 : 1;
    }

    /**
     * Finds the device's network address: the first IPv4 address of an interface that is up and
     * not the loopback. Fires ip.
     */
    public void refreshNetwork() {
        // Cleared first, so a failed or empty scan leaves state 0 and the loopback fallbacks.
        networkInterface = null;
        address = null;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                    // The address == null test keeps the first match; later addresses are still
                    // visited but skipped.
                    if (address == null && nif.isUp() && !a.isLoopbackAddress() && a instanceof Inet4Address) {
                        networkInterface = nif;
                        address = a;
                    }
                }
            }
        } catch (Exception e) {
            // Any error ends the scan, and ip is still fired with whatever was found before it.
            e.printStackTrace();
        }
        fire(SettingKey.ip);
    }

    public InetAddress getLocalAddress() {
        // Falls back to the loopback address when no network address was found, so callers never
        // get null.
        return address == null ? InetAddress.getLoopbackAddress() : address;
    }

    public InetAddress getPreferredAddress() {
        return getLocalAddress();
    }

    public InetAddress getDeviceAddress() {
        return getLocalAddress();
    }

    public String getNetworkInterface() {
        // Returns "lo" when no interface was chosen, matching the loopback fallback above.
        return networkInterface == null ? "lo" : networkInterface.getName();
    }

    /**
     * Gathers the current values for clients. bitrate is given in b/s, and linkId is empty without
     * a network.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("resolutionIndex", getResolutionIndex());
            json.put("width", getWidth());
            json.put("height", getHeight());
            json.put("fps", getFps());
            json.put("bitrate", getBitrate());
            json.put("proxyBitrate", getProxyBitrate());
            json.put("jpegQuality", getJpegQuality());
            json.put("port", getServerPort());
            json.put("linkId", getLinkId());
            json.put("ip", getLocalAddress().getHostAddress());
        } catch (JSONException e) {
            // A failed put is only printed, and the object is returned with the values added so
            // far.
            e.printStackTrace();
        }
        return json;
    }
}
