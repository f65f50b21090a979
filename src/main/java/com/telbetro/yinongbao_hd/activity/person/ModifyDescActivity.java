/*
 * Edits the profile bio. The field is prefilled from the "bio" preference. Done returns result
 * code 102 with the text under "desc", and back closes without setting a result.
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
import com.telbetro.yinongbao_hd.widget.sPreferences;

/**
 * 个人资料-修改个人简介，返回结果102和"desc"
 */
public class ModifyDescActivity extends Activity {
	private RelativeLayout rl_back;
	private TextView tv_title;
	private ImageButton ibnt_done;
	private EditText edt_note;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_desc);
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		ibnt_done = (ImageButton) findViewById(R.id.ibnt_person_namedone);
		edt_note = (EditText) findViewById(R.id.edt_person_infonote);
		tv_title.setText(getString(R.string.title_activity_person_note));
		edt_note.setText(new sPreferences(this).getStringValues("bio"));
		rl_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		ibnt_done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// The text is trimmed, and an empty string is accepted; unlike the name editor,
				// there is no length check.
				intent.putExtra("desc", edt_note.getText().toString().trim());
				setResult(102, intent);
				finish();
			}
		});
	}
}
