/*
 * Builds SOAP replies to device-management requests from XML templates. The constructor must load
 * templates first, then parse the request, then dispatch. Parsing finds the first element inside
 * the SOAP Body and builds a "host:port" string. Dispatch looks up a public method named after
 * that element's local name and declared on this class; it fills its template with String.format.
 * Other names are answered with the raw template of the same name, or with the ActionNotSupported
 * template.
 */
package com.valmetro.common.protocol.http;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import unnamed.AppSettings;
import unnamed.RtspRequest;
import unnamed.RtspResponse;

public class OnvifResponse extends RtspResponse {

	/**
	 * Parsed request, kept so GetStreamUri can search the whole message.
	 */
	private Document document;
	/**
	 * First element child of the SOAP Body; null when parsing fails or the Body has no element.
	 */
	private Node body;
	/**
	 * Request host with the server's own port, for example "host:554" from the header becomes
	 * "host:" plus getServerPort().
	 */
	private String host;
	/**
	 * Shared by all instances and filled on the first construction only; keys are asset file names
	 * without their extension.
	 */
	private static HashMap<String, String> templates = null;

	public OnvifResponse(BufferedWriter writer, RtspRequest request, String action) {
		super(writer);
		this.property("Content-Type", "application/soap+xml");
		loadTemplates();
		parseRequest(request);
		dispatch();
	}

	// Answers with the method named after the SOAP body element, or else with the matching template.
	private void dispatch() {
		// With no body element the action is empty, which matches no method and goes to the
		// template lookup.
		String action = body == null ? "" : body.getLocalName();
		String res = "";
		try {
			Method method = this.getClass().getMethod(action);
			// Rejects public methods inherited from RtspResponse or Object, such as "toString", so
			// they fall through to the templates instead of being invoked.
			if (method.getDeclaringClass() != OnvifResponse.class) {
				throw new NoSuchMethodException(action);
			}
			res = (String) method.invoke(this);
		} catch (SecurityException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
			// Leaves res empty, so an empty body is sent.
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			res = templates.get(action);
			if (res == null) {
				res = templates.get("ActionNotSupported");
			}
		}
		content(res);
	}

	private void parseRequest(RtspRequest request) {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Strips a trailing ":digits" port so the server port can be appended below.
		host = request.getHeader("Host").replaceFirst(":\\d+$", "");
		if (host.equals("")) {
			host = AppSettings.getInstance().getDeviceAddress().getHostAddress();
		}
		host += ":" + String.valueOf(AppSettings.getInstance().getServerPort());
		body = null;
		try {
			// Namespace awareness is needed for getLocalName and getElementsByTagNameNS; without
			// it local names come back null.
			dbFactory.setNamespaceAware(true);
			dbFactory.setExpandEntityReferences(false);
			try {
				// Refuses DOCTYPE declarations where the parser supports this feature; otherwise
				// parsing goes on without it.
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// not supported by every parser
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			document = dBuilder.parse(new InputSource(new StringReader(request.getBodyString())));
			document.getDocumentElement().normalize();
			// The Body's first child is often whitespace text, so the loop below skips ahead to
			// the first element.
			body = document.getElementsByTagNameNS("*", "Body").item(0).getFirstChild();
			while (body != null && body.getNodeType() != Node.ELEMENT_NODE) body = body.getNextSibling();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			e.printStackTrace();
		}
	}
	
	// Reads every asset under "onvif" once, keyed by file name without its extension.
	private void loadTemplates() {
		if (templates == null) {
			templates = new HashMap<String, String>();
			AssetManager assets =  AppSettings.getInstance().getContext().getApplicationContext().getAssets();
			String files[] = null;
			InputStream input;
			try {
				files = assets.list("onvif");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// Each template is read line by line and re-joined with "\n", so it ends with a
			// newline.
			for (String f : files) {
				try {
					input = assets.open("onvif/" + f);
					BufferedReader in = new BufferedReader(new InputStreamReader(input, "UTF-8"));
					String line;
					StringBuffer text = new StringBuffer();
					while ((line = in.readLine()) != null) {
						text.append(line).append("\n");
					}
					in.close();
					// Drops the last four characters, so "GetServices.xml" is stored as
					// "GetServices".
					templates.put(f.substring(0, f.length() - 4), text.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}
	}

	public String CreateProfile() {
		String id = "";
		String name = "";
		// Reads the Name and Token children of the request element; a missing one stays empty. The
		// template receives name first, then token.
		for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
			if ("Name".equals(n.getLocalName())) {
				name = n.getTextContent();
			} else if ("Token".equals(n.getLocalName())) {
				id = n.getTextContent();
			}
		}
		return String.format(templates.get("CreateProfile"), name, id);
	}

	public String GetCapabilities() {
		return String.format(templates.get("GetCapabilities"), host);
	}

	public String GetNetworkInterfaces() {
		return String.format(templates.get("GetNetworkInterfaces"), host, AppSettings.getInstance().getNetworkInterface());
	}

	public String GetProfile() {
		// Width comes before height, the order the template's placeholders take.
		return String.format(templates.get("GetProfile"), AppSettings.getInstance().getWidth(), AppSettings.getInstance().getHeight());
	}

	public String GetProfiles() {
		return String.format(templates.get("GetProfiles"), AppSettings.getInstance().getWidth(), AppSettings.getInstance().getHeight());
	}

	public String GetServices() {
		return String.format(templates.get("GetServices"), host);
	}

	public String GetSnapshotUri() {
		return String.format(templates.get("GetSnapshotUri"), host);
	}

	public String GetStreamUri() {
		String uri = "rtsp://" + host + "/h264";
		Node node = document.getElementsByTagNameNS("*", "Protocol").item(0);
		if (node != null) {
			String t = node.getFirstChild().getTextContent().toLowerCase();
			if (t.equals("http")) {
				uri = "http://" + host + "/rtsp";
			}
		}
		return String.format(templates.get("GetStreamUri"), uri);
	}

	public String GetVideoEncoderConfiguration() {
		return String.format(templates.get("GetVideoEncoderConfiguration"), AppSettings.getInstance().getWidth(), AppSettings.getInstance().getHeight());
	}

	public String GetVideoEncoderConfigurationOptions() {
		return String.format(templates.get("GetVideoEncoderConfigurationOptions"), AppSettings.getInstance().getWidth(), AppSettings.getInstance().getHeight());
	}

	public String GetVideoEncoderConfigurations() {
		return String.format(templates.get("GetVideoEncoderConfigurations"), AppSettings.getInstance().getWidth(), AppSettings.getInstance().getHeight());
	}

	public String GetVideoSourceConfiguration() {
		return String.format(templates.get("GetVideoSourceConfiguration"), AppSettings.getInstance().getWidth(), AppSettings.getInstance().getHeight());
	}

	public String GetVideoSourceConfigurations() {
		return String.format(templates.get("GetVideoSourceConfigurations"), AppSettings.getInstance().getWidth(), AppSettings.getInstance().getHeight());
	}

	public String GetVideoSources() {
		return String.format(templates.get("GetVideoSources"), AppSettings.getInstance().getWidth(), AppSettings.getInstance().getHeight());
	}
	
	/**
	 * Dispatch looks methods up with no parameters, so it never reaches this one.
	 */
	public String getResponse(String action) {
		return "";
	}

}
