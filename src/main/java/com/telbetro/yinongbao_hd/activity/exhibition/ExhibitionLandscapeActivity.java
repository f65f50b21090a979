/*
 * Loads the exhibition home data once and shows one list row per category, each with its preview
 * pictures. GetDataTask builds two parallel lists from the reply, list_data with each category's
 * pictures and list_type with the same category and its sub-categories, appending to both in one
 * step so index i in one matches index i in the other. On success the adapter is switched to
 * list_data. Tapping a row title opens the category screen in type 0 with that row's category,
 * while a keyboard search opens the same screen in type 1 with the typed text.
 */
package com.telbetro.yinongbao_hd.activity.exhibition;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.adapter.exhibition.ExhibitionMainAdapter;
import com.telbetro.yinongbao_hd.adapter.exhibition.ExhibitionMainAdapter.OnItemTitleClickListener;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.exhibition.ExhibitionMainUnit;
import com.telbetro.yinongbao_hd.unit.exhibition.ExhibitionTypeUnit;
import com.telbetro.yinongbao_hd.unit.exhibition.ExhibitionUnit;
import com.telbetro.yinongbao_hd.widget.IntentToOther;
import com.telbetro.yinongbao_hd.widget.comFunction;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 展厅首页：按分类显示展品
 */
public class ExhibitionLandscapeActivity extends Activity {
	private ListView listView;
	private TextView tv_back, tv_title;
	private EditText edt_search;
	private DisplayMetrics dm;
	/**
	 * list_bak is the empty list the adapter starts with; list_data is given to it only after a
	 * successful load.
	 */
	private List<ExhibitionMainUnit> list_data, list_bak;
	private List<ExhibitionTypeUnit> list_type;// 与list_data一一对应的分类及其子分类
	private ExhibitionMainAdapter<ExhibitionMainUnit> adapter;
	private GetDataTask getDataTask;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exhibition_landscape_main);
		// initData must run first: initBodyer needs dm and list_bak, which it creates.
		initData();
		initHeader();
		initBodyer();
		getData();
	}

	private void initData() {
		pd = new ProgressDialog(ExhibitionLandscapeActivity.this);
		pd.setMessage(getString(R.string.pd_data_link));
		pd.setIndeterminate(true);
		pd.setCancelable(true);

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		list_bak = new ArrayList<ExhibitionMainUnit>();
		list_data = new ArrayList<ExhibitionMainUnit>();
		list_type = new ArrayList<ExhibitionTypeUnit>();
	}

	private void initHeader() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_landscape_headertitle);
		edt_search = (EditText) findViewById(R.id.edt_landscape_search);

		tv_title.setText(getString(R.string.tv_header_exhibition));

		tv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ExhibitionLandscapeActivity.this.finish();
			}
		});

		edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edt_search.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Search does not filter here; the text is handed to the category screen with
					// type 1, and the box is emptied afterwards.
					Bundle bundle = new Bundle();
					bundle.putInt("type", 1);
					bundle.putString("search", edt_search.getText().toString());
					new IntentToOther(ExhibitionLandscapeActivity.this,
							ExhibitionLandscapeTypeActivity.class, bundle);
					edt_search.setText("");
				}
				return false;
			}
		});
	}

	private void initBodyer() {
		listView = (ListView) findViewById(R.id.listview);
		// Screen width in pixels goes to the adapter along with the empty starting list.
		adapter = new ExhibitionMainAdapter<ExhibitionMainUnit>(
				ExhibitionLandscapeActivity.this, list_bak, dm.widthPixels);
		adapter.setOnItemTitleClickListener(new OnItemTitleClickListener() {
			@Override
			public void onTitleClick(int position) {
				Bundle bundle = new Bundle();
				// position indexes list_data and list_type together, which works because every
				// loaded category was added to both lists in one step.
				bundle.putString("id", list_data.get(position).getCatId());
				bundle.putString("title", list_data.get(position).getCatName());
				bundle.putString("search", "");
				bundle.putInt("type", 0);
				// The category with its sub-categories travels as a serializable extra, so
				// ExhibitionTypeUnit must be Serializable for putSerializable to accept it.
				bundle.putSerializable("unit", list_type.get(position));
				new IntentToOther(ExhibitionLandscapeActivity.this,
						ExhibitionLandscapeTypeActivity.class, bundle);
			}
		});
		listView.setAdapter(adapter);
	}

	private void getData() {
		if (comFunction.isWiFi_3G(ExhibitionLandscapeActivity.this)) {
			// A second call while loading is ignored; without network only a toast appears and
			// nothing is retried.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					ExhibitionLandscapeActivity.this);
		}
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private String message = null;
		private String code;
		private JSONObject jobj;
		private JSONArray jArray_data;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			// Both lists are emptied before the request so a reload does not keep the previous
			// categories.
			list_data.clear();
			list_type.clear();
			paramsList = new ArrayList<NameValuePair>();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// No parameters are sent; paramsList stays empty.
			String requery = comFunction.getDataFromServer("get_shop_index",
					paramsList, ExhibitionLandscapeActivity.this);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					code = jobj.getString("code");
					message = jobj.getString("message");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						jArray_data = new JSONArray(jobj.getString("data"));
						// Each category yields one ExhibitionMainUnit with its pictures and one
						// ExhibitionTypeUnit with its sub-categories.
						for (int i = 0; i < jArray_data.length(); i++) {
							JSONObject jobj_cat = jArray_data.getJSONObject(i);
							ExhibitionMainUnit unit = new ExhibitionMainUnit();
							unit.setCatId(jobj_cat.getString("catid"));
							unit.setCatName(jobj_cat.getString("catname"));
							JSONArray jArray_p = new JSONArray(jobj_cat.getString("picturelist"));
							List<ExhibitionUnit> list = new ArrayList<ExhibitionUnit>();
							for (int j = 0; j < jArray_p.length(); j++) {
								ExhibitionUnit unit_p = new ExhibitionUnit();
								unit_p.setId(jArray_p.getJSONObject(j).getString("id"));
								unit_p.setThumb(jArray_p.getJSONObject(j).getString("pic_url"));
								unit_p.setTitle(jArray_p.getJSONObject(j).getString("title"));
								list.add(unit_p);
							}
							unit.setPicturelist(list);

							// 分类及其子分类，供“更多”页的分类菜单
							ExhibitionTypeUnit type = new ExhibitionTypeUnit();
							type.setCatid(unit.getCatId());
							type.setCatname(unit.getCatName());
							JSONArray jArray_c = new JSONArray(jobj_cat.getString("c_types"));
							List<ExhibitionTypeUnit> list_c = new ArrayList<ExhibitionTypeUnit>();
							for (int j = 0; j < jArray_c.length(); j++) {
								ExhibitionTypeUnit type_c = new ExhibitionTypeUnit();
								type_c.setCatid(jArray_c.getJSONObject(j).getString("catid"));
								type_c.setCatname(jArray_c.getJSONObject(j).getString("catname"));
								// Sub-categories get an empty child list instead of null, so the
								// tree built here is at most two levels deep.
								type_c.setC_types(new ArrayList<ExhibitionTypeUnit>());
								list_c.add(type_c);
							}
							type.setC_types(list_c);

							// Adding both only after the whole category parsed keeps the lists the
							// same length; a JSON error stops the loop before either gets the
							// broken entry.
							list_data.add(unit);
							list_type.add(type);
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
			getDataTask = null;
			// message is null when there was no reply or the reply could not be read as JSON.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The adapter's list is replaced only on success; a failure keeps whatever was
					// shown before.
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
				} else {
					comFunction.toastMsg(message, ExhibitionLandscapeActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						ExhibitionLandscapeActivity.this);
			}
			// The dialog closes after the outcome is handled, whatever it was.
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}
}
