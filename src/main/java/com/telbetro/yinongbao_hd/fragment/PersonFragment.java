/*
 * Shows the signed-in user's profile page and keeps it current from the server. Each time the
 * fragment resumes or is unhidden, getData starts a GetDataTask that posts the stored memberId to
 * "member_count_reload" and writes the returned fields into the shared preferences. Its
 * onPostExecute then calls initData, which reads those same preferences back into the labels,
 * count badges and avatar. The preferences are the shared state between the background task and
 * the UI. Clicks open other screens through IntentToOther, and the exit button clears the stored
 * user and cached files, then opens the login screen.
 */
package com.telbetro.yinongbao_hd.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.InvitationActivity;
import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.activity.person.BioPostsActivity;
import com.telbetro.yinongbao_hd.activity.person.FeedBackActivity;
import com.telbetro.yinongbao_hd.activity.person.HelpCenterActivity;
import com.telbetro.yinongbao_hd.activity.person.MyAskQuestionActivity;
import com.telbetro.yinongbao_hd.activity.person.MyDownLoadVideoActivity;
import com.telbetro.yinongbao_hd.activity.person.MyGroupActivity;
import com.telbetro.yinongbao_hd.activity.person.UpdatePWDActivity;
import com.telbetro.yinongbao_hd.activity.person.UserInfoActivity;
import com.telbetro.yinongbao_hd.cache.CommonUtil;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.widget.IntentToOther;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.sPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class's own onClick is registered only on the exit button; the tab rows and the body rows
 * use the two inner listener classes instead.
 */
@SuppressLint("NewApi")
public class PersonFragment extends Fragment implements View.OnClickListener
{
	// 用户信息
	private RelativeLayout rl_information;
	private RelativeLayout rl_video;
	private RelativeLayout rl_group;
	
	/**
	 * Holds the host activity from onAttach until onDetach and is null outside that span, so the
	 * code that touches views or resources first checks isAdded().
	 */
	private Activity context;

	private RelativeLayout rl_askme;
	private LinearLayout ll_bodyer;
	private RelativeLayout rl_person_myask;
	private RelativeLayout rl_person_ask_replay;
	
	private TextView tv_person_myask_number;
	private TextView tv_person_ask_reply_number;
	private TextView tv_person_inva;
	private TextView tv_person_my_access_replay;
	

	private ImageView iv_photo;
	private TextView tv_name;
	private TextView tv_type;
	private TextView tv_focus;
	private TextView tv_number;
	private TextView tv_level;
	private LinearLayout ll_focus;
	private TextView tv_myask;
	private TextView tv_myreplay;
	private TextView tv_post;
	private TextView tv_help;
	private TextView tv_feedback;
	private TextView tv_upadatepwd;
	private TextView tv_askme_number;
	
	private Button btn_exit;

	// 本地保存信息
	private sPreferences iSPreferences;

	/**
	 * Non-null while a refresh is in flight: getData starts a task only when this is null,
	 * onPostExecute resets it, and onDestroyView uses it to reach the task's progress dialog.
	 */
	private GetDataTask getDataTask;
	private String grouptitle;
	
	private ImageLoader mImageLoader;

	/**
	 * These codes go into the bundle under the key "type" so that MyAskQuestionActivity knows
	 * which question list to show; each clickable row maps to exactly one code.
	 */
	public final static int TYPE_MY_ASK = 0;
	public final static int TYPE_ASK_ME = 1;
	public final static int TYPE_MY_ANSWER = 2;
	public final static int TYPE_MY_ASK_ANSWER = 3;
	public final static int TYPE_MY_ACCRESS_ANSWER = 4;

	// Fragment依附到Activity时回调该方法
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		context = activity;
	}

	// Fragment从Activity中移除的时候调用
	@Override
	public void onDetach()
	{
		super.onDetach();
		context = null;
	}

	// 在这个方法中，完成对该Fragment中的变量的初始化
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// onAttach has already run by this point, so context is the host activity when the
		// preference and image loader helpers are built.
		iSPreferences = new sPreferences(context);
		mImageLoader = new ImageLoader(context);
	}

	// 在该方法后Fragment显示在Activity上，用户可见
	@Override
	public void onResume()
	{
		super.onResume();
		System.out.println("Person onResume");
		// Refreshing here means the counts are reloaded whenever the user comes back from any of
		// the screens opened from this page.
		getData();
	}

	// 在该方法后Fragment不会显示在Activity上，用户不可见
	@Override
	public void onPause()
	{
		super.onPause();
		System.out.println("Person onPause");
	}

	// 页面销毁时关掉还在显示的进度框
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// pd is assigned in onPreExecute, which runs synchronously inside execute(), so a non-null
		// task always has a dialog to dismiss.
		if (getDataTask != null)
			getDataTask.pd.dismiss();
	}
	
