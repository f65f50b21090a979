/*
 * Builds the landscape pest screen: a list of pest categories with picture rows, a horizontal ad
 * strip as the list header, a popup category menu and a search box. Loading runs as a chain of
 * AsyncTasks started from onCreate: the category tree loads first, and its onPostExecute calls
 * getAD; the ad task's onPostExecute then calls getData. The progress dialog is shown by the first
 * task and dismissed by the last. Taps on search, category titles, menu entries and ads each build
 * a Bundle and open another screen through IntentToOther.
 */
package com.telbetro.yinongbao_hd.activity.pest;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.exhibition.ExhibitionLandscapeCompanyActivity;
import com.telbetro.yinongbao_hd.activity.hosipital.HospitalDetailActivity;
import com.telbetro.yinongbao_hd.adapter.ModuleAdAdapter2;
import com.telbetro.yinongbao_hd.adapter.exhibition.ExhibitionMainAdapter;
import com.telbetro.yinongbao_hd.adapter.exhibition.ExhibitionMainAdapter.OnItemTitleClickListener;
import com.telbetro.yinongbao_hd.unit.HomeBusi;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.pest.PestMainUnit;
import com.telbetro.yinongbao_hd.unit.pest.PestTypeUnit;
import com.telbetro.yinongbao_hd.unit.pest.PestUnit;
import com.telbetro.yinongbao_hd.view.HorrlscrLin2;
import com.telbetro.yinongbao_hd.view.PopPestType;
import com.telbetro.yinongbao_hd.view.PopPestType.OnMyChildItemClickListener;
import com.telbetro.yinongbao_hd.view.PopPestType.OnMyChildItemTitleClickListener;
import com.telbetro.yinongbao_hd.widget.IntentToOther;
import com.telbetro.yinongbao_hd.widget.comFunction;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the popup's child-item callbacks and the item-click callback itself, so PopPestType
 * and ad clicks report positions back to this activity, which resolves them against list_type and
 * list_ad.
 */
public class PestLandscapeActivity extends Activity implements OnClickListener, OnMyChildItemClickListener, OnItemClickListener, OnMyChildItemTitleClickListener {
	private ListView listView;
	private TextView tv_back, tv_title;
	private EditText edt_search;
	private ImageView iv_menu;
	private DisplayMetrics dm;
	/**
	 * list_data is filled by GetDataTask and is the list the title-click handler indexes into;
	 * list_bak is only the empty list the adapter is created with before the first load.
	 */
	private List<PestMainUnit> list_data, list_bak;
	private ExhibitionMainAdapter<PestMainUnit> adapter;
	/**
	 * Three-level category tree: each top entry holds its types_2 children in getList(), and each
	 * of those holds its types_3 children.
	 */
	private List<PestTypeUnit> list_type;
	/**
	 * Each task field is non-null only while that task is running; the get methods use this to
	 * avoid starting a second copy, and onPostExecute clears it.
	 */
	private GetDataTask getDataTask;
	private GetADTask getADTask;
	private GetTypeTask getTypeTask;
	/**
	 * Shown in GetTypeTask.onPreExecute and dismissed in GetDataTask.onPostExecute, so it spans
	 * the whole load chain.
	 */
	private ProgressDialog pd;
	private PopPestType popType;
	private HorrlscrLin2 listad;
	private View headview;

