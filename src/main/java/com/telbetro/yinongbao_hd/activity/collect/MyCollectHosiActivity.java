/*
 * Shows the signed-in user's collected items, loaded from the server one page at a time and
 * filtered by an optional search keyword, and lets the user select rows and remove them from the
 * collection. onStart and a search both reset to page 1 and call getData, and the footer pull asks
 * for the next page; getData starts a GetDataTask only when none is running, and the task fills
 * list_data and hands it to the adapter. The header button switches the adapter into selection
 * mode and shows the bottom bar. The cancel button joins the selected rows' ids and runs
 * FocusTask, which on success removes those rows from list_data. list_data is shared by both
 * tasks, the adapter and the click handlers, and the adapter's indexList holds positions into it.
 */
package com.telbetro.yinongbao_hd.activity.collect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.hosipital.HospitalDetailActivity;
import com.telbetro.yinongbao_hd.adapter.collect.MyCollectVideoAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.person.CollectVideoUnit;
import com.telbetro.yinongbao_hd.view.PullToRefreshView;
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

public class MyCollectHosiActivity extends Activity implements AdapterView.OnItemClickListener, PullToRefreshView.OnFooterRefreshListener {
    /**
     * One dialog serves both tasks; FocusTask changes its message to the upload text and nothing
     * here sets it back.
     */
    private ProgressDialog pd;
    private sPreferences sPreferences;
    /**
     * Non-null while a load is running and set back to null in onPostExecute, so getData starts at
     * most one load at a time.
     */
    private GetDataTask getDataTask;
    /**
     * Same guard for the remove request, cleared in FocusTask.onPostExecute.
     */
    private FocusTask focusTask;

    // 视图控件
    private ListView listView;
    private EditText edt_search;
    private TextView tvback, tv_title, tv_update;
    private RelativeLayout rl_bottom;
    private Button btn_all, btn_cancel;
    private PullToRefreshView pullview;

    // 集合
    private ArrayList<CollectVideoUnit> list_data;

