/*
 * Shows the companies linked to one expert in a three-column grid and opens a company screen on
 * tap. onCreate reads the expert id from the "id" extra, and getData starts GetDataTask. The task
 * posts the id to get_wen_expert_companylist and parses the returned array into ExperCompanyUnit
 * objects off the UI thread. It then appends them to list_data, the list backing the grid adapter.
 */
package com.telbetro.yinongbao_hd.activity.expert;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.exhibition.ExhibitionLandscapeCompanyActivity;
import com.telbetro.yinongbao_hd.adapter.exper.ExperDetailGVAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.exper.ExperCompanyUnit;
import com.telbetro.yinongbao_hd.widget.IntentToOther;
import com.telbetro.yinongbao_hd.widget.comFunction;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 专家和他的企业
public class ExperLandscapeCompanyActivity extends Activity {
	private TextView tv_back;
	private TextView tv_title;

	/**
	 * Non-null only while a load is running; getData uses it to avoid starting a second task.
	 */
	private GetDataTask getDataTask;
	private DisplayMetrics dm;
	private ExperDetailGVAdapter adapter;
	private GridView mGridView;
	/**
	 * Backing list shared with the adapter; it is only changed on the UI thread in onPostExecute.
	 */
	private List<ExperCompanyUnit> list_data;
	private String id;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content_showfour);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		list_data = new ArrayList<ExperCompanyUnit>();

		try {
			id = getIntent().getStringExtra("id");
		} catch (Exception e) {
		}

		initHeader();
		initBodyer();
		getData();
	}

	private void initHeader() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.label_exper_detail_relate));

		tv_back.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				ExperLandscapeCompanyActivity.this.finish();
			}
		});
	}

	/** 初始化内容 */
	private void initBodyer() {
		mGridView = (GridView) findViewById(R.id.gridview);
		mGridView.setNumColumns(3);
		// Passes one eighth of the screen width for both sizes, e.g. 160 and 160 on a
		// 1280-pixel-wide screen.
		adapter = new ExperDetailGVAdapter<ExperCompanyUnit>(this, list_data,
				dm.widthPixels / 8, dm.widthPixels / 8);
		mGridView.setAdapter(adapter);

		mGridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Bundle bundle = new Bundle();
				// Passes the tapped company's name and user id; position indexes list_data, the
				// same list the adapter shows.
				bundle.putString("company", list_data.get(position)
						.getCompanyname());
				bundle.putString("id", list_data.get(position).getUserid());
				new IntentToOther(ExperLandscapeCompanyActivity.this,
						ExhibitionLandscapeCompanyActivity.class, bundle);
			}
		});
	}

	// 异步加载数据
	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	// 异步加载数据
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pd;
		private String message = null;
		private String code;
		private JSONObject jobj;
		private JSONArray jArray_exper_company;
		private List<ExperCompanyUnit> list = new ArrayList<ExperCompanyUnit>();// 后台解析到这里，界面线程再加入列表

		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ExperLandscapeCompanyActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_link));
			pd.show();

			paramsList = new ArrayList<NameValuePair>();
			// The expert id is sent under the parameter name "Id"; it is null when the extra is
			// absent.
			paramsList.add(new BasicNameValuePair("Id", id));
		}

		@Override
		protected Void doInBackground(Void... pragm) {
			String requery = comFunction.getDataFromServer(
					"get_wen_expert_companylist", paramsList,
					ExperLandscapeCompanyActivity.this);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						code = jobj.getString("code");
						message = jobj.getString("message");
						if (code.equals(HttpCode.SERVICE_SUCCESS)) {
							// The data field is read as a string and reparsed, so it must hold a
							// JSON array. Each element must have userid, logo and companyname; a
							// missing key throws, ending the loop with the earlier units kept and
							// the success code already set.
							jArray_exper_company = new JSONArray(
									jobj.getString("data"));
							for (int i = 0; i < jArray_exper_company.length(); i++) {
								ExperCompanyUnit unit = new ExperCompanyUnit();
								unit.setUserid(jArray_exper_company
										.getJSONObject(i).getString("userid"));
								unit.setLogo(jArray_exper_company
										.getJSONObject(i).getString("logo"));
								unit.setCompanyname(jArray_exper_company
										.getJSONObject(i)
										.getString("companyname"));

								list.add(unit);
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
			// Cleared first so another load can start even after an error.
			getDataTask = null;

			// message stays null when there was no reply or the JSON could not be read, and that
			// case is reported as a network problem.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// Appends rather than replaces; list_data is empty here because getData runs
					// once, from onCreate.
					list_data.addAll(list);
					adapter.notifyDataSetChanged();
				} else {
					comFunction.toastMsg(message,
							ExperLandscapeCompanyActivity.this);
				}
			} else {
				comFunction.toastMsg(
						getString(R.string.toast_net_link),
						ExperLandscapeCompanyActivity.this);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}
}
