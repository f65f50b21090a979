/*
 * Shows one exhibited product, loaded by the id in the starting intent, and lets a logged-in
 * member collect or uncollect it or open the seller's shop. onCreate measures the screen, binds
 * the views and starts GetDataTask, which fetches the detail off the UI thread, keeps the parsed
 * values in its own fields and fills the views in onPostExecute. A collect tap flips IS_COLLECT
 * before FocusTask sends the add or cancel request, and showCollect redraws the button from the
 * final value. The getDataTask and focusTask fields are non-null only while their request runs,
 * which stops a second request of the same kind from starting.
 */
package com.telbetro.yinongbao_hd.activity.exhibition;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.CheckImageActivity;
import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.adapter.GVPhotoAdapter;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.view.MyGridView;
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
 * 展品详情：图片、报价、介绍、案例、收藏、进入店铺
 */
public class ExhibitionLandscapeDetailActivity extends Activity implements OnClickListener {
	private TextView tv_back, tv_title;
	private LinearLayout ll_bodyer;
	private ImageView iv_photo;
	private TextView tv_name, tv_offer, tv_offerm, tv_case, tv_collect, tv_shop;
	private WebView web_context;
	private MyGridView gv_photo;

	/**
	 * The same list instance is shared with picAdapter and handed to CheckImageActivity, so new
	 * data replaces its contents in place rather than swapping the reference.
	 */
	private ArrayList<String> list_pic;
	private GVPhotoAdapter<String> picAdapter;
	private ImageLoader mImageLoader;
	private sPreferences iSPreferences;
	private DisplayMetrics dm;