    private MyCollectVideoAdapter adapter;
    /**
     * 1-based page number sent as "page"; page 1 clears list_data before fetching, and later pages
     * add to it.
     */
    private int pageCount = 1;
    private DisplayMetrics dm;
    /**
     * IS_UPDATE is true while rows are selectable; IS_ALL records whether the select-all button
     * last selected or cleared.
     */
    private boolean IS_UPDATE = false, IS_ALL = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_collect_video);

        sPreferences = new sPreferences(this);
        pd = new ProgressDialog(this);
        pd.setIndeterminate(true);
        pd.setCancelable(true);
        pd.setMessage(getString(R.string.pd_data_link));
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        list_data = new ArrayList<CollectVideoUnit>();

        initHeader();
        initView();
        initBottom();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the screen becomes visible, including on return from the detail screen,
        // so the list is always reloaded from the first page.
        pageCount = 1;
        getData();
    }

    private void initHeader() {
        tvback = (TextView) findViewById(R.id.tvback);
        tv_title = (TextView) findViewById(R.id.tv_landscape_headertitle);
        tv_update = (TextView) findViewById(R.id.tv_landscape_view);

        tv_title.setText(getString(R.string.tv_header_collect_hosi));
        tvback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A resource id of 0 removes the background, so the header view shows only its text.
        tv_update.setBackgroundResource(0);
        tv_update.setText(getString(R.string.tv_header_right_update));
        tv_update.setVisibility(View.VISIBLE);
        tv_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network connection the tap does nothing and the mode stays as it was.
                if (comFunction.isWiFi_3G(MyCollectHosiActivity.this)) {
                    IS_UPDATE = !IS_UPDATE;
                    // Reset so that the next select-all press after a mode change selects rather
                    // than clears.
                    IS_ALL = false;
                    adapter.setIS_UPDATE(IS_UPDATE);
                    if (IS_UPDATE) {
                        rl_bottom.setVisibility(View.VISIBLE);
                        tv_update.setText(getString(R.string.tv_header_right_finish));
                    } else {
                        // Leaving selection mode drops every check, so no stale selection is left
                        // for the next edit.
                        adapter.clearCheck();
                        rl_bottom.setVisibility(View.GONE);
                        tv_update.setText(getString(R.string.tv_header_right_update));
                    }
                }
            }
        });
    }

    private void initView() {
        edt_search = (EditText) findViewById(R.id.edt_landscape_search);
        pullview = (PullToRefreshView) findViewById(R.id.pullview);
        // Pull-down refresh is turned off; only the footer pull for more pages is active.
        pullview.setHasRefresh(false);
        pullview.setHasMore(true);
        listView = (ListView) findViewById(R.id.list_exper);
        // The adapter is attached to listView only in GetDataTask.onPostExecute, after a load
        // returns a recognised code.
        adapter = new MyCollectVideoAdapter(this, dm.widthPixels);

        pullview.setOnFooterRefreshListener(this);
        listView.setOnItemClickListener(this);
        edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    pageCount = 1;
                    getData();
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });
    }

    private void initBottom() {
        rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
        btn_all = (Button) findViewById(R.id.btn_all);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);

        btn_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press flips the state, so a second press undoes the first.
                IS_ALL = !IS_ALL;
                if (IS_ALL) {
                    adapter.checkAll();
                } else {
                    adapter.clearCheck();
                }
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds ids with a trailing comma: positions 0 and 2 over rows with ids a, b, c
                // give "a,c,", and that exact string is sent; only the printed copy drops the last
                // comma.
                String ids = "";
                for (int i = 0; i < adapter.indexList.size(); i++) {
                    ids += list_data.get(Integer.valueOf(adapter.indexList.get(i))).getId() + ",";
                }
                // With nothing selected the string stays empty and no request is made.
                if (ids.length() > 0) {
                    focus(ids);
                    System.out.println("ids: " + ids.substring(0, ids.length() - 1));
                }
            }
        });
    }

    //Data拉取
    private void getData() {
        if (comFunction.isWiFi_3G(MyCollectHosiActivity.this)) {
            // A call made while a load is still running is dropped without notice.
            if (getDataTask == null) {
                getDataTask = new GetDataTask();
                getDataTask.execute();
            }
        } else {
            comFunction.toastMsg(getString(R.string.toast_net_link), MyCollectHosiActivity.this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In selection mode a tap toggles that row's check instead of opening its detail screen.
        if (adapter.getIS_UPDATE()) {
            adapter.changeState(position);
        } else {
            Bundle bundle = new Bundle();
            // The row's id is passed under "mid" and its title under "name".
            bundle.putString("mid", list_data.get(position).getId());
            bundle.putString("name", list_data.get(position).getTitle());
            new IntentToOther(this, HospitalDetailActivity.class, bundle);
        }
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // The page moves forward only when a request will really start: at page 2 with a load
        // still running, pageCount stays 2 and getData does nothing, so no page is skipped.
        if (getDataTask == null && comFunction.isWiFi_3G(this))// 只在发出请求时翻页
            pageCount++;
        getData();
        // Completion is signalled at once, not when the data arrives.
        pullview.onFooterRefreshComplete();
    }

    private class GetDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // On the UI thread before the request, so a first-page load starts from an empty list.
            if (pageCount == 1) {
                list_data.clear();
            }
            pd.show();

            // The parameters are built here because reading the search box has to happen on the UI
            // thread.
            paramsList = new ArrayList<NameValuePair>();
            paramsList.add(new BasicNameValuePair("userId", sPreferences.getStringValues("memberId")));
            paramsList.add(new BasicNameValuePair("keyword", edt_search.getText().toString().trim()));
            paramsList.add(new BasicNameValuePair("page", pageCount + ""));
            System.out.println(sPreferences.getStringValues("memberId") + " " + pageCount);
        }

        private List<NameValuePair> paramsList;
        private JSONObject jobj;
        private String message = null, code;
        private JSONArray jArray_questions;

        @Override
        protected Void doInBackground(Void... params) {
            String resquery = comFunction.getDataFromServer("mpublic_com_favlist", paramsList, MyCollectHosiActivity.this);
            System.out.println("requery: " + resquery);
            // A null response leaves message null, which onPostExecute reports as a network error.
            if (resquery != null) {
                try {
                    jobj = new JSONObject(resquery);
                    if (jobj != null) {
                        code = jobj.getString("code");
                        message = jobj.getString("message");
                        // Rows are added only on the success code; each object needs mid, logo and
                        // title, and a missing one throws JSONException, leaving the rows parsed
                        // before it in list_data.
                        if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                            // optJSONArray gives null when "data" is missing or is not an array,
                            // so nothing is added in that case.
                            jArray_questions = jobj.optJSONArray("data");
                            if (jArray_questions != null) {
                                for (int i = 0; i < jArray_questions.length(); i++) {
                                    CollectVideoUnit question = new CollectVideoUnit();
                                    JSONObject jo = jArray_questions.getJSONObject(i);
                                    question.setId(jo.getString("mid"));
                                    question.setImage(jo.getString("logo"));
                                    question.setTitle(jo.getString("title"));
                                    list_data.add(question);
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
            // Cleared first so that a new load can start.
            getDataTask = null;
            // code is read before message, so a non-null message means code is also set.
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    adapter.clearList();
                    adapter.setList(list_data);
                    listView.setAdapter(adapter);
                } else if (code.equals(HttpCode.SERVICE_NULL)) {
                    adapter.clearList();
                    adapter.setList(list_data);
                    listView.setAdapter(adapter);
                    comFunction.toastMsg(message, MyCollectHosiActivity.this);
                } else {
                    comFunction.toastMsg(message, MyCollectHosiActivity.this);
                }

            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link), MyCollectHosiActivity.this);
            }
            // The dialog is closed in every branch, including after errors.
            if (pd.isShowing()) {
                pd.dismiss();
            }
            super.onPostExecute(result);
        }
    }

    // 取消关注
    private void focus(String id) {
        if (comFunction.isWiFi_3G(this)) {
            // As with loads, a second remove request made while one is running is dropped.
            if (focusTask == null) {
                focusTask = new FocusTask();
                focusTask.execute(id);
            }
        } else {
            comFunction.toastMsg(getString(R.string.toast_net_link), this);
        }
    }

    private class FocusTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage(getString(R.string.pd_data_upload));
            pd.show();

            paramsList = new ArrayList<NameValuePair>();
            // Reads memberId straight from the preferences with "" as the default, unlike the
            // load, which uses getStringValues.
            paramsList.add(new BasicNameValuePair("userId", sPreferences.getSp().getString("memberId", "")));
        }

        private List<NameValuePair> paramsList;
        private JSONObject jobj;
        private String code, message = null;

        @Override
        protected Void doInBackground(String... parms) {
            // The comma-joined id string passed to execute is added here as "mId".
            paramsList.add(new BasicNameValuePair("mId", parms[0]));
            String resquery = comFunction.getDataFromServer("mpublic_com_cancelfav", paramsList, MyCollectHosiActivity.this);
            System.out.println("requery: " + resquery);
            if (resquery != null) {
                try {
                    jobj = new JSONObject(resquery);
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

        @Override
        protected void onPostExecute(Void result) {
            // Cleared first so that another remove can start.
            focusTask = null;
            if (pd.isShowing()) {
                pd.dismiss();
            }
            if (message != null && code.equals(HttpCode.SERVICE_SUCCESS)) {
                // The selected rows are collected first and then removed as objects, because
                // removing by index one at a time would shift the later ones: from a, b, c with
                // positions 0 and 2, removing index 0 moves c to index 1, while removing a and c
                // leaves b.
                List<CollectVideoUnit> list = new ArrayList<CollectVideoUnit>();
                for (int i = 0; i < adapter.indexList.size(); i++) {
                    list.add(list_data.get(Integer.valueOf(adapter.indexList.get(i)).intValue()));
                }
                for (CollectVideoUnit colle : list) {
                    list_data.remove(colle);
                }
                // The adapter gets the shortened list and redraws; selection mode stays on.
                adapter.clearList();
                adapter.setList(list_data);
                adapter.notifyDataSetChanged();
                comFunction.toastMsg(message, MyCollectHosiActivity.this);
            } else {
                // Falls back to the network-error text when no server message was parsed.
                comFunction.toastMsg(message != null ? message : getString(R.string.toast_net_link), MyCollectHosiActivity.this);
            }
            super.onPostExecute(result);
        }
    }
}
