/*
 * Shows one exhibition company: contact details, a logo, a product grid, technology and expert
 * lists, an HTML introduction and a collect toggle. onCreate reads the company id and name from
 * the intent, builds the views and starts GetDataTask, which keeps the body hidden until a
 * complete reply fills the three lists and, through initData, the contact fields. Tapping the
 * collect label flips IS_COLLECT and focus sends the matching add or cancel request through
 * FocusTask; a request that is not sent, not answered or not accepted flips the state back, and
 * showCollect redraws the label after each reply. Phone labels and expert rows dial numbers, and
 * list taps open detail screens.
 */
package com.telbetro.yinongbao_hd.activity.exhibition;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.activity.expert.ExperLandscapeAskActivity;
import com.telbetro.yinongbao_hd.activity.expert.ExperLandscapeDetailActivity;
import com.telbetro.yinongbao_hd.adapter.exhibition.ExhibitionNewsAdapter;
import com.telbetro.yinongbao_hd.adapter.exper.ExperDetailGVAdapter;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.help.TelePhone;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.exhibition.ExhibitionNewsUnit;
import com.telbetro.yinongbao_hd.unit.exhibition.ExhibitionUnit;
import com.telbetro.yinongbao_hd.unit.exper.ExperUnit;
import com.telbetro.yinongbao_hd.view.MyGridView;
import com.telbetro.yinongbao_hd.view.MyListView;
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
 * 展会公司页：联系方式、产品、技术、专家、企业介绍、收藏、新闻
 */
public class ExhibitionLandscapeCompanyActivity extends Activity implements OnClickListener {
	private TextView tv_back, tv_title;
	private LinearLayout ll_bodyer;
	private ImageView iv_logo, iv_logo_level;
	private TextView tv_company, tv_collect, tv_linkman, tv_bile, tv_phone, tv_fax, tv_address, tv_news;
	private MyGridView gv_product;
	private MyListView lv_technology, lv_exper;
	private WebView web_content;

	private List<ExhibitionUnit> list_product;
	private List<ExhibitionNewsUnit> list_technology;
	private List<ExperUnit> list_exper;
	private ExperDetailGVAdapter<ExhibitionUnit> productAdapter;
	private ExhibitionNewsAdapter technologyAdapter;
	private ExperAdapter experAdapter;
	private ImageLoader mImageLoader;
	private sPreferences iSPreferences;
	private DisplayMetrics dm;

