/*
 * Stand-ins for the P2P servers that the viewer app asks, not the real service: small working
 * replacements, all on one host (--host, default 127.0.0.1), answering from what they are asked.
 *  - The main P2P server, UDP 30002: SERVERWHO (0x60: device ID) gets SERVERANS (0x61: the ID, then the
 *    names of the camera's P2P server and relay server, 40 bytes each), both empty for an ID that no
 *    camera has registered.
 *  - The camera's P2P server, UDP 30000 and 30003. Cameras register on 30003 (REG 0x01: ID, password,
 *    seconds since they logged in). On 30000 DEVINFO (0xC0: ID, password) gets DEVINFO_R (0xC1) with
 *    that login time, or -8 for an unknown ID or a wrong password. On 30003 a hole punch request
 *    (HPREQ 0x02: ID, password) gets HPSUC (0x06: the ID, the camera's address and port), or HPFAI.
 *  - The relay server, UDP 30004: RLREQ (0x64: ID, password) of a registered camera opens a UDP socket
 *    of its own on --host and gets RLSTR (0x66: the ID, that socket's address and port). What the app
 *    sends to that socket goes on to the camera's registered address, and what the camera sends back
 *    to it goes on to the app, until 10 s pass with nothing to relay or close() closes it.
 *
 * Run on its own: java stubs/P2PServers.java [--host 127.0.0.1]
 */
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class P2PServers implements Closeable {
	/** A registered camera: its password, its login time and the address it registered from. */
	public record Cam(String pwd, int loginTime, InetSocketAddress addr) {
	}

	/** The registered cameras by device ID. */
	public final Map<String, Cam> cams = new ConcurrentHashMap<>();
	final List<DatagramSocket> sockets = new CopyOnWriteArrayList<>();
	final List<Thread> threads = new CopyOnWriteArrayList<>();
	final String host;

	public static void main(String[] args) throws Exception {
		new P2PServers(args);
		System.out.println("P2P servers on UDP 30000, 30002, 30003, 30004");
		Thread.currentThread().join();
	}

	public P2PServers(String... args) throws IOException {
		host = args.length > 1 && args[0].equals("--host") ? args[1] : "127.0.0.1";
		for (int port : new int[] { 30000, 30002, 30003, 30004 }) {
			DatagramSocket s = new DatagramSocket(new InetSocketAddress(host, port));
			start(s, () -> serve(s, port));
		}
	}

	void start(DatagramSocket s, Runnable serve) {
		sockets.add(s);
		Thread t = new Thread(serve);
		t.setDaemon(true);
		t.start();
		threads.add(t);
	}

	/** Closes the sockets and waits until their threads have let them go. */
	public void close() throws IOException {
		sockets.forEach(DatagramSocket::close);
		try {
			for (Thread t : threads)
				t.join(1000);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	void serve(DatagramSocket s, int port) {
		byte[] buf = new byte[1024];
		try {
			while (true) {
				Arrays.fill(buf, (byte) 0);
				DatagramPacket d = new DatagramPacket(buf, buf.length);
				s.receive(d);
				byte[] answer = answer(port, buf[1], Arrays.copyOfRange(buf, 12, 56), (InetSocketAddress) d.getSocketAddress());
				if (answer != null)
					s.send(new DatagramPacket(answer, answer.length, d.getSocketAddress()));
			}
		} catch (IOException closed) {
		}
	}

	byte[] answer(int port, byte type, byte[] body, InetSocketAddress from) throws IOException {
		String id = text(body, 0), pwd = text(body, 20);
		Cam cam = cams.get(id);
		boolean known = cam != null && cam.pwd.equals(pwd);
		if (port == 30003 && type == 0x01)
			cams.put(id, new Cam(pwd, ByteBuffer.wrap(body).getInt(40), from));
		else if (port == 30002 && type == 0x60)
			return packet(0x61, ByteBuffer.allocate(100).put(pad(id, 20)).put(pad(cam == null ? "" : host, 40))
					.put(pad(cam == null ? "" : host, 40)).array());
		else if (port == 30000 && type == (byte) 0xC0)
			return packet(0xC1, ByteBuffer.allocate(10).putInt(4, known ? cam.loginTime : -8).array());
		else if (port == 30003 && type == 0x02)
			return known ? packet(0x06, address(id, cam.addr)) : packet(0x05, pad(id, 20));
		else if (port == 30004 && type == 0x64 && known)
			return packet(0x66, address(id, relay(from, cam.addr)));
		return null;
	}

	/** Opens a relay socket between the app and the camera and returns its address. */
	InetSocketAddress relay(InetSocketAddress app, InetSocketAddress camera) throws IOException {
		DatagramSocket r = new DatagramSocket(new InetSocketAddress(host, 0));
		r.setSoTimeout(10000);
		start(r, () -> {
			byte[] buf = new byte[1024];
			try (r) {
				while (true) {
					DatagramPacket d = new DatagramPacket(buf, buf.length);
					r.receive(d);
					d.setSocketAddress(d.getSocketAddress().equals(camera) ? app : camera);
					r.send(d);
				}
			} catch (IOException closedOrIdle) {
			}
		});
		return (InetSocketAddress) r.getLocalSocketAddress();
	}

	/** The ID, then the address with its last byte first, then the port low byte first. */
	static byte[] address(String id, InetSocketAddress a) {
		byte[] ip = a.getAddress().getAddress();
		return ByteBuffer.allocate(26).put(pad(id, 20)).put(ip[3]).put(ip[2]).put(ip[1]).put(ip[0])
				.put((byte) a.getPort()).put((byte) (a.getPort() >> 8)).array();
	}

	static String text(byte[] b, int off) {
		int end = off;
		while (end < off + 20 && b[end] != 0)
			end++;
		return new String(b, off, end - off);
	}

	static byte[] pad(String s, int length) {
		return Arrays.copyOf(s.getBytes(), length);
	}

	static byte[] packet(int type, byte[] body) {
		return ByteBuffer.allocate(12 + body.length).put((byte) 0xA0).put((byte) type).putShort((short) body.length)
				.putInt(0).putInt(0).put(body).array();
	}
}
