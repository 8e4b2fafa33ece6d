package com.tutk.VideoViewerLZJ;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;


import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;

/** The host's part that a phone gives the app and Robolectric does not, for the tests and the start. */
public class Host {
	/** A surface whose holder hands out a canvas, as a phone's does (robolectric.properties names it). */
	@Implements(SurfaceView.class)
	public static class CanvasSurfaceView extends ShadowSurfaceView {
		final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888));

			@Override
			public Canvas lockCanvas(Rect dirty) {
				return canvas;
			}
		};

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/** Points p2pserver.example at this machine, or at nothing, in the file jdk.net.hosts.file names. */
	public static void hosts(boolean resolvable) throws IOException {
		Security.setProperty("networkaddress.cache.negative.ttl", "0");
		Files.write(Paths.get(System.getProperty("jdk.net.hosts.file")),
				(resolvable ? "127.0.0.1 p2pserver.example\n" : "\n").getBytes());
	}

	public static void wifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setBackgroundDataSetting(true);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	public static void sdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Starts the manifest's launcher activity in a fresh process and gives its video view a 480x360 surface. */
	public static IPCamMobile launch() {
		IPCamMobile.curCamera = new Camera();
		IPCamMobile.MAIN_P2PSERV_IP = null;
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		IPCamMobile act = Robolectric.buildActivity(IPCamMobile.class, intent).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = ((CanvasSurfaceView) Shadow.extract(act.camView)).holder;
		for (SurfaceHolder.Callback cb : holder.getCallbacks())
			cb.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 360);
		return act;
	}

	/** The activity that act started for a result, or act's parent once act has finished. */
	public static Activity next(Activity act, Activity parent) {
		if (act != parent && act.isFinishing()) {
			ShadowActivity s = shadowOf(act);
			shadowOf(parent).receiveResult(act.getIntent(), s.getResultCode(), s.getResultIntent());
			return parent;
		}
		ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
		if (started == null)
			return act;
		return Robolectric.buildActivity(ActSetting.class, started.intent).setup().get();
	}

	public static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Lets real time pass, running what the app posts to its main thread, until cond holds (10 s at most). */
	public static boolean waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return false;
	}
}
