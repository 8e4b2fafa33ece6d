/*
 * A stand-in for the IP camera (a device), not its firmware: just enough of one for the viewer app to
 * be run and tested on this machine. Its own code, written from what the app sends and parses.
 *  - LAN search, UDP 10139: "uicam query" gets the 520-byte record that CommUdpSearch parses (its
 *    address and TCP port, the device ID and password in the update field, the viewing account and
 *    password in base64 in the first string field).
 *  - TCP stream: a request with the right Basic credentials gets one JPEG after another, each behind a
 *    header holding the viewer id and a blank line (--illegal leaves the viewer id out); a wrong one
 *    gets 401.
 *  - P2P face, one UDP port: it registers with its P2P server (--server, UDP 30003) every second,
 *    giving its ID, password and login time (300 s with --offline); it answers the hole punch packet
 *    with "200 OK" and its ID (not with --no-holepunch, so that the relay path runs); an image request
 *    with the right credentials gets one JPEG frame in packets of up to 900 bytes (start, middle, end;
 *    the sequence number counts bytes from the request's ack, the ack carries the frame size), a wrong
 *    one gets 401 "authorization required"; a packet asked again is sent again.
 * Frames are drawn and encoded by the JDK's ImageIO, --width wide (160, 320 or 640), a bar moving.
 *
 * Run on its own: java stubs/IPCamera.java --id CAM001 --pwd 1234 [--acc admin --acc-pwd 1111]
 *   [--width 320] [--offline] [--no-holepunch] [--illegal] [--host 127.0.0.1] [--server 127.0.0.1]
 */
