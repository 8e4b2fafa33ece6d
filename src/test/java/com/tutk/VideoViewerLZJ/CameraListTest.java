/*
 * Robolectric tests of the camera list screen. Rows are put straight into the database with save,
 * then IPCamMobile is launched through Host and driven by clicking its buttons, answering its
 * dialogs and reading back its widgets and the table. Adding and modifying go through the activity
 * that Host.next builds from the intent started for a result. Host.next is called again after that
 * activity finishes, to hand its result back to the main screen. The shared helpers here are also
 * used by the LAN and P2P video tests.
 */
package com.tutk.VideoViewerLZJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-4, 12 and 13: the main screen, the camera list through ActSetting, the menu, ActAbout. */
@RunWith(RobolectricTestRunner.class)
public class CameraListTest {
	@Before
	public void setUp() throws Exception {
		Host.hosts(true);
	}

	static void save(String name, String devId) {
		// Default credentials: device password "pw", viewing account admin with password "1111".
		save(name, devId, "pw", "admin", "1111");
	}

	static void save(String name, String devId, String devPwd, String viewAcc, String viewPwd) {
		ContentValues v = new ContentValues();
		v.put("chan_name", name);
		v.put("dev_id", devId);
		v.put("dev_pwd", devPwd);
		v.put("view_acc", viewAcc);
		v.put("view_pwd", viewPwd);
		// Goes straight to the table and skips the add screen's checks, so values are stored
		// exactly as given, while the add screen stored cam9 as CAM9.
		DatabaseHelper.insert(RuntimeEnvironment.getApplication(), "ipcam_setting", v);
	}

	/** Saves one camera, starts the app and presses Start on it. */
	static IPCamMobile saveAndStart(String name, String devId, String devPwd, String viewPwd) {
		save(name, devId, devPwd, "admin", viewPwd);
		IPCamMobile act = Host.launch();
		// Start acts on the spinner's default selection, position 0. When other rows were saved
		// earlier, the first of those rows is started, not the one saved here.
		act.btnStart.performClick();
		return act;
	}

	static String names(IPCamMobile act) {
		StringBuilder sb = new StringBuilder();
		// Joins each row's chan_name with ';' after every name, for example "Door;Yard;".
		for (int i = 0; i < act.spinnerCamList.getCount(); i++)
			sb.append(Start.label(act.spinnerCamList, i)).append(';');
		return sb.toString();
	}