//当显示或者隐藏fragment的时候会回调这里
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		System.out.println("onHiddenChanged");
		// Showing or hiding with a fragment transaction does not trigger onResume, so the refresh
		// is repeated here when the fragment becomes visible again.
		if (!hidden)
		{
			getData();
		}
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View personView = inflater.inflate(R.layout.fragment_person, container, false);
		initBodyer(personView);
		return personView;

	}
	/**
	 * Looks up every view once and attaches the listeners: the three top rows go to
	 * MyTabClickListener, the content rows go to MyBodyerClickListener and the exit button goes to
	 * this fragment.
	 */
	private void initBodyer(View personView)
	{
		tv_person_myask_number = (TextView) personView.findViewById(R.id.tv_person_myask_number);
		tv_person_ask_reply_number = (TextView) personView.findViewById(R.id.tv_person_ask_reply_number);

		rl_person_myask = (RelativeLayout) personView.findViewById(R.id.rl_person_myask);
		tv_person_inva = (TextView) personView.findViewById(R.id.tv_person_inva);
		
		rl_person_ask_replay = (RelativeLayout) personView.findViewById(R.id.rl_person_ask_replay);
		tv_person_my_access_replay = (TextView) personView.findViewById(R.id.tv_person_my_access_replay);
		
		ll_bodyer = (LinearLayout) personView.findViewById(R.id.ll_bodyer);

		iv_photo = (ImageView) personView.findViewById(R.id.iv_person_photo);
		tv_name = (TextView) personView.findViewById(R.id.tv_person_name);
		tv_type = (TextView) personView.findViewById(R.id.tv_person_type);
		tv_focus = (TextView) personView.findViewById(R.id.tv_person_focus);
		ll_focus = (LinearLayout) personView.findViewById(R.id.ll_person_focus);
		
		tv_number = (TextView) personView.findViewById(R.id.tv_person_number);
		tv_level = (TextView) personView.findViewById(R.id.tv_person_level);
		//tab
		rl_information = (RelativeLayout) personView.findViewById(R.id.rl_person_information);
		rl_video  = (RelativeLayout) personView.findViewById(R.id.rl_person_video);
		rl_group  = (RelativeLayout) personView.findViewById(R.id.rl_person_group);
		//bodyer
		tv_myask = (TextView) personView.findViewById(R.id.tv_person_myask);
		tv_myreplay = (TextView) personView.findViewById(R.id.tv_person_myreplay);
		tv_post = (TextView) personView.findViewById(R.id.tv_person_post);
		tv_help = (TextView) personView.findViewById(R.id.tv_person_help);
		tv_feedback = (TextView) personView.findViewById(R.id.tv_person_feedback);
		tv_upadatepwd = (TextView) personView.findViewById(R.id.tv_person_updatepwd);
		rl_askme = (RelativeLayout) personView.findViewById(R.id.rl_person_askme);
		tv_askme_number = (TextView) personView.findViewById(R.id.tv_person_askme_number);
		//exit
		btn_exit = (Button) personView.findViewById(R.id.btn_person_exit);
		//click
		rl_information.setOnClickListener(new MyTabClickListener());
		rl_video.setOnClickListener(new MyTabClickListener());
		rl_group.setOnClickListener(new MyTabClickListener());

		tv_myask.setOnClickListener(new MyBodyerClickListener());
		tv_myreplay.setOnClickListener(new MyBodyerClickListener());
		tv_post.setOnClickListener(new MyBodyerClickListener());
		tv_help.setOnClickListener(new MyBodyerClickListener());
		tv_feedback.setOnClickListener(new MyBodyerClickListener());
		tv_upadatepwd.setOnClickListener(new MyBodyerClickListener());
		rl_askme.setOnClickListener(new MyBodyerClickListener());
		
		rl_person_ask_replay.setOnClickListener(new MyBodyerClickListener());
		rl_person_myask.setOnClickListener(new MyBodyerClickListener());
		
		tv_person_inva.setOnClickListener(new MyBodyerClickListener());
		tv_person_my_access_replay.setOnClickListener(new MyBodyerClickListener());
		
		btn_exit.setOnClickListener(this);
		
	}

	private class MyTabClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.rl_person_information:
					new IntentToOther(context, UserInfoActivity.class, null);
					break;
				case R.id.rl_person_video:
					new IntentToOther(context, MyDownLoadVideoActivity.class, null);
					break;
				case R.id.rl_person_group:
					new IntentToOther(context, MyGroupActivity.class, null);
					break;

				default:
					break;
			}
		}

	}

	private class MyBodyerClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			// A fresh bundle is made on every click, but only the question-list cases fill it; the
			// other cases pass null to IntentToOther.
			Bundle bundle = new Bundle();
			switch (v.getId())
			{
				case R.id.tv_person_myask:
					bundle.putInt("type", TYPE_MY_ASK);
					new IntentToOther(context, MyAskQuestionActivity.class, bundle);
					break;
					
				case R.id.rl_person_askme:
					bundle.putInt("type", TYPE_ASK_ME);
					new IntentToOther(context, MyAskQuestionActivity.class, bundle);
					break;
					
				case R.id.tv_person_myreplay:
					bundle.putInt("type", TYPE_MY_ANSWER);
					new IntentToOther(context, MyAskQuestionActivity.class, bundle);
					break;
					
				case R.id.rl_person_ask_replay:

					bundle.putInt("type", TYPE_MY_ASK_ANSWER);
					new IntentToOther(context, MyAskQuestionActivity.class, bundle);
					
					break;
					
				case R.id.tv_person_my_access_replay:
					
					bundle.putInt("type", TYPE_MY_ACCRESS_ANSWER);
					new IntentToOther(context, MyAskQuestionActivity.class, bundle);
					
					break;
					
				case R.id.tv_person_post:
					new IntentToOther(context, BioPostsActivity.class, null);
					break;
				case R.id.tv_person_help:
					new IntentToOther(context, HelpCenterActivity.class, null);
					break;
				case R.id.tv_person_feedback:
					new IntentToOther(context, FeedBackActivity.class, null);
					break;
					
				case R.id.tv_person_updatepwd:
					new IntentToOther(context, UpdatePWDActivity.class, null);
					break;
					
					
				case R.id.tv_person_inva:
					new IntentToOther(context, InvitationActivity.class, null);
					break;
				default:
					break;
			}
		}

	}

	/**
	 * Fills the page from the preferences only, never from the response directly, so it shows
	 * whatever the last successful GetDataTask stored. It is called only after a successful
	 * refresh.
	 */
	private void initData()
	{
		if (isAdded())
		{

			// Only the exact value "0" takes the reduced layout, which hides the follower, reply,
			// post, ask-me and answer rows. Any other value, including a missing key, shows the
			// full layout with its counters.
			if (iSPreferences.getSp().getString("identity", "").equals("0"))
			{
				//普通用户
				tv_focus.setVisibility(View.GONE);
				ll_focus.setVisibility(View.GONE);
				tv_myreplay.setVisibility(View.GONE);
				tv_post.setVisibility(View.GONE);
				
				rl_askme.setVisibility(View.GONE);
				tv_type.setText(getString(R.string.tv_person_type_normal));
				
				rl_person_ask_replay.setVisibility(View.GONE);
				tv_person_my_access_replay.setVisibility(View.GONE);
				
			}
			else
			{
				tv_type.setText(getString(R.string.tv_person_type_special));
				
				// The literal "null" is tested because org.json's getString returns the text
				// "null" for a JSON null. In that case, or when the value is empty, the follower
				// label keeps its layout text.
				if(iSPreferences.getSp().getString("follower", "").equals("null") || iSPreferences.getSp().getString("follower", "").equals(""))
					;
				else
					tv_focus.setText(getString(R.string.tv_person_focus).replace("$number$", iSPreferences.getSp().getString("follower", "")));
				
				// A badge is hidden when its count is missing, empty, "null" or "0". For example,
				// question_count "3" shows a visible badge reading "3".
				if(iSPreferences.getSp().getString("question_count", "").equals("null") || iSPreferences.getSp().getString("question_count", "").equals("")||iSPreferences.getSp().getString("question_count", "").equals("0"))
					tv_askme_number.setVisibility(View.GONE);
				else
				{
					tv_askme_number.setVisibility(View.VISIBLE);
					tv_askme_number.setText(iSPreferences.getSp().getString("question_count", ""));
				}
				
				if(iSPreferences.getSp().getString("addwen_count", "").equals("null") || iSPreferences.getSp().getString("addwen_count", "").equals("")||iSPreferences.getSp().getString("addwen_count", "").equals("0"))
					tv_person_ask_reply_number.setVisibility(View.GONE);
				else
				{
					tv_person_ask_reply_number.setVisibility(View.VISIBLE);
					tv_person_ask_reply_number.setText(iSPreferences.getSp().getString("addwen_count", ""));
				}
				
				if(iSPreferences.getSp().getString("ask_count", "").equals("null") || iSPreferences.getSp().getString("ask_count", "").equals("")||iSPreferences.getSp().getString("ask_count", "").equals("0"))
					tv_person_myask_number.setVisibility(View.GONE);
				else
				{
					tv_person_myask_number.setVisibility(View.VISIBLE);		
					tv_person_myask_number.setText(iSPreferences.getSp().getString("ask_count", ""));
				}
			}
			tv_name.setText(getString(R.string.tv_person_name).replace("$message$", iSPreferences.getSp().getString("username", "")));
			// Missing or "null" credits show 0 rather than leaving the placeholder unfilled.
			if (iSPreferences.getSp().getString("credits", "").equals("")||iSPreferences.getSp().getString("credits", "").equals("null"))
				tv_number.setText(getString(R.string.tv_person_number).replace("$number$", "0"));
			else
				tv_number.setText(getString(R.string.tv_person_number).replace("$number$", iSPreferences.getSp().getString("credits", "")));
			tv_level.setVisibility(View.GONE);
			
			// Evicting the avatar URL from the memory cache makes DisplayImage fetch it again, so
			// a changed avatar at the same URL is not served stale.
			mImageLoader.getMemoryCache().getCache().remove(iSPreferences.getSp().getString("avatar", ""));
			mImageLoader.setIS_ROUND(true, 14);
			mImageLoader.DisplayImage(iSPreferences.getSp().getString("avatar", ""), iv_photo, false);
		}
	}

	// 退出登录：清除用户信息和缓存文件后跳转到登录页
	@Override
	public void onClick(View v)
	{
		// context.finish() only schedules the activity's destruction, so context can still be used
		// to clear data and start the login screen below.
		context.finish();
		iSPreferences.clearUser();
		File file = new File(CommonUtil.getRootFilePath() + "com.ynbao_hd/files");
		if (file.exists())
		{
			// Only the direct entries of each folder are deleted; File.delete returns false for a
			// non-empty subfolder, and that result is ignored.
			for (File temp: file.listFiles())
			{
				temp.delete();
			}
		}
		File file_photo = new File(CommonUtil.getRootFilePath() + getString(R.string.app_path_image_temp));
		if (file_photo.exists())
		{
			for (File temp: file_photo.listFiles())
			{
				temp.delete();
			}
		}
		new IntentToOther(context, LoginActivity.class, null);

	}

	/**
	 * Does nothing when the fragment is detached. Without a network connection it shows a toast
	 * instead of starting a request, and the page keeps its current content.
	 */
	private void getData()
	{
		if (isAdded())
		{
			if (comFunction.isWiFi_3G(context))
			{
				if (getDataTask == null)
				{
					getDataTask = new GetDataTask();
					getDataTask.execute();
				}
			}
			else
			{
				comFunction.toastMsg(getString(R.string.toast_net_link), context);
			}
		}
	}

	/**
	 * Fetches the member summary: onPreExecute runs on the UI thread, doInBackground does the
	 * request and writes the preferences, and onPostExecute decides between filling the page and
	 * showing a toast.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void>
	{
		private List<NameValuePair> paramsList;
		private ProgressDialog pd;
		private String requery;
		private String message = null;
		private String code;
		private JSONObject jobj;
		private JSONObject jobj_data;
		private JSONArray jArray;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The body stays hidden until a successful response, because onPostExecute makes it
			// visible again only on the success code.
			ll_bodyer.setVisibility(View.GONE);
			pd = new ProgressDialog(context);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_link));
			if (!pd.isShowing())
			{
				pd.show();
			}
			paramsList = new ArrayList<NameValuePair>();
			// The request is keyed by the memberId saved at login, and a successful response
			// rewrites that same key from "uid".
			paramsList.add(new BasicNameValuePair("userId", iSPreferences
					.getStringValues("memberId")));
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Runs off the UI thread, so no view is touched here; all results pass through the
			// fields and the preferences.
			requery = comFunction.getDataFromServer("member_count_reload", paramsList, context);
			System.out.println("requery: "+requery);
			if (requery != null)
			{
				try
				{
					jobj = new JSONObject(requery);
					if (jobj != null)
					{
						code = jobj.getString("code");
						message = jobj.getString("message");
						// message is read before the success check so that onPostExecute can show
						// the server's own message when the code differs from SERVICE_SUCCESS.
						if (code.equals(HttpCode.SERVICE_SUCCESS))
						{
							jobj_data = new JSONObject(jobj.getString("data"));
							if (jobj_data != null)
							{
								iSPreferences.updateSp("memberId",jobj_data.getString("uid"));
								iSPreferences.updateSp("username", jobj_data.getString("userName"));
								iSPreferences.updateSp("avatar", jobj_data.getString("avatar"));
								grouptitle = jobj_data.getString("grouptitle");
								iSPreferences.updateSp("grouptitle", grouptitle);
								iSPreferences.updateSp("credits", jobj_data.getString("credits"));
								
								// The counts are read as ints and stored as strings so that
								// initData's string comparisons apply. getInt throws on a
								// non-numeric value, which ends the update with the earlier keys
								// already written.
								iSPreferences.updateSp("ask_count",""+ jobj_data.getInt("ask_count"));
								iSPreferences.updateSp("question_count",""+ jobj_data.getInt("question_count"));
								
								iSPreferences.updateSp("addwen_count",""+ jobj_data.getInt("addwen_count"));

								iSPreferences.updateSp("follower", jobj_data.getString("follower"));
								iSPreferences.updateSp("realname", jobj_data.getString("realname"));
								iSPreferences.updateSp("identity", jobj_data.getString("identity"));
								iSPreferences.updateSp("gender", jobj_data.getString("gender"));
								iSPreferences.updateSp("resideprovince", jobj_data.getString("resideprovince"));
								iSPreferences.updateSp("residecity", jobj_data.getString("residecity"));
								iSPreferences.updateSp("bio", jobj_data.getString("bio"));
								String crop = "";
								String area = "";
								// The "zhongzhi" array is flattened into two comma-joined strings
								// in the same order. For example,
								// [{zuowu:A,mushu:5},{zuowu:B,mushu:2}] gives crop "A,B" and area
								// "5,2", and an empty array stores two empty strings.
								jArray = new JSONArray(jobj_data.getString("zhongzhi"));
								if(jArray!=null)
								{
									for(int i = 0; i<jArray.length(); i++)
									{
										crop += jArray.getJSONObject(i).getString("zuowu")+",";
										area += jArray.getJSONObject(i).getString("mushu")+",";
									}
									// self_status is stored only on this path, after the array has
									// parsed successfully.
									iSPreferences.updateSp("self_status", jobj_data.getString("self_status"));
									// 去掉末尾的逗号
									iSPreferences.updateSp("crop", crop.length() > 0 ? crop.substring(0, crop.length()-1) : crop);
									iSPreferences.updateSp("area", area.length() > 0 ? area.substring(0, area.length()-1) : area);
								}
							}
						}
					}
				}
				catch (JSONException e)
				{
					// When parsing fails after code and message were already read, onPostExecute
					// still sees a success code and fills the page from whatever keys had been
					// stored.
					e.printStackTrace();
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// Cleared before the isAdded check so that a later getData can start a new request
			// even if this one finished while the fragment was detached.
			getDataTask = null;
			if (!isAdded())
				return;
			// message is null when there was no response or the JSON failed before "message" was
			// read. code is assigned just before message, so it is always set whenever message is.
			if (message != null)
			{
				if (code.equals(HttpCode.SERVICE_SUCCESS))
				{

					initData();
					ll_bodyer.setVisibility(View.VISIBLE);
					tv_number.setVisibility(View.VISIBLE);
				}
				else
				{
					comFunction.toastMsg(message, context);
				}
			}
			else
			{
				comFunction.toastMsg(getString(R.string.toast_net_link), context);
			}
			// The dialog is dismissed last, after a success, a server error or a network failure
			// alike.
			if (pd.isShowing())
			{
				pd.dismiss();
			}
		}
	}
}
