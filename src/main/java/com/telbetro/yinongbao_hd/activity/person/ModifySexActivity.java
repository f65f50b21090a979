/*
 * Lets the user pick a gender with two radio buttons, preselected from the stored "gender"
 * preference. Done returns result code 101 with the display text of the chosen option, not the
 * stored code.
 */
package com.telbetro.yinongbao_hd.activity.person;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.widget.sPreferences;

/**
 * 个人资料-修改性别，返回结果101和"sex"（男/女的文字）
 */
public class ModifySexActivity extends Activity {
	private RelativeLayout rl_back;
	private TextView tv_title;
	private ImageButton ibnt_done;
	private RadioButton radio_nan, radio_nv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_sex);
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		ibnt_done = (ImageButton) findViewById(R.id.ibnt_person_sexdone);
		radio_nan = (RadioButton) findViewById(R.id.radio_nan);
		radio_nv = (RadioButton) findViewById(R.id.radio_nv);
		tv_title.setText(getString(R.string.tv_header_sex));
		String gender = new sPreferences(this).getStringValues("gender");
		// "1" checks the male button and "0" the female one; any other value leaves both
		// unchecked.
		if (gender.equals("1")) {
			radio_nan.setChecked(true);
		} else if (gender.equals("0")) {
			radio_nv.setChecked(true);
		}
		rl_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		ibnt_done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// If neither button is checked, the activity closes without calling setResult, so
				// the caller gets the default result.
				if (radio_nan.isChecked() || radio_nv.isChecked()) {
					Intent intent = new Intent();
					// The extra is the localized string from resources, not "1" or "0".
					intent.putExtra("sex", getString(radio_nan.isChecked()
							? R.string.txt_person_sexman : R.string.txt_person_sexwoman));
					setResult(101, intent);
				}
				finish();
			}
		});
	}
}