	static void set(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	static void yes() {
		Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper so that work the click posted to the main thread is done before the
		// next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String alert() {
		return shadowOf(Host.dialog()).getMessage().toString();
	}

	@Test
	public void mainScreenListsTheSavedCameras() {
		save("Door", "CAM1");
		save("Yard", "CAM2");
		IPCamMobile act = Host.launch();
		assertEquals("IP Camera Viewer(V1.0.0.13)", act.getTitle().toString());
		assertEquals("Door;Yard;", names(act));
		assertTrue(act.btnAdd.isEnabled() && act.btnModify.isEnabled() && act.btnDelete.isEnabled() && act.btnStart.isEnabled());
		assertFalse(act.btnStop.isEnabled() || act.btnSnap.isEnabled());
		assertEquals("", act.txtStatus.getText().toString());
		// The launch resolved the server name to the address that hosts(true) wrote.
		assertEquals("127.0.0.1", IPCamMobile.MAIN_P2PSERV_IP.getHostAddress());
	}

	@Test
	public void anUnresolvableServerShowsTheNoNetworkStatus() throws Exception {
		Host.hosts(false);
		IPCamMobile act = Host.launch();
		// With no resolvable name the address stays null, as Host.launch reset it.
		assertEquals(null, IPCamMobile.MAIN_P2PSERV_IP);
		assertEquals("Don't open network", act.txtStatus.getText().toString());
	}

	@Test
	public void addChecksTheFieldsThenInsertsTheCamera() {
		save("Door", "CAM1");
		IPCamMobile main = Host.launch();
		main.btnAdd.performClick();
		Activity set = Host.next(main, main);
		// A new camera's name field is filled in with a default name.
		assertEquals("Camera 1", text(set, R.id.chanName));
		set(set, R.id.devID, "cam9");
		set.findViewById(R.id.BtnSave).performClick();
		// The checks run in this order: with an id but no device password, the password alert
		// comes first, then the duplicate-name alert, and only then the confirmation.
		assertEquals("Please enter the device password", alert());
		// Each alert is dismissed so that the next Host.dialog call sees only the dialog shown
		// after it.
		Host.dialog().dismiss();
		set(set, R.id.devPwd, "pw");
		set(set, R.id.chanName, "Door");
		set.findViewById(R.id.BtnSave).performClick();
		assertEquals("This name is already in the list", alert());
		Host.dialog().dismiss();
		set(set, R.id.chanName, "Garage");
		set.findViewById(R.id.BtnSave).performClick();
		assertEquals("Add the camera [Garage] ?", alert());
		yes();
		// After Yes the settings screen sets RESULT_OK; passing it to Host.next delivers that
		// result to the main screen, which then lists the new row.
		assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
		Host.next(set, main);
		assertEquals("Door;Garage;", names(main));
		Cursor c = new DatabaseHelper(main).query("Garage");
		c.moveToFirst();
		// Column 2 is dev_id, and the id typed as cam9 was stored upper-cased.
		assertEquals("CAM9", c.getString(2));
	}

	@Test
	public void modifyUpdatesTheSelectedRow() {
		save("Door", "CAM1");
		save("Yard", "CAM2");
		IPCamMobile main = Host.launch();
		// Position 1 is Yard, the second row saved.
		main.spinnerCamList.setSelection(1);
		main.btnModify.performClick();
		Activity set = Host.next(main, main);
		assertEquals("Yard", text(set, R.id.chanName));
		assertEquals("CAM2", text(set, R.id.devID));
		assertEquals("1111", text(set, R.id.viewingPwd));
		set(set, R.id.chanName, "Back yard");
		set.findViewById(R.id.BtnSave).performClick();
		yes();
		Host.next(set, main);
		assertEquals("Door;Back yard;", names(main));
		// After the update the list keeps the modified row selected.
		assertEquals(1, main.spinnerCamList.getSelectedItemPosition());
	}

	@Test
	public void deleteRemovesTheSelectedRowAfterConfirming() {
		save("Door", "CAM1");
		save("Yard", "CAM2");
		IPCamMobile main = Host.launch();
		main.btnDelete.performClick();
		// With the selection left at position 0, the first row, Door, is the one offered for
		// deletion.
		assertEquals("Delete the camera [Door]?", alert());
		yes();
		assertEquals("Yard;", names(main));
		assertEquals("Camera deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(1, DatabaseHelper.getCount(main, "ipcam_setting"));
	}

	@Test
	public void menuShowsAboutAndExitFinishes() {
		IPCamMobile main = Host.launch();
		// Menu item 2 opens the about dialog and item 1 exits; the LAN test uses item 1 to stop
		// the stream as well.
		shadowOf(main).clickMenuItem(2);
		AlertDialog about = Host.dialog();
		assertEquals("1.0.0.13", ((TextView) about.findViewById(R.id.TextView02)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.TextView05)).getText().toString().startsWith("Android version: "));
		about.dismiss();
		shadowOf(main).clickMenuItem(1);
		assertTrue(main.isFinishing());
	}

	@Test
	public void actAboutShowsThePlatformVersions() {
		Activity about = Robolectric.buildActivity(ActAbout.class).setup().get();
		assertEquals("Android version: " + android.os.Build.VERSION.RELEASE, text(about, R.id.TextView05));
		assertEquals("Build: " + android.os.Build.DISPLAY, text(about, R.id.TextView06));
	}

	@Test
	public void databaseRowsKeepTheCallersColumnOrder() {
		save("Door", "CAM1");
		Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).query(1);
		// Fixes the index each column is read by: getString(2) is dev_id, and 6 and 7 are the two
		// server columns.
		assertEquals("[_id, chan_name, dev_id, dev_pwd, view_acc, view_pwd, local_p2pserv, local_relayserv]",
				java.util.Arrays.toString(c.getColumnNames()));
	}

	@Test
	public void databaseUpdateTouchesOnlyItsRowAndColumns() {
		save("Door", "CAM1");
		save("Yard", "CAM2");
		ContentValues v = new ContentValues();
		v.put("local_p2pserv", "p2p.example");
		// Ids 1 and 2 come from the two saves in order; exactly one row changes.
		assertEquals(1, DatabaseHelper.update(RuntimeEnvironment.getApplication(), "ipcam_setting", v, 2));
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Cursor c = helper.query(2);
		c.moveToFirst();
		assertEquals("CAM2", c.getString(2));
		assertEquals("p2p.example", c.getString(6));
		c = helper.query(1);
		c.moveToFirst();
		// The other row's server column stays null, because save never sets it.
		assertEquals(null, c.getString(6));
	}

	@Test
	public void databaseFindsANameWholeAndAsGiven() {
		save("O'Brien", "CAM1");
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		assertEquals(1, helper.query("O'Brien").getCount());
		assertEquals(0, helper.query("O'Brie").getCount());
		assertEquals(0, helper.query("o'brien").getCount());
	}
}
