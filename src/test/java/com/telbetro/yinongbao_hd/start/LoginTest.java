/*
 * Checks login and logout on the seeded accounts: a good login stores the member's fields in
 * preferences and opens the main page; empty fields or a wrong password keep the user on the login
 * screen and store nothing; logging out from the person tab clears the user, removes a cached file
 * and returns to login, after which logging in works again.
 */
package com.telbetro.yinongbao_hd.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.activity.MainPageActivity;
import com.telbetro.yinongbao_hd.cache.FileManager;

import org.junit.Test;

import java.io.File;

public class LoginTest extends StartTestBase {
	@Test
	public void loginWithSeededAccountWritesTheUserAndOpensTheMainPage() {
		LoginActivity login = start(LoginActivity.class, null);
		((EditText) login.findViewById(R.id.edt_login_user)).setText(EXPERT);
		((EditText) login.findViewById(R.id.edt_login_pass)).setText(PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		idle();
		// A good login moves on to the main page and stores the expert account's fields in
		// preferences.
		assertEquals(MainPageActivity.class.getName(), next(login).getComponent().getClassName());
		assertEquals("2", pref("memberId"));
		assertEquals("1", pref("identity"));
		assertEquals("zhuanjia", pref("username"));
		assertEquals("李明华", pref("realname"));
		assertEquals("小麦", pref("crop"));
		assertEquals("20", pref("area"));
	}

	@Test
	public void emptyFieldsAndAWrongPasswordStayOnTheLoginScreen() {
		LoginActivity login = start(LoginActivity.class, null);
		// Each case gives user, password and expected toast; a single space is enough to count as
		// an empty password.
		String[][] cases = { { "", PASSWORD, string(R.string.toast_login_name_null) },
				{ FARMER, " ", string(R.string.toast_login_password_null) },
				{ FARMER, "654321", "用户名或密码错误" } };
		for (String[] c : cases) {
			((EditText) login.findViewById(R.id.edt_login_user)).setText(c[0]);
			((EditText) login.findViewById(R.id.edt_login_pass)).setText(c[1]);
			login.findViewById(R.id.btn_login).performClick();
			idle();
			assertEquals(c[2], toast());
			assertNull(next(login));
			// A failing case opens nothing and does not finish the login screen, so the next case
			// runs on the same activity.
			assertFalse(login.isFinishing());
		}
		// No failed attempt stores a member id.
		assertEquals("", pref("memberId"));
	}

	@Test
	public void logoutFromThePersonTabClearsTheUserAndTheNextLoginWorks() throws Exception {
		sdCard();
		loggedIn(FARMER);
		MainPageActivity main = start(MainPageActivity.class, null);
		// The person tab has to be shown before its exit button can be clicked.
		main.findViewById(R.id.ll_main_person).performClick();
		idle();
		// This file stands for cached data that logout has to delete.
		File cached = file(FileManager.getSaveFilePath() + "123456");
		main.findViewById(R.id.btn_person_exit).performClick();
		assertTrue(main.isFinishing());
		assertEquals(LoginActivity.class.getName(), started(next(main)));
		assertEquals("", pref("memberId"));
		assertEquals("", pref("username"));
		// Logout finishes the main page, opens login, clears member id and username, and deletes
		// the cached file.
		assertFalse(cached.exists());

		login(EXPERT);
		assertEquals(MainPageActivity.class.getName(), started(startedActivity()));
		assertEquals("2", pref("memberId"));
	}
}
