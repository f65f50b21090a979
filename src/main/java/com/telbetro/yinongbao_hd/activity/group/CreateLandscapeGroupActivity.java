/*
 * Collects the fields for a new group and submits them. On start, GetDataTask loads the type list
 * from "get_group_lists". Choosing a type in the type popup supplies the crop list for the second
 * popup, which opens only once a type id is set. The next button runs check(); CreateTask then
 * posts the user id, title, description and chosen crop id to "add_group_newforum". On success the
 * activity finishes and opens the icon-setting screen with the returned group id.
 */
package com.telbetro.yinongbao_hd.activity.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.adapter.ZuowuNameAdapter;
import com.telbetro.yinongbao_hd.adapter.ZuowuTypeAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.person.CropUnit;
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

public class CreateLandscapeGroupActivity extends Activity implements OnClickListener{

	private TextView titleView, tvback;
	private sPreferences iSPreferences;

	private EditText groupNameView; // 群名称
	private EditText typeView; // 类型
	private EditText nameView; // 作物名称
	private EditText descView; // 群描述
	private String groupName, cropName, description;
	/**
	 * Empty until a type is picked in the type popup; onClick uses this emptiness to block the
	 * crop popup.
	 */
	private String typeId = ""; //类型id
	/**
	 * Set only by the crop popup and sent as the "type" parameter by CreateTask.
	 */
	private String cropId = "";  // 作物Id
	private PopupWindow popupType; // 类型列表
	private ZuowuTypeAdapter typeAdapter;
	private PopupWindow popupName; // 作物列表

