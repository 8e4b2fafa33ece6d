/*
 * Unit checks of the pieces the video tests rest on: Packet header and body encoding, credential
 * encoding, CommTcp's parsing of the TCP JPEG stream into the view's buffer, a TimerRefresh that
 * stops itself from inside its own tick, and IPCamMobile's FPS formatting. Each check builds its
 * piece directly; only the TCP check launches the main screen, to get its video view.
 */
package com.tutk.VideoViewerLZJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The wire rules the video jobs rest on: UDP packets, Basic credentials, TCP JPEG framing, the FPS text and its timer. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
	@Test
	public void packetsRoundTripAndCountTheirFramePackets() {
		Packet p = new Packet();
		// The header carries sequence number 1800 and frame size 1801, and the parsed copy is
		// expected to report 3 packets in the frame.
		p.setPacketHead(Protocol.MSGTYPE_IMGMID, 1800, 1801);
		p.setPacketBody(new byte[] { 1, 2, 3 }, 3);
		Packet q = new Packet();
		q.setPacket(p.GetPacket(), p.GetPacket().length);
		assertEquals(Protocol.MSGTYPE_IMGMID, q.getMsgType());
		assertEquals(1800, q.getSeqno());
		assertEquals(1801, q.getFrameSize());
		assertEquals(3, q.getPackNumInFrame());
		assertArrayEquals(new byte[] { 1, 2, 3 }, q.GetPacketBody());
		// A 1025-byte input is rejected, and the rejected parse leaves the message type at 0.
		assertFalse(q.setPacket(new byte[1025], 1025));
		assertEquals(0, q.getMsgType());
	}

	@Test
	public void credentialsAreBase64OfAccountColonPassword() {
		assertEquals(Base64.getEncoder().encodeToString("admin:1111".getBytes()), Packet.base64Encode("admin", "1111"));
		// An empty password still keeps the colon after the account.
		assertEquals(Base64.getEncoder().encodeToString("a:".getBytes()), Packet.base64Encode("a", ""));
		// Decoding the encoded text must give back the account and password joined by a colon.
		byte[] in = "YWRtaW46MTExMQ==".getBytes();
		assertEquals("admin:1111", new String(Packet.base64Decode(in, 0, in.length)));
	}

	@Test
	public void tcpFramesAreTakenOnlyWhenWholeAndAfterTheHeader() throws Exception {
		CamMonitorView view = Host.launch().camView;
		CommTcp tcp = new CommTcp(view, "localhost", 1, null);
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		// The header lines end with an empty line, and the JPEG bytes that follow run from FF D8
		// to FF D9.
		s.write("--frame\nvid=tutkp2p\n\n".getBytes());
		s.write(new byte[] { (byte) 0xFF, (byte) 0xD8, 7, 7, (byte) 0xFF, (byte) 0xD9 });
		byte[] data = s.toByteArray();
		// Without its last byte the frame is not taken and the call returns -1. With the whole
		// frame it returns 1, and _imgLen is 6, the JPEG bytes alone, without the header.
		assertEquals(-1, tcp.doRecvData(data, data.length - 1));
		assertEquals(1, tcp.doRecvData(data, data.length));
		assertEquals(6, view._imgLen);
		assertEquals(7, view._imgBuff[2]);
	}

	@Test
	public void aTimerStoppedFromItsOwnTickStaysStopped() {
		int[] ticks = { 0 };
		TimerRefresh[] timer = new TimerRefresh[1];
		timer[0] = new TimerRefresh(() -> {
			ticks[0]++;
			// The tick stops its own timer, so five simulated seconds at a 1000 ms period must
			// still give exactly one tick.
			timer[0].stopTimer();
		});
		timer[0].startTimer(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, ticks[0]);
	}

	@Test
	public void fpsShowsTwoDecimals() {
		// The activity is built but not created, since only FormatFPS is needed.
		IPCamMobile act = Robolectric.buildActivity(IPCamMobile.class).get();
		// FormatFPS takes hundredths: 5 gives 0.05, 50 gives 0.50 and 1234 gives 12.34.
		assertEquals("0.05", act.FormatFPS(5));
		assertEquals("0.50", act.FormatFPS(50));
		assertEquals("12.34", act.FormatFPS(1234));
	}
}
