/*
 * Shows an update prompt with a title, the update text and two buttons. The cancel button closes
 * the dialog by itself. The update button does nothing until setSumbitClick gives it a listener.
 */
package com.telbetro.yinongbao_hd.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;

/**
 * 版本更新提示框
 */
public class DialogUpdateVersion extends Dialog {
	private TextView tv_title;//新版本标题
	private TextView tv_content;//更新内容
	private Button btn_submit;//立即更新
	private Button btn_cancel;//下次再说

	public DialogUpdateVersion(Context context, int theme, String title, String content) {
		super(context, theme);
		// The layout must be set before the findViewById calls, or they find no views and the
		// setText calls fail.
		setContentView(R.layout.dialog_update_version);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_content = (TextView) findViewById(R.id.tv_content);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		tv_title.setText(title);
		tv_content.setText(content);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
	}

	/**
	 * The listener replaces any earlier one and does not close the dialog, so it must call dismiss
	 * itself if the dialog should go away.
	 */
	public void setSumbitClick(View.OnClickListener onClickListener) {
		btn_submit.setOnClickListener(onClickListener);
	}
}
