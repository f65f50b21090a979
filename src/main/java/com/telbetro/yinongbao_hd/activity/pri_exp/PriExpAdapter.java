/*
 * Backs a list of expert rows, each showing an avatar, name, group and skill text. Every row works
 * in one of two modes, fixed at construction by check. In selection mode, tapping the row or its
 * round icon flips the entry's choose flag. Otherwise, tapping the row opens the detail screen and
 * the ask button opens the ask screen. Choose state lives on the PriExp objects in the shared
 * list, so it survives row re-inflation and can be read back through getList.
 */
package com.telbetro.yinongbao_hd.activity.pri_exp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.expert.ExperLandscapeAskActivity;
import com.telbetro.yinongbao_hd.activity.expert.ExperLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.exper.ExperUnit;
import com.telbetro.yinongbao_hd.widget.IntentToOther;

import java.util.List;

/**
 * 名称  专家
 */
public class PriExpAdapter extends BaseAdapter {
    /**
     * Holds the caller's list by reference, so setList and clearList change the caller's list too.
     */
    private List<PriExp> list;
    private Context context;
    private LayoutInflater inflater;
    private ImageLoader mImageLoader;
    /**
     * Sets the avatar size by integer division: width / 8 wide and width / 6 tall, so 800 gives
     * 100 by 133.
     */
    private int width;
    /**
     * When true, every row is in selection mode; when false, every row is in browse mode.
     */
    private boolean check;

    public List<PriExp> getList() {
        return list;
    }

    public PriExpAdapter(Context context, List<PriExp> list, int width, boolean check) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.mImageLoader = new ImageLoader(context);
        this.list = list;
        this.width = width;
        this.check = check;
    }

    /**
     * Appends rather than replaces, so call clearList first to replace the content. Neither method
     * notifies the view, so the caller must do that.
     */
    public void setList(List<PriExp> list) {
        this.list.addAll(list);
    }

    public void clearList() {
        list.clear();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);

    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id follows the index, not the expert.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        // Inflates a fresh row on every call without reusing convertView, so listeners and images
        // never carry over from another position.
        convertView = inflater.inflate(R.layout.list_pri_exp, null);
        ImageView img_list_hospital_team = (ImageView) convertView
                .findViewById(R.id.img_list_hospital_team);
        TextView text_list_ho_team_name = (TextView) convertView.findViewById(R.id.text_list_ho_team_name);
        TextView text_list_ho_mes_part = (TextView) convertView.findViewById(R.id.text_list_ho_mes_part);
        TextView text_list_ho_team_introduct = (TextView) convertView.findViewById(R.id.text_list_ho_team_introduct);
        RelativeLayout rela_list_ho_team = (RelativeLayout) convertView.findViewById(R.id.rela_list_ho_team);
        Button btn_list_ho_ask_online = (Button) convertView.findViewById(R.id.btn_list_ho_ask_online);
        final ImageButton img_list_ho_ask = (ImageButton) convertView.findViewById(R.id.img_list_ho_ask);
        // Draws round2 when the entry is chosen and round1 otherwise, so redrawn rows keep their
        // state.
        img_list_ho_ask.setImageResource(list.get(position).isChoose() ? R.drawable.round2 : R.drawable.round1);
        img_list_hospital_team.setLayoutParams(new RelativeLayout.LayoutParams(width / 8, width / 6));
        // Resets rounding with radius 8.0f on the shared loader before each image is displayed.
        mImageLoader.setIS_ROUND(true, 8.0f);
        mImageLoader.DisplayImage(list.get(position).getAvatar(), img_list_hospital_team, false);
        text_list_ho_team_name.setText(list.get(position).getRealname());
        text_list_ho_mes_part.setText(list.get(position).getGroupname());
        rela_list_ho_team.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check) {
                    // Flips the stored flag first and then redraws the icon from it, keeping the
                    // icon and the model in step.
                    list.get(position).setChoose(!list.get(position).isChoose());
                    img_list_ho_ask.setImageResource(list.get(position).isChoose() ? R.drawable.round2 : R.drawable.round1);
                } else {
                    Bundle bundle = new Bundle();
                    // The detail screen receives only the expert id, under the key "id".
                    bundle.putString("id", list.get(position).getExpertid());
                    new IntentToOther(context, ExperLandscapeDetailActivity.class, bundle);
                }
            }
        });
        btn_list_ho_ask_online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 问专家
                ExperUnit unit = new ExperUnit();
                // Copies five fields of the entry into an ExperUnit, which travels as a
                // serializable under "data".
                unit.setId(list.get(position).getExpertid());
                unit.setAvatar(list.get(position).getAvatar());
                unit.setName(list.get(position).getRealname());
                unit.setGroupname(list.get(position).getGroupname());
                unit.setSkill(list.get(position).getSkill());
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", unit);
                new IntentToOther(context, ExperLandscapeAskActivity.class, bundle);
            }
        });
        img_list_ho_ask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle as the row tap, so the icon also works while the row click is in
                // browse mode; it is hidden then, though.
                list.get(position).setChoose(!list.get(position).isChoose());
                img_list_ho_ask.setImageResource(list.get(position).isChoose() ? R.drawable.round2 : R.drawable.round1);
            }
        });
        // Shows the toggle only in selection mode and the ask button only in browse mode, so
        // exactly one of them is visible.
        img_list_ho_ask.setVisibility(check ? View.VISIBLE : View.GONE);
        btn_list_ho_ask_online.setVisibility(check ? View.GONE : View.VISIBLE);
        text_list_ho_team_introduct.setText(list.get(position).getSkill());
        return convertView;
    }
}
