/*
 * Tests a camera on the local network, played by the IPCamera stub. The stub is started in setUp
 * with a fixed id, password and viewing account and closed after each test. Setup also gives the
 * app a connected Wi-Fi network and a mounted SD card, and makes the server name resolvable. Most
 * tests save one camera named Door with the stub's id, press Start, and poll with Host.waitFor
 * until the video view holds a shown frame. The others drive CommUdpSearch or CommTcp directly
 * against the stub or a local server socket.
 */
package com.tutk.VideoViewerLZJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.IPCamera;

/** Jobs 5, 9, 10, 11 and the LAN part of 8: a camera found on the Wi-Fi's LAN, its TCP JPEG stream. */
@RunWith(RobolectricTestRunner.class)
public class LanVideoTest {
	IPCamera cam;

	@Before
	public void setUp() throws Exception {
		Host.hosts(true);
		Host.wifi();
		Host.sdCard();
		// The saved camera must match these values: start passes CAM001 and 1234, and only the
		// viewing password changes from test to test.
		cam = new IPCamera("--id", "CAM001", "--pwd", "1234", "--acc", "admin", "--acc-pwd", "1111");
	}

	@After
	public void tearDown() throws Exception {
		cam.close();
	}

	static IPCamMobile start(String viewPwd) {
		return CameraListTest.saveAndStart("Door", "CAM001", "1234", viewPwd);
	}

	static IPCamMobile watch() throws Exception {
		IPCamMobile act = start("1111");
		// _imgLenDisp above zero means at least one frame has been handed to the view for display.
		assertTrue(Host.waitFor(() -> act.camView._imgLenDisp > 0));
		return act;
	}

	@Test
	public void lanStartShowsVideoAndStopDisconnects() throws Exception {
		IPCamMobile act = start("1111");
		// play waits for frames and runs the status timer, so the FPS text has been worked out by
		// the time it is read.
		P2PVideoTest.play(act);
		assertTrue(act.btnStop.isEnabled() && act.btnSnap.isEnabled() && !act.btnStart.isEnabled());
		// The status must name the row and the LAN path and show a rate of at least 1 with two
		// decimals, for example "Door(LAN): 12.50FPS".
		assertTrue(act.txtStatus.getText().toString(), act.txtStatus.getText().toString().matches("Door\\(LAN\\): [1-9]\\d*\\.\\d\\dFPS"));
		assertEquals("320x240", act.txtReso.getText().toString());
		act.btnStop.performClick();
		assertEquals("Disconnected(Door)", act.txtStatus.getText().toString());
		assertTrue(act.btnStart.isEnabled() && act.btnAdd.isEnabled() && !act.btnStop.isEnabled());
		assertFalse(act.camView.hasVideo());
	}

	@Test
	public void aWrongViewingAccountIsRefusedBeforeStreaming() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Everything printed to standard out during the start is captured, then joined with the
		// Robolectric log, so the test can check that neither the right nor the wrong credential
		// encoding appears in either.
		System.setOut(new PrintStream(out, true));
		IPCamMobile act;
		try {
			act = start("9999");
		} finally {
			// Restores the real standard out even if start throws.
			System.setOut(stdout);
		}
		String logged = out + ShadowLog.getLogs().toString();
		assertFalse(logged.contains(Packet.base64Encode("admin", "1111")) || logged.contains(Packet.base64Encode("admin", "9999")));
		assertEquals("Wrong viewingAccount/Password(Door)", act.txtStatus.getText().toString());
		assertFalse(act.camView.hasVideo());
		assertTrue(act.btnStart.isEnabled());
	}

	@Test
	public void aSearchFindsTheCameraAgainAfterAStop() {
		CommUdpSearch search = new CommUdpSearch();
		// Two start/stop rounds on the same port check that a stopped search can be started again
		// and still find the camera.
		search.startQueryDev(20139);
		search.stopQueryDev();
		search.startQueryDev(20139);
		search.stopQueryDev();
		assertTrue(search.isExistThisDev("CAM001"));
	}

	@Test
	public void aResetConnectionEndsTheStream() throws Exception {
		IPCamMobile act = Host.launch();
		try (ServerSocket server = new ServerSocket(0)) {
			CommTcp tcp = new CommTcp(act.camView, InetAddress.getLoopbackAddress(), server.getLocalPort(), "x");
			assertEquals(1, tcp.startCam());
			Socket s = server.accept();
			// Lingering with a timeout of 0 makes close send a TCP reset instead of a normal
			// close, and the client must treat that reset as the end of the stream.
			s.setSoLinger(true, 0);
			s.close();
			assertTrue(Host.waitFor(() -> tcp.bSureStop));
			assertEquals("Disconnected", act.txtStatus.getText().toString());
		}
	}

	@Test
	public void snapSavesTheLastShownFrame() throws Exception {
		IPCamMobile act = watch();
		// With storage removed, Snap only shows a toast and saves nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		act.btnSnap.performClick();
		assertEquals("No SD card", ShadowToast.getTextOfLatestToast());
		// Closing the camera stops new frames, and the pause lets any frame already on its way
		// land, so the shown bytes stay fixed while the saved file is compared with them.
		cam.close();
		Thread.sleep(300);
		Host.sdCard();
		act.btnSnap.performClick();
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/P2PIPCamLite");
		assertEquals("Snapshot saved in \"" + dir.getPath() + "\".", ShadowToast.getTextOfLatestToast());
		File[] saved = dir.listFiles();
		assertEquals(1, saved.length);
		// The file name is M, eight digits, an underscore, six digits and .jpg.
		assertTrue(saved[0].getName().matches("M\\d{8}_\\d{6}\\.jpg"));
		// The file holds exactly the first _imgLenDisp bytes of the display buffer, and those
		// bytes decode to an image 320 pixels wide.
		assertArrayEquals(Arrays.copyOf(act.camView._imgBuffDisp, act.camView._imgLenDisp), Files.readAllBytes(saved[0].toPath()));
		assertEquals(320, ImageIO.read(saved[0]).getWidth());
	}

	@Test
	public void touchingTheVideoTogglesFullScreen() throws Exception {
		IPCamMobile act = watch();
		// One tap hides the controls and the status, and a second tap shows them again.
		act.camView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.GONE, act.btnStop.getVisibility());
		assertEquals(View.GONE, act.txtStatus.getVisibility());
		act.camView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, act.btnStop.getVisibility());
		// Stops the stream so the stub is not left serving it.
		act.btnStop.performClick();
	}

	@Test
	public void menuExitStopsTheStream() throws Exception {
		IPCamMobile act = watch();
		shadowOf(act).clickMenuItem(1);
		assertTrue(act.isFinishing());
		// Exit from the menu leaves the TCP socket field null and the client marked as stopped.
		assertEquals(null, act.camView._commTcp.sktClient);
		assertTrue(act.camView._commTcp.bSureStop);
	}

	@Test
	public void aCameraWithoutTheViewerIdIsAnIllegalDevice() throws Exception {
		cam.close();
		cam = new IPCamera("--id", "CAM001", "--pwd", "1234", "--acc", "admin", "--acc-pwd", "1111", "--illegal");
		IPCamMobile act = start("1111");
		// The status arrives later, so it is polled instead of read right after the click.
		assertTrue(Host.waitFor(() -> act.txtStatus.getText().toString().equals("Illegal Device(Door)")));
		assertTrue(act.btnStart.isEnabled());
	}
}
