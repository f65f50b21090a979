/*
 * Renders the answers to one shared question (tid) as rows with an avatar, author, content, date,
 * a photo grid, and at most one supplementary question and one supplementary answer preview.
 * Tapping the row opens AnswerDetailActivity with tid and the answer pid. Tapping the avatar or
 * name opens ExperLandscapeDetailActivity with the author id, and tapping a photo opens
 * CheckImageActivity. The like and accept buttons start an AnswerActionTask, which posts the
 * member id and pid to the server and, on success, edits the list item and calls
 * notifyDataSetChanged so getView redraws it. isAccess is shared by all rows, so one accepted
 * answer changes how the accept button looks on every row.
 */
package com.telbetro.yinongbao_hd.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.CheckImageActivity;
import com.telbetro.yinongbao_hd.activity.expert.ExperLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.AnswerDetailActivity;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.knowledge.KnowledgeAnswersUnit;
import com.telbetro.yinongbao_hd.view.MyGridView;
import com.telbetro.yinongbao_hd.widget.IntentToOther;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.sPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class KnowledgeQuestionExpAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	private ImageLoader mImageLoader;
	
	private List<KnowledgeAnswersUnit> list;
	private int type;
	private int width;
	/**
	 * When true, the accept label and button are shown; when false, both are hidden on every row.
	 */
	private boolean isPerson;
	/**
	 * When true, the accept button is hidden on every row except the one marked best. When false,
	 * every row offers an enabled accept button. AnswerActionTask sets it to true after a
	 * successful accept.
	 */
	private boolean isAccess;
	private sPreferences iSPreferences;
	/**
	 * Both colours are resolved once here instead of on every bind.
	 */
	private int color_orange;
	private int color_blue;
	private String tid;
	
	public KnowledgeQuestionExpAdapter(Context context,List<KnowledgeAnswersUnit> list,int type,int width,boolean isPerson,boolean isAccess,String tid){
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		mImageLoader = new ImageLoader(context);
		this.list = list;
		this.type = type;
		this.width = width;
		this.isPerson = isPerson;
		this.isAccess = isAccess;
		this.color_orange = context.getResources().getColor(R.color.btn_orange);
		this.color_blue = context.getResources().getColor(R.color.main_blue);
		this.iSPreferences = new sPreferences(context);
		this.tid = tid;//知道分享tid
	}
	
	public void setList(List<KnowledgeAnswersUnit> list){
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
	public View getView(final int position, View convertView, ViewGroup arg2) {
		
		View view = inflater.inflate(R.layout.list_knowledge_question, null);
		
		ImageView iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
		TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
		TextView tv_level = (TextView) view.findViewById(R.id.tv_level);
		TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
		TextView tv_date = (TextView) view.findViewById(R.id.tv_date);
		MyGridView mGridView = (MyGridView) view.findViewById(R.id.gridview);
		RelativeLayout relativeLayout1 = (RelativeLayout) view.findViewById(R.id.relativeLayout1);
		Button btn_lise_acc = (Button) view.findViewById(R.id.btn_lise_acc);
		Button btn_lise_zan = (Button) view.findViewById(R.id.btn_lise_zan);
		
		LinearLayout lin_list_ask = (LinearLayout) view.findViewById(R.id.lin_list_ask);
		TextView text_list_ask = (TextView) view.findViewById(R.id.text_list_ask);
		LinearLayout lin_list_answer = (LinearLayout) view.findViewById(R.id.lin_list_answer);
		TextView text_list_answer = (TextView) view.findViewById(R.id.text_list_answer);
		TextView text_list_acc = (TextView) view.findViewById(R.id.text_list_acc);
		TextView text_list_more = (TextView) view.findViewById(R.id.text_list_more);
		RelativeLayout rela_list_knowledge = (RelativeLayout) view
				.findViewById(R.id.rela_list_knowledge);
		// The "more" label starts hidden and is shown only when the item has at least one
		// supplementary entry.
		text_list_more.setVisibility(View.GONE);
		//点击进入答案页面
		rela_list_knowledge.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				bundle.putString("tid", tid);// 知道分享tid
				bundle.putString("pid", list.get(position).getPid());// 答案pid
				new IntentToOther(context, AnswerDetailActivity.class,
						bundle);
			}
		});
		// Both preview boxes start hidden, so an item without supplementary entries shows neither.
		lin_list_ask.setVisibility(View.GONE);
		lin_list_answer.setVisibility(View.GONE);
		boolean isAsk=false;
		boolean isAnswer=false;
		//判断是否是（补充问题）或（补充答案）
		for (int i = 0; i <list.get(position).getAdd_wenlist().size(); i++) {
			text_list_more.setVisibility(View.VISIBLE);
			if("1".equals(list.get(position).getChooList().get(i))){
				if(isAsk){
					continue;
				}
				lin_list_ask.setVisibility(View.VISIBLE);
				text_list_ask.setText(list.get(position).getAdd_wenlist().get(i));
				isAsk=true;
			}else{
				if(isAnswer){
					continue;
				}
				lin_list_answer.setVisibility(View.VISIBLE);
				text_list_answer.setText(list.get(position).getAdd_wenlist().get(i));
				isAnswer=true;
				continue;
			}
			if(isAsk && isAnswer){
				break;
			}
		}

		
		if(isPerson){
			text_list_acc.setVisibility(View.VISIBLE);
			// The button starts disabled and is enabled only in the not-yet-accepted branch, so a
			// best-answer badge cannot be clicked.
			btn_lise_acc.setEnabled(false);
			if(isAccess){
				// Hidden first and shown again only for the item whose isbest is "1", which gets
				// the orange accepted style.
				btn_lise_acc.setVisibility(View.GONE);
				if("1".equals(list.get(position).getIsbest())){
					btn_lise_acc.setText(context.getString(R.string.know_02));
					btn_lise_acc.setTextColor(color_orange);
					btn_lise_acc.setBackgroundResource(R.drawable.bg_orange);
					btn_lise_acc.setVisibility(View.VISIBLE);
				}
				
			}else{
				btn_lise_acc.setText(context.getString(R.string.know_01));
				btn_lise_acc.setTextColor(color_blue);
				btn_lise_acc.setBackgroundResource(R.drawable.bg_blue);
				btn_lise_acc.setVisibility(View.VISIBLE);
				btn_lise_acc.setEnabled(true);
			}
		}else{
			text_list_acc.setVisibility(View.GONE);
			btn_lise_acc.setVisibility(View.GONE);
		}
		// The like count is shown as the label text followed by the digg count string.
		btn_lise_zan.setText(context.getString(R.string.know_03)+list.get(position).getDiggtimes());

		btn_lise_zan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// The parameters are, in order: the server action name, the answer pid, "a" to
				// mark a like, and the row position as a string, which the task parses back.
				new AnswerActionTask().execute("add_wen_question_answers_dig",list.get(position).getPid(),"a",position+"");
			}
		});
		btn_lise_acc.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Same layout as the like call, but "b" routes the success handling to the accept
				// branch.
				new AnswerActionTask().execute("add_wen_question_answers_accepted",list.get(position).getPid(),"b",position+"");
			}
		});

		relativeLayout1.setVisibility(View.VISIBLE);
		
		// Example: a width of 1200 passes 120 to the grid adapter and gives a 100 by 100 pixel
		// avatar.
		GVPhotoAdapter adapter = new GVPhotoAdapter(context,list.get(position).getUrls(),width/10);
		mGridView.setAdapter(adapter);
		
		iv_photo.setLayoutParams(new RelativeLayout.LayoutParams(width/12,width/12));
		mImageLoader.setIS_ROUND(true, 14);
		mImageLoader.DisplayImage(list.get(position).getAvatar(), iv_photo, false);
		mGridView.setEnabled(false);
		
		if(type == 0){
			tv_name.setText(list.get(position).getName());
			tv_level.setText(list.get(position).getGroupname());
		}else{
			tv_name.setText(list.get(position).getAuthor());
		}
		tv_content.setText(list.get(position).getContent());
		tv_date.setText(list.get(position).getAddtime());
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int location, long arg3) {
				Bundle bundle = new Bundle();
				bundle.putInt("type", 2);
				bundle.putInt("curPosition", location);
				bundle.putStringArrayList("image",(ArrayList<String>)list.get(position).getUrls());
				new IntentToOther(context,CheckImageActivity.class,bundle);
			}
				
		});
		
		// The name is made clickable and coloured blue so it acts as a link to the same author
		// page as the avatar.
		tv_name.setClickable(true);
		tv_name.setTextColor(context.getResources().getColor(R.color.main_blue));
		iv_photo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				bundle.putString("id", list.get(position).getAuthorid());
				new IntentToOther(context,ExperLandscapeDetailActivity.class,
						bundle);
			}
		});
		
		tv_name.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				bundle.putString("id", list.get(position).getAuthorid());
				new IntentToOther(context,ExperLandscapeDetailActivity.class,
						bundle);
			}
		});
		
		
		return view;
	}
	
	/**
	 * Runs one like or accept request. Each instance is used for a single execute call, so its
	 * fields hold the state of that one request between the background step and the UI step.
	 */
	private class AnswerActionTask extends AsyncTask<String, Void, Void>
	{
		private ProgressDialog pd;
		private String message = null;
		private String code;
		private JSONObject jobj;
		private List<NameValuePair> paramsList;
		private String action;
		private int position;
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(context);
            pd.setIndeterminate(true);
            pd.setCancelable(true);
            pd.setMessage(context.getString(R.string.pd_data_upload));
            pd.show();
            // The list starts with the user id taken from preferences under "memberId", or "" when
            // none is stored. doInBackground then adds pId.
            paramsList = new ArrayList<NameValuePair>();
            paramsList.add(new BasicNameValuePair("userId", iSPreferences.getSp().getString("memberId", "")));
        }
		
		@Override
		protected Void doInBackground(String... parms) {
			// parms[2] ("a" or "b") and parms[3] (the position) are kept so onPostExecute knows
			// which item to update and how.
			action= parms[2];
			paramsList.add(new BasicNameValuePair("pId", parms[1]));
			position = Integer.parseInt(parms[3]);
			String requery = comFunction.getDataFromServer(parms[0],paramsList,context);
			System.out.println("requery: "+requery);
			// If the response is null or not valid JSON, code stays null, so onPostExecute takes
			// the failure branch.
			if (requery!=null) {
        		try {
					jobj = new JSONObject(requery);
					if (jobj!=null) {
						code = jobj.getString("code");
						message = jobj.getString("message");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) {
			// The dialog is dismissed before the result is checked, on success and on failure
			// alike.
			if (pd.isShowing()) {
				pd.dismiss();
			}
        	if (HttpCode.SERVICE_SUCCESS.equals(code)) {
        		if("a".equals(action)){
        			// The stored count string is parsed, incremented and stored back as text, for
        			// example "7" becomes "8". It must hold an integer, or parseInt throws.
        			list.get(position).setDiggtimes((Integer.parseInt(list.get(position).getDiggtimes())+1)+"");
        		}else{
        			// Setting the shared flag, together with isbest "1" on this item, makes the
        			// redraw show the accepted badge here and hide the accept button on every
        			// other row.
        			isAccess =true;
        			list.get(position).setIsbest("1");
        		}
        		
        		// Redraws every visible row from the updated list.
        		notifyDataSetChanged();
        	}else{
                // Falls back to the generic network message when the server sent no message or the
                // request failed before one was parsed.
                comFunction.toastMsg(message != null ? message : context.getString(R.string.toast_net_link), context);
            }
            super.onPostExecute(result);
        }
	}
}
