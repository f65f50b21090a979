/*
 * Shows a paged, searchable list of knowledge questions from the server, with a category popup and
 * a sort popup in the header. On create it loads the category menu with GetTypeTask, whose
 * completion builds both popups and then starts the first question fetch through getData. Every
 * fetch goes through getData, which lets only one GetDataTask run at a time and sends the shared
 * pageCount, ordertag, typeId and search text. The task appends results to list_data and hands
 * that list to the adapter. Search, sort, category choice and pull-down restart at page 1, while
 * pull-up advances the page and appends.
 */
package com.telbetro.yinongbao_hd.activity.knowledge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.adapter.KnowledgeLandscapeAdapter;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.knowledge.KnowledgeTypeUnit;
import com.telbetro.yinongbao_hd.unit.knowledge.KnowledgeUnit;
import com.telbetro.yinongbao_hd.view.PopExhibitionCompany;
import com.telbetro.yinongbao_hd.view.PopKnowledgeType;
import com.telbetro.yinongbao_hd.view.PopKnowledgeType.OnMyItemClickListener;
import com.telbetro.yinongbao_hd.view.PullToRefreshView;
import com.telbetro.yinongbao_hd.view.PullToRefreshView.OnFooterRefreshListener;
import com.telbetro.yinongbao_hd.view.PullToRefreshView.OnHeaderRefreshListener;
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
 * <p>Title: KnowledgeLandscapeActivity.java</p>
 * <p>Description: 知识库</p>
 */
