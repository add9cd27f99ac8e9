/*
 * Serves a small JSON API over the RTSP response writer by turning the request path into the name
 * of a public no-argument method and invoking it by reflection. Each handler either fills the
 * shared result object or acts on the camera server or the global AppSettings singleton. The
 * dispatcher then writes that result as the body, whatever the status. Handlers read query
 * parameters captured at construction, except setConfig, which reads body parameters.
 */
package com.valmetro.common.protocol.http;

import android.hardware.Camera;

import java.io.BufferedWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.CameraServer;
import unnamed.RtspRequest;
import unnamed.RtspResponse;

public class APIResponse extends RtspResponse {

	private JSONObject result = new JSONObject();
	private Map<String, String> params = new HashMap<String, String>();
	private final CameraServer server;
	private final RtspRequest request;

	public APIResponse(BufferedWriter writer, RtspRequest request, String action, CameraServer server) {
		super(writer);
		this.server = server;
		this.request = request;
		// Replaces the empty map created at the field, so handlers see only the query parameters.
		this.params = request.getQueryParams();
		property("Content-Type", "application/json");
		// For example, "getConfig.php" becomes "getConfig", and a nested path "a/b" becomes "a_b".
		dispatch(action.replace('/', '_').replace(".php", ""));
	}

	/**
	 * Any exception, including NumberFormatException on null or non-numeric text, yields the
	 * default.
	 */
	private int parseIntOr(String value, int defVal) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return defVal;
		}
	}

	// Invokes the public method named after the requested path and writes the collected JSON.
	private void dispatch(String action) {
		String args = "";
		try {
			// getMethod only finds public methods with no parameters, so handlers return void and
			// pass their output through the result field.
			this.getClass().getMethod(action).invoke(this);
			args = result.toString();
		} catch (NoSuchMethodException e) {
			// An unknown action gets 404 with an empty body; handler exceptions such as
			// JSONException arrive wrapped in InvocationTargetException and give 500.
			this.code(404);
		} catch (SecurityException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
			this.code(500);
		} catch (Exception e) {
		}
		content(args);
	}

	public void autoFocus() {
		server.getCameraPreview().focus();
	}

	public void disableFilter() {
		server.getCameraController().disableFilter(this.params.get("name"));
	}

	public void enableFilter() {
		server.getCameraController().enableFilter(this.params.get("name"));
	}

	public void getConfig() {
		// Replaces the result object outright, so nothing written to it earlier survives.
		this.result = AppSettings.getInstance().toJson();
	}

	public void getResolution() throws JSONException {
		result.put("height", AppSettings.getInstance().getHeight());
		result.put("width", AppSettings.getInstance().getWidth());
	}

	public void ping() throws JSONException {
		result.put("pong", true);
	}

	public void resolutionList() throws JSONException {
		JSONArray list = new JSONArray();
		for (Camera.Size s : AppSettings.getInstance().getSupportedSizes()) {
			JSONObject item = new JSONObject();
			item.put("height", s.height);
			item.put("width", s.width);
			list.put(item);
		}
		result.put("resolutions", list);
	}

	public void setConfig() {
		AppSettings config = AppSettings.getInstance();
		Map<String, String> params = request.getBodyParams();
		// Each value falls back to the current setting when missing or unparsable and is clamped:
		// fps "60" becomes 30, bitrate to 51200..4194304, proxy bitrate to 51200..2097152, index
		// to 0..size-1.
		int fps = Math.max(1, Math.min(30,parseIntOr(params.get("fps"), config.getFps())));
		int res = Math.max(0, Math.min(config.getSupportedSizes().size() - 1, parseIntOr(params.get("resolutionIndex"), config.getResolutionIndex())));
		int bitrate = Math.max(50 * 1024, Math.min(4096 * 1024, parseIntOr(params.get("bitrate"), config.getBitrate())));
		int proxybitrate = Math.max(50 * 1024, Math.min(2048 * 1024, parseIntOr(params.get("proxyBitrate"), config.getProxyBitrate())));
		// A setter is called only when the clamped value differs from the current one.
		if (fps != config.getFps()) {
			config.setFps(fps);
		}
		if (res != config.getResolutionIndex()) {
			config.setResolutionIndex(res);
		}
		if (bitrate != config.getBitrate()) {
			config.setBitrate(bitrate);
		}
		if (proxybitrate != config.getProxyBitrate()) {
			config.setProxyBitrate(proxybitrate);
		}
	}

	public void setResolution() {
		// A missing or non-numeric width or height throws here and ends as a 500 from dispatch.
		AppSettings.getInstance().setResolution(Integer.parseInt(this.params.get("width")), Integer.parseInt(this.params.get("height")));
	}

	public void toggleFlash() {
		server.getCameraPreview().toggleFlash();
	}

}