	/**
	 * Ad entries from the server, appended by GetADTask; onItemClick indexes into this list by
	 * position.
	 */
	private List<HomeBusi> list_ad;
	private ModuleAdAdapter2 adAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exhibition_landscape_main);
		initData();
		initHeader();
		initBodyer();
		// Starts the load chain; the ad and data requests are started from the preceding task's
		// onPostExecute rather than here.
		getType();
	}

	private void initData() {
		pd = new ProgressDialog(PestLandscapeActivity.this);
		pd.setMessage(getString(R.string.pd_data_link));
		pd.setIndeterminate(true);
		pd.setCancelable(true);

		dm = new DisplayMetrics();
		// The screen width and height read here are passed to both adapters and to the popup menu
		// for sizing.
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		list_bak = new ArrayList<PestMainUnit>();
		list_data = new ArrayList<PestMainUnit>();
		list_type = new ArrayList<PestTypeUnit>();
		list_ad = new ArrayList<HomeBusi>();
	}

	private void initHeader() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_landscape_headertitle);
		edt_search = (EditText) findViewById(R.id.edt_landscape_search);

		tv_title.setText(getString(R.string.tv_header_pest));

		iv_menu = (ImageView) findViewById(R.id.img_landscape_menu);
		iv_menu.setVisibility(View.VISIBLE);

		tv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PestLandscapeActivity.this.finish();
			}
		});

		// Shows a search action on the soft keyboard, which onEditorAction below checks for.
		edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edt_search.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int actionId,
					KeyEvent arg2) {
				// A search opens the type screen with type 1 and the typed text; the field is then
				// emptied so returning to this screen shows a blank box.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					Bundle bundle = new Bundle();
					bundle.putInt("type", 1);
					bundle.putString("search", edt_search.getText().toString());
					new IntentToOther(PestLandscapeActivity.this,
							PestTypeLandscapeActivity.class, bundle);
					edt_search.setText("");
				}
				// Returning false leaves the editor action unconsumed, so default handling still
				// runs after the new screen is started.
				return false;
			}
		});

		iv_menu.setOnClickListener(this);
	}

	private void initBodyer() {
		listView = (ListView) findViewById(R.id.listview);
		headview = getLayoutInflater().inflate(
				R.layout.view_horizontalscrollview2, null);
		listad = (HorrlscrLin2) headview.findViewById(R.id.holist);

		// The header is added before setAdapter, which older platform versions require; initPVData
		// may remove it again once the ad result is known.
		listView.addHeaderView(headview);
		// Bound to the empty list_bak at first; GetDataTask later replaces the adapter's contents
		// with list_data.
		adapter = new ExhibitionMainAdapter<PestMainUnit>(
				PestLandscapeActivity.this, list_bak, dm.widthPixels);
		adapter.setOnItemTitleClickListener(new OnItemTitleClickListener() {
			@Override
			public void onTitleClick(int position) {
				Bundle bundle = new Bundle();
				// position is used directly as an index into list_data, so this relies on the
				// adapter showing list_data in the same order.
				bundle.putString("id", list_data.get(position).getCatId());
				bundle.putString("title", list_data.get(position).getCatName());
				bundle.putString("search", "");
				bundle.putInt("type", 0);
				// Attaches the category-tree node whose catid matches the clicked row; with
				// several matches the last one wins, and with none the Bundle carries no "unit".
				for (PestTypeUnit t : list_type)
					if (t.getCatid().equals(list_data.get(position).getCatId()))
						bundle.putSerializable("unit", t);
				new IntentToOther(PestLandscapeActivity.this,
						PestTypeLandscapeActivity.class, bundle);
			}
		});
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		// popType stays null until GetTypeTask succeeds, so the menu icon does nothing before the
		// tree has loaded or after that load fails.
		if (popType != null) {
			popType.showPopupWindow();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		Bundle bundle = new Bundle();
		// Ads whose module is "mp" open the hospital detail screen keyed by mid; any other module
		// opens the company screen with the same mid under the key "id".
		if ("mp".equals(list_ad.get(position).getModule())) {
			bundle.putString("mid", list_ad.get(position).getMid());
			bundle.putString("name", list_ad.get(position).getTitle());
			new IntentToOther(PestLandscapeActivity.this,
					HospitalDetailActivity.class, bundle);
		} else {
			bundle.putString("id", list_ad.get(position).getMid());
			bundle.putString("company", list_ad.get(position).getTitle());
			new IntentToOther(PestLandscapeActivity.this,
					ExhibitionLandscapeCompanyActivity.class, bundle);
		}
	}

	@Override
	public void onMyChildItemTitleClick(int fPosition, int sPosition) {
		Bundle bundle = new Bundle();
		// A second-level menu title: fPosition picks the top category and sPosition its types_2
		// child.
		bundle.putString("id",
				list_type.get(fPosition).getList().get(sPosition).getCatid());
		bundle.putString("title",
				list_type.get(fPosition).getList().get(sPosition).getCatname());
		bundle.putString("search", "");
		bundle.putInt("type", 1);
		System.out.println("type name: "
				+ list_type.get(fPosition).getList().get(sPosition)
						.getCatname());
		new IntentToOther(PestLandscapeActivity.this,
				PestTypeLandscapeActivity.class, bundle);
	}

	@Override
	public void onMyChildItemClick(int fPosition, int sPosition, int tPosition) {
		Bundle bundle = new Bundle();
		// A third-level menu entry: fPosition, sPosition and tPosition walk top category, types_2
		// child and types_3 child in turn.
		bundle.putString(
				"id",
				list_type.get(fPosition).getList().get(sPosition).getList()
						.get(tPosition).getCatid());
		bundle.putString(
				"title",
				list_type.get(fPosition).getList().get(sPosition).getList()
						.get(tPosition).getCatname());
		bundle.putString("search", "");
		bundle.putInt("type", 1);
		System.out.println("type name: "
				+ list_type.get(fPosition).getList().get(sPosition).getList()
						.get(tPosition).getCatname());
		new IntentToOther(PestLandscapeActivity.this,
				PestTypeLandscapeActivity.class, bundle);
	}

	private void initPVData() {
		// With no ads the header view is removed so no empty strip sits above the list; otherwise
		// the strip is filled from list_ad.
		if (list_ad.size() == 0) {
			listView.removeHeaderView(headview);
		} else {
			adAdapter = new ModuleAdAdapter2(list_ad, PestLandscapeActivity.this, dm.widthPixels);
			listad.setAdapter(adAdapter);
		}
	}

	private void getType() {
		if (comFunction.isWiFi_3G(PestLandscapeActivity.this)) {
			// Without a network connection only a toast is shown, and the task is not started.
			if (getTypeTask == null) {
				getTypeTask = new GetTypeTask();
				getTypeTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					PestLandscapeActivity.this);
		}
	}

	private void getData() {
		if (comFunction.isWiFi_3G(PestLandscapeActivity.this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					PestLandscapeActivity.this);
		}
	}

	private void getAD() {
		if (comFunction.isWiFi_3G(PestLandscapeActivity.this)) {
			if (getADTask == null) {
				getADTask = new GetADTask();
				getADTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					PestLandscapeActivity.this);
		}
	}
	
	private class GetADTask extends AsyncTask<Void, Void, Void> {
		private String message = null;
		private String code;
		private JSONObject jobj;
		private JSONArray jArray_data;

		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			paramsList = new ArrayList<NameValuePair>();
			// The ad request sends a single fixed spaceId parameter.
			paramsList.add(new BasicNameValuePair("spaceId", "200"));
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String requery = comFunction.getDataFromServer("get_index_module_ad", paramsList,
					PestLandscapeActivity.this);
			System.out.println("requery: " + requery);
			// A null reply leaves message null, which onPostExecute reports as a network error.
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						code = jobj.getString("code");
						message = jobj.getString("message");
						if (code.equals(HttpCode.SERVICE_SUCCESS)) {
							jArray_data = new JSONArray(jobj.getString("data"));
							if (jArray_data != null) {
								for (int i = 0; i < jArray_data.length(); i++) {
									HomeBusi home = new HomeBusi();
									home.setLogo(jArray_data.getJSONObject(i).getString("logo"));
									home.setMid(jArray_data.getJSONObject(i).getString("mid"));
									home.setModule(jArray_data.getJSONObject(i).getString("module"));
									home.setTitle(jArray_data.getJSONObject(i).getString("title"));
									// Ads are appended without clearing list_ad first, so each run
									// of this task adds to the entries already present.
									list_ad.add(home);
								}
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
			super.onPostExecute(result);
			getADTask = null;
			// message is assigned only after code, so a non-null message means code is also set
			// and code.equals cannot see null.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					initPVData();
				} else {
					comFunction.toastMsg(message, PestLandscapeActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						PestLandscapeActivity.this);
			}
			// The data request follows whether the ad request succeeded, failed or had no reply,
			// so the category list still loads without ads.
			getData();
		}

	}

	private class GetTypeTask extends AsyncTask<Void, Void, Void> {
		private String message = null;
		private String code;
		private JSONObject jobj;
		private JSONArray jArray_data;

		private JSONArray jArray_child, jArray_child_t;

		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Opens the progress dialog that stays up until GetDataTask finishes.
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String requery = comFunction.getDataFromServer("get_gallery_menu",
					paramsList, PestLandscapeActivity.this);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						code = jobj.getString("code");
						message = jobj.getString("message");
						if (code.equals(HttpCode.SERVICE_SUCCESS)) {
							jArray_data = new JSONArray(jobj.getString("data"));
							if (jArray_data != null) {
								for (int i = 0; i < jArray_data.length(); i++) {
									PestTypeUnit unit = new PestTypeUnit();
									unit.setCatid(jArray_data.getJSONObject(i)
											.getString("catid"));
									unit.setCatname(jArray_data.getJSONObject(i)
											.getString("catname"));

									// Each top category carries its children as a JSON array in
									// the types_2 field, read back as text and parsed again.
									jArray_child = new JSONArray(jArray_data
											.getJSONObject(i).getString(
													"types_2"));
									if (jArray_child == null) {
										return null;
									}

									List<PestTypeUnit> list_child = new ArrayList<PestTypeUnit>();
									for (int j = 0; j < jArray_child.length(); j++) {
										PestTypeUnit unit_child = new PestTypeUnit();
										unit_child.setCatid(jArray_child
												.getJSONObject(j).getString(
														"catid"));
										unit_child
												.setCatname(jArray_child
														.getJSONObject(j)
														.getString("catname"));

										// Each second-level entry carries its own children in
										// types_3, parsed the same way into a third list.
										jArray_child_t = new JSONArray(
												jArray_child.getJSONObject(j)
														.getString("types_3"));
										if (jArray_child_t == null) {
											return null;
										}

										List<PestTypeUnit> list_child_t = new ArrayList<PestTypeUnit>();
										for (int z = 0; z < jArray_child_t
												.length(); z++) {
											PestTypeUnit unit_child_t = new PestTypeUnit();
											unit_child_t.setCatid(jArray_child_t
													.getJSONObject(z)
													.getString("catid"));
											unit_child_t.setCatname(jArray_child_t
													.getJSONObject(z)
													.getString("catname"));
											list_child_t.add(unit_child_t);
										}
										unit_child.setList(list_child_t);
										list_child.add(unit_child);
									}
									unit.setList(list_child);
									// A top category is added only once all its children and
									// grandchildren have parsed, though earlier categories may
									// already be in list_type when a later one fails.
									list_type.add(unit);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message = null;// 分类不全：按失败处理
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			getTypeTask = null;
			// When the tree parse fails, message is null here, so a network toast is shown and
			// popType is never built, even if list_type holds some entries.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					popType = new PopPestType(PestLandscapeActivity.this,
							list_type, tv_back, dm.widthPixels, dm.heightPixels);
					popType.setOnMyChildItemClickListener(PestLandscapeActivity.this);
					popType.setOnMyChildItemTitleClickListener(PestLandscapeActivity.this);
				} else {
					comFunction.toastMsg(message, PestLandscapeActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						PestLandscapeActivity.this);
			}
			// The ad request is started whatever the result of the category request, continuing
			// the chain.
			getAD();
			super.onPostExecute(result);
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
			// list_data is emptied on the UI thread before the background fill, so rows from an
			// earlier run are not kept.
			list_data.clear();
			paramsList = new ArrayList<NameValuePair>();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String requery = comFunction.getDataFromServer("get_gallery_index",
					paramsList, PestLandscapeActivity.this);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					if (jobj != null) {
						code = jobj.getString("code");
						message = jobj.getString("message");
						if (code.equals(HttpCode.SERVICE_SUCCESS)) {
							jArray_data = new JSONArray(jobj.getString("data"));
							if (jArray_data != null) {
								for (int i = 0; i < jArray_data.length(); i++) {
									PestMainUnit unit = new PestMainUnit();
									unit.setCatId(jArray_data.getJSONObject(i)
											.getString("catid"));
									unit.setCatName(jArray_data
											.getJSONObject(i).getString(
													"catname"));
									// Each category's pictures arrive in picturelist, parsed into
									// PestUnit items with id, thumb and title.
									JSONArray jArray_p = new JSONArray(
											jArray_data
													.getJSONObject(i)
													.getString(
															"picturelist"));
									List<PestUnit> list = new ArrayList<PestUnit>();
									for (int j = 0; j < jArray_p.length(); j++) {
										PestUnit unit_p = new PestUnit();
										unit_p.setId(jArray_p.getJSONObject(j)
												.getString("id"));
										unit_p.setThumb(jArray_p
												.getJSONObject(j).getString(
														"thumb"));
										unit_p.setTitle(jArray_p
												.getJSONObject(j).getString(
														"title"));
										list.add(unit_p);
									}
									unit.setPicturelist(list);
									list_data.add(unit);
								}
							}
						}
					}
				} catch (JSONException e) {
					// Unlike the category task, message is kept here, so if parsing fails after a
					// success code the categories parsed so far are still shown.
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			getDataTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The old rows are cleared before the adapter takes list_data, and the list
					// view is then told to redraw.
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
				} else {
					comFunction.toastMsg(message, PestLandscapeActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						PestLandscapeActivity.this);
			}
			// This is the last task in the chain, so the progress dialog opened by GetTypeTask is
			// closed here if it is still on screen.
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}

	}
}
