/*
 * Shows the details of one group, identified by the "fid" extra, and lets the user act on it. Each
 * onResume runs GetDataTask, which posts "get_group_detail", parses the first data element into
 * detail and then calls setBodyData to fill the views. Clicks are dispatched by view id in
 * onClick: most open another screen with the group id in a bundle, and the add row either runs
 * ApplyAddGroup ("get_group_apply") or opens the post list. Both tasks share the progress dialog
 * pd, and each clears its own field when it finishes; while that field is set, no second request
 * of that kind starts.
 */
package com.telbetro.yinongbao_hd.activity.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.GroupDetailUnit;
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

public class GroupInductionLandscapeActivity extends Activity implements View.OnClickListener {

    private TextView tv_back, tv_title, tv_right;

    private RelativeLayout layShenhe;
    private TextView mManagerNameTextView;
    private TextView mCreateDaTextView;
    private TextView mGroupNumberTextView;
    private TextView mGroupMemberNumTextView;
    private ImageView mGroupLeftImageView;
    private ImageView mGroupMidImageView;
    private ImageView mGroupRightImageView;
    private TextView mGroupImageTextView;
    private TextView mGroupNoteNumTextView;
    private TextView mGroupLevelTextView;
    private TextView mGroupAddressTextView;
    private TextView mGroupInfoTextView;
    private TextView mGroupCategoryTextView;
    private ImageView mManagerImageView;

    /**
     * Non-null only while a detail request is running; getData checks it, so repeated onResume
     * calls never start a second request.
     */
    private GetDataTask getDataTask;
    private ProgressDialog pd;

    /**
     * Starts from the "icon" extra, is replaced by detail.icon after each successful load, and is
     * passed to the photo-upload screen.
     */
    private String icon = ""; // 群的图标
    /**
     * 0, which is also the default when the extra is absent, makes the add row send a join
     * application; any other value makes it open the active post list.
     */
    private int type = 0;
    /**
     * Sent as "fId" in both requests and as "groupId" or "fid" to the screens opened from here.
     */
    private String groupId = "";

