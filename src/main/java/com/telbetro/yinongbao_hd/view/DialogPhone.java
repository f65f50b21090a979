/*
 * Contact dialog with three tappable numbers; each tap turns a number into a tel: URI and starts a
 * VIEW intent from the dialog's context.
 */
package com.telbetro.yinongbao_hd.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;

/**
 * 商家咨询热线;
 */
public class DialogPhone extends Dialog {
    private TextView tv_phone_int;//省内短号
    private TextView tv_phone_out;//省外长号
    private TextView tv_phone_expert;//专家电话
    private Context context;
    /**
     * Expert number, set only by setExPhone; the expert handler reads it at click time.
     */
    private String ePhone;
    public DialogPhone(Context context, int theme) {
        super(context, theme);
        this.context = context;
        setContentView(R.layout.dialog_phone);
        tv_phone_int = (TextView)findViewById(R.id.txt_96318_inpro);
        tv_phone_out = (TextView)findViewById(R.id.txt_96318_outpro);
        tv_phone_expert = (TextView)findViewById(R.id.txt_exper);
        tv_phone_int.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                callPhone(context.getString(R.string.txt_inpro));
            }
        });
        tv_phone_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                callPhone(context.getString(R.string.txt_outpro));
            }
        });
        tv_phone_expert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                callPhone(ePhone);
            }
        });
    }

    private void callPhone(String phoneStr) {
        // ACTION_VIEW with a tel: URI hands the number to whichever activity handles it; nothing
        // here places the call directly.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" +phoneStr));
        context.startActivity(intent);
    }

    public void setExPhone(String phone){
        tv_phone_expert.setVisibility(View.VISIBLE);
        // The resource text carries a $number$ placeholder, so the template Expert $number$ with
        // phone 12345 shows Expert 12345.
        tv_phone_expert.setText(context.getString(R.string.txt_exper).replace("$number$",phone));
        ePhone = phone;
    }
}