public class KnowledgeLandscapeActivity extends Activity implements OnClickListener,
                                                                    OnItemClickListener,
                                                                    OnHeaderRefreshListener, 
                                                                    OnMyItemClickListener,
                                                                    OnFooterRefreshListener{

    private TextView tv_back,
                     tv_title,
                     tv_view;
    private EditText edt_search;
    private ImageView im_menu;
    
    private PullToRefreshView pullview;
    private ListView listView;
    private PopExhibitionCompany popView;
    private PopKnowledgeType popType;
    /**
     * pageCount is the 1-based page sent as "page", and page 1 clears list_data before fetching.
     * getType only decides whether GetDataTask shows the progress dialog: 1 for loads the user
     * starts (search, sort, category, pull-up), 0 for the first load and pull-down.
     */
    private int pageCount=1,
                getType=0;
    /**
     * ordertag starts empty and is set to "1", "2" or "3" by the sort buttons. typeId comes from
     * the "type" extra or a chosen category fid, and both go out with every question request.
     */
    private String ordertag="",
                   typeId="";
    /**
     * list_data holds every page fetched since the last page-1 reset and is what the adapter is
     * given. list_bak is the list the adapter was built with and the one row clicks index into.
     */
    private List<KnowledgeUnit> list_bak, 
                                list_data;
    /**
     * Filled by GetTypeTask in server order and passed to popType, so a position reported by the
     * popup indexes straight into it.
     */
    private List<KnowledgeTypeUnit> list_type;
    
    private KnowledgeLandscapeAdapter adapter;
    /**
     * Each field is non-null only while its request is in flight; the task's onPostExecute sets it
     * back to null, and that is what allows the next request.
     */
    private GetDataTask getDataTask;
    private GetTypeTask getTypeTask;
    
    /**
     * Shared by both tasks: GetTypeTask shows it and only GetDataTask dismisses it, so on startup
     * it stays up through the first question load.
     */
    private ProgressDialog pd;
    private DisplayMetrics dm;//获取手机屏幕宽高
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_konwledge_landscape_main);
        // Without extras typeId stays empty, so the first request is not filtered by category.
        Bundle bundle=getIntent().getExtras();
        if(bundle!=null){
            typeId=bundle.getString("type");
        }
        list_bak=new ArrayList<KnowledgeUnit>();
        list_data=new ArrayList<KnowledgeUnit>();
        list_type=new ArrayList<KnowledgeTypeUnit>();
        dm=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);//获取手机屏幕宽高
        pd=new ProgressDialog(this);
        pd.setIndeterminate(true);
        pd.setCancelable(true);
        // Views must exist before getType, because its task anchors the popups on tv_view and
        // im_menu and then calls getData, which reads edt_search.
        initHeader();
        initBodyer();
        getType();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(popType!=null){
            popType.destorypoup();
        }
    }
    
    private void initHeader(){
        tv_back=(TextView)findViewById(R.id.tvback);
        tv_title=(TextView)findViewById(R.id.tv_landscape_headertitle);
        im_menu=(ImageView)findViewById(R.id.img_landscape_menu);
        im_menu.setVisibility(View.VISIBLE);
        tv_view=(TextView)findViewById(R.id.tv_landscape_view);
        tv_view.setVisibility(View.VISIBLE);
        edt_search=(EditText)findViewById(R.id.edt_landscape_search);
        
        tv_title.setText(getString(R.string.tv_header_konwledge));
        
        tv_back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        
        // Both header controls route to onClick, which does nothing until GetTypeTask has built
        // the popups.
        im_menu.setOnClickListener(this);
        tv_view.setOnClickListener(this);
    }
    
    private void initBodyer(){
        pullview=(PullToRefreshView)findViewById(R.id.pullview);
        pullview.setHasMore(true);
        listView=(ListView)findViewById(R.id.listview);
        
        // Passes one thirteenth of the screen width, e.g. 1280 / 13 = 98 px with integer division.
        adapter=new KnowledgeLandscapeAdapter(this, list_bak, dm.widthPixels/13);
        listView.setAdapter(adapter);
        
        edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);// 设置软键盘的回车键显示为“搜索”
        edt_search.setOnEditorActionListener(new OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
                // Only the search action triggers a fetch, and returning false leaves the event to
                // default handling. The keyword is read when the task starts, so later page loads
                // keep using whatever is in the box.
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    getType=1;
                    pageCount=1;
                    getData();
                }
                return false;
            }
        });
        
        pullview.setOnHeaderRefreshListener(this);
        pullview.setOnFooterRefreshListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.tv_landscape_view:
            if(popView!=null){
                popView.showPopupAsDropDown(tv_view, 0, 0);
            }
            break;
        case R.id.img_landscape_menu:
            if(popType!=null){
                popType.showPopupWindow();
            }
            break;
        }
    }

    /**
     * 
     * 导航栏筛选
     */
    private List<Button> getViewData(){
        // Index i maps to ordertag i + 1, so reordering these labels changes which order code each
        // button sends. "全部" also clears the category filter.
        String[] string_view={"全部","游览量","回复"};
        List<Button> list=new ArrayList<Button>();
        for(int i=0;i<string_view.length;i++){
            // Copied into a final local so each listener keeps its own index.
            final int pos=i;
            Button btn=new Button(this);
            btn.setTextSize(17);
            btn.setText(string_view[i]);
            btn.setBackgroundColor(getResources().getColor(R.color.gray1));
            btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.hgj_arrow_right, 0);
            btn.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            btn.setGravity(Gravity.CENTER);
            btn.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    popView.showPopupWindow();
                    if(pos==0){
                        ordertag="1";
                        typeId="";
                    }else if(pos==1){
                        ordertag="2";
                    }else if(pos==2){
                        ordertag="3";
                    }
                    // A new sort restarts at page 1, so list_data is cleared instead of appended
                    // to.
                    pageCount=1;
                    getType=1;
                    getData();
                }
            });
            list.add(btn);
        }
        return list;
    }
    
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
            long arg3) {
        // Sends the row's tid under the key "id" to KnowledgeLandscapeDetailActivity through
        // IntentToOther.
        Bundle bundle=new Bundle();
        bundle.putString("id", list_bak.get(position).getTid());// 列表显示的是 list_bak
        new IntentToOther(this, KnowledgeLandscapeDetailActivity.class, bundle);
    }

    @Override
    public void onMyItemClick(AdapterView<?> arg0, View arg1, int position,
            long arg3) {
        pageCount=1;
        getType=1;
        // The position comes from popType, which was built from list_type, so the two stay aligned
        // while list_type is not changed after the popup is created.
        typeId=list_type.get(position).getFid();
        getData();
        popType.showPopupWindow();
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Pull-down reloads page 1 without the dialog. The header indicator is reset at once
        // rather than when the data arrives.
        pageCount=1;
        getType=0;
        getData();
        pullview.onHeaderRefreshComplete();
    }
    
    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // The page is incremented before fetching, and if getData cannot start a request it steps
        // the page back. For example, page 3 becomes 4 and then returns to 3 while another load is
        // still running.
        getType=1;
        pageCount++;
        getData();
        pullview.onFooterRefreshComplete();
    }

    private void getData(){
        // A request starts only with a network connection and no GetDataTask in flight; a call
        // made while one runs is dropped without a message.
        if(comFunction.isWiFi_3G(this)){
            if(getDataTask==null){
                getDataTask=new GetDataTask();
                getDataTask.execute();
                return;
            }
        }else{
            comFunction.toastMsg(getString(R.string.toast_net_link), this);
        }
        // Reached whenever no task was started, with or without network. The check keeps page 1
        // from being reduced to 0.
        if(pageCount>1)
            pageCount--;// 没有发出请求：上拉加的页数退回
    }
    
    private void getType(){
        if(comFunction.isWiFi_3G(this)){
            // Only one menu load runs at a time, and without network the menu and both popups are
            // never built.
            if(getTypeTask==null){
                getTypeTask=new GetTypeTask();
                getTypeTask.execute();
            }
        }else{
            comFunction.toastMsg(getString(R.string.toast_net_link), this);
        }
    }
    
    // 获取类型
    private class GetTypeTask extends AsyncTask<Void, Void, Void> {
        
        private JSONObject jobj;
        private JSONArray jArray_menu;
        private List<NameValuePair> paramsList;
        private String message=null,code;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage(getString(R.string.pd_data_link));
            pd.show();
            paramsList = new ArrayList<NameValuePair>();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            JSONArray jArray_letter;
            // The menu request sends no parameters.
            String requery=comFunction.getDataFromServer("get_wen_menu", paramsList, KnowledgeLandscapeActivity.this);
            System.out.println("requery: "+requery);
            if(requery!=null){
                try {
                    jobj=new JSONObject(requery);
                    if(jobj!=null){
                        code=jobj.getString("code");
                        message=jobj.getString("message");
                        if(code.equals(HttpCode.SERVICE_SUCCESS)){
                            jArray_menu=new JSONArray(jobj.getString("data"));
                            if(jArray_menu!=null){
                                // The data holds groups, each with a "letter" and a "letterlist"
                                // of categories. Every category becomes one KnowledgeTypeUnit
                                // tagged with its group's letter, so the groups are flattened into
                                // list_type in order.
                                for(int i=0; i<jArray_menu.length(); i++){
                                    jArray_letter=new JSONArray(jArray_menu.getJSONObject(i).getString("letterlist"));
                                    for(int j=0; j<jArray_letter.length(); j++){
                                        KnowledgeTypeUnit unit=new KnowledgeTypeUnit();
                                        unit.setFid(jArray_letter.getJSONObject(j).getString("fid"));
                                        unit.setName(jArray_letter.getJSONObject(j).getString("name"));
                                        unit.setLetter(jArray_menu.getJSONObject(i).getString("letter"));
                                        list_type.add(unit);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response stops parsing. Units already added stay in list_type,
                    // and message keeps whatever was read before the error.
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            getTypeTask=null;
            // message is assigned after code, so a non-null message means code was read too. A
            // null message means there was no reply, or the reply failed before its message was
            // parsed.
            if(message!=null){
                if(code.equals(HttpCode.SERVICE_SUCCESS)){
                    // Popup sizes derive from the screen: the sort popup is one fifth of the
                    // width, and the type popup is two thirds wide and four fifths high. Each
                    // divides first with integers, e.g. 1280 / 3 * 2 = 852 and 800 / 5 * 4 = 640.
                    popView=new PopExhibitionCompany(KnowledgeLandscapeActivity.this, getViewData(), tv_view, dm.widthPixels/5, 180);
                    popType=new PopKnowledgeType(KnowledgeLandscapeActivity.this, 
                            list_type, im_menu, dm.widthPixels/3*2, (dm.heightPixels/5*4));
                    popType.setOnMyItemClickListener(KnowledgeLandscapeActivity.this);
                }else{
                    comFunction.toastMsg(message, KnowledgeLandscapeActivity.this);
                }
            }else{
                comFunction.toastMsg(getString(R.string.toast_net_link), KnowledgeLandscapeActivity.this);
            }
            // The first question load runs after the menu attempt whatever its outcome, so the
            // list still loads when the menu fails.
            getData();
            super.onPostExecute(result);
        }
    }
    
    // 知识库获取数据
    private class GetDataTask extends AsyncTask<Void, Void, Void> {
        
        private JSONObject jobj,jobj_data;
        private JSONArray jArray_questions;
        private List<NameValuePair> paramsList;
        private String message=null,code,count;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing here rather than on success means a failed page-1 request leaves list_data
            // empty, while later pages append to it.
            if(pageCount==1){
                list_data.clear();
            }
            // The dialog is shown only for getType 1. With 0, any dialog still up from GetTypeTask
            // stays up and is dismissed at the end.
            if(getType==1){
                pd.show();
            }
            paramsList = new ArrayList<NameValuePair>();
            paramsList.add(new BasicNameValuePair("keyword", edt_search.getText().toString().trim()));
            paramsList.add(new BasicNameValuePair("page", pageCount+""));
            paramsList.add(new BasicNameValuePair("ordertag", ordertag));
            paramsList.add(new BasicNameValuePair("typeId", typeId));
            System.out.println("typeid: "+typeId);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String requery=comFunction.getDataFromServer("get_wen_question_list", paramsList, KnowledgeLandscapeActivity.this);
            System.out.println("requery: "+requery);
            if(requery!=null){
                try {
                    jobj=new JSONObject(requery);
                    if(jobj!=null){
                        code=jobj.getString("code");
                        message=jobj.getString("message");
                        // Only a success code fills the list. Each item in data.list becomes one
                        // KnowledgeUnit appended after the rows of earlier pages. Every field is
                        // read with getString, so a missing key throws and ends parsing of the
                        // page.
                        if(code.equals(HttpCode.SERVICE_SUCCESS)){
                            jobj_data=new JSONObject(jobj.getString("data"));
                            if(jobj_data!=null){
                                count=jobj_data.getString("count");
                                jArray_questions=new JSONArray(jobj_data.getString("list"));
                                if(jArray_questions!=null){
                                    for(int i=0; i<jArray_questions.length(); i++){
                                        KnowledgeUnit unit=new KnowledgeUnit();
                                        unit.setTid(jArray_questions.getJSONObject(i).getString("tid"));
                                        unit.setFid(jArray_questions.getJSONObject(i).getString("fid"));
                                        unit.setAuthor(jArray_questions.getJSONObject(i).getString("author"));
                                        unit.setTitle(jArray_questions.getJSONObject(i).getString("title"));
                                        unit.setName(jArray_questions.getJSONObject(i).getString("name"));
                                        unit.setAddtime(jArray_questions.getJSONObject(i).getString("addtime"));
                                        unit.setViews(jArray_questions.getJSONObject(i).getString("views"));
                                        unit.setAvatar(jArray_questions.getJSONObject(i).getString("avatar"));
                                        unit.setReplies(jArray_questions.getJSONObject(i).getString("replies"));
                                        unit.setAttachment(jArray_questions.getJSONObject(i).getString("attachment"));
                                        unit.setType(jArray_questions.getJSONObject(i).getString("type"));
                                        list_data.add(unit);
                                    }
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
            getDataTask=null;
            if(message!=null){
                if(code.equals(HttpCode.SERVICE_SUCCESS)){
                    // The adapter is emptied and then given the whole accumulated list_data, so
                    // each load redraws all pages fetched so far rather than only the new rows.
                    adapter.clearList();
                    adapter.setList(list_data);
                    adapter.notifyDataSetChanged();
                    if(comFunction.isNullorSpace(count)){
                    }
                    listView.setVisibility(View.VISIBLE);
                }else{
                    if(pageCount==1){adapter.clearList();adapter.notifyDataSetChanged();}// 无结果时不再显示旧行（list_data 已清空）
                    comFunction.toastMsg(message, KnowledgeLandscapeActivity.this);
                }
            }else{
                // A missing reply, or one that failed before its message was read, shows the
                // generic network message.
                comFunction.toastMsg(getString(R.string.toast_net_link), KnowledgeLandscapeActivity.this);
            }
            // Dismisses the dialog whichever task showed it, including the one left up by
            // GetTypeTask on startup.
            if(pd.isShowing()){
                pd.dismiss();
            }
            super.onPostExecute(result);
        }
    }

}
