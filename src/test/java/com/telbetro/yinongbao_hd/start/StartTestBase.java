/*
 * Static helpers shared by the start tests, on top of AppTestBase: they mount external storage,
 * log in and drain the started-activity queue, read strings and TextView texts, and turn a started
 * Intent into a class name. tapText uses find to search the view tree depth first for a TextView
 * whose whole text matches. It clicks that view, or its direct parent when the view itself is not
 * clickable, then calls idle. file writes a small file and creates its parent folders first.
 */
package com.telbetro.yinongbao_hd.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.AppTestBase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Helpers shared by the start tests: an SD card, a logged-in user, texts on screen. */
abstract class StartTestBase extends AppTestBase {
	static void sdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Logs in through the login screen and forgets the screens it started. */
	static void loggedIn(String user) {
		login(user);
		// Each getNextStartedActivity call removes one intent from the queue, so the loop empties
		// it and later checks see only the screens the test itself starts.
		while (startedActivity() != null)
			;
	}

	static Intent startedActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static String started(Intent intent) {
		// A null intent gives null, so callers can compare the result with a class name or pass it
		// to assertNull.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** Taps the view showing this text (rows set up with android:onClick). */
	static void tapText(View root, String text) {
		// Only the matching TextView or its immediate parent gets the click, which suits rows
		// whose android:onClick sits on the layout holding the text.
		View v = find(root, text);
		if (v == null)
			throw new AssertionError("no view shows " + text);
		(v.isClickable() ? v : (View) v.getParent()).performClick();
		idle();
	}

	/**
	 * Pre-order depth-first search. The first TextView whose entire text equals the argument wins,
	 * and a partial match is not enough.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	static File file(String path) throws IOException {
		File f = new File(path);
		// Missing parent folders are created first, so the FileOutputStream can open files deep in
		// the cache paths.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Three bytes make the file exist and non-empty, so deleting it is observable through
			// exists().
			out.write(new byte[] { 1, 2, 3 });
		}
		return f;
	}
}
