package com.telbetro.yinongbao_hd;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.EditText;

import com.telbetro.yinongbao_hd.activity.LoginActivity;

import java.io.File;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The app's screens under Robolectric against the stub server: AsyncTasks run in execute(), then idle(). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/** Seed accounts (stubs/server/data/seed.json): a farmer (identity "0") and an expert (identity "1"). */
	protected static final String FARMER = "nongmin", EXPERT = "zhuanjia", PASSWORD = "123456";

	@Before
	public void startServer() {
		// The server lives across tests; reset restores its seed data each time.
		StubServer.ensureStarted();
		StubServer.reset();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// app_path_db is an absolute path (the app's data folder on a device): start each test without the local database
		new File(RuntimeEnvironment.getApplication().getString(R.string.app_path_db) + "ynbao.db").delete();
	}

	protected static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	protected static <T extends Activity> T start(Class<T> cls, Bundle extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		if (extras != null)
			intent.putExtras(extras);
		// setup() runs create through resume; idle() then drains posted work.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** Logs in through the login screen, as a user does. */
	protected static void login(String user) {
		// The login screen is not returned; check its outcome through pref() or toast().
		LoginActivity login = start(LoginActivity.class, null);
		((EditText) login.findViewById(R.id.edt_login_user)).setText(user);
		((EditText) login.findViewById(R.id.edt_login_pass)).setText(PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		idle();
	}

	private static NetworkInfo network;

	/** Takes the network away (true) or gives it back (false). */
	protected static void offline(boolean off) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Calls must alternate: a second offline(true) saves null, and offline(false) restores
		// whatever was saved last, null at first.
		network = off ? cm.getActiveNetworkInfo() : network;
		shadowOf(cm).setActiveNetworkInfo(off ? null : network);
	}

	protected static Intent next(Activity activity) {
		// Each started intent is returned once; null when none is pending.
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static String toast() {
		// Null when no toast has been shown.
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String pref(String key) {
		// Same file and empty-string default as sPreferences.
		return RuntimeEnvironment.getApplication().getSharedPreferences("ynbao_hd", Context.MODE_PRIVATE).getString(key, "");
	}
}
