/*
 * Edits the real name, prefilled from the "realname" preference. Done checks the trimmed text and
 * returns result code 100 with it under "new_username"; back closes without a result.
 */
package com.telbetro.yinongbao_hd.activity.person;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.sPreferences;

/**
 * 个人资料-修改真实姓名，返回结果100和"new_username"
 */
public class ModifyUserNameActivity extends Activity {
	/**
	 * Limit on the trimmed length, counted in Java chars; an 11-character name is rejected.
	 */
	private static final int MAX_LENGTH = 10;
	private RelativeLayout rl_back;
	private TextView tv_title;
	private ImageButton ibnt_done;
	private EditText edit_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_infoname);
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		ibnt_done = (ImageButton) findViewById(R.id.ibnt_person_namedone);
		edit_name = (EditText) findViewById(R.id.edit_person_modifyname);
		tv_title.setText(getString(R.string.txt_person_realname));
		edit_name.setText(new sPreferences(this).getStringValues("realname"));
		rl_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		ibnt_done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Trimming before the checks means leading and trailing spaces neither count
				// toward the limit nor make a blank name pass.
				String name = edit_name.getText().toString().trim();
				// An empty or blank name shows a toast and leaves the screen open for another try.
				if (comFunction.isNullorSpace(name)) {
					comFunction.toastMsg(getString(R.string.toast_info_realname), ModifyUserNameActivity.this);
				} else if (name.length() > MAX_LENGTH) {
					comFunction.toastMsg(getString(R.string.toast_info_realname_length), ModifyUserNameActivity.this);
				} else {
					Intent intent = new Intent();
					intent.putExtra("new_username", name);
					setResult(100, intent);
					finish();
				}
			}
		});
	}
}
