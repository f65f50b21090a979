/*
 * Provides the shared steps the knowledge tests build on. These include starting screens with
 * string extras, following the intent a screen started, and answering album and camera requests
 * with a photo file. They also tap popup entries by their text, pull a list's footer, search,
 * type, and read text from views and adapter rows. Each step that triggers work calls idle, so the
 * test sees the finished result.
 */
package com.telbetro.yinongbao_hd.knowledge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.AppTestBase;
import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowledgeLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.view.PullToRefreshView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** Helpers for the tests of asking, the knowledge base, a question and its answers, sharing. */
abstract class KnowledgeTestBase extends AppTestBase {
	@Before
	public void sdcard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Logs in and drops the screens the login started. */
	static void loggedIn(String user) {
		login(user);
		// Empties the queue of started activities, so later reads of it see only what the test
		// starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
	}

	static Bundle bundle(String key, String value) {
		Bundle b = new Bundle();
		b.putString(key, value);
		return b;
	}

	/**
	 * Opens the detail of question tid, passed under the id extra.
	 */
	static KnowledgeLandscapeDetailActivity question(String tid) {
		return start(KnowledgeLandscapeDetailActivity.class, bundle("id", tid));
	}

	/** Starts the screen `from` started last, with its intent. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T startNext(Activity from, Class<T> cls) {
		// Fails unless the last started screen is cls. It then builds that screen with the same
		// intent, so its extras arrive, and lets its loading finish.
		Intent intent = next(from);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return a;
	}

	/** In the shown album/camera pop, picks "album" and returns photo1.png from it. */
	static void pickPhoto(Activity a) throws Exception {
		popup().getContentView().findViewById(R.id.tv_album).performClick();
		// The album choice starts a GET_CONTENT request for a result; the photo is copied to a new
		// temp file and its file URI is returned as the data.
		Intent album = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		File photo = File.createTempFile("leaf", ".png");
		Files.copy(Paths.get("stubs/server/data/files/photo1.png"), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
	}

	/** In the shown album/camera pop, takes a photo: the camera writes `bytes` to EXTRA_OUTPUT and returns `result`. */
	static void shoot(Activity a, byte[] bytes, Intent result) throws Exception {
		popup().getContentView().findViewById(R.id.tv_photo).performClick();
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		Path shot = Paths.get(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.createDirectories(shot.getParent());
		// An empty array leaves an unreadable file; result may be null or an intent without data.
		Files.write(shot, bytes);
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, result);
		shot.getParent().toFile().delete();// 目录为空就删掉：目录在时，下一次启动相机会让 Robolectric 扫描媒体库而出错
	}

	static byte[] photo() throws Exception {
		return Files.readAllBytes(Paths.get("stubs/server/data/files/photo1.png"));
	}


	static PopupWindow popup() {
		// Only the most recent popup is returned, so call it right after the tap that shows the
		// pop.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Taps the view showing this text in the popup. */
	static void tap(PopupWindow pop, String label) {
		// Searches the pop's view tree for a TextView whose text equals the label exactly, and
		// fails the test when none matches.
		View v = find(pop.getContentView(), label);
		if (v == null)
			throw new AssertionError("no " + label + " in the popup");
		v.performClick();
		idle();
	}

	private static View find(View v, String label) {
		// Checks a view before its children and returns the first match in child order; for a view
		// that is not a group, the loop ends at once.
		if (v instanceof TextView && label.equals(text(v)))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), label);
			if (found != null)
				return found;
		}
		return null;
	}

	static void pullUp(Activity a) {
		((PullToRefreshView.OnFooterRefreshListener) a).onFooterRefresh((PullToRefreshView) a.findViewById(R.id.pullview));
		idle();
	}

	static void search(Activity a, String keyword) {
		EditText edt = a.findViewById(R.id.edt_landscape_search);
		edt.setText(keyword);
		// Sends the keyboard search action to the box with the shared search id.
		edt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static int count(Activity a, int listId) {
		return ((AdapterView<?>) a.findViewById(listId)).getAdapter().getCount();
	}

	/** The row view of a list or grid, as its adapter draws it. */
	static View row(Activity a, int listId, int position) {
		AdapterView<?> av = a.findViewById(listId);
		// A fresh row view is drawn with nothing to reuse, so it reflects the adapter's current
		// data.
		return av.getAdapter().getView(position, null, av);
	}

	static String cell(Activity a, int listId, int position, int id) {
		return text(row(a, listId, position).findViewById(id));
	}

	static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	static String text(View v) {
		// Throws ClassCastException if the view is not a TextView.
		return ((TextView) v).getText().toString();
	}
}
