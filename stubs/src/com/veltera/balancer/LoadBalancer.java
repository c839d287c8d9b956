/* Stand-in for the vendor's load balancer com.veltera.balancer.LoadBalancer (com.veltera.plugins.libraries). */
package com.veltera.balancer;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * "LoadBalancer [-force] PROPERTIES": listens at veltera.balancer.hostname (the loopback address
 * when missing) and veltera.balancer.port of the properties file and hands each connection to the
 * server of veltera.balancer.server.N ("host[:port][,users]", the balancer's port when none) that
 * serves the fewest clients and has room for one more, copying the bytes both ways. -force reuses
 * the address; veltera.balancer.logging and .logfile log each connection.
 */
public class LoadBalancer {
	private static PrintWriter log;

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		try (Reader r = new FileReader(args[args.length - 1])) {
			p.load(r);
		}
		int port = Integer.parseInt(p.getProperty("veltera.balancer.port", "").trim());
		List<String[]> servers = new ArrayList<>();
		for (int i = 1; p.getProperty("veltera.balancer.server." + i) != null; i++) {
			String[] s = p.getProperty("veltera.balancer.server." + i).split(",");
			String[] hp = s[0].split(":");
			servers.add(new String[] { hp[0], hp.length > 1 ? hp[1] : "" + port, s.length > 1 ? s[1] : "" + Integer.MAX_VALUE });
		}
		int[] clients = new int[servers.size()];
		if ("true".equals(p.getProperty("veltera.balancer.logging"))) {
			String f = p.getProperty("veltera.balancer.logfile", "");
			log = f.isEmpty() ? new PrintWriter(System.out, true) : new PrintWriter(new FileWriter(f, true), true);
		}
		String host = p.getProperty("veltera.balancer.hostname", "");
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(args[0].equals("-force"));
		ss.bind(new InetSocketAddress(host.isEmpty() ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host), port));
		System.out.println("Load balancer on " + ss.getLocalSocketAddress() + " for " + servers.size() + " servers");
		while (true) {
			Socket c = ss.accept();
			int best = -1;
			synchronized (clients) {
				for (int i = 0; i < clients.length; i++) {
					if (clients[i] < Integer.parseInt(servers.get(i)[2]) && (best < 0 || clients[i] < clients[best])) {
						best = i;
					}
				}
				if (best >= 0) {
					clients[best]++;
				}
			}
			if (best < 0) {
				log("No server free for " + c.getRemoteSocketAddress());
				c.close();
				continue;
			}
			final int server = best;
			try {
				Socket s = new Socket(servers.get(server)[0], Integer.parseInt(servers.get(server)[1]));
				log(c.getRemoteSocketAddress() + " -> " + s.getRemoteSocketAddress());
				Runnable done = () -> {
					synchronized (clients) {
						clients[server]--;
					}
				};
				new Thread(() -> copy(c, s, null)).start();
				new Thread(() -> copy(s, c, done)).start();
			} catch (IOException e) {
				log(e.toString());
				c.close();
				synchronized (clients) {
					clients[server]--;
				}
			}
		}
	}

	private static void copy(Socket from, Socket to, Runnable done) {
		try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
			in.transferTo(out);
		} catch (IOException e) {
		}
		try {
			from.close();
			to.close();
		} catch (IOException e) {
		}
		if (done != null) {
			done.run();
		}
	}

	private static void log(String msg) {
		if (log != null) {
			log.println(msg);
		}
	}
}