	/**
	 * id comes from the intent and identifies the company in every request; company first holds
	 * the intent's name for the title and is later replaced by the server's company name.
	 */
	private String id, company;
	/**
	 * Numbers used by the tap-to-call handlers; they stay empty, so tapping does nothing, until
	 * initData fills them.
	 */
	private String bile = "", telephone = "";
	/**
	 * Collect state drawn by showCollect; onClick flips it before the request is sent, and focus
	 * or FocusTask flip it back when the request is not sent or not accepted.
	 */
	private boolean IS_COLLECT = false;
	/**
	 * Each task field is non-null only while that task runs, which blocks a second load or a
	 * second collect request.
	 */
	private GetDataTask getDataTask;
	private FocusTask focusTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exhibition_company_landscape);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		iSPreferences = new sPreferences(this);
		mImageLoader = new ImageLoader(this);
		list_product = new ArrayList<ExhibitionUnit>();
		list_technology = new ArrayList<ExhibitionNewsUnit>();
		list_exper = new ArrayList<ExperUnit>();
		// Both extras are read before initHeader, which uses company for the title.
		id = getIntent().getStringExtra("id");
		company = getIntent().getStringExtra("company");
		initHeader();
		initBodyer();
		getData();
	}

	private void initHeader() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		// An empty or blank company name falls back to the generic exhibition title.
		tv_title.setText(comFunction.isNullorSpace(company) ? getString(R.string.tv_header_exhibition) : company);
		tv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initBodyer() {
		ll_bodyer = (LinearLayout) findViewById(R.id.ll_bodyer);
		iv_logo = (ImageView) findViewById(R.id.iv_logo);
		iv_logo_level = (ImageView) findViewById(R.id.iv_logo_level);
		tv_company = (TextView) findViewById(R.id.tv_company);
		tv_collect = (TextView) findViewById(R.id.tv_collect);
		tv_linkman = (TextView) findViewById(R.id.tv_linkman);
		tv_bile = (TextView) findViewById(R.id.tv_bile);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_fax = (TextView) findViewById(R.id.tv_fax);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_news = (TextView) findViewById(R.id.tv_news);
		gv_product = (MyGridView) findViewById(R.id.gridview);
		lv_technology = (MyListView) findViewById(R.id.list_technology);
		lv_exper = (MyListView) findViewById(R.id.list_exper);
		web_content = (WebView) findViewById(R.id.web_content);

		// Logo side is one eighth of the screen width, e.g. 160 px on a 1280 px wide screen.
		iv_logo.setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels / 8, dm.widthPixels / 8));
		// Integer division runs first: with 1280 px, 1280 / 189 is 6, times 40 gives 240 px for
		// each cell side.
		productAdapter = new ExperDetailGVAdapter<ExhibitionUnit>(this, list_product,
				dm.widthPixels / 189 * 40, dm.widthPixels / 189 * 40);
		gv_product.setAdapter(productAdapter);
		gv_product.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				Bundle bundle = new Bundle();
				// position indexes list_product, the list this adapter was given.
				bundle.putString("id", list_product.get(position).getId());
				new IntentToOther(ExhibitionLandscapeCompanyActivity.this, ExhibitionLandscapeDetailActivity.class, bundle);
			}
		});
		technologyAdapter = new ExhibitionNewsAdapter(this, list_technology);
		lv_technology.setAdapter(technologyAdapter);
		lv_technology.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				Bundle bundle = new Bundle();
				bundle.putString("id", list_technology.get(position).getId());
				bundle.putInt("type", 0);
				new IntentToOther(ExhibitionLandscapeCompanyActivity.this, ExhibitionLandscapeWebDetailActivity.class, bundle);
			}
		});
		experAdapter = new ExperAdapter();
		lv_exper.setAdapter(experAdapter);
		lv_exper.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				Bundle bundle = new Bundle();
				bundle.putString("id", list_exper.get(position).getId());
				new IntentToOther(ExhibitionLandscapeCompanyActivity.this, ExperLandscapeDetailActivity.class, bundle);
			}
		});
		// Only the collect, news and two phone labels react to taps; the other contact lines are
		// text only.
		tv_collect.setOnClickListener(this);
		tv_news.setOnClickListener(this);
		tv_bile.setOnClickListener(this);
		tv_phone.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_collect:// 收藏
			// With no stored member id the user is sent to login and the collect state is left as
			// it is.
			if (comFunction.isNullorSpace(iSPreferences.getStringValues("memberId"))) {
				new IntentToOther(this, LoginActivity.class, null);
			} else {
				// The state is flipped first and focus picks the add or cancel request from the
				// new value; the label itself only changes when showCollect runs after the
				// response.
				IS_COLLECT = !IS_COLLECT;
				focus();
			}
			break;
		case R.id.tv_news:// 公司新闻
			Bundle bundle = new Bundle();
			bundle.putString("id", id);
			new IntentToOther(this, ExhibitionNewsListActivity.class, bundle);
			break;
		case R.id.tv_bile:
			// A blank number means nothing is dialled.
			if (!comFunction.isNullorSpace(bile))
				TelePhone.call(bile, this);
			break;
		case R.id.tv_phone:
			if (!comFunction.isNullorSpace(telephone))
				TelePhone.call(telephone, this);
			break;
		}
	}

	private void getData() {
		// Offline there is no request and no retry, only a toast.
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private void focus() {
		if (comFunction.isWiFi_3G(this)) {
			if (focusTask == null) {
				focusTask = new FocusTask();
				// Example: tapping a company not yet collected makes IS_COLLECT true, so
				// add_attention_shop is sent; a later tap sends cancel_attention_shop.
				if (IS_COLLECT)
					focusTask.execute("add_attention_shop");
				else
					focusTask.execute("cancel_attention_shop");
			} else
				IS_COLLECT = !IS_COLLECT;// 上一次收藏还没完成：不发请求，还原状态
		} else {
			// No network: undo the flip made in onClick so the state matches the unchanged label.
			IS_COLLECT = !IS_COLLECT;
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	/**
	 * Redraws the collect label, icon and colour from IS_COLLECT; it is the only place the label
	 * text is changed.
	 */
	private void showCollect() {
		if (IS_COLLECT) {
			tv_collect.setText(getString(R.string.tv_exper_technology_collected));
			tv_collect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_exper_technology_collect_hover, 0, 0, 0);
			tv_collect.setTextColor(getResources().getColor(R.color.color_orange));
		} else {
			tv_collect.setText(getString(R.string.tv_exper_technology_collect));
			tv_collect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_exper_technology_collect, 0, 0, 0);
			tv_collect.setTextColor(getResources().getColor(R.color.gray));
		}
	}

	/**
	 * 获取公司信息及其产品、技术、专家
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Each run creates its own progress dialog, separate from FocusTask's.
		 */
		private ProgressDialog pd;
		private String message = null, code, state;
		private JSONObject jobj_data;
		private List<ExhibitionUnit> products;
		private List<ExhibitionNewsUnit> technologys;
		private List<ExperUnit> expers;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The body is hidden while loading and shown again only after a fully parsed success.
			ll_bodyer.setVisibility(View.GONE);
			pd = new ProgressDialog(ExhibitionLandscapeCompanyActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_link));
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			// Sending the member id lets the server include this user's collect status.
			paramsList.add(new BasicNameValuePair("companyId", id));
			paramsList.add(new BasicNameValuePair("userId", iSPreferences.getStringValues("memberId")));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("get_shop_company_contact", paramsList,
					ExhibitionLandscapeCompanyActivity.this);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					JSONObject jobj = new JSONObject(requery);
					code = jobj.getString("code");
					message = jobj.getString("message");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						// data is an object here, holding the contact fields used by initData plus
						// the three lists.
						jobj_data = new JSONObject(jobj.getString("data"));
						state = jobj_data.getString("status");
						JSONArray jArray = new JSONArray(jobj_data.getString("products"));
						List<ExhibitionUnit> list_p = new ArrayList<ExhibitionUnit>();
						for (int i = 0; i < jArray.length(); i++) {
							ExhibitionUnit product = new ExhibitionUnit();
							product.setId(jArray.getJSONObject(i).getString("id"));
							product.setTitle(jArray.getJSONObject(i).getString("title"));
							product.setThumb(jArray.getJSONObject(i).getString("pic_url"));
							list_p.add(product);
						}
						jArray = new JSONArray(jobj_data.getString("technologys"));
						List<ExhibitionNewsUnit> list_t = new ArrayList<ExhibitionNewsUnit>();
						for (int i = 0; i < jArray.length(); i++) {
							ExhibitionNewsUnit technology = new ExhibitionNewsUnit();
							technology.setId(jArray.getJSONObject(i).getString("id"));
							technology.setTitle(jArray.getJSONObject(i).getString("title"));
							list_t.add(technology);
						}
						jArray = new JSONArray(jobj_data.getString("experts"));
						List<ExperUnit> list_e = new ArrayList<ExperUnit>();
						for (int i = 0; i < jArray.length(); i++) {
							list_e.add(new ExperUnit(jArray.getJSONObject(i)));
						}
						// The three lists are published only after all of them parsed, so a JSON
						// error part way leaves expers null.
						products = list_p;
						technologys = list_t;
						expers = list_e;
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
			if (message != null) {
				// A non-null expers means products and technologys are set too; without this check
				// a half-parsed reply would pass null to addAll.
				if (code.equals(HttpCode.SERVICE_SUCCESS) && expers != null) {
					// Status "1" means this member already collects the company; anything else
					// shows it as not collected.
					IS_COLLECT = "1".equals(state);
					showCollect();
					// initData runs before the lists are filled; it also overwrites the header
					// title with the server's company name.
					initData(jobj_data);
					list_product.clear();
					list_product.addAll(products);
					productAdapter.notifyDataSetChanged();
					list_technology.clear();
					list_technology.addAll(technologys);
					technologyAdapter.notifyDataSetChanged();
					list_exper.clear();
					list_exper.addAll(expers);
					experAdapter.notifyDataSetChanged();
					ll_bodyer.setVisibility(View.VISIBLE);
				} else {
					comFunction.toastMsg(message, ExhibitionLandscapeCompanyActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), ExhibitionLandscapeCompanyActivity.this);
			}
			if (pd.isShowing())
				pd.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * Fills the header and contact views from the data object; optString turns missing fields into
	 * empty text, and each contact label resource has a $message$ placeholder that is swapped for
	 * the value.
	 */
	private void initData(JSONObject data) {
		company = data.optString("companyname");
		// bile and telephone are kept in fields so the tap handlers in onClick can dial them
		// later.
		bile = data.optString("bile");
		telephone = data.optString("telephone");
		tv_title.setText(company);
		tv_company.setText(company);
		mImageLoader.DisplayImage(data.optString("logo"), iv_logo, false);
		mImageLoader.DisplayImage(data.optString("icon"), iv_logo_level, false);
		tv_linkman.setText(getString(R.string.tv_exhibition_company_link).replace("$message$", data.optString("linkman")));
		tv_bile.setText(getString(R.string.tv_exhibition_company_bile).replace("$message$", bile));
		tv_phone.setText(getString(R.string.tv_exhibition_company_phone).replace("$message$", telephone));
		tv_fax.setText(getString(R.string.tv_exhibition_company_fax).replace("$message$", data.optString("fax")));
		tv_address.setText(getString(R.string.tv_exhibition_company_address).replace("$message$", data.optString("address")));
		// The introduce field is rendered as HTML in the web view with no base URL.
		web_content.loadDataWithBaseURL(null, data.optString("introduce"), "text/html", "utf-8", null);
	}

	/**
	 * 收藏、取消收藏
	 */
	private class FocusTask extends AsyncTask<String, Void, Void> {
		private ProgressDialog pd;
		private String message = null;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ExhibitionLandscapeCompanyActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_upload));
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("userId", iSPreferences.getStringValues("memberId")));
			// shopId carries the same company id used to load this page.
			paramsList.add(new BasicNameValuePair("shopId", id));
		}

		@Override
		protected Void doInBackground(String... parms) {
			// Runs the request named by the task's one argument, add_attention_shop or
			// cancel_attention_shop as chosen in focus.
			String requery = comFunction.getDataFromServer(parms[0], paramsList,
					ExhibitionLandscapeCompanyActivity.this);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					JSONObject jobj = new JSONObject(requery);
					message = jobj.getString("message");
					// 服务器未执行：还原状态
					if (!jobj.getString("data").equals("1"))
						IS_COLLECT = !IS_COLLECT;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared before anything else so the next tap can send a new request.
			focusTask = null;
			if (pd.isShowing())
				pd.dismiss();
			if (message != null) {
				comFunction.toastMsg(message, ExhibitionLandscapeCompanyActivity.this);
			} else {
				// No parsed reply: the flip from onClick is undone here, while a refusal from the
				// server was already undone in doInBackground.
				IS_COLLECT = !IS_COLLECT;
				comFunction.toastMsg(getString(R.string.toast_net_link), ExhibitionLandscapeCompanyActivity.this);
			}
			// Called on every outcome, so the label ends up showing the final IS_COLLECT.
			showCollect();
			super.onPostExecute(result);
		}
	}

	/**
	 * 公司专家：电话、在线咨询
	 */
	private class ExperAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads list_exper directly, so after GetDataTask refills it, notifyDataSetChanged is
			// enough to show the new rows.
			return list_exper.size();
		}

		@Override
		public Object getItem(int position) {
			return list_exper.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row from the layout; convertView is not used.
			View view = LayoutInflater.from(ExhibitionLandscapeCompanyActivity.this).inflate(
					R.layout.adapter_exhibition_exper, null);
			ImageView iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
			TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
			TextView tv_focus = (TextView) view.findViewById(R.id.tv_focus);
			Button btn_phone = (Button) view.findViewById(R.id.btn_phone);
			Button btn_online = (Button) view.findViewById(R.id.btn_online);
			// exper is final so both click handlers below act on this row's expert.
			final ExperUnit exper = list_exper.get(position);
			// Photo side is one sixteenth of the screen width, e.g. 80 px at 1280 px.
			iv_photo.setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels / 16, dm.widthPixels / 16));
			mImageLoader.DisplayImage(exper.getAvatar(), iv_photo, false);
			tv_name.setText(exper.getName());
			tv_focus.setText(exper.getGroupname());
			btn_phone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TelePhone.call(exper.getMobile(), ExhibitionLandscapeCompanyActivity.this);
				}
			});
			btn_online.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					// The whole ExperUnit is passed as the serializable extra "data" to the ask
					// screen.
					bundle.putSerializable("data", exper);
					new IntentToOther(ExhibitionLandscapeCompanyActivity.this, ExperLandscapeAskActivity.class, bundle);
				}
			});
			return view;
		}
	}
}