	private Button nextBtn;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group_landscape);
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage(getString(R.string.pd_data_link));
		iSPreferences=new sPreferences(this);
		initView();
		// initView must run before getData, because the task's result is merged into listData,
		// which initView creates.
		getData();
	}

	/**
	 * Types shown by the type popup, filled on the main thread by GetDataTask.onPostExecute.
	 */
	private ArrayList<RecommendZuowu> listData;
	/**
	 * Crops of the currently chosen type; replaced each time a different type is picked.
	 */
	private ArrayList<CropUnit> forumlists;
	private void initView(){
		listData=new ArrayList<RecommendZuowu>();
		forumlists=new ArrayList<CropUnit>();
		tvback=(TextView) findViewById(R.id.tvback);
		tvback.setOnClickListener(this);
		titleView =(TextView) findViewById(R.id.tv_header_title);
		titleView.setText("填写群资料");

		groupNameView = (EditText) findViewById(R.id.et_title);
		typeView = (EditText) findViewById(R.id.et_type);
		nameView = (EditText) findViewById(R.id.et_zuowo_name);
		descView = (EditText) findViewById(R.id.et_dec);
		typeView.setOnClickListener(this);
		nameView.setOnClickListener(this);

		nextBtn = (Button) findViewById(R.id.btn_next);
		nextBtn.setClickable(false);
		nextBtn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_type:
			showPopType();
			break;
		case R.id.et_zuowo_name:
			if(!TextUtils.isEmpty(typeId)){
				showPopName();
			}else{
				Toast.makeText(getApplicationContext(), "请先选择类型", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_next:
			submit();
			break;
		case R.id.tvback:
			finish();
			break;
		}
	}

	/**
	 * 上传数据前验证
	 */
	private boolean check(){
		// Checks run in order and only the first failure is toasted, so the user sees one message
		// at a time.
		boolean valid = false;
		groupName = groupNameView.getText().toString();
		cropName = nameView.getText().toString();
		description = descView.getText().toString();
		// The name must be 2 to 10 characters inclusive: "ab" passes, while "a" or an 11-character
		// name fails. The crop name is read from the field the crop popup fills.
		if (comFunction.isNullorSpace(groupName))
			comFunction.toastMsg(
					getString(R.string.toast_group_create_name_null), this);
		else if (groupName.length() < 2 || groupName.length() > 10)
			comFunction.toastMsg(
					getString(R.string.toast_group_create_name_length), this);
		else if (comFunction.isNullorSpace(cropName))
			comFunction.toastMsg(
					getString(R.string.toast_group_create_crop_null), this);
		else if (comFunction.isNullorSpace(description))
			comFunction.toastMsg(
					getString(R.string.toast_group_create_des_null), this);
		else 
			valid = true;

		return valid;
	}

	private void submit(){
		if(check()){
			create();
		}
	}

	/**
	 * 显示分类列表
	 */
	private void showPopType() {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(
				getApplicationContext()).inflate(R.layout.lay_pop_list, null);
		popupType = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// The background drawable together with outside-touchable lets a touch outside the popup
		// dismiss it.
		popupType.setBackgroundDrawable(new BitmapDrawable());
		popupType.setOutsideTouchable(true);
		popupType.setFocusable(true);
		popupType.showAtLocation(tvback, Gravity.CENTER, 0, 0);
		// Dims the whole activity window to half opacity while the popup is up; the dismiss
		// listener below restores alpha 1.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.TOP;
		lp.alpha = 0.5f;
		getWindow().setAttributes(lp);
		popupType.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.gravity = Gravity.TOP;
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
			}
		});

		ListView listView=(ListView) layout.findViewById(R.id.listview);
		// The adapter wraps listData itself, so when GetDataTask later adds to that list,
		// notifyDataSetChanged refreshes an open popup.
		typeAdapter=new ZuowuTypeAdapter(CreateLandscapeGroupActivity.this,listData);
		listView.setAdapter(typeAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				popupType.dismiss();
				RecommendZuowu zuowu=(RecommendZuowu) parent.getAdapter().getItem(position);
				// Re-picking the current type changes nothing. A different type clears the crop
				// name and swaps in its crop list, so check() fails until a crop is picked again.
				if(!typeId.equals(zuowu.fid)){
					nameView.setText("");
					typeId = zuowu.fid;
					forumlists=zuowu.forumlists;
					typeView.setText(zuowu.name);
				}
			}
		});
	}

	/**
	 * 显示类型分类具体作物名称
	 */
	private void showPopName() {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(
				getApplicationContext()).inflate(R.layout.lay_pop_list, null);
		popupName = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		popupName.setBackgroundDrawable(new BitmapDrawable());
		popupName.setOutsideTouchable(true);
		popupName.setFocusable(true);
		popupName.showAtLocation(tvback, Gravity.CENTER, 0, 0);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.TOP;
		lp.alpha = 0.5f;
		getWindow().setAttributes(lp);
		popupName.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.gravity = Gravity.TOP;
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
			}
		});

		ListView listView=(ListView) layout.findViewById(R.id.listview);
		// Lists the crops of the chosen type. forumlists is empty before any type is chosen, but
		// onClick blocks this popup until then.
		ZuowuNameAdapter adapter=new ZuowuNameAdapter(CreateLandscapeGroupActivity.this,forumlists);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				popupName.dismiss();
				CropUnit zuowu=(CropUnit) parent.getAdapter().getItem(position);
				nameView.setText(zuowu.name);
				// cropId always holds the last crop picked here.
				cropId = zuowu.id;
			}
		});

	}
	
	private GetDataTask getDataTask;
	private void getData(){
		// Without a network only a toast is shown, and the type list stays empty for the life of
		// the screen.
		if(comFunction.isWiFi_3G(this)){
			// A load still running is cancelled before a new one starts.
			if(getDataTask!=null)
				getDataTask.cancel(true);
			getDataTask = new GetDataTask();
			getDataTask.execute();
		}else{
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private CreateTask createTask;
	private void create(){
		if(comFunction.isWiFi_3G(this)){
			// A running CreateTask blocks new ones, so repeated taps on next send a single
			// request; onPostExecute clears the field.
			if(createTask == null){
				createTask = new CreateTask();
				createTask.execute();
			}
		}else{
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private class GetDataTask  extends AsyncTask<Void, Void, Void>{
		private List<NameValuePair> paramsList; // 上传参数列表
		private JSONObject jobj;
		private JSONArray jArray_questions;
		private String message=null;
		private String code;
		private ArrayList<RecommendZuowu> list = new ArrayList<RecommendZuowu>(); // 后台线程只写自己的列表
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			paramsList=new ArrayList<NameValuePair>();
		}
		@Override
		protected Void doInBackground(Void... params) {
			// The parameter list is empty, so the request carries no parameters.
			String requery = comFunction.getDataFromServer("get_group_lists",paramsList, getApplicationContext());
			System.out.println("requery: "+requery);
			if (requery != null) {
				try {
					jobj=new JSONObject(requery);
					if(jobj!=null){
					// code is read before message, so a non-null message later also means code is
					// non-null.
					code=jobj.getString("code");
					message=jobj.getString("message");
					// Only a success code parses the "data" array, turning each entry into one
					// RecommendZuowu.
					if(code.equals(HttpCode.SERVICE_SUCCESS)){
						jArray_questions=jobj.optJSONArray("data");
						if (jArray_questions != null) {
							for (int i = 0; i < jArray_questions.length(); i++) {
								RecommendZuowu zuowu=new RecommendZuowu(
										jArray_questions.optJSONObject(i));
								list.add(zuowu);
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
			// Clearing the field lets getData start a fresh task.
			getDataTask=null;
			listData.addAll(list);
			if (typeAdapter != null)
				typeAdapter.notifyDataSetChanged();
			// A null message means no response or unreadable JSON. A non-success code toasts the
			// server's message, and success stays silent.
			if (message != null) {
				if(!code.equals(HttpCode.SERVICE_SUCCESS)){
					comFunction.toastMsg(message, getApplicationContext());
				}
			}else{
				comFunction.toastMsg(getString(R.string.toast_net_link), getApplicationContext());
			}
		}
	}
	private class CreateTask  extends AsyncTask<Void, Void, String>{
		private List<NameValuePair> paramsList; // 上传参数列表
		private JSONObject jobj;
		private String message=null;
		private String code;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setMessage(getString(R.string.pd_data_upload));
			pd.show();
			paramsList=new ArrayList<NameValuePair>();
			// Parameters are captured on the main thread from fields set by check(); the member id
			// comes from stored preferences.
			paramsList.add(new BasicNameValuePair("userId", iSPreferences.getStringValues("memberId")));
			paramsList.add(new BasicNameValuePair("title", groupName));
			paramsList.add(new BasicNameValuePair("description",description));
			paramsList.add(new BasicNameValuePair("type", cropId));
		}
		@Override
		protected String doInBackground(Void... params) {
		    // Returns null when there is no response. Otherwise it returns the "data" string on
		    // success, or "" when the code is not success or parsing fails.
		    String result = null;
			String requery = comFunction.getDataFromServer("add_group_newforum",paramsList, getApplicationContext());
			String groupId = "";
			System.out.println("requery: "+requery);
			if (requery != null) {
				try {
					jobj=new JSONObject(requery);
					if(jobj!=null){
					code=jobj.getString("code");
					message=jobj.getString("message");
					if(code.equals(HttpCode.SERVICE_SUCCESS)){
						groupId = jobj.getString("data");
					}
				}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				result = groupId;
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			createTask=null;
			if (message != null) {
				// On success the form closes and the icon screen opens with the new id under
				// "groupId". The server's message is toasted in both outcomes.
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					finish();
					Bundle bundle = new Bundle();
					bundle.putString("groupId", result); // 群ID
					new IntentToOther(CreateLandscapeGroupActivity.this, SetGroupIconLandscapeActivity.class, bundle);
				}
				comFunction.toastMsg(message, getApplicationContext());
			}else{
				comFunction.toastMsg(getString(R.string.toast_net_link), getApplicationContext());
			}
			// The progress dialog is closed after every outcome.
			if (pd.isShowing())
				pd.dismiss();
		}
	}
}
