/*
 * Shows one item's detail screen with three tabs and a favorite star. The title and the id kept in
 * mid come from the launching intent's extras, and the user id comes from stored preferences; both
 * sit in static fields along with the favorite flag coll. Tapping a tab label goes through onClick
 * to setTabSelection, which hides every fragment already added to the body container and then adds
 * or shows the chosen one. Tapping the star runs GetResultTask, which posts mid and userId to an
 * add or cancel endpoint chosen by coll. It flips coll and the star image only when the server
 * reports success.
 */
package com.telbetro.yinongbao_hd.activity.hosipital;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.sPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HospitalDetailActivity extends FragmentActivity implements
		OnClickListener {
	private RelativeLayout rl_back;
	private TextView tv_title;
	private sPreferences sPreferences;
	/**
	 * Static, so it can be read without an activity instance; init sets it from the memberId
	 * preference, and it is sent with each favorite request.
	 */
	public static String userId;
	
	private FragmentManager fragmentManager;
	private FraHospitalMes fraHospitalMes;
	private FraHospitalTeam fraHospitalTeam;
	private FraHospitalAct fraHospitalAct;
	public static String mid;
	/**
	 * 0 means the next star tap calls the add endpoint, and any other value calls the cancel
	 * endpoint; being static, the value outlives this activity instance.
	 */
	public static int coll = 0;
	private ProgressDialog pd;
	public ImageView image_hos_coll;
	
	private TextView text_ho_de_01, text_ho_de_02, text_ho_de_03;
	/**
	 * Tab label colors resolved once in init: blue marks the selected tab and black the others.
	 */
	private int color_blue, color_black;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hospital_detail);
		initHeader();
		init();
		
	}

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		// getExtras() must be non-null here, because the launching intent is expected to carry
		// both name and mid.
		tv_title.setText(getIntent().getExtras().getString("name"));
		rl_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

	}

	private void init() {
		fragmentManager = getSupportFragmentManager();
		mid = getIntent().getExtras().getString("mid");
		sPreferences = new sPreferences(HospitalDetailActivity.this);
		pd = new ProgressDialog(HospitalDetailActivity.this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		
		userId = sPreferences.getStringValues("memberId");
		
		image_hos_coll = (ImageView) findViewById(R.id.image_hos_coll);
		text_ho_de_01 = (TextView) findViewById(R.id.text_ho_de_01);
		text_ho_de_02 = (TextView) findViewById(R.id.text_ho_de_02);
		text_ho_de_03 = (TextView) findViewById(R.id.text_ho_de_03);
		color_blue = getResources().getColor(R.color.bgblue);
		color_black = getResources().getColor(android.R.color.black);
		text_ho_de_01.setOnClickListener(this);
		text_ho_de_02.setOnClickListener(this);
		text_ho_de_03.setOnClickListener(this);
		image_hos_coll.setOnClickListener(this);
		
		// The simulated tap runs onClick and opens tab 0 at startup; it has to come after the
		// listeners are set, or nothing would be shown.
		text_ho_de_01.performClick();
	}
	
	/**
	 * A true argument marks that tab as not selected, so it turns black and clickable; false makes
	 * it blue and unclickable so the current tab cannot be picked again. For example,
	 * setStates(false, true, true) highlights the first tab.
	 */
	private void setStates(boolean update01, boolean update02, boolean update03){
		text_ho_de_01.setTextColor(update01 ? color_black : color_blue);
		text_ho_de_01.setClickable(update01);
		
		text_ho_de_02.setTextColor(update02 ? color_black : color_blue);
		text_ho_de_02.setClickable(update02);
		
		text_ho_de_03.setTextColor(update03 ? color_black : color_blue);
		text_ho_de_03.setClickable(update03);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_ho_de_01:
			setTabSelection(0);
			break;
		case R.id.text_ho_de_02:
			setTabSelection(1);
			break;
		case R.id.text_ho_de_03:
			setTabSelection(2);
			break;
			
		case R.id.image_hos_coll:
			new GetResultTask().execute();
			break;

		default:
			break;
		}
	}

	/**
	 * Each tab's fragment is created and added to ll_bodyer only the first time; later selections
	 * just show the cached instance, which keeps its state. An index outside 0 to 2 only hides
	 * everything.
	 */
	private void setTabSelection(int i) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Hiding every added fragment first leaves only the chosen one visible; without it the
		// fragments would stack in the same container.
		hideFragments(transaction);
		switch (i) {
		case 0:
			setStates(false, true, true);
			if (fraHospitalMes == null) {
				fraHospitalMes = new FraHospitalMes();
				transaction.add(R.id.ll_bodyer, fraHospitalMes);
			} else {
				transaction.show(fraHospitalMes);
			}
			
			break;
		case 1:
			setStates(true, false, true);
			if (fraHospitalTeam == null) {
				fraHospitalTeam = new FraHospitalTeam();
				transaction.add(R.id.ll_bodyer, fraHospitalTeam);
			} else {
				transaction.show(fraHospitalTeam);
			}
			
			break;
		case 2:
			setStates(true, true, false);
			if (fraHospitalAct == null) {
				fraHospitalAct = new FraHospitalAct();
				transaction.add(R.id.ll_bodyer, fraHospitalAct);
			} else {
				transaction.show(fraHospitalAct);
			}
			
			break;
		default:
			break;
		}
		transaction.commit();
	}

	private void hideFragments(FragmentTransaction transaction) {
		if (fraHospitalAct != null) {
			transaction.hide(fraHospitalAct);
		}
		if (fraHospitalMes != null) {
			transaction.hide(fraHospitalMes);
		}
		if (fraHospitalTeam != null) {
			transaction.hide(fraHospitalTeam);
		}
	}
	
	/**
	 * Runs one favorite add or cancel request: onPreExecute builds the parameters on the UI
	 * thread, doInBackground makes the network call, and onPostExecute reports the result and
	 * updates the star.
	 */
	private class GetResultTask extends AsyncTask<Void, Void, Void> {
		private List<NameValuePair> paramsList;
		private String message = null;
		private String code;
		private String urlString;
		private JSONObject jobj;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("mId",
					mid));
			paramsList.add(new BasicNameValuePair("userId",
					userId));
			// The endpoint is chosen from coll as it stands before the request, since coll changes
			// only after a success reply.
			if (coll == 0) {
				urlString = "mpublic_com_addfav";
			}else{
				urlString = "mpublic_com_cancelfav";
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String requery = comFunction.getDataFromServer(urlString,
					paramsList, HospitalDetailActivity.this);
			Log.i("json233", "==>" + requery);
			try {
				// A null reply or malformed JSON leaves message null, so onPostExecute skips both
				// the toast and the state change.
				if (requery != null) {
					jobj = new JSONObject(requery);
					if(jobj!=null){
						code = jobj.getString("code");
						message = jobj.getString("message");						
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (pd.isShowing()) {
				pd.dismiss();
			}
			// The server's message is shown whether or not the request succeeded. Only a code
			// equal to HttpCode.SERVICE_SUCCESS toggles coll: for example, 0 becomes 1 and the
			// star switches to star_2.
			if (message != null) {
				Toast.makeText(HospitalDetailActivity.this, message,
						Toast.LENGTH_SHORT).show();
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					if (coll == 0) {
						coll = 1;
					}else{
						coll = 0;
					}
					image_hos_coll.setImageResource(coll == 0 ? R.drawable.star_1
							: R.drawable.star_2);
				}
				super.onPostExecute(result);
			}
			
		}
	}


}
