/*
 * Runs the app interactively inside a JUnit test. It prepares the host (resolvable name, SD card
 * under target/sdcard, Wi-Fi only when the wifi system property is true), launches the main
 * screen, then reads one command per line from standard input. On each pass the command runs
 * against the showing dialog or the current screen, and the main looper is drained. Host.next then
 * switches to a started settings screen or back to the main one, and the screen is printed. Input
 * ends at end of stream or once the main activity is finishing.
 */
package com.tutk.VideoViewerLZJ;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: runs IPCamMobile in Robolectric as the launcher starts it, prints the screen, then
 * takes one line at a time from standard input: a button's word ("Add", "Yes"), "Hint=text" for a
 * field, "select Name", "menu About", "touch" (the video) or "wait N" (seconds).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * The number of toasts already printed, so that each toast is printed only once.
	 */
	int toasts = 0;

	@Test
	public void run() throws Exception {
		Host.hosts(true);
		Host.sdCard();
		ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(Paths.get("target/sdcard").toAbsolutePath()));
		if (Boolean.getBoolean("wifi"))
			Host.wifi();
		IPCamMobile main = Host.launch();
		Activity cur = main;
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// The first pass uses an empty line, which does nothing, so the starting screen is printed
		// before any input is read; line turns null at end of input or after the main screen
		// finishes.
		for (String line = ""; line != null; line = main.isFinishing() ? null : in.readLine()) {
			command(cur, main, line.trim());
			shadowOf(Looper.getMainLooper()).idle();
			cur = Host.next(cur, main);
			print(cur);
		}
	}

	void command(Activity cur, IPCamMobile main, String cmd) throws Exception {
		Dialog dlg = Host.dialog();
		// A showing dialog receives the commands instead of the screen beneath it.
		View root = dlg != null ? dlg.getWindow().getDecorView() : cur.getWindow().getDecorView();
		if (cmd.startsWith("wait ")) {
			// Each second both sleeps in real time and advances the looper clock by a second, so
			// network threads and timers both move forward.
			for (int i = Integer.parseInt(cmd.substring(5)); i > 0; i--) {
				Thread.sleep(1000);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
		} else if (cmd.equals("touch")) {
			// touch always goes to the main screen's video view, whichever screen is current.
			main.camView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		} else if (cmd.startsWith("menu ")) {
			// Builds the menu the current activity creates, matches the item title ignoring case,
			// and clicks that item's id.
			RoboMenu menu = new RoboMenu(cur);
			cur.onCreateOptionsMenu(menu);
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (item.getTitle().toString().equalsIgnoreCase(cmd.substring(5)))
					shadowOf(cur).clickMenuItem(item.getItemId());
			}
		} else if (cmd.startsWith("select ")) {
			// Names are compared exactly; if several rows match, the last one is left selected.
			for (int i = 0; i < main.spinnerCamList.getCount(); i++)
				if (label(main.spinnerCamList, i).equals(cmd.substring(7)))
					main.spinnerCamList.setSelection(i);
		} else if (!cmd.isEmpty()) {
			View v = find(root, cmd);
			// A disabled match is reported, not used; the text before any '=' names it.
			if (v != null && !v.isEnabled())
				System.out.println("(" + cmd.split("=")[0] + " is disabled)");
			else if (v instanceof EditText)
				((EditText) v).setText(cmd.substring(cmd.indexOf('=') + 1));
			else if (v != null)
				v.performClick();
			else
				System.out.println("(nothing here is called " + cmd + ")");
		}
	}

	static String label(Spinner s, int i) {
		// Column 1 of the spinner's cursor row is chan_name.
		return ((android.database.Cursor) s.getItemAtPosition(i)).getString(1);
	}

	/** The button whose word is cmd, or the field whose hint stands before '=' in cmd. */
	static View find(View v, String cmd) {
		// A hidden view is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		// A field matches when its hint followed directly by '=' starts the command, and case
		// counts there; button words match ignoring case. The search is depth-first and returns
		// the first match.
		if (v instanceof EditText && cmd.startsWith(((EditText) v).getHint() + "="))
			return v;
		if (v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(cmd))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), cmd);
			if (found != null)
				return found;
		}
		return null;
	}

	void print(Activity cur) {
		StringBuilder sb = new StringBuilder("\n==========\n");
		dump(cur.getWindow().getDecorView(), sb);
		Dialog dlg = Host.dialog();
		if (dlg != null) {
			sb.append("-- dialog --\n");
			dump(dlg.getWindow().getDecorView(), sb);
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			sb.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		System.out.print(sb);
	}

	static void dump(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof CamMonitorView) {
			CamMonitorView cam = (CamMonitorView) v;
			// The video view is printed as a byte count, not as pixels.
			sb.append(cam.hasVideo() ? "(video: " + cam._imgLenDisp + " bytes shown)\n" : "(no video)\n");
		} else if (v instanceof Spinner) {
			Spinner s = (Spinner) v;
			sb.append("cameras:");
			for (int i = 0; i < s.getCount(); i++)
				sb.append(i == s.getSelectedItemPosition() ? " *" : "  ").append(label(s, i));
			sb.append(s.isEnabled() ? "\n" : " (disabled)\n");
		} else if (v instanceof EditText) {
			sb.append(((EditText) v).getHint()).append('=').append(((EditText) v).getText()).append('\n');
		} else if (v instanceof Button) {
			sb.append('[').append(((Button) v).getText()).append(v.isEnabled() ? "] " : " (disabled)] ");
		} else if (v instanceof TextView && ((TextView) v).length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			dump(((ViewGroup) v).getChildAt(i), sb);
		// Buttons print on one line, so a group whose first child is a button ends that line of
		// buttons here.
		if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0 && ((ViewGroup) v).getChildAt(0) instanceof Button)
			sb.append('\n');
	}
}
