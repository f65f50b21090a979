/*
 * Lists the signed-in member's groups page by page and shares a knowledge item, received through
 * the intent, to the group the user taps. onCreate reads the item, builds the header and list,
 * then starts the first load. Pull gestures change pageCount and call getData. GetDataTask posts
 * the page and member id to "get_group_my", adds the parsed groups to list_data and gives that
 * list to the adapter. Tapping a row opens a DialogShare whose share button runs Share2GourpTask
 * with that group's id, which posts to "add_group_thread_share", then closes the activity and
 * shows a toast.
 */
package com.telbetro.yinongbao_hd.activity.knowledge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.adapter.group.GroupListAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.knowledge.KnowledgeUnit;
import com.telbetro.yinongbao_hd.unit.person.MyGroupUnit;
import com.telbetro.yinongbao_hd.view.DialogShare;
import com.telbetro.yinongbao_hd.view.PullToRefreshView;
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
 * @title(标题):分享到群组
 */
public class ShareToGroupLandscapeActivity extends Activity implements
        PullToRefreshView.OnHeaderRefreshListener,
        PullToRefreshView.OnFooterRefreshListener {

    private TextView tv_title;
    private TextView tv_back;

    private PullToRefreshView pullview;
    private ListView listView;
    private GroupListAdapter adapter;

    private DisplayMetrics dm;
    /**
     * Supplies the "memberId" value that both requests send as "userId".
     */
    private sPreferences iSPreferences;
    /**
     * Groups gathered across pages; it is emptied only when a task starts with pageCount at 1, and
     * the adapter receives the whole list after each load.
     */
    private ArrayList<MyGroupUnit> list_data;
    /**
     * One-based page number sent as "page": header refresh resets it to 1 and footer refresh
     * raises it by one.
     */
    private int pageCount = 1;
    /**
     * Non-null while a group load is running; getData starts no second load until onPostExecute
     * sets it back to null.
     */
    private GetDataTask getDataTask;
    /**
     * Same guard as getDataTask, so only one share request runs at a time.
     */
    private Share2GourpTask share2GourpTask;
    /**
     * Knowledge item from the "unit" extra; the share request reads its tId.
     */
    private KnowledgeUnit unit;
    private DialogShare dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_shenhe_landscape);

        iSPreferences = new sPreferences(ShareToGroupLandscapeActivity.this);
        list_data = new ArrayList<MyGroupUnit>();
        //屏幕宽度
        dm = new DisplayMetrics();
        // Fills dm so initBodyer can size adapter items from the screen width.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        //获取要分享的知识
        try {
            // Any exception from the lookup or cast is caught and ignored, which leaves unit null.
            unit = (KnowledgeUnit) getIntent().getSerializableExtra(
                    "unit");
        } catch (Exception e) {
        }

        initHeader();
        initBodyer();
        getData();
    }

    private void initHeader() {
        tv_back = (TextView) findViewById(R.id.tvback);
        tv_title = (TextView) findViewById(R.id.tv_header_title);
        tv_title.setText(getString(R.string.tv_header_share2group));

        tv_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initBodyer() {
        listView = (ListView) findViewById(R.id.list);
        pullview = (PullToRefreshView) findViewById(R.id.pullview);
        pullview.setHasMore(true);
        pullview.setOnHeaderRefreshListener(this);
        pullview.setOnFooterRefreshListener(this);

        // The adapter gets one ninth of the screen width by integer division; for example, 1080 px
        // gives 120 and 1000 px gives 111.
        adapter = new GroupListAdapter(ShareToGroupLandscapeActivity.this, dm.widthPixels / 9);
        listView.setAdapter(adapter);
        // 列表项点击
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                // A new dialog is built on each tap and kept in a field so the cancel listener can
                // dismiss that same instance.
                dialog = new DialogShare(ShareToGroupLandscapeActivity.this, R.style.dialog, unit);
                dialog.setOnMyCancelClickListener(new DialogShare.OnMyCancelClickListener() {

                    @Override
                    public void onMyCancelClick() {
                        dialog.dismiss();
                    }
                });
                dialog.setOnMyShareClickListener(new DialogShare.OnMyShareClickListener() {

                    @Override
                    public void onMyShareClick() {
                        // The group id is read from list_data at the position of the tapped row
                        // when share is pressed.
                        share2Group(list_data.get(position).id);
                    }
                });
                dialog.show();
            }
        });
    }

    private void getData() {
        // If comFunction.isWiFi_3G returns false, only a toast is shown and no request is made.
        if (comFunction.isWiFi_3G(ShareToGroupLandscapeActivity.this)) {
            // While a load is already running, this call does nothing.
            if (getDataTask == null) {
                getDataTask = new GetDataTask();
                getDataTask.execute();
            }
        } else {
            comFunction.toastMsg(
                    ShareToGroupLandscapeActivity.this.getString(R.string.toast_net_link),
                    ShareToGroupLandscapeActivity.this);
        }
    }

    private void share2Group(String fid) {
        if (comFunction.isWiFi_3G(ShareToGroupLandscapeActivity.this)) {
            if (share2GourpTask == null) {
                share2GourpTask = new Share2GourpTask();
                share2GourpTask.execute(fid);
            }
        } else {
            comFunction.toastMsg(
                    ShareToGroupLandscapeActivity.this.getString(R.string.toast_net_link),
                    ShareToGroupLandscapeActivity.this);
        }
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // pageCount is raised before getData because the task's onPreExecute reads it to build the
        // "page" parameter.
        pageCount++;
        getData();
        // The pull indicator is finished at once, while the load goes on in the background.
        pullview.onFooterRefreshComplete();
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Resetting to 1 makes the next task clear list_data and hide the list before it reloads.
        pageCount = 1;
        getData();
        pullview.onHeaderRefreshComplete();
    }

    private class GetDataTask extends AsyncTask<Void, Void, Integer> {
        private List<NameValuePair> paramsList;
        private String message = null;
        private String code;
        private JSONObject jobj;
        private JSONArray jArray_groups;
        private ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(ShareToGroupLandscapeActivity.this);
            pd.setMessage(ShareToGroupLandscapeActivity.this.getString(R.string.pd_data_link));
            pd.setIndeterminate(true);
            pd.setCancelable(true);
            pd.show();

            // On the first page old groups are removed and the list is hidden; it is shown again
            // only after a success code.
            if (pageCount == 1) {
                list_data.clear();
                listView.setVisibility(View.GONE);
            }

            // Parameters are built on the UI thread from the current pageCount and stored member
            // id.
            paramsList = new ArrayList<NameValuePair>();
            paramsList.add(new BasicNameValuePair("page",
                    pageCount + ""));
            paramsList.add(new BasicNameValuePair("userId",
                    iSPreferences.getStringValues("memberId")));
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // A null reply is treated as a network failure: doInBackground returns null and
            // message stays null.
            String requery = comFunction.getDataFromServer(
                    "get_group_my", paramsList,
                    ShareToGroupLandscapeActivity.this);
            System.out.println("requery: " + requery);

            // size becomes the result. It is null when there is no reply or no "data" array, and 0
            // when parsing fails or the code is not success.
            int size = 0;
            if (requery != null) {
                try {
                    jobj = new JSONObject(requery);
                    if (jobj != null) {
                        code = jobj.getString("code");
                        message = jobj.getString("message");
                        // For example, a success reply whose "data" holds 3 objects adds 3 groups
                        // and returns 3.
                        if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                            jArray_groups = jobj.optJSONArray("data");
                            if (jArray_groups == null) {
                                return null;
                            }
                            size = jArray_groups.length();

                            for (int i = 0; i < size; i++) {
                                MyGroupUnit group = new MyGroupUnit(
                                        jArray_groups.optJSONObject(i));
                                list_data.add(group);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return size;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Cleared first so that a later getData call can start a new task.
            getDataTask = null;

            // message is assigned only after code is read, so a non-null message means code is
            // also set.
            if (message != null) {
                // 请求成功
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // The adapter is refilled with the whole gathered list, so rows from later
                    // pages follow the earlier ones.
                    adapter.clearList();
                    adapter.setList(list_data);
                    adapter.notifyDataSetChanged();
                    if (result != null && result == 0) {

                    }
                    listView.setVisibility(View.VISIBLE);
                } else {
                    comFunction.toastMsg(message, ShareToGroupLandscapeActivity.this);
                }
            } else {
                comFunction.toastMsg(
                        ShareToGroupLandscapeActivity.this.getString(R.string.toast_net_link),
                        ShareToGroupLandscapeActivity.this);
            }
            // The progress dialog is closed on every outcome.
            if (pd.isShowing()) {
                pd.dismiss();
            }
            super.onPostExecute(result);
        }
    }

    private class Share2GourpTask extends AsyncTask<String, Void, Void> {
        private List<NameValuePair> paramsList;
        private String message = null;
        private JSONObject jobj;
        private ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(ShareToGroupLandscapeActivity.this);
            pd.setMessage(ShareToGroupLandscapeActivity.this.getString(R.string.pd_data_upload));
            pd.setIndeterminate(true);
            pd.setCancelable(true);
            pd.show();

            // The same first-page clearing and hiding as in GetDataTask is applied before the
            // share request.
            if (pageCount == 1) {
                list_data.clear();
                listView.setVisibility(View.GONE);
            }

            paramsList = new ArrayList<NameValuePair>();
            // tId identifies the shared item and userId the sender. The target group is added
            // later in doInBackground.
            paramsList.add(new BasicNameValuePair("tId", unit.getTid()));
            paramsList.add(new BasicNameValuePair("userId",
                    iSPreferences.getStringValues("memberId")));
        }

        @Override
        protected Void doInBackground(String... params) {

            // The group id comes from execute(fid) in share2Group.
            paramsList.add(new BasicNameValuePair("fId",
                    params[0]));
            String requery = comFunction.getDataFromServer(
                    "add_group_thread_share", paramsList,
                    ShareToGroupLandscapeActivity.this);
            System.out.println("requery: " + requery);

            if (requery != null) {
                try {
                    jobj = new JSONObject(requery);
                    if (jobj != null) {
                        // Only "message" is read; no response code is checked.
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
            share2GourpTask = null;

            // The activity finishes either way; the toast shows the server's message or the
            // network-link text.
            if (message != null) {
                finish();
                comFunction.toastMsg(message,
                        ShareToGroupLandscapeActivity.this);
            } else {
                finish();
                comFunction.toastMsg(
                        ShareToGroupLandscapeActivity.this.getString(R.string.toast_net_link),
                        ShareToGroupLandscapeActivity.this);
            }
            // The upload progress dialog is closed whether or not a reply was parsed.
            if (pd.isShowing()) {
                pd.dismiss();
            }
            super.onPostExecute(result);
        }
    }
}
