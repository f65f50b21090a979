package com.telbetro.yinongbao_hd;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.text.InputType;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.activity.MainPageActivity;
import com.telbetro.yinongbao_hd.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The README's start command: starts the stub server and runs the app as Android does, from the manifest's
 * launcher activity through the screens it starts (welcome, login with a seeded account, main page), printing
 * each screen's title and visible texts and saving a PNG of each under target/screens/.
 * Not part of `mvn test` (its name matches none of surefire's default includes). Run with:
 *   mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartApp {
	/**
	 * The same seeded farmer account as AppTestBase.FARMER.
	 */
	private static final String USER = "nongmin", PASSWORD = "123456";
	private int screens;

	public static void main(String[] args) {
		// Runs the test outside Maven; the exit status is 0 only when it passed.
		Result r = JUnitCore.runClasses(StartApp.class);
		for (Failure f : r.getFailures())
			System.err.println(f.getTrace());
		System.out.println("StartApp: " + (r.wasSuccessful() ? "OK" : "FAILED"));
		// Robolectric leaves a non-daemon main thread behind
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		StubServer.ensureStarted();
		StubServer.reset();
		System.out.println("stub server: " + StubServer.URL);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A mounted card, so comFunction.hasSdcard() reports true.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// the launcher activity, as the home screen starts it
		Context ctx = RuntimeEnvironment.getApplication();
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		assertNotNull("launcher activity in the manifest", launch);
		Activity welcome = open(launch);
		assertEquals(WelcomeActivity.class, welcome.getClass());
		// first run: the guide; the user pages to its last page and taps its button
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewpager_welcome);
		// Jumps without animation so the last page is current at once; idle() then runs its posted
		// work.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		idle();
		show(welcome, "welcome");
		welcome.findViewById(R.id.btn_jump).performClick();

		Activity login = follow(welcome);
		assertEquals(LoginActivity.class, login.getClass());
		((EditText) login.findViewById(R.id.edt_login_user)).setText(USER);
		((EditText) login.findViewById(R.id.edt_login_pass)).setText(PASSWORD);
		show(login, "login");
		System.out.println("   logging in as " + USER + " / " + PASSWORD);
		// idle() runs whatever the click posted to the main looper before the next screen is read.
		login.findViewById(R.id.btn_login).performClick();
		idle();

		Activity main = follow(login);
		assertEquals(MainPageActivity.class, main.getClass());
		show(main, "main");
		// The latest dialog may be null or already dismissed; only a showing one is captured.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			show(dialog.getWindow().getDecorView(), "main-update-dialog", "dialog");
	}

	private static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	private static Activity open(Intent intent) throws ClassNotFoundException {
		// Needs an explicit component, or getComponent() returns null and this throws.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return a;
	}

	/** Opens the screen the activity started last. */
	private static Activity follow(Activity from) throws ClassNotFoundException {
		// Consumes the intent, so each started screen is followed once.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " started no screen", next);
		return open(next);
	}

	private void show(Activity a, String name) throws Exception {
		View title = a.findViewById(R.id.tv_header_title);
		// Prefers the visible header title view, else the window title.
		String t = title instanceof TextView && title.isShown() ? ((TextView) title).getText().toString() : a.getTitle().toString();
		show(a.getWindow().getDecorView(), name, a.getClass().getSimpleName() + "  title: " + t);
	}

	private void show(View root, String name, String heading) throws Exception {
		System.out.println("== " + heading);
		List<String> texts = new ArrayList<String>();
		texts(root, texts);
		for (String s : texts)
			System.out.println("   " + s);
		// The view must be laid out: createBitmap rejects a zero width or height.
		assertTrue(root.getWidth() > 0 && root.getHeight() > 0);
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// White first, so transparent areas do not save as transparent pixels.
		bmp.eraseColor(Color.WHITE);
		root.draw(new Canvas(bmp));
		// The counter prefixes 01, 02, ... so files sort in visit order; a rerun overwrites them.
		File out = new File(String.format("target/screens/%02d-%s.png", ++screens, name));
		out.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(out)) {
			assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, fos));
		}
		System.out.println("   -> " + out.getPath());
	}

	/** Texts of the shown views, in layout order; an empty field shows its hint in brackets. */
	private static void texts(View v, List<String> out) {
		// isShown() is false when the view or any ancestor is hidden, so whole hidden subtrees are
		// skipped.
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			String s = tv.getText().toString().trim();
			// Password fields are masked per character; '.' skips line breaks, which become ' / '
			// below.
			if (s.isEmpty() && v instanceof EditText && tv.getHint() != null)
				s = "[" + tv.getHint() + "]";
			else if (v instanceof EditText && (tv.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0)
				s = s.replaceAll(".", "*");
			if (!s.isEmpty())
				out.add(s.replace("\n", " / "));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}
}
