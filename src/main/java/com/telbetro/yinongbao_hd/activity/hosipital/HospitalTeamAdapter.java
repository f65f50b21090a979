/*
 * Backs a list of team members, where each row shows an avatar sized from the width passed in, a
 * name, a group and a bio cut to 100 characters, plus three click targets. Tapping the row opens
 * the expert detail screen with the member's expert id. The online button opens the ask screen
 * with an ExperUnit built from the member, and the phone button dials the member's mobile number.
 * The adapter holds the caller's list reference, so setList and clearList change the caller's list
 * too.
 */
package com.telbetro.yinongbao_hd.activity.hosipital;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.expert.ExperLandscapeAskActivity;
import com.telbetro.yinongbao_hd.activity.expert.ExperLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.help.TelePhone;
import com.telbetro.yinongbao_hd.unit.exper.ExperUnit;
import com.telbetro.yinongbao_hd.widget.IntentToOther;

import java.util.List;

public class HospitalTeamAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<HospitalTeam> list;
	private Context context;
	private ImageLoader mImageLoader;
	private int width;
	
	public HospitalTeamAdapter(Context context, List<HospitalTeam> list, int width) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		mImageLoader = new ImageLoader(context);
		this.list = list;
		this.width = width;
	}
	
	/**
	 * Appends to the held list rather than replacing it; to replace the contents, call clearList
	 * first.
	 */
	public void setList(List<HospitalTeam> list) {
		this.list.addAll(list);
	}
	
	public void clearList(){
		this.list.clear();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call instead of reusing convertView, so each row gets
		// its own views and listeners.
		convertView = inflater.inflate(R.layout.list_hospital_team, null);
		ImageView img_list_hospital_team = (ImageView) convertView.findViewById(R.id.img_list_hospital_team);
		TextView text_list_ho_team_name = (TextView) convertView.findViewById(R.id.text_list_ho_team_name);
		TextView text_list_ho_mes_part = (TextView) convertView.findViewById(R.id.text_list_ho_mes_part);
		TextView text_list_ho_team_introduct = (TextView) convertView.findViewById(R.id.text_list_ho_team_introduct);
		RelativeLayout rela_list_ho_team = (RelativeLayout) convertView.findViewById(R.id.rela_list_ho_team);
		Button btn_list_ho_ask_online = (Button) convertView.findViewById(R.id.btn_list_ho_ask_online);
		Button btn_list_ho_ask_phone = (Button) convertView.findViewById(R.id.btn_list_ho_ask_phone);
		Log.i("nima", "==>ninininininini");
		// The image box is a quarter of width wide and a third of it high; with width 800 that is
		// 200 by 266 after integer division.
		img_list_hospital_team.setLayoutParams(new RelativeLayout.LayoutParams(
				width / 4, width / 3));
		mImageLoader.setIS_ROUND(true, 8);
		mImageLoader.DisplayImage(list.get(position).getAvatar(),
				img_list_hospital_team, false);
		
		text_list_ho_team_name.setText(list.get(position).getRealname());
		text_list_ho_mes_part.setText(list.get(position).getGroupname());
		String introduce = list.get(position).getBio();
		// Bios longer than 100 characters are cut to 97 plus "...", making exactly 100; a
		// 150-character bio becomes 100, and one of exactly 100 stays whole.
		if(introduce.length()>100){
			introduce=introduce.substring(0, 97)+"...";
		}
		text_list_ho_team_introduct.setText(introduce);
		// The listeners capture the final position and read the matching list item when clicked,
		// not when the row is built.
		rela_list_ho_team.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("id", list.get(position).getExpertid());
				new IntentToOther(context, ExperLandscapeDetailActivity.class, bundle);
			}
		});
		btn_list_ho_ask_online.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the id, avatar, group name and name are copied into the unit passed as data
				// to the ask screen.
				ExperUnit unit = new ExperUnit();
				unit.setId(list.get(position).getExpertid());
				unit.setAvatar(list.get(position).getAvatar());
				unit.setGroupname(list.get(position).getGroupname());
				unit.setName(list.get(position).getRealname());
				Bundle bundle = new Bundle();
				bundle.putSerializable("data", unit);
				new IntentToOther(context, ExperLandscapeAskActivity.class, bundle);
			}
		});
		btn_list_ho_ask_phone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Log.i("mobile", "==>" + list.get(position).getMobile());
				TelePhone.call(list.get(position).getMobile(), context);
			}
		});
		
		return convertView;
	}

}
