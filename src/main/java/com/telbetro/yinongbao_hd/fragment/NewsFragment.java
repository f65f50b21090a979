/*
 * Shows a paged list of server push messages under a horizontal strip of hot items, and opens a
 * detail screen when a message is tapped. On view creation the hot-items request runs first, and
 * only its completion starts the first message-list request, so the list's first load waits for
 * the strip. Pulling down resets to page 1, and pulling up asks for the next page. Both paths
 * share pageCount, the list_data buffer and the task fields, which allow one request of each kind
 * at a time.
 */
package com.telbetro.yinongbao_hd.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.MessageDetailActivity;
import com.telbetro.yinongbao_hd.adapter.MessageAdapter;
import com.telbetro.yinongbao_hd.adapter.ModuleAdAdapter;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.AdUnit;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.MessageUnit;
import com.telbetro.yinongbao_hd.view.HorrlscrLin;
import com.telbetro.yinongbao_hd.view.PullToRefreshView;
import com.telbetro.yinongbao_hd.widget.IntentToOther;
import com.telbetro.yinongbao_hd.widget.comFunction;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 通知

@SuppressLint("NewApi")
public class NewsFragment extends Fragment implements
        PullToRefreshView.OnHeaderRefreshListener, AdapterView.OnItemClickListener,
        PullToRefreshView.OnFooterRefreshListener {
    /**
     * Host activity, set in onAttach and cleared in onDetach; the network helpers, toasts and
     * dialogs all use it.
     */
    private Activity context;
    private View headview;
    private PullToRefreshView pullview;
    private ListView listView;
    private MessageAdapter adapter;
    private DisplayMetrics dm;
    private ImageLoader mImageLoader;
    private HorrlscrLin listad;
    private List<AdUnit> list_ad;
    private List<MessageUnit> list_data;
    private ModuleAdAdapter adAdapter;
    /**
     * One-based page number sent as the "page" parameter. It is raised before a request and
     * lowered again when no request goes out or no response arrives.
     */
    private int pageCount = 1;
    private int currPgae = 0;
    /**
     * Non-null only while a list request is in flight. getData checks it so that repeated pulls
     * cannot start a second task.
     */
    private GetDataTask getDataTask;
    private GetADTask getADTask;
    /**
     * Progress dialog created in initData. It is shown only for pages after the first and
     * dismissed when the task finishes or the view is destroyed.
     */
    private ProgressDialog pd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("setting onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        System.out.println("setting onPause");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.context = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // pd is created in onCreateView, so by the time this runs it is always non-null.
        pd.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initData must run first because it creates the dialog, metrics and lists that the later
        // steps and the task callbacks use. getAD comes last, and its completion triggers the
        // first getData.
        View newsView = inflater.inflate(R.layout.fragment_news, container,
                false);
        initData();
        initBodyer(newsView);
        getAD();
        return newsView;
    }

    private void initBodyer(View view) {
        listView = (ListView) view.findViewById(R.id.list_exper);
        // The strip header is added before setAdapter, which older ListView versions require. It
        // may be removed later by initPVData when there are no hot items.
        headview = this.context.getLayoutInflater().inflate(
                R.layout.view_horizontalscrollview, null);
        listad = (HorrlscrLin) headview.findViewById(R.id.holist);
        listView.addHeaderView(headview);
        adapter = new MessageAdapter(context);
        listView.setAdapter(adapter);

        pullview = (PullToRefreshView) view.findViewById(R.id.pullview);
        // setHasMore(true) keeps the footer pull active. Nothing here turns it off, so paging
        // stops only when the server stops returning rows.
        pullview.setHasMore(true);
        pullview.setOnHeaderRefreshListener(this);
        pullview.setOnFooterRefreshListener(this);
        listView.setOnItemClickListener(this);
    }

    private void initData() {
        pd = new ProgressDialog(context);
        pd.setIndeterminate(true);
        pd.setCancelable(true);
        pd.setMessage(getString(R.string.pd_data_link));
        dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        mImageLoader = new ImageLoader(context);
        list_ad = new ArrayList<AdUnit>();
        list_data = new ArrayList<MessageUnit>();
        pageCount = 1;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                            long arg3) {
        // The header count is 1 while the strip is present and 0 after initPVData removes it.
        // Tapping the header row is ignored.
        if (position < listView.getHeaderViewsCount()) {// 热门横条所在的头部行
            return;
        }
        Bundle bundle = new Bundle();
        // Converts the ListView position to an adapter index. For example, with one header,
        // position 3 maps to item 2.
        bundle.putString("id", adapter.getItem(position - listView.getHeaderViewsCount()).getId());
        bundle.putString("modelId", adapter.getItem(position - listView.getHeaderViewsCount()).getModelid());
        new IntentToOther(context, MessageDetailActivity.class, bundle);
    }

    private void initPVData() {
        // With no hot items the header is removed, so no empty strip takes up space above the
        // list.
        if (list_ad.size() == 0) {
            listView.removeHeaderView(headview);
        } else {
            // The screen width in pixels from dm is passed to the adapter. The final false is
            // forwarded as is.
            adAdapter = new ModuleAdAdapter(list_ad, context, dm.widthPixels,
                    false);
            listad.setAdapter(adAdapter);
        }
    }

    private void getAD() {
        // Without a network connection no task starts, and so no first getData call is made. The
        // list then stays empty until the user pulls.
        if (comFunction.isWiFi_3G(context)) {
            if (getADTask == null) {
                getADTask = new GetADTask();
                getADTask.execute();
            }
        } else {
            comFunction.toastMsg(getString(R.string.toast_net_link), context);
        }
    }

    private void getData() {
        if (comFunction.isWiFi_3G(context)) {
            if (getDataTask == null) {
                getDataTask = new GetDataTask();
                getDataTask.execute();
                // Returning here skips the rollback below. The task's own onPostExecute handles
                // the page count from this point.
                return;
            }
        } else {
            comFunction.toastMsg(getString(R.string.toast_net_link), context);
        }
        // 没有发出请求：上拉时加的页码退回
        if (pageCount > 1) {
            pageCount--;
        }
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        pageCount++;
        getData();
        // Completion is signalled right away, before the background request finishes. The
        // indicator does not wait for the data.
        pullview.onFooterRefreshComplete();
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Page 1 makes onPreExecute clear list_data, so the list is rebuilt from scratch.
        pageCount = 1;
        getData();
        pullview.onHeaderRefreshComplete();
    }

    /**
     * Fetches one page of push messages and appends it to the shared list_data. The adapter is
     * then given the whole accumulated list.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Integer> {
        private List<NameValuePair> paramsList;
        private JSONObject jobj;
        private JSONArray jArray_data;
        private String message = null;
        private String code;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread. Clearing here, and not in the background, makes a refresh
            // start from an empty buffer. Later pages show the blocking dialog instead.
            if (pageCount == 1) {
                list_data.clear();
            } else {
                pd.show();
            }
            paramsList = new ArrayList<NameValuePair>();
            paramsList.add(new BasicNameValuePair("page", "" + pageCount));
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            // Stays null when the server returns nothing. Otherwise it becomes the number of rows
            // parsed, which is 0 for a non-success code or a parse failure before the loop.
            Integer integer = null;
            String requery = comFunction.getDataFromServer(
                    "get_pushMessage_list", paramsList, context);
            int size = 0;
            System.out.println("requery: " + requery);
            if (requery != null) {
                try {
                    jobj = new JSONObject(requery);
                    if (jobj != null) {
                        // getString throws if "code" or "message" is missing. message then stays
                        // null, and onPostExecute treats the request as failed.
                        code = jobj.getString("code");
                        message = jobj.getString("message");
                        if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                            jArray_data = jobj.optJSONArray("data");
                            // Each row needs every listed key. A missing key throws and ends the
                            // loop, but rows added before it are kept.
                            size = jArray_data.length();
                            for (int i = 0; i < size; i++) {
                                MessageUnit unit = new MessageUnit();
                                unit.setId(jArray_data.getJSONObject(i)
                                        .getString("id"));
                                unit.setCatId(jArray_data.getJSONObject(i)
                                        .getString("catid"));
                                unit.setTitle(jArray_data.getJSONObject(i)
                                        .getString("title"));
                                unit.setAddtime(jArray_data
                                        .getJSONObject(i).getString("addtime"));
                                unit.setThumb(jArray_data.getJSONObject(i)
                                        .getString("thumb"));
                                unit.setDescription(jArray_data
                                        .getJSONObject(i)
                                        .getString("description"));
                                unit.setModelid(jArray_data
                                        .getJSONObject(i).getString("modelid"));
                                list_data.add(unit);
                            }
                        }
                    } else {
                        return integer;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                integer = size;
            }
            return integer;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Cleared before the isAdded check, so a new request can start even when this result
            // is dropped.
            getDataTask = null;
            if (!isAdded()) {
                return;
            }
            // A null message means no response or an unparseable one. That takes the else branch,
            // which undoes the page increment.
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    adapter.clearList();
                    // list_data holds every page loaded since the last refresh, so the adapter
                    // gets the full list and not just the new rows.
                    adapter.setList(list_data);
                    adapter.notifyDataSetChanged();
                    if (result == 0) {
                    }
                    listView.setVisibility(View.VISIBLE);
                } else if (code.equals(HttpCode.SERVICE_NULL)) {
                    // An empty result on page 1 clears the visible list. On later pages the rows
                    // already shown are kept and only the message is toasted.
                    if (pageCount == 1) {
                        adapter.clearList();
                        adapter.setList(list_data);
                        adapter.notifyDataSetChanged();
                    }
                    comFunction.toastMsg(message, context);
                } else {
                    comFunction.toastMsg(message, context);
                }
            } else {
                if (pageCount > 1) {
                    pageCount--;
                }
                comFunction.toastMsg(getString(R.string.toast_net_link), context);
            }
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }

    /**
     * Fetches the hot items for the header strip once per view creation, then hands off to the
     * first message-list load.
     */
    private class GetADTask extends AsyncTask<Void, Void, Void> {
        private List<NameValuePair> paramsList;
        private JSONObject jobj;
        private JSONArray jArray_data;
        private String message = null;
        private String code;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            paramsList = new ArrayList<NameValuePair>();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String requery = comFunction.getDataFromServer("get_pushMessage_hot",
                    paramsList, context);
            System.out.println("requery: " + requery);
            if (requery != null) {
                try {
                    jobj = new JSONObject(requery);
                    if (jobj != null) {
                        code = jobj.getString("code");
                        message = jobj.getString("message");
                        if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                            // The "data" field is read as a string and parsed again as an array.
                            // This differs from GetDataTask, which reads it directly as an array.
                            jArray_data = new JSONArray(jobj.getString("data"));

                            if (jArray_data != null) {
                                for (int i = 0; i < jArray_data.length(); i++) {
                                    AdUnit unit = new AdUnit();
                                    unit.setName(jArray_data.getJSONObject(i)
                                            .getString("title"));
                                    unit.setImageUrl(jArray_data.getJSONObject(
                                            i).getString("thumb"));
                                    unit.setId(jArray_data.getJSONObject(i)
                                            .getString("id"));
                                    // The model id is stored in the link field of each unit. Only
                                    // title, thumb, id and modelid are read.
                                    unit.setLinkUrl(jArray_data
                                            .getJSONObject(i).getString(
                                                    "modelid"));
                                    list_ad.add(unit);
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
            // Cleared before the isAdded check, so a detached fragment does not block a later
            // getAD call.
            getADTask = null;
            if (!isAdded()) {
                return;
            }
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    initPVData();
                } else {
                    comFunction.toastMsg(message, context);
                }
            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link), context);
            }
            // The message list is requested whether or not the strip loaded, so a failed hot-items
            // request still leads to the first page. This is skipped only when the fragment is no
            // longer added.
            getData();
        }
    }
}
