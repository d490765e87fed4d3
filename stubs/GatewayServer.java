/*
 * STAND-IN for the metrics gateway (GATEWAY, DEV_GATEWAY) and the exchange-rate service
 * (EXCHANGE_RATE_URL), which can't be had here. The SDK reaches it through the JVM's proxy
 * setting: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 *
 *   java stubs/GatewayServer.java PORT RATES_FILE DATASET:UNIFIER...
 *
 * PORT 0 takes a free port. It prints "listening on PORT", then a line for each event that the
 * gateway accepts: the host, then each decoded parameter as name=value, separated by tabs.
 * A gateway request (path /gw) gets 400 for an unknown g.d, 418 for a g.u that is not the
 * dataset's, else 200. A rate request (path /rates.php?currency=CODE) gets the US dollars of one
 * unit, as plain text, from RATES_FILE's "CODE RATE" lines, or 404 for an unknown currency.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GatewayServer {
	private final Map<String, String> unifiers = new HashMap<>();
	private final Map<String, String> rates = new HashMap<>();

	public static void main(String[] args) throws IOException {
		GatewayServer gateway = new GatewayServer();
		for (String line : Files.readAllLines(Paths.get(args[1]))) {
			String[] rate = line.trim().split("\\s+");
			if (rate.length == 2) {
				gateway.rates.put(rate[0], rate[1]);
			}
		}
		for (int i = 2; i < args.length; i++) {
			String[] dataset = args[i].split(":", 2);
			gateway.unifiers.put(dataset[0], dataset[1]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", gateway::handle);
		server.start();
		System.out.println("listening on " + server.getAddress().getPort());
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
				fields.add(exchange.getRequestHeaders().getFirst("Host"));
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