package stubs;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class IPCamera implements Closeable {
	final Map<String, String> opt = new HashMap<>();
	final String id, pwd, auth;
	final int width;
	final InetAddress host;
	final DatagramSocket search, p2p;
	final ServerSocket tcp;
	final List<Thread> threads = new CopyOnWriteArrayList<>();
	int frameNo;
	/** The frame being sent over UDP, and the sequence number of its first byte. */
	byte[] frame = new byte[0];
	long frameSeq, lastFrame;

	public static void main(String[] args) throws Exception {
		IPCamera cam = new IPCamera(args);
		System.out.println("camera " + cam.id + ": LAN search on UDP 10139, stream on TCP " + cam.tcp.getLocalPort()
				+ ", P2P on UDP " + cam.p2p.getLocalPort());
		Thread.currentThread().join();
	}

	public IPCamera(String... args) throws IOException {
		for (int i = 0; i < args.length; i++)
			opt.put(args[i].substring(2), i + 1 < args.length && !args[i + 1].startsWith("--") ? args[++i] : "");
		id = opt.get("id");
		pwd = opt.getOrDefault("pwd", "");
		auth = Base64.getEncoder().encodeToString((opt.getOrDefault("acc", "") + ":" + opt.getOrDefault("acc-pwd", "")).getBytes());
		width = Integer.parseInt(opt.getOrDefault("width", "320"));
		host = InetAddress.getByName(opt.getOrDefault("host", "127.0.0.1"));
		search = new DatagramSocket(new InetSocketAddress(host, 10139));
		p2p = new DatagramSocket(new InetSocketAddress(host, 0));
		p2p.setSoTimeout(1000);
		tcp = new ServerSocket(0, 5, host);
		run(this::answerSearch);
		run(this::acceptTcp);
		run(this::serveP2P);
	}

	interface Task {
		void run() throws Exception;
	}

	void run(Task task) {
		Thread t = new Thread(() -> {
			try {
				task.run();
			} catch (Exception closed) {
			}
		});
		t.setDaemon(true);
		t.start();
		threads.add(t);
	}

	/** Closes the sockets and waits until their threads have let them go. */
	public void close() throws IOException {
		search.close();
		p2p.close();
		tcp.close();
		try {
			for (Thread t : threads)
				t.join(1000);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	void answerSearch() throws IOException {
		byte[] buf = new byte[64];
		while (true) {
			DatagramPacket q = new DatagramPacket(buf, buf.length);
			search.receive(q);
			if (new String(buf, 0, q.getLength()).startsWith("uicam query"))
				search.send(new DatagramPacket(record(), 520, q.getSocketAddress()));
		}
	}

	byte[] record() {
		ByteBuffer r = ByteBuffer.allocate(520);
		r.position(8);
		r.putShort((short) 0x0200).putInt(id.hashCode()).putShort((short) tcp.getLocalPort()).put(host.getAddress());
		r.put(52, (byte) 47); // the strings start 47 bytes after the 8-byte head
		r.position(55);
		r.put((auth + "\0\0\0\0/cgi-bin/update?id=" + id + "&pwd=" + pwd + "\0").getBytes());
		return r.array();
	}

	void acceptTcp() throws IOException {
		while (true) {
			Socket s = tcp.accept();
			run(() -> stream(s));
		}
	}

	void stream(Socket s) throws Exception {
		try (s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			boolean authorized = false;
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
				authorized |= line.equals("Authorization: Basic " + auth);
			OutputStream out = s.getOutputStream();
			if (!authorized) {
				out.write("HTTP/1.1 401 Unauthorized\r\n\r\n".getBytes());
				return;
			}
			String head = "--frame\nContent-Type: image/jpeg\n" + (opt.containsKey("illegal") ? "" : "vid=tutkp2p\n") + "\n";
			while (!tcp.isClosed()) {
				out.write(head.getBytes());
				out.write(jpeg());
				out.flush();
				Thread.sleep(100);
			}
		}
	}

	synchronized byte[] jpeg() throws IOException {
		int height = width * 3 / 4, n = frameNo++;
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setPaint(new GradientPaint(0, 0, Color.BLUE, width, height, Color.ORANGE));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		g.fillRect(n * 7 % width, 0, width / 10, height);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	void serveP2P() throws Exception {
		SocketAddress server = new InetSocketAddress(opt.getOrDefault("server", host.getHostAddress()), 30003);
		byte[] buf = new byte[1024];
		long registered = 0;
		while (true) {
			if (System.currentTimeMillis() - registered >= 1000) {
				registered = System.currentTimeMillis();
				send(0x01, 0, 0, ByteBuffer.allocate(44).put(Arrays.copyOf(id.getBytes(), 20))
						.put(Arrays.copyOf(pwd.getBytes(), 20)).putInt(opt.containsKey("offline") ? 300 : 0).array(), server);
			}
			DatagramPacket d = new DatagramPacket(buf, buf.length);
			try {
				p2p.receive(d);
			} catch (SocketTimeoutException e) {
				continue;
			}
			int type = buf[1];
			long ack = ByteBuffer.wrap(buf).getInt(8);
			String body = new String(buf, 12, d.getLength() - 12);
			SocketAddress from = d.getSocketAddress();
			if (type == 0x04 && !opt.containsKey("no-holepunch"))
				send(0x04, 0, 0, ("HTTP/1.1 200 OK\r\nID: " + id + "\r\n\r\n").getBytes(), from);
			else if (type == 0x2A && body.startsWith("GET /image.jpg") && !body.contains("Authorization: Basic " + auth + "\r\n"))
				send(0x2A, 0, 0, "HTTP/1.1 401 Authorization Required\r\n\r\n".getBytes(), from);
			else if (type == 0x2A && body.startsWith("GET /image.jpg"))
				sendFrame(ack, from);
			else if (type == 0x2A && body.isEmpty() && ack >= frameSeq && ack < frameSeq + frame.length)
				sendPacket(0x2C, ack, from);
		}
	}

	void sendFrame(long seq, SocketAddress to) throws Exception {
		Thread.sleep(Math.max(0, lastFrame + 100 - System.currentTimeMillis()));
		lastFrame = System.currentTimeMillis();
		frame = jpeg();
		frameSeq = seq;
		for (int off = 0; off < frame.length; off += 900) {
			sendPacket(off == 0 ? 0x21 : off + 900 >= frame.length ? 0x23 : 0x22, seq + off, to);
			if (off % 7200 == 6300)
				Thread.sleep(1);
		}
	}

	void sendPacket(int type, long seq, SocketAddress to) throws IOException {
		int off = (int) (seq - frameSeq);
		send(type, seq, frame.length, Arrays.copyOfRange(frame, off, Math.min(off + 900, frame.length)), to);
	}

	void send(int type, long seq, long ack, byte[] body, SocketAddress to) throws IOException {
		byte[] p = ByteBuffer.allocate(12 + body.length).put((byte) 0xA0).put((byte) type).putShort((short) body.length)
				.putInt((int) seq).putInt((int) ack).put(body).array();
		p2p.send(new DatagramPacket(p, p.length, to));
	}
}
