/*
 * Shows two tappable hotline entries, one for in-province and one for out-of-province calls, plus
 * a back button. onCreate builds each label from two string resources, and onClick hands the
 * matching number resource to TelePhone.call, so the number dialled comes only from the second
 * resource of each pair.
 */
package com.telbetro.yinongbao_hd.activity.counsel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.help.TelePhone;

/**
 * 96318电话咨询：省内、省外热线
 */
public class PhoneCallActivity extends Activity implements View.OnClickListener {
	private TextView tv_back, tv_title, tv_inpro, tv_outpro;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainpage_96318);
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_phonecall));
		tv_inpro = (TextView) findViewById(R.id.txt_96318_inpro);
		tv_outpro = (TextView) findViewById(R.id.txt_96318_outpro);
		// The visible text is the label resource followed by the number; only the number part is
		// passed on when dialling.
		tv_inpro.setText(getString(R.string.txt_phoneinpro) + getString(R.string.txt_inpro));
		tv_outpro.setText(getString(R.string.txt_phoneoutpro) + getString(R.string.txt_outpro));
		tv_back.setOnClickListener(this);
		tv_inpro.setOnClickListener(this);
		tv_outpro.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvback:
			finish();
			break;
		case R.id.txt_96318_inpro:// 省内
			TelePhone.call(getString(R.string.txt_inpro), this);
			break;
		case R.id.txt_96318_outpro:// 省外
			TelePhone.call(getString(R.string.txt_outpro), this);
			break;
		}
	}
}
