/*
 * Backs a list of downloaded videos that can be switched into a delete mode with per-row check
 * marks. Three structures run in parallel: the copied video list, mImage_bs with one checked flag
 * per row, and indexList with the checked row indexes as strings. setList, clearList, clearCheck,
 * checkAll and changeState keep these in step. setIS_UPDATE shows or hides the marks. delData
 * removes the checked videos' database rows and files and returns the total size removed.
 */
package com.telbetro.yinongbao_hd.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.VideoDownUnit;
import com.telbetro.yinongbao_hd.widget.comFunction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class VideoDownLoadAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private int width;
	private List<VideoDownUnit> list;
	private ImageLoader mImageLoader;
	/**
	 * When true, every row shows its check mark; setIS_UPDATE redraws the list on each change.
	 */
	private boolean IS_UPDATE = false;
	/**
	 * Kept the same length as list; index i is true when row i is checked.
	 */
	private Vector<Boolean> mImage_bs = new Vector<Boolean>();
	/**
	 * Holds the checked row indexes as decimal strings, in the order they were checked; delData
	 * walks it.
	 */
	public List<String> indexList = new ArrayList<String>();
	private Context context;
	public VideoDownLoadAdapter(Context context,int w,List<VideoDownUnit> list){
		inflater = LayoutInflater.from(context);
		this.width = w;
		this.context = context;
		// A copy, so setList and clearList never touch the caller's list.
		this.list = new ArrayList<VideoDownUnit>(list);
		mImageLoader = new ImageLoader(context);
		for (int i = 0; i < list.size(); i++) {
			mImage_bs.add(false);
		}
	}
	
	public void setList(List<VideoDownUnit> list) {
		this.list.addAll(list);
		// One unchecked flag per added video keeps mImage_bs as long as list.
		for (int i = 0; i < list.size(); i++)
			mImage_bs.add(false);
	}

	public void clearList() {
		list.clear();
		mImage_bs.clear();
		indexList.clear();
	}
	
	public ArrayList<String> getList(){
		ArrayList<String> lists = new ArrayList<String>();
		// Collects each video's URL, the same value delData opens as a file path.
		for (VideoDownUnit units : list) {
			lists.add(units.getUrl());
		}
		return lists;
	}
	
	public boolean getIS_UPDATE(){
		return IS_UPDATE;
	}
	
	public void setIS_UPDATE(boolean is_update){
		this.IS_UPDATE = is_update;
		notifyDataSetChanged();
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
	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.adapter_video_download, null);
		ImageView iv_check = (ImageView) view.findViewById(R.id.iv_check);
		ImageView iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
		TextView txt_size = (TextView) view.findViewById(R.id.tv_size);
		TextView txt_name = (TextView) view.findViewById(R.id.tv_name);
		if (IS_UPDATE) {
			iv_check.setVisibility(View.VISIBLE);
		}else{
			iv_check.setVisibility(View.GONE);
		}
		// The checked image is chosen from mImage_bs even while the mark is hidden, so entering
		// delete mode shows earlier choices.
		if (mImage_bs.elementAt(position)) {
			iv_check.setBackgroundResource(R.drawable.btn_video_del_checked);
		}else{
			iv_check.setBackgroundResource(R.drawable.btn_video_del_uncheck);
		}
		txt_size.setText(list.get(position).getSize());
		txt_name.setText(list.get(position).getTitle());
		mImageLoader.DisplayImage(list.get(position).getImageUrl(), iv_photo, false);
		
		return view;
	}
	
	public void clearCheck(){
		indexList.clear();
		for (int i = 0; i < mImage_bs.size(); i++) {
			mImage_bs.setElementAt(false, i);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Checks every row, rebuilds indexList as "0" to "n-1", and returns the summed size. Each size
	 * string loses its last two characters before parsing, so 12.5 followed by a two-character
	 * unit counts as 12.5.
	 */
	public double checkAll(){
		double s = 0;
		indexList.clear();
		for (int i = 0; i < mImage_bs.size(); i++) {
			indexList.add(i+"");
			mImage_bs.setElementAt(true, i);
			s += Double.valueOf(list.get(i).getSize().substring(0, list.get(i).getSize().length()-2));
		}
		notifyDataSetChanged();
		return s;
	}
	
	/**
	 * Toggles row i and returns true when it is now checked. For example, with indexList ["1"],
	 * changeState(3) adds "3" and returns true, and a second call removes it and returns false.
	 */
	public boolean changeState(int i){
		boolean flag = false;
		if(indexList.contains(i+"")){
			indexList.remove(i+"");
			flag = false;
		}else{
			indexList.add(i+"");
			flag = true;
		}
		mImage_bs.setElementAt(!mImage_bs.elementAt(i), i);
		notifyDataSetChanged();
		return flag;
	}
	
	/**
	 * For each index in indexList, deletes the row with that id from the video table and the file
	 * at the video's URL, summing sizes the same way as checkAll. The list, mImage_bs and
	 * indexList are left as they are.
	 */
	public double delData(){
		double s = 0;
		SQLiteDatabase db = comFunction.dbOpen(context);
		try {
			for (int i = 0; i < indexList.size(); i++) {
				db.delete("video", "id=?", new String[]{list.get(Integer.valueOf(indexList.get(i))).getId()});
				s += Double.valueOf(list.get(Integer.valueOf(indexList.get(i))).getSize().substring(
						0, list.get(Integer.valueOf(indexList.get(i))).getSize().length()-2));
				File file = new File(list.get(Integer.valueOf(indexList.get(i))).getUrl());
				if (file.exists()) {
					file.delete();
				}
			}
		} catch (Exception e) {
		} finally{
			// Runs whether or not a delete throws; an exception ends the loop, and the total so
			// far is returned.
			db.close();
		}
		return s;
	}

}
