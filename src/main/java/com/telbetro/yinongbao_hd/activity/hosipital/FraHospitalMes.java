/*
 * Loads and shows the detail page for the expert whose id is in HospitalDetailActivity.mid. When
 * the view is created it builds a shared progress dialog, binds the views, hides the apply button
 * when the stored "identity" is "0", and starts GetDataTask against "mpublic_com_detail". On
 * success the task fills in the three counts, the introduction and the video thumbnail. It also
 * writes the static HospitalDetailActivity.coll, which picks the star shown by the host activity.
 * Taps open HosiClickActivity, open full-screen video, or run GetResultTask, which posts to
 * "member_sin_expert_apply" and toasts the server's message.
 */
package com.telbetro.yinongbao_hd.activity.hosipital;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.video.VideoFillScreanActivity;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.HttpCode;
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
 *
 * 专家详细
 */
public class FraHospitalMes extends Fragment implements View.OnClickListener {
	/**
	 * 列表状态类型
	 */
	public static final int TYPE_ACC = 0;
	public static final int TYPE_ZAN = 1;
	private TextView text_fra_ho_mes_runk_01;
	private TextView text_fra_ho_mes_runk_02;
	private TextView text_fra_ho_mes_runk_03;
	private TextView text_fra_ho_mes_detail;
	private LinearLayout linear;
	private Button btnfra_ho_mes;
	private ProgressDialog pd;
	/**
	 * Non-null only while a detail request is in flight: getData starts no second one, and
	 * onPostExecute sets it back to null.
	 */
	private GetDataTask getDataTask;
	private RelativeLayout rela_video;
	private ImageLoader imageLoader;
	private ImageView img_bg;
	private ImageView img_play;
	/**
	 * Written on the background thread by GetDataTask and read when play is tapped; it stays null
	 * until a reply has been parsed that far.
	 */
	private String video_url;
	private String video_img;
	private HospitalDetailActivity activity;
	private sPreferences iSPreferences;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View maintainView = inflater.inflate(R.layout.fra_hospital_mes,
				container, false);
		imageLoader = new ImageLoader(getActivity());
		initBodyer(maintainView);
		return maintainView;
	}

	private void initBodyer(View maintainView) {
		pd = new ProgressDialog(getActivity());
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		iSPreferences = new sPreferences(getActivity());
		// The host must be a HospitalDetailActivity, or this cast throws ClassCastException.
		activity = (HospitalDetailActivity) getActivity();
		linear = (LinearLayout) maintainView.findViewById(R.id.linear);
		text_fra_ho_mes_runk_01 = (TextView) maintainView.findViewById(R.id.text_fra_ho_mes_runk_01);
		text_fra_ho_mes_runk_02 = (TextView) maintainView.findViewById(R.id.text_fra_ho_mes_runk_02);
		text_fra_ho_mes_runk_03 = (TextView) maintainView.findViewById(R.id.text_fra_ho_mes_runk_03);
		text_fra_ho_mes_detail = (TextView) maintainView.findViewById(R.id.text_fra_ho_mes_detail);
		btnfra_ho_mes = (Button) maintainView.findViewById(R.id.btnfra_ho_mes);
		// The second count label gets no listener, so the favourites count is display only.
		text_fra_ho_mes_runk_01.setOnClickListener(this);
		text_fra_ho_mes_runk_03.setOnClickListener(this);
		btnfra_ho_mes.setOnClickListener(this);
		
		// A missing "identity" key yields "", which is not "0", so the button is shown.
		String identity = iSPreferences.getSp().getString("identity", "");
		if(identity.equals("0")){
			btnfra_ho_mes.setVisibility(View.GONE);
		}else{
			btnfra_ho_mes.setVisibility(View.VISIBLE);
		}
		
		img_bg = (ImageView) maintainView.findViewById(R.id.img_bg);
		img_play = (ImageView) maintainView.findViewById(R.id.img_play);
		rela_video = (RelativeLayout) maintainView.findViewById(R.id.rela_video);
		img_play.setOnClickListener(this);

		// Every onCreateView triggers a fresh detail request.
		getData();
	}

	private void getData() {
		if (comFunction.isWiFi_3G(getActivity())) {
			// If a request is already running, the call does nothing and shows no toast.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					getActivity());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_fra_ho_mes_runk_01:
			Bundle bundle = new Bundle();
			bundle.putInt("type", TYPE_ACC);
			new IntentToOther(getActivity(), HosiClickActivity.class, bundle);
			break;
		case R.id.text_fra_ho_mes_runk_03:
			Bundle bundle1 = new Bundle();
			bundle1.putInt("type", TYPE_ZAN);
			new IntentToOther(getActivity(), HosiClickActivity.class, bundle1);
			break;
		case R.id.img_play:
			Bundle bundle2 = new Bundle();
			bundle2.putInt("type", 3);
			bundle2.putString("url", video_url);
			new IntentToOther(getActivity(), VideoFillScreanActivity.class, bundle2);
			break;
		case R.id.btnfra_ho_mes:
			// An AsyncTask instance can execute only once, so each tap creates a new
			// GetResultTask.
			new GetResultTask().execute();
			break;
		default:
			break;
		}
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		String message = null, code;
		private JSONObject jobj, jsonObject;
		private JSONArray jArray_data;
		private List<NameValuePair> paramsList;
		int count_accept, count_fav, count_praise;
		String introduce;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			// The ids are read from the activity's static fields on the UI thread, before the
			// background work starts.
			paramsList.add(new BasicNameValuePair("mId", HospitalDetailActivity.mid));
			paramsList.add(new BasicNameValuePair("userId", HospitalDetailActivity.userId));
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A null reply leaves message null, so onPostExecute changes no views and only
			// dismisses the dialog.
			String requery = comFunction.getDataFromServer("mpublic_com_detail",
					paramsList, getActivity());
			Log.i("json233", "==>" + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						// A missing key throws JSONException into the catch, and any fields
						// already read keep their values.
						code = jobj.getString("code");
						message = jobj.getString("message");
						if (code.equals(HttpCode.SERVICE_SUCCESS)) {
							jArray_data = new JSONArray(jobj.getString("data"));
							if (jArray_data != null) {
								// Only the first element of "data" is used. An empty array throws
								// here after message is already set, so onPostExecute still shows
								// the counts as 0 and hides the video area.
								jsonObject = jArray_data.getJSONObject(0);
								count_accept = jsonObject.getInt("count_accept");
								count_fav = jsonObject.getInt("count_fav");
								count_praise = jsonObject.getInt("count_praise");
								introduce = jsonObject.getString("introduce");
								video_url = jsonObject.getString("video_url");
								video_img = jsonObject.getString("video_img");
								// FraHospitalTeam writes this same static field, so the fragment
								// whose reply arrives last decides the star.
								HospitalDetailActivity.coll = jsonObject.getInt("status");
							}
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
			// Cleared before the isAdded check, so a later getData can start a new request even if
			// this fragment was detached.
			getDataTask = null;
			if (!isAdded())
				return;
			// A non-null message means the reply parsed at least as far as "code" and "message".
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					linear.setVisibility(View.VISIBLE);
					// For example, count_accept 12 produces the label text followed by "(12)".
					text_fra_ho_mes_runk_01.setText(getString(R.string.text_fra_ho_mes_runk_01) + "("
							+ count_accept + ")");
					text_fra_ho_mes_runk_02.setText(getString(R.string.text_fra_ho_mes_runk_02) + "("
							+ count_fav + ")");
					text_fra_ho_mes_runk_03.setText(getString(R.string.text_fra_ho_mes_runk_03) + "("
							+ count_praise + ")");
					text_fra_ho_mes_detail.setText(introduce);
					// A null or empty URL hides the whole video block. Otherwise the thumbnail
					// comes from video_img, not from video_url.
					if (!("".equals(video_url)) && video_url != null) {
						imageLoader.DisplayImage(video_img, img_bg,false);
					} else {
						rela_video.setVisibility(View.GONE);
					}
					activity.image_hos_coll.setVisibility(View.VISIBLE);
					// A coll of 0 shows star_1, and any other value shows star_2.
					activity.image_hos_coll.setImageResource(HospitalDetailActivity.coll == 0 ? R.drawable.star_1
							: R.drawable.star_2);
				}
				super.onPostExecute(result);
			}
			// The dialog is dismissed whether or not the reply succeeded, provided the fragment is
			// still attached.
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}
	
	private class GetResultTask extends AsyncTask<Void, Void, Void> {
		String message = null;
		private JSONObject jobj;
		private List<NameValuePair> paramsList;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			// The expert id goes out under the key "expertid" here, whereas the detail request
			// sends it as "mId".
			paramsList.add(new BasicNameValuePair("expertid", HospitalDetailActivity.mid));
			paramsList.add(new BasicNameValuePair("userId", HospitalDetailActivity.userId));
			paramsList.add(new BasicNameValuePair("idtype", "wxid"));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("member_sin_expert_apply",
					paramsList, getActivity());
			Log.i("json233", "==>" + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						// Only "message" is read and "code" is ignored, so the toast shows the
						// server's text for success and failure alike.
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
			if (!isAdded())
				return;
			// A null or unparsable reply shows no toast; only the dialog is closed.
			if (message != null) {
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				super.onPostExecute(result);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

}
