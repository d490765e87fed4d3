/*
 * STAND-IN for the metrics gateway (GATEWAY, DEV_GATEWAY) and the exchange-rate service
 * (EXCHANGE_RATE_URL), which can't be had here. The SDK reaches it through the JVM's proxy
 * settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, and for HTTPS the same host and
 * port as https.proxyHost and https.proxyPort, with -Djavax.net.ssl.trustStore=KEYSTORE
 * -Djavax.net.ssl.trustStorePassword=gateway.
 *
 *   java stubs/GatewayServer.java PORT RATES_FILE KEYSTORE DATASET:UNIFIER...
 *
 * It writes KEYSTORE anew with keytool: a self-signed certificate for gw.metrics-gateway.example
 * and its key, password "gateway". PORT 0 takes a free port. It prints "listening on PORT", then
 * a line for each event that the gateway accepts: the scheme and host (https://HOST), then each
 * decoded parameter as name=value, separated by tabs.
 * A gateway request (path /gw) gets 400 for an unknown g.d, 418 for a g.u that is not the
 * dataset's, else 200. A rate request (path /rates.php?currency=CODE) gets the US dollars of one
 * unit, as plain text, from RATES_FILE's "CODE RATE" lines, or 404 for an unknown currency.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GatewayServer {
	private final Map<String, String> unifiers = new HashMap<>();
	private final Map<String, String> rates = new HashMap<>();

	private static final char[] PASSWORD = "gateway".toCharArray();

	public static void main(String[] args) throws Exception {
		GatewayServer gateway = new GatewayServer();
		for (String line : Files.readAllLines(Paths.get(args[1]))) {
			String[] rate = line.trim().split("\\s+");
			if (rate.length == 2) {
				gateway.rates.put(rate[0], rate[1]);
			}
		}
		for (int i = 3; i < args.length; i++) {
			String[] dataset = args[i].split(":", 2);
			gateway.unifiers.put(dataset[0], dataset[1]);
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls(new File(args[2]))));
		for (HttpServer server : new HttpServer[] {http, https}) {
			server.createContext("/", gateway::handle);
			server.start();
		}
		ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("listening on " + proxy.getLocalPort());
		while (true) {
			Socket client = proxy.accept();
			new Thread(() -> relay(client, http.getAddress().getPort(), https.getAddress().getPort())).start();
		}
	}

	/**
	 * Writes the keystore with keytool and gives the TLS context that serves its certificate.
	 */
	private static SSLContext tls(File keystore) throws Exception {
		keystore.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "gateway", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=gw.metrics-gateway.example",
				"-ext", "SAN=dns:gw.metrics-gateway.example", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", new String(PASSWORD))
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool could not write " + keystore);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(keystore, PASSWORD), PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		return tls;
	}

	/**
	 * Plays the proxy: a CONNECT request gets a tunnel to the HTTPS server, any other request
	 * goes to the HTTP server as it came.
	 */
	private static void relay(Socket client, int httpPort, int httpsPort) {
		try (client) {
			InputStream in = client.getInputStream();
			byte[] first = readLine(in);
			boolean connect = new String(first, StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
			if (connect) {
				while (readLine(in).length > 2) {
					// the CONNECT request's headers
				}
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			}
			try (Socket server = new Socket("127.0.0.1", connect ? httpsPort : httpPort)) {
				if (!connect) {
					server.getOutputStream().write(first);
				}
				Thread back = new Thread(() -> {
					try {
						server.getInputStream().transferTo(client.getOutputStream());
						client.shutdownOutput();
					} catch (IOException e) {
					}
				});
				back.start();
				in.transferTo(server.getOutputStream());
				server.shutdownOutput();
				back.join();
			}
		} catch (IOException | InterruptedException e) {
		}
	}

	/**
	 * Reads up to and with the next line feed, byte by byte, so that nothing after it is taken.
	 */
	private static byte[] readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1; ) {
			line.write(b);
			if (b == '\n') {
				break;
			}
		}
		return line.toByteArray();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> parameters = decode(exchange.getRequestURI().getRawQuery());
		if (path.equals("/gw")) {
			String unifier = unifiers.get(parameters.get("g.d"));
			if (unifier == null) {
				answer(exchange, 400, "unknown dataset");
			} else if (!unifier.equals(parameters.get("g.u"))) {
				answer(exchange, 418, "unifier does not match");
			} else {
				List<String> fields = new ArrayList<>();
				fields.add((exchange instanceof HttpsExchange ? "https://" : "http://") + exchange.getRequestHeaders().getFirst("Host"));
				parameters.forEach((name, value) -> fields.add(name + "=" + value));
				System.out.println(String.join("\t", fields));
				answer(exchange, 200, "ok");
			}
		} else if (path.equals("/rates.php") && rates.containsKey(parameters.get("currency"))) {
			answer(exchange, 200, rates.get(parameters.get("currency")));
		} else {
			answer(exchange, 404, "not found");
		}
	}

	private static Map<String, String> decode(String query) {
		Map<String, String> parameters = new LinkedHashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] nv = pair.split("=", 2);
				parameters.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8),
						nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return parameters;
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
