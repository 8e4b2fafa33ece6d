/*
 * Tests reaching a camera through the stub P2P servers instead of the LAN. setUp starts the
 * servers with the name resolvable, and each test registers an IPCamera stub with its extra
 * options through camera(). tearDown closes the camera if one was made, then the servers. Unlike
 * the LAN tests, no Wi-Fi network is set up here. Start goes through the same saveAndStart helper,
 * with a camera saved under the name Yard.
 */
package com.tutk.VideoViewerLZJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.IPCamera;
import stubs.P2PServers;

/** Jobs 6, 7 and 8: a camera reached through the P2P servers, by hole punching or the relay. */
@RunWith(RobolectricTestRunner.class)
public class P2PVideoTest {
	P2PServers servers;
	IPCamera cam;

	@Before
	public void setUp() throws Exception {
		Host.hosts(true);
		servers = new P2PServers();
	}

	@After
	public void tearDown() throws Exception {
		if (cam != null)
			cam.close();
		servers.close();
	}

	void camera(String... options) throws Exception {
		String[] args = { "--id", "CAM002", "--pwd", "5678", "--acc", "admin", "--acc-pwd", "1111" };
		// The test's options are appended after the defaults, so a repeated option such as --pwd
		// comes after the default one in the arguments.
		String[] all = java.util.Arrays.copyOf(args, args.length + options.length);
		System.arraycopy(options, 0, all, args.length, options.length);
		cam = new IPCamera(all);
		// Waits until the servers have registered CAM002, so that Start does not run before the
		// camera has logged in.
		assertTrue(Host.waitFor(() -> servers.cams.containsKey("CAM002")));
	}


	static IPCamMobile start(String devId, String devPwd, String viewPwd) {
		return CameraListTest.saveAndStart("Yard", devId, devPwd, viewPwd);
	}

	static String status(IPCamMobile act) {
		return act.txtStatus.getText().toString();
	}

	/** Waits for frames, then lets the 2 s status timer run once over them. */
	static void play(IPCamMobile act) throws Exception {
		assertTrue(Host.waitFor(() -> act.camView._imgLenDisp > 0));
		// Real time passes so that frames arrive from the network threads before the simulated
		// timer tick.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void p2pStartShowsVideoAndKeepsTheServers() throws Exception {
		camera();
		IPCamMobile act = start("CAM002", "5678", "1111");
		assertTrue(act.btnStop.isEnabled() && !act.btnStart.isEnabled());
		play(act);
		assertTrue(status(act), status(act).matches("Yard\\(P2P\\): [1-9]\\d*\\.\\d\\dFPS"));
		// The resolution is followed by a percentage.
		assertTrue(act.txtReso.getText().toString(), act.txtReso.getText().toString().matches("320x240  \\d+%"));
		Cursor c = new DatabaseHelper(act).query(1);
		c.moveToFirst();
		// After a P2P start, columns 6 and 7, local_p2pserv and local_relayserv, hold the resolved
		// server address.
		assertEquals("127.0.0.1", c.getString(6));
		assertEquals("127.0.0.1", c.getString(7));
		act.btnStop.performClick();
		assertEquals("Disconnected(Yard)", status(act));
	}

	@Test
	public void aPasswordLongerThanItsFieldIsSentCut() throws Exception {
		// The 21-character password is given to both the stub and the saved row, and the start
		// must still reach the point where Stop is enabled.
		camera("--pwd", "1234567890abcdefghijk");
		IPCamMobile act = start("CAM002", "1234567890abcdefghijk", "1111");
		assertTrue(status(act), act.btnStop.isEnabled());
		act.btnStop.performClick();
	}

	@Test
	public void theRelayPlaysWhenHolePunchingIsBlocked() throws Exception {
		// With hole punching blocked, the stream must come through the relay: RLY appears in the
		// status, and the session port differs from the port the camera registered. The status may
		// show 0 FPS here.
		camera("--no-holepunch");
		IPCamMobile act = start("CAM002", "5678", "1111");
		play(act);
		assertTrue(status(act), status(act).matches("Yard\\(RLY\\): \\d+\\.\\d\\dFPS"));
		assertNotEquals(servers.cams.get("CAM002").addr().getPort(), act.camView._commUdp.threadP2PSession._devPort);
		act.btnStop.performClick();
	}

	@Test
	public void anUnknownIdOrAWrongPasswordIsRefused() throws Exception {
		camera();
		// Door is saved first and holds an unknown id, so the first Start, on the default
		// selection, tries Door. Selecting position 1 then tries Yard with the wrong password, and
		// both cases give the same message.
		CameraListTest.save("Door", "CAM999", "5678", "admin", "1111");
		IPCamMobile act = start("CAM002", "0000", "1111");
		assertEquals("Wrong DeviceID/Password(Door)", status(act));
		act.spinnerCamList.setSelection(1);
		act.btnStart.performClick();
		assertEquals("Wrong DeviceID/Password(Yard)", status(act));
		assertTrue(act.btnStart.isEnabled());
	}

	@Test
	public void anOfflineCameraIsReported() throws Exception {
		camera("--offline");
		IPCamMobile act = start("CAM002", "5678", "1111");
		assertEquals("(Yard) is offline", status(act));
	}

	@Test
	public void aWrongViewingAccountStopsTheSession() throws Exception {
		camera();
		IPCamMobile act = start("CAM002", "5678", "9999");
		// The viewing account is checked after the session is up, so the result is polled.
		assertTrue(Host.waitFor(() -> status(act).equals("Wrong viewingAccount/Password(Yard)")));
		assertTrue(act.btnStart.isEnabled() && !act.camView.hasVideo());
	}

	@Test
	public void noServerNameOrNoServerAnswerIsReported() throws Exception {
		servers.close();
		// With the servers closed and the name unresolvable, Start shows a dialog titled with the
		// no-network text, and its button then shows that text as a toast.
		Host.hosts(false);
		IPCamMobile act = start("CAM002", "5678", "1111");
		assertEquals("Don't open network", shadowOf(Host.dialog()).getTitle().toString());
		Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Don't open network", ShadowToast.getTextOfLatestToast());
		// With the name resolvable again but no server running, the next start cannot get the
		// server info.
		Host.hosts(true);
		act = Host.launch();
		act.btnStart.performClick();
		assertEquals("Failed to get the info of server(Yard)", status(act));
		// Fresh servers are started so that tearDown has open servers to close.
		servers = new P2PServers();
	}
}
