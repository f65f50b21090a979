/*
 * Confirmation dialog that shows a knowledge item's title and content and forwards its two buttons
 * to callbacks supplied by the caller.
 */
package com.telbetro.yinongbao_hd.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.unit.knowledge.KnowledgeUnit;

/**
 * 分享对话框
 */
public class DialogShare extends Dialog {

    private TextView               tv_title;
	private TextView                 tv_message;
	private Button                 btn_cancel;
	private Button                 btn_share;
	private OnMyCancelClickListener  onMyCancelClickListener;
	private OnMyShareClickListener   onMyShareClickListener;

	 /**
     * 知识详情
     * 
     */
	public DialogShare(Context context, int theme ,KnowledgeUnit unit) {
		super(context, theme);
		setContentView(R.layout.dialog_share2group);
		tv_title=(TextView)findViewById(R.id.tv_title);
		tv_message=(TextView)findViewById(R.id.tv_message);
		btn_cancel=(Button)findViewById(R.id.btn_cancel);
		btn_share=(Button)findViewById(R.id.btn_share);
		// The text is copied once here, so later changes to unit do not show, and unit must be
		// non-null.
		tv_title.setText(unit.getTitle());
		tv_message.setText(unit.getContent());
		// Neither button dismisses the dialog; each only calls its callback, and a tap before the
		// matching setter runs does nothing.
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (onMyCancelClickListener != null)
					onMyCancelClickListener.onMyCancelClick();
			}
		});
		btn_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The callback is read at click time, so setOnMyShareClickListener may be called
				// after construction.
				if (onMyShareClickListener != null)
					onMyShareClickListener.onMyShareClick();
			}
		});
	}

	  /**
     * 取消
     */
 public interface OnMyCancelClickListener {
        void onMyCancelClick();
    }
	
	/**
	 * 取消事件监听
	 * 
	 * @param onMyCancelClickListener
	 */
	public void setOnMyCancelClickListener(
			OnMyCancelClickListener onMyCancelClickListener) {
		// Replaces any earlier cancel callback; passing null disables it.
		this.onMyCancelClickListener = onMyCancelClickListener;

	}

	/**
     * 分享
     */
 public interface OnMyShareClickListener {
        void onMyShareClick();
    }
 
	/**
	 * 分享事件监听
	 * 
	 * @param onMyShareClickListener
	 */
	public void setOnMyShareClickListener(
			OnMyShareClickListener onMyShareClickListener) {
		// Replaces any earlier share callback; passing null makes share taps no-ops.
		this.onMyShareClickListener = onMyShareClickListener;

	}
}
