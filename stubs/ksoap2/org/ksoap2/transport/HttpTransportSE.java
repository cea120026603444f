/*
 * Writes the request as a SOAP 1.1 envelope whatever envelope.version holds, where ksoap2 takes
 * the envelope namespace from the version; the answer's Body is parsed with the DOM and stored in
 * envelope.bodyIn.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the ksoap2 client library: posts a SOAP 1.1 envelope over HttpURLConnection and
 * reads the answer's body back into the envelope.
 */
public class HttpTransportSE {
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		byte[] request = requestXml((SoapObject) envelope.bodyOut).getBytes("UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		c.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		OutputStream out = c.getOutputStream();
		out.write(request);
		out.close();
		InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		if (in == null) {
			throw new IOException("HTTP " + c.getResponseCode());
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
			Element body = firstElement(root.getElementsByTagNameNS(SOAP_NS, "Body").item(0));
			if (body == null) {
				throw new IOException("No SOAP body in the answer");
			}
			envelope.bodyIn = toSoapObject(body);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			in.close();
			c.disconnect();
		}
	}

	private static String requestXml(SoapObject request) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(SOAP_NS)
				.append("\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soap:Body>");
		sb.append('<').append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace())).append("\">");
		for (int i = 0; i < request.getPropertyCount(); i++) {
			PropertyInfo p = request.getPropertyInfo(i);
			if (p.value == null) {
				sb.append('<').append(p.name).append(" xsi:nil=\"true\"/>");
			} else {
				sb.append('<').append(p.name).append('>').append(escape(p.value.toString()))
						.append("</").append(p.name).append('>');
			}
		}
		sb.append("</").append(request.getName()).append("></soap:Body></soap:Envelope>");
		return sb.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		return null;
	}

	/** An element with child elements becomes a SoapObject of them, any other its text. */
	private static Object toValue(Element e) {
		// A leaf element comes back here as a plain String, where ksoap2's
		// SoapSerializationEnvelope gives a SoapPrimitive.
		return firstElement(e) == null ? e.getTextContent() : toSoapObject(e);
	}

	private static SoapObject toSoapObject(Element e) {
		SoapObject so = new SoapObject(e.getNamespaceURI(), e.getLocalName());
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				PropertyInfo p = new PropertyInfo();
				p.setName(n.getLocalName());
				p.setValue(toValue((Element) n));
				so.addProperty(p);
			}
		}
		return so;
	}
}