	/**
	 * Taken from the intent's "id" extra; it is sent as "Id" when loading and as "productId" when
	 * collecting.
	 */
	private String id;
	/**
	 * Filled only by a successful load; until then the shop tap does nothing because companyId is
	 * still null.
	 */
	private String companyId, companyName;
	/**
	 * Whether the member has collected the product: set from the loaded "status" and flipped
	 * before each collect request, then flipped back when that request is not sent or is refused.
	 */
	private boolean IS_COLLECT = false;
	private GetDataTask getDataTask;
	private FocusTask focusTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exhibition_landscape_detail);
		// The metrics must be read before initBodyer, because the image sizes there are derived
		// from the screen width.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		iSPreferences = new sPreferences(this);
		mImageLoader = new ImageLoader(this);
		list_pic = new ArrayList<String>();
		id = getIntent().getStringExtra("id");
		initHeader();
		initBodyer();
		getData();
	}

	private void initHeader() {
		tv_back = (TextView) findViewById(R.id.tvback);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_exhibition_detail));
		tv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initBodyer() {
		ll_bodyer = (LinearLayout) findViewById(R.id.ll_bodyer);
		iv_photo = (ImageView) findViewById(R.id.iv_photo);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_offer = (TextView) findViewById(R.id.tv_offer);
		tv_offerm = (TextView) findViewById(R.id.tv_offerm);
		tv_case = (TextView) findViewById(R.id.tv_case);
		tv_collect = (TextView) findViewById(R.id.tv_collect);
		tv_shop = (TextView) findViewById(R.id.tv_shop);
		web_context = (WebView) findViewById(R.id.web_context);
		gv_photo = (MyGridView) findViewById(R.id.gv_photo);

		// The main photo is a square a quarter of the screen wide: on a 1280-pixel-wide screen it
		// is 320 by 320, and the grid thumbnails get 1280 / 8 = 160.
		iv_photo.setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels / 4, dm.widthPixels / 4));
		picAdapter = new GVPhotoAdapter<String>(this, list_pic, dm.widthPixels / 8);
		gv_photo.setAdapter(picAdapter);
		gv_photo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				Bundle bundle = new Bundle();
				bundle.putInt("type", 2);
				bundle.putInt("curPosition", position);
				bundle.putStringArrayList("image", list_pic);
				new IntentToOther(ExhibitionLandscapeDetailActivity.this, CheckImageActivity.class, bundle);
			}
		});
		tv_collect.setOnClickListener(this);
		tv_shop.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_collect:// 收藏
			// An empty stored memberId counts as logged out, so the login screen opens and the
			// collect state is left as it was.
			if (comFunction.isNullorSpace(iSPreferences.getStringValues("memberId"))) {
				new IntentToOther(this, LoginActivity.class, null);
			} else {
				// The flip comes first because focus() picks its endpoint from the new value:
				// false becomes true and "add_attention_product_my" is sent.
				IS_COLLECT = !IS_COLLECT;
				focus();
			}
			break;
		case R.id.tv_shop:// 进入店铺
			if (!comFunction.isNullorSpace(companyId)) {
				Bundle bundle = new Bundle();
				bundle.putString("id", companyId);
				bundle.putString("company", companyName);
				new IntentToOther(this, ExhibitionLandscapeCompanyActivity.class, bundle);
			}
			break;
		}
	}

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

	private void focus() {
		if (comFunction.isWiFi_3G(this)) {
			if (focusTask == null) {
				focusTask = new FocusTask();
				if (IS_COLLECT)
					focusTask.execute("add_attention_product_my");
				else
					focusTask.execute("cancel_attention_product_my");
			} else
				IS_COLLECT = !IS_COLLECT;// 上一次收藏还没完成：不发请求，还原状态
		} else {
			// No network means no request, so the flip is undone; the button needs no redraw
			// because showCollect has not run yet.
			IS_COLLECT = !IS_COLLECT;
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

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
	 * 获取展品详情
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pd;
		private String message = null, code, state;
		private String title, pic_url, price, marketprice, content, cases, company_id, company_name;
		private List<String> pics;
		private List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The body stays hidden until a load succeeds, so empty or half-filled views are never
			// shown.
			ll_bodyer.setVisibility(View.GONE);
			pd = new ProgressDialog(ExhibitionLandscapeDetailActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_link));
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("Id", id));
			paramsList.add(new BasicNameValuePair("userId", iSPreferences.getStringValues("memberId")));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("get_shop_detail", paramsList,
					ExhibitionLandscapeDetailActivity.this);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					JSONObject jobj = new JSONObject(requery);
					code = jobj.getString("code");
					message = jobj.getString("message");
					// Only a success code leads to parsing "data"; otherwise just code and message
					// are kept for the error toast.
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						// getString returns the JSON text of "data", which is parsed again here,
						// whether the server sends a nested object or an encoded string.
						JSONObject jobj_data = new JSONObject(jobj.getString("data"));
						state = jobj_data.getString("status");
						title = jobj_data.getString("title");
						pic_url = jobj_data.getString("pic_url");
						price = jobj_data.getString("price");
						marketprice = jobj_data.getString("marketprice");
						content = jobj_data.getString("content");
						cases = jobj_data.getString("cases");
						company_id = jobj_data.getString("companyid");
						company_name = jobj_data.getString("companyname");
						// Each element of "pic_urls" must be an object with a "url" key; a missing
						// key throws and ends the parse.
						JSONArray jArray_pic = new JSONArray(jobj_data.getString("pic_urls"));
						List<String> list = new ArrayList<String>();
						for (int i = 0; i < jArray_pic.length(); i++) {
							list.add(jArray_pic.getJSONObject(i).getString("url"));
						}
						// pics is assigned only after every element has been read, so a parse
						// error leaves it null and onPostExecute treats the load as failed.
						pics = list;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first, so that a later getData() can start a new load whatever the outcome.
			getDataTask = null;
			// code is read before message, so a non-null message also means code is set and the
			// equals call below cannot fail on null.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS) && pics != null) {
					IS_COLLECT = "1".equals(state);
					showCollect();
					companyId = company_id;
					companyName = company_name;
					mImageLoader.DisplayImage(pic_url, iv_photo, false);
					tv_name.setText(title);
					// The resource text holds a "$message$" placeholder: a price of "120" replaces
					// it with 120.
					tv_offer.setText(getString(R.string.tv_exhibition_offer).replace("$message$", price));
					tv_offerm.setText(getString(R.string.tv_exhibition_offerm).replace("$message$", marketprice));
					// The description is HTML and is rendered in the WebView with no base URL.
					web_context.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
					tv_case.setText(Html.fromHtml(cases));
					list_pic.clear();
					list_pic.addAll(pics);
					picAdapter.notifyDataSetChanged();
					ll_bodyer.setVisibility(View.VISIBLE);
				} else {
					comFunction.toastMsg(message, ExhibitionLandscapeDetailActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), ExhibitionLandscapeDetailActivity.this);
			}
			// The dialog is dismissed on every outcome, success or error.
			if (pd.isShowing())
				pd.dismiss();
			super.onPostExecute(result);
		}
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
			pd = new ProgressDialog(ExhibitionLandscapeDetailActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_upload));
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("userId", iSPreferences.getStringValues("memberId")));
			paramsList.add(new BasicNameValuePair("productId", id));
		}

		@Override
		protected Void doInBackground(String... parms) {
			// parms[0] is the endpoint name that focus() chose from IS_COLLECT.
			String requery = comFunction.getDataFromServer(parms[0], paramsList,
					ExhibitionLandscapeDetailActivity.this);
			System.out.println("requery: " + requery);
			if (requery != null) {
				try {
					JSONObject jobj = new JSONObject(requery);
					// Any "data" value other than "1" undoes the flip, so the button shows the
					// state it had before the tap.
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
			// Cleared before anything else so the next collect tap can send again.
			focusTask = null;
			if (pd.isShowing())
				pd.dismiss();
			// A null message means no response or JSON that could not be parsed, so the flip is
			// undone and the network toast is shown.
			if (message != null) {
				comFunction.toastMsg(message, ExhibitionLandscapeDetailActivity.this);
			} else {
				IS_COLLECT = !IS_COLLECT;
				comFunction.toastMsg(getString(R.string.toast_net_link), ExhibitionLandscapeDetailActivity.this);
			}
			// Redrawn on every outcome, so the button always matches IS_COLLECT once the request
			// ends.
			showCollect();
			super.onPostExecute(result);
		}
	}
}
