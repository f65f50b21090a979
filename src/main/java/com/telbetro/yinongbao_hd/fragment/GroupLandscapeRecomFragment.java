/*
 * Lists recommended groups with pull-down refresh and pull-up paging, using data fetched from the
 * "get_group_recommond" server action. onStart triggers a header refresh, and the header and
 * footer listeners set pageCount and call getData. getData starts a GetDataTask only when none is
 * running. The task sends just the page number and parses the "data" array into RecommendZuowu
 * items in the background. On success it gives the adapter the whole accumulated list; rows have
 * no click handling here.
 */
package com.telbetro.yinongbao_hd.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.group.RecommendZuowu;
import com.telbetro.yinongbao_hd.adapter.group.GroupLandscapeRecoListAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.view.PullToRefreshView;
import com.telbetro.yinongbao_hd.widget.comFunction;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class GroupLandscapeRecomFragment extends Fragment implements
        PullToRefreshView.OnHeaderRefreshListener,
        PullToRefreshView.OnFooterRefreshListener{
    /**
     * Set while a load runs and cleared in onPostExecute. Both getData and onFooterRefresh check
     * it before acting.
     */
    private GetDataTask getDataTask;

    private ListView listView;
    /**
     * Holds items from every page loaded since the last page-1 load.
     */
    private ArrayList<RecommendZuowu> list_data;
    private ProgressDialog pd;
    /**
     * A value of 1 means a fresh load that clears list_data; higher pages append to it.
     */
    private int pageCount = 1;
    private PullToRefreshView pullview;
    private GroupLandscapeRecoListAdapter adapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View recoView=inflater.inflate(R.layout.activity_group_recom, container,false);
        list_data=new ArrayList<RecommendZuowu>();
        initBodyer(recoView);

        return recoView;
    }
    @Override
    public void onStart() {
        super.onStart();
        // Each start of the fragment reloads from page 1.
        pullview.headerRefreshing();
    }
    private void initBodyer(View recoView) {
        pd=new ProgressDialog(getActivity());
        pd.setIndeterminate(true);
        pd.setCancelable(true);
        pullview=(PullToRefreshView) recoView.findViewById(R.id.pullview);
        // The pull view is told more pages exist; nothing here ever changes that flag.
        pullview.setHasMore(true);
        listView=(ListView) recoView.findViewById(R.id.list_exper);
        adapter=new GroupLandscapeRecoListAdapter(getActivity());
        listView.setAdapter(adapter);
        pullview.setOnHeaderRefreshListener(this);
        pullview.setOnFooterRefreshListener(this);
    }

    private void getData() {
        if (comFunction.isWiFi_3G(getActivity())) {
            // A refresh made while a load is running does nothing.
            if (getDataTask == null) {
                getDataTask = new GetDataTask();
                getDataTask.execute();
            }
        } else {
            comFunction.toastMsg(getString(R.string.toast_net_link),
                    getActivity());
        }
    }
    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // Increments only when a task will start, so pulling up twice during one load still leads
        // to page 2 next, not page 3.
        if (getDataTask == null && comFunction.isWiFi_3G(getActivity()))
            pageCount++;
        getData();
        pullview.onFooterRefreshComplete();

    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        pageCount = 1;
        getData();
        // The refresh indicator ends immediately rather than when the task finishes.
        pullview.onHeaderRefreshComplete();

    }
    private class GetDataTask extends AsyncTask<Void, Void, Integer> {
        private String message=null,code;
        private List<NameValuePair> paramsList;
        private JSONObject jobj;
        private JSONArray jArray_questions;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Page 1 starts from an empty list; later pages show the progress dialog while
            // loading.
            if (pageCount == 1) {
                list_data.clear();
            } else {
                pd.show();
            }
            paramsList = new ArrayList<NameValuePair>();
            // No user id is sent, unlike the member-group request.
            paramsList.add(new BasicNameValuePair("page", pageCount+""));
        }
        @Override
        protected Integer doInBackground(Void... params) {
            String requery = comFunction.getDataFromServer(
                    "get_group_recommond", paramsList, getActivity());
            System.out.println("requery: "+requery);
            // Stays null when no response arrived or the "data" array is missing.
            Integer length = null;
            int size = 0;
            if (requery != null) {
                try {
                    jobj = new JSONObject(requery);
                    if (jobj == null) {
                        return length;
                    }
                    code = jobj.getString("code");
                    message = jobj.getString("message");
                    if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                        jArray_questions = jobj.optJSONArray("data");
                        if (jArray_questions == null) {
                            return length;
                        }
                        size = jArray_questions.length();
                        for (int i = 0; i < size; i++) {
                            RecommendZuowu zuowu = new RecommendZuowu(jArray_questions.optJSONObject(i));
                            list_data.add(zuowu);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // size is still 0 here if parsing failed before the loop.
                length = size;
            }
            return length;
        }

        @Override
        protected void onPostExecute(Integer length) {
            // Reset before the isAdded check so that later refreshes are not blocked.
            getDataTask = null;
            if (!isAdded())
                return;
            // A null message is reported as a network problem. A non-success code shows the
            // server's own message.
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // The adapter gets the full accumulated list, so page 2 shows page 1's items
                    // followed by the new ones.
                    adapter.clearList();
                    adapter.setList(list_data);
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.VISIBLE);
                } else {
                    comFunction.toastMsg(message, getActivity());
                }
            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link),
                        getActivity());
            }
            // Only loads after page 1 showed the dialog, hence the isShowing check.
            if (pd.isShowing()) {
                pd.dismiss();
            }
            super.onPostExecute(length);
        }
    }

}
