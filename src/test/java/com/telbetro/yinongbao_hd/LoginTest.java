package com.telbetro.yinongbao_hd;

import static org.junit.Assert.assertEquals;

import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.activity.MainPageActivity;

import org.junit.Test;

public class LoginTest extends AppTestBase {
	@Test
	public void loginWithSeededAccountWritesTheUserAndOpensTheMainPage() {
		LoginActivity login = start(LoginActivity.class, null);
		((android.widget.EditText) login.findViewById(R.id.edt_login_user)).setText(EXPERT);
		((android.widget.EditText) login.findViewById(R.id.edt_login_pass)).setText(PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		idle();
		assertEquals(MainPageActivity.class.getName(), next(login).getComponent().getClassName());
		assertEquals("2", pref("memberId"));
		assertEquals("1", pref("identity"));
		assertEquals("zhuanjia", pref("username"));
	}
}
