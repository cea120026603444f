/*
 * Stand-in for the vendor's SOAP redemption service, which can't be had here. The app reaches it
 * through the JVM's http.proxyHost and http.proxyPort, so it answers whatever host was asked and
 * the URLs in the app stay as they are. It prints each call with its fields.
 *
 * A serial is the buyer's proof of purchase and this stand-in holds none: GetTitleBySerialNumber
 * answers with a SOAP Fault and RedeemTitle with SerialNumberNotFound. GetTitleId gives the title
 * id that the titles file lists for the file name, 0 where it isn't listed. LogException and
 * RecordRedemption append their fields to the log file.
 *
 * Start: java stubs/redemption-service/RedemptionService.java [port] [titles file] [log file]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RedemptionService {
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		Path titles = Paths.get(args.length > 1 ? args[1] : "stubs/redemption-service/titles.txt");
		Path log = Paths.get(args.length > 2 ? args[2] : "target/redemption-service.log");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				answer(exchange, titles, log);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, fault("soap:Client", e.toString()));
			}
		});
		server.start();
		System.out.println("Redemption service stand-in listening on 127.0.0.1:" + port + ", log " + log.toAbsolutePath());
	}

	private static void answer(HttpExchange exchange, Path titles, Path log) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
		Element call = firstElement(root.getElementsByTagNameNS(SOAP_NS, "Body").item(0));
		String method = call.getLocalName();
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				fields.put(n.getLocalName(), n.getTextContent());
			}
		}
		String line = method + " " + fields.toString().replace("\n", "\\n");
		System.out.println(exchange.getRequestHeaders().getFirst("Host") + " " + line);

		switch (method) {
		case "GetTitleBySerialNumber":
			send(exchange, 500, fault("soap:Client", "Serial number not found"));
			break;
		case "RedeemTitle":
			send(exchange, 200, result(call, "SerialNumberNotFound"));
			break;
		case "GetTitleId": {
			Properties listed = new Properties();
			listed.load(Files.newBufferedReader(titles, StandardCharsets.UTF_8));
			send(exchange, 200, result(call, listed.getProperty(String.valueOf(fields.get("fileName")), "0")));
			break;
		}
		case "LogException":
		case "RecordRedemption":
			if (log.getParent() != null) {
				Files.createDirectories(log.getParent());
			}
			Files.write(log, (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			send(exchange, 200, result(call, "Logged"));
			break;
		default:
			send(exchange, 500, fault("soap:Client", "Unknown method " + method));
		}
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		throw new IllegalArgumentException("No call in the SOAP body");
	}

	private static String result(Element call, String value) {
		String method = call.getLocalName();
		return "<" + method + "Response xmlns=\"" + call.getNamespaceURI() + "\"><" + method + "Result>"
				+ value.replace("&", "&amp;").replace("<", "&lt;") + "</" + method + "Result></" + method + "Response>";
	}

	private static String fault(String code, String message) {
		return "<soap:Fault><faultcode>" + code + "</faultcode><faultstring>"
				+ message.replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></soap:Fault>";
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS
				+ "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
