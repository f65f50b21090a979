/*
 * Shows the comments on a video and posts new ones. The video id comes from the host activity's
 * intent extra "id". onCreateView binds the views, hands list_data to the adapter and starts the
 * first fetch. GetDataTask and PostTask each run at most one at a time, guarded by fields that
 * their onPostExecute resets. Both call comFunction.getDataFromServer in the background and read
 * code and message from the JSON reply. A successful post clears the input box and fetches the
 * list again.
 */
package com.telbetro.yinongbao_hd.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.adapter.VideoCommendAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.video.VideoCommentUnit;
import com.telbetro.yinongbao_hd.widget.IntentToOther;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.sPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频评论（播放页的评论栏）：评论列表、发表评论
 */
public class VideoCommentLandscapeFragment extends Fragment implements View.OnClickListener {
	private TextView txt_num;
	private EditText edt_comment;
	private Button btn_push;
	private ListView lv_comment;
	private VideoCommendAdapter adapter;
	/**
	 * Passed to the adapter when it is built; the count label is taken from this list's size.
	 */
	private List<VideoCommentUnit> list_data;
	private sPreferences iSPreferences;
	/**
	 * Filled in onCreate from the default display; its pixel width is given to the adapter.
	 */
	private DisplayMetrics dm;
	private String id;
	/**
	 * Non-null only while a fetch is running, which keeps getData from starting a second one.
	 */
	private GetDataTask getDataTask;
	/**
	 * Non-null only while a post is running, so extra taps on the button are ignored.
	 */
	private PostTask postTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		iSPreferences = new sPreferences(getActivity());
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		id = getActivity().getIntent().getStringExtra("id");
		list_data = new ArrayList<VideoCommentUnit>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_video_landscape_comment, container, false);
		txt_num = (TextView) view.findViewById(R.id.txt_video_num);
		edt_comment = (EditText) view.findViewById(R.id.edt_video_comment);
		btn_push = (Button) view.findViewById(R.id.btn_video_push);
		lv_comment = (ListView) view.findViewById(R.id.lv_video_comment);
		adapter = new VideoCommendAdapter(getActivity(), dm.widthPixels, list_data);
		lv_comment.setAdapter(adapter);
		btn_push.setOnClickListener(this);
		getData();
		return view;
	}

	@Override
	public void onClick(View v) {
		// Checks run in this order: a stored memberId, non-blank text, a network connection, then
		// no post already in flight. Without a memberId, LoginActivity is passed to IntentToOther.
		if (comFunction.isNullorSpace(iSPreferences.getStringValues("memberId"))) {
			new IntentToOther(getActivity(), LoginActivity.class, null);
		} else if (comFunction.isNullorSpace(edt_comment.getText().toString())) {
			comFunction.toastMsg(getString(R.string.toast_comment), getActivity());
		} else if (!comFunction.isWiFi_3G(getActivity())) {
			comFunction.toastMsg(getString(R.string.toast_net_link), getActivity());
		} else if (postTask == null) {
			postTask = new PostTask();
			postTask.execute();
		}
	}

	private void getData() {
		// Without a network connection the fetch is skipped and only a toast is shown.
		if (comFunction.isWiFi_3G(getActivity())) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), getActivity());
		}
	}

	/**
	 * 获取评论列表
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private String message = null, code;
		private List<VideoCommentUnit> list;
		private List<NameValuePair> paramsList;
		private Context context;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The application context and the parameters are built on the main thread before the
			// background call, so doInBackground never touches the fragment's activity.
			context = getActivity().getApplicationContext();
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("Id", id));
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A null reply leaves message null, and onPostExecute then shows the network toast.
			String requery = comFunction.getDataFromServer("get_video_comment_list", paramsList, context);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					JSONObject jobj = new JSONObject(requery);
					// getString throws JSONException when a key is missing. If "message" is
					// missing, message stays null and the network toast is shown.
					code = jobj.getString("code");
					message = jobj.getString("message");
					// list is created right after message is read, so whenever message is
					// non-null, list is non-null as well.
					list = new ArrayList<VideoCommentUnit>();
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						// The "data" value is read as a string and parsed again as an array. Each
						// element must have all four keys, or the JSONException stops parsing.
						JSONArray jArray = new JSONArray(jobj.getString("data"));
						for (int i = 0; i < jArray.length(); i++) {
							VideoCommentUnit unit = new VideoCommentUnit();
							unit.setUserId(jArray.getJSONObject(i).getString("userid"));
							unit.setUserName(jArray.getJSONObject(i).getString("username"));
							unit.setContent(jArray.getJSONObject(i).getString("content"));
							unit.setThumb(jArray.getJSONObject(i).getString("avatar"));
							list.add(unit);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The guard is cleared before the isAdded check, so a later getData can start even
			// after a detach.
			getDataTask = null;
			// Once the fragment is detached, the views and getString cannot be used, so the
			// results are dropped.
			if (!isAdded())
				return;
			if (message != null) {
				// 500为暂无评论
				if (code.equals(HttpCode.SERVICE_SUCCESS) || code.equals(HttpCode.SERVICE_NULL)) {
					adapter.clearList();
					adapter.setList(list);
					adapter.notifyDataSetChanged();
					// The $number$ placeholder is replaced with the size of list_data, for example
					// 3 comments gives "3".
					txt_num.setText(getString(R.string.tv_video_comments_number).replace("$number$",
							String.valueOf(list_data.size())));
				} else {
					comFunction.toastMsg(message, getActivity());
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), getActivity());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 发表评论
	 */
	private class PostTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pd;
		private String message = null, code;
		private List<NameValuePair> paramsList;
		private Context context;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			context = getActivity().getApplicationContext();
			// The dialog can be cancelled, but cancelling only hides it; the request keeps
			// running.
			pd = new ProgressDialog(getActivity());
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_upload));
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("Id", id));
			// The user id and name are read from preferences when the post starts.
			paramsList.add(new BasicNameValuePair("userId", iSPreferences.getStringValues("memberId")));
			paramsList.add(new BasicNameValuePair("userName", iSPreferences.getStringValues("username")));
			// The comment text is read here on the main thread; the EditText is not read in the
			// background.
			paramsList.add(new BasicNameValuePair("content", edt_comment.getText().toString()));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("add_video_comment", paramsList, context);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					JSONObject jobj = new JSONObject(requery);
					code = jobj.getString("code");
					message = jobj.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The guard is cleared and the dialog dismissed before the isAdded check, so both
			// happen even when the fragment is detached.
			postTask = null;
			if (pd.isShowing())
				pd.dismiss();
			if (!isAdded())
				return;
			if (message != null) {
				comFunction.toastMsg(message, getActivity());
				// The server message is shown either way. Only success clears the input and
				// refetches, and the refetch is skipped if a fetch is already running.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					edt_comment.setText("");
					getData();
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), getActivity());
			}
			super.onPostExecute(result);
		}
	}
}
