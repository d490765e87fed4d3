package com.jalrolio.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the gateway stand-in, stubs/GatewayServer.java, with stubs/rates.txt, until stop() or
 * the end of this JVM, and points this JVM's HTTP and HTTPS proxies at it and its trust store at
 * the stand-in's certificate.
 */
public class Gateway {
	private static final String KEYSTORE = "target/gateway.p12";
	private final Process process;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

	/**
	 * @param datasets the known datasets, as DATASET:UNIFIER
	 */
	public Gateway(String... datasets) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "stubs/GatewayServer.java", "0", "stubs/rates.txt", KEYSTORE));
		command.addAll(Arrays.asList(datasets));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String first = out.readLine();
		if ((first == null) || !first.startsWith("listening on ")) {
			throw new IOException("gateway stand-in did not start: " + first);
		}
		for (String scheme : new String[] {"http", "https"}) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", first.substring("listening on ".length()));
		}
		System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
		System.setProperty("javax.net.ssl.trustStorePassword", "gateway");
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null; ) {
					lines.add(line);
				}
			} catch (IOException e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * The next line that the gateway printed, or null when none comes within the seconds.
	 */
	public String nextLine(int seconds) throws InterruptedException {
		return lines.poll(seconds, TimeUnit.SECONDS);
	}

	/**
	 * The next accepted event's parameters, with its scheme and host under "origin"; null when none comes
	 * within 20 seconds.
	 */
	public Map<String, String> next() throws InterruptedException {
		String line = nextLine(20);
		if (line == null) {
			return null;
		}
		Map<String, String> event = new LinkedHashMap<String, String>();
		String[] fields = line.split("\t");
		event.put("origin", fields[0]);
		for (int i = 1; i < fields.length; i++) {
			String[] nv = fields[i].split("=", 2);
			event.put(nv[0], nv[1]);
		}
		return event;
	}

	/**
	 * Waits until the SDK thread has done with what it was sent and waits for its next event.
	 * startSession works on the thread's database too, so a test calls it only then.
	 */
	public static void awaitIdle() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			while ((thread instanceof JalrolioThread)
					&& (!((JalrolioThread) thread).queue.isEmpty() || (thread.getState() != Thread.State.TIMED_WAITING))) {
				Thread.sleep(5);
			}
		}
	}

	public void stop() {
		process.destroy();
	}
}