    private ImageLoader loader;
    private sPreferences sPreferences;
    /**
     * Written on the background thread by GetDataTask and read on the UI thread by setBodyData and
     * by the add-row click, which uses its name as the title.
     */
    private GroupDetailUnit detail;
    /**
     * Non-null only while a join application is in flight, so repeated taps send one request.
     */
    private ApplyAddGroup applyAddGroup;
    private RelativeLayout rl_add;
    /**
     * The three member avatar slots in left-to-right order, filled by index from detail.members.
     */
    private ImageView[] imageViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_landscape_introduction);

        // One dialog serves both tasks: each shows it in onPreExecute and dismisses it in
        // onPostExecute if it is still showing. Being cancelable, it can be closed by the user
        // while the request keeps running.
        pd = new ProgressDialog(this);
        pd.setIndeterminate(true);
        pd.setCancelable(true);
        pd.setMessage(getString(R.string.pd_data_link));

        Bundle bundle = getIntent().getExtras();
        // Without extras there is no group to request, so the activity finishes and none of the
        // view setup below runs.
        if (bundle == null) {
            finish();
        } else {
            loader = new ImageLoader(this);
            sPreferences = new sPreferences(this);
            // getString yields null for a missing key and getInt yields 0. Any exception is
            // swallowed, which leaves the field defaults in place for the reads it skipped.
            try {
                groupId = bundle.getString("fid");
                icon = bundle.getString("icon");
                type = bundle.getInt("type", 0);
            } catch (Exception e) {

            }
            initHeader();
            initBodyer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the details after the user returns from a screen
        // opened here, such as review or photo upload.
        getData();
    }

    private void initHeader() {

        tv_back = (TextView) findViewById(R.id.tvback);
        tv_title = (TextView) findViewById(R.id.tv_header_title);
        tv_right = (TextView) findViewById(R.id.tv_headerright);

        // This button stays as the layout defines it until setBodyData makes it visible for status
        // 1.
        tv_right.setText(getString(R.string.tv_header_right_photo));

        tv_right.setOnClickListener(this);
        tv_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    private void initBodyer() {
        mManagerImageView = (ImageView) findViewById(R.id.img_group_manager);
        mManagerNameTextView = (TextView) findViewById(R.id.txt_group_mangername);
        mCreateDaTextView = (TextView) findViewById(R.id.txt_group_createdate);
        mGroupNumberTextView = (TextView) findViewById(R.id.txt_group_number);
        mGroupMemberNumTextView = (TextView) findViewById(R.id.txt_group_membernum);
        mGroupLeftImageView = (ImageView) findViewById(R.id.img_group_imgleft);
        mGroupMidImageView = (ImageView) findViewById(R.id.img_group_mid);
        mGroupRightImageView = (ImageView) findViewById(R.id.img_group_right);
        mGroupImageTextView = (TextView) findViewById(R.id.txt_group_image);
        mGroupNoteNumTextView = (TextView) findViewById(R.id.txt_group_notenum);
        mGroupLevelTextView = (TextView) findViewById(R.id.txt_group_grouplevel);
        mGroupAddressTextView = (TextView) findViewById(R.id.txt_group_address);
        mGroupInfoTextView = (TextView) findViewById(R.id.txt_group_info);
        mGroupCategoryTextView = (TextView) findViewById(R.id.txt_group_category);
        layShenhe = (RelativeLayout) findViewById(R.id.lay_shenhe);
        rl_add = (RelativeLayout) findViewById(R.id.rl_add);

        // These views route their taps to this activity's onClick, which tells them apart by id.
        mGroupImageTextView.setClickable(true);
        mGroupInfoTextView.setClickable(true);
        mGroupImageTextView.setOnClickListener(this);

        mGroupInfoTextView.setOnClickListener(this);
        rl_add.setOnClickListener(this);
        layShenhe.setOnClickListener(this);

        // The member row has no field; only its id is needed, for the switch in onClick.
        findViewById(R.id.lay_menbers).setOnClickListener(this);

        imageViews = new ImageView[]{mGroupLeftImageView, mGroupMidImageView, mGroupRightImageView};

    }

    @Override
    public void onClick(View v) {

        // A new bundle is made for each click, and each branch puts in only the keys its target
        // screen reads.
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.lay_menbers:
                // 成员列表
                bundle.putString("groupId", groupId);
                new IntentToOther(this, GroupMenbersLandscapeActivity.class, bundle);
                break;
            case R.id.txt_group_image:
                bundle.putString("groupId", groupId);
                new IntentToOther(this, GroupMemberManageLandscapeActivity.class, bundle);
                break;
            case R.id.lay_shenhe:
                bundle.putString("groupId", groupId);
                new IntentToOther(this, GroupMemberShenheLandscapeActivity.class, bundle);
                break;
            case R.id.rl_add:
                // If the stored memberId is blank, the user is sent to login instead of applying
                // or opening posts.
                if (comFunction.isNullorSpace(sPreferences.getStringValues("memberId"))) {
                    new IntentToOther(this, LoginActivity.class, null);
                } else {
                    if (type == 0) {
                        applyAddGroup();
                    } else {
                        // For types other than 0, the group's post list opens with the id under
                        // "fid" and the loaded group name under "title".
                        bundle.putString("fid", groupId);
                        bundle.putString("title", detail.name);
                        new IntentToOther(this, GroupActiveTieziLandscapeActivity.class, bundle);
                    }

                }
                break;
            case R.id.tv_headerright:
                // 进入上传图片界面
                bundle.putString("groupId", groupId);
                bundle.putString("icon", icon);
                new IntentToOther(this, GroupUploadPhotoActivity.class, bundle);

                break;
        }
    }

    private void getData() {
        // A load starts only when the connection check passes and none is already running; with no
        // connection, a toast is shown instead.
        if (comFunction.isWiFi_3G(this)) {
            if (getDataTask == null) {
                getDataTask = new GetDataTask();
                getDataTask.execute();
            }
        } else {
            comFunction.toastMsg(getString(R.string.toast_net_link), this);
        }
    }

    /**
     * 接口返回后，显示内容
     */
    public void setBodyData() {
        // detail stays null until a successful load, so before that no view changes.
        if (detail != null) { // 数据存在时
            tv_title.setText(detail.name);
            icon = detail.icon;

            loader.setIS_ROUND(true, 14);
            loader.DisplayImage(detail.avatar, mManagerImageView, false);

            mManagerNameTextView.setText(detail.foundername);
            mCreateDaTextView.setText(detail.addtime);
            mGroupNumberTextView.setText(detail.fid);
            mGroupMemberNumTextView.setText(detail.membernum);
            // All slots are hidden first so that slots from an earlier, larger member list do not
            // linger. Example: 3 members before and 1 now leaves only the left slot visible.
            for (ImageView iv : imageViews) {
                iv.setVisibility(View.GONE);
            }
            // One slot is used per member image URL, in list order.
            for (int i = 0; i < detail.members.size(); i++) {
                imageViews[i].setVisibility(View.VISIBLE);
                loader.DisplayImage(detail.members.get(i), imageViews[i], false);
            }
            mGroupLevelTextView.setText(detail.level + getString(R.string.label_unit_level));
            mGroupAddressTextView.setText(detail.area);
            mGroupCategoryTextView.setText(detail.groupname);
            mGroupInfoTextView.setText(detail.description);

            // 通知
            if (Integer.valueOf(detail.checknum) > 0) {
                mGroupNoteNumTextView.setVisibility(View.VISIBLE);
            } else {
                mGroupNoteNumTextView.setVisibility(View.GONE);
            }
            mGroupNoteNumTextView.setText(detail.checknum);

            // Status 1 reveals the review row, the member-manage entry and the upload button.
            // Other values leave their visibility unchanged.
            if (detail.status == 1) {
                layShenhe.setVisibility(View.VISIBLE);
                mGroupImageTextView.setVisibility(View.VISIBLE);
                tv_right.setVisibility(View.VISIBLE);
            }

            // For type 0 the add row is hidden when detail.isgroup equals "1" and shown otherwise;
            // for any other type it is always shown.
            if (type == 0) {
                if (detail.isgroup.equals("1")) {
                    rl_add.setVisibility(View.GONE);
                } else {
                    rl_add.setVisibility(View.VISIBLE);
                }
            } else {
                rl_add.setVisibility(View.VISIBLE);
            }

        }

    }

    private void applyAddGroup() {
        // Follows the same guard as getData: it needs a connection and no application already in
        // flight.
        if (comFunction.isWiFi_3G(this)) {
            if (applyAddGroup == null) {
                applyAddGroup = new ApplyAddGroup();
                applyAddGroup.execute();
            }
        } else {
            comFunction.toastMsg(getString(R.string.toast_net_link), this);
        }
    }

    /**
     * Sends the current user's join application for this group and closes the screen when the
     * server reports success.
     */
    private class ApplyAddGroup extends AsyncTask<Void, Void, Void> {
        private List<NameValuePair> paramsList;
        private JSONObject jobj;
        private String message = null;
        String code;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();

            // The parameters are built on the UI thread: userId comes from the stored memberId and
            // fId is the group id.
            paramsList = new ArrayList<NameValuePair>();
            paramsList.add(new BasicNameValuePair("userId", sPreferences.getStringValues("memberId")));
            paramsList.add(new BasicNameValuePair("fId", groupId));

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String requery = comFunction.getDataFromServer("get_group_apply", paramsList, GroupInductionLandscapeActivity.this);
            System.out.println("requery: " + requery);
            // A null response, or JSON lacking "code" or "message" (the JSONException is caught),
            // leaves message null, which onPostExecute reports as a network failure.
            if (requery != null) {
                try {
                    jobj = new JSONObject(requery);
                    if (jobj != null) {
                        code = jobj.getString("code");
                        message = jobj.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread. Clearing applyAddGroup first lets a later tap send a new
         * application.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            applyAddGroup = null;
            if (message != null) {
                // code is non-null here, because message is read only after code was parsed. On
                // success the activity finishes, and the server message is toasted in either case.
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    finish();
                }
                comFunction.toastMsg(message, GroupInductionLandscapeActivity.this);
            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link), GroupInductionLandscapeActivity.this);
            }
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }

    /**
     * Loads the group detail for groupId and the current user, then hands it to setBodyData.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Void> {
        private List<NameValuePair> paramsList;
        private JSONObject jobj;
        private JSONArray jArray_questions;
        private String message = null;
        String code;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd.show();

            paramsList = new ArrayList<NameValuePair>();
            paramsList.add(new BasicNameValuePair("fId", groupId));
            paramsList.add(new BasicNameValuePair("userId", sPreferences.getStringValues("memberId")));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String requery = comFunction.getDataFromServer("get_group_detail", paramsList, GroupInductionLandscapeActivity.this);
            System.out.println("requery: " + requery);
            if (requery != null) {
                try {
                    jobj = new JSONObject(requery);
                    if (jobj != null) {
                        code = jobj.getString("code");
                        message = jobj.getString("message");
                        // detail is replaced only for the success code with a non-empty "data"
                        // array, built from its first element; otherwise it keeps its previous
                        // value.
                        if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                            jArray_questions = jobj.optJSONArray("data");
                            if (jArray_questions != null && jArray_questions.length() > 0) {
                                JSONObject object = jArray_questions.optJSONObject(0);
                                detail = new GroupDetailUnit(object);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared first so that the next onResume can start a fresh load.
            getDataTask = null;
            // Success fills the views. A server error shows the server's message, and a response
            // with no parsed message shows the network toast.
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    setBodyData();
                } else {
                    comFunction.toastMsg(message, GroupInductionLandscapeActivity.this);
                }
            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link), GroupInductionLandscapeActivity.this);
            }
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }
}
