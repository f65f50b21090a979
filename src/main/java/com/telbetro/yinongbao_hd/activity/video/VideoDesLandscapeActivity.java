/*
 * Shows one video in landscape: onCreate reads the video id from the launching intent, builds the
 * header, player area, bottom buttons and share popup, then fetches the video detail from the
 * server in a background task. When that fetch succeeds, the play URL is stored in path, the
 * favourite icon is set, playback starts, and the detail and comment fragments are added; download
 * and share check path or unit first. The playback position is kept in shared preferences: saved
 * on pause, restored on resume, and reset on destroy or when playback ends. Three AsyncTask
 * subclasses do the network and database work, each held in a field that is nulled in
 * onPostExecute, so a second request of the same kind is ignored while one is running.
 */
package com.telbetro.yinongbao_hd.activity.video;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.tedcoder.wkvideoplayer.view.SuperVideoPlayer;
import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.LoginActivity;
import com.telbetro.yinongbao_hd.fragment.VideoCommentLandscapeFragment;
import com.telbetro.yinongbao_hd.fragment.VideoDetailLandscapeFragment;
import com.telbetro.yinongbao_hd.service.DownloadService;
import com.telbetro.yinongbao_hd.unit.HttpCode;
import com.telbetro.yinongbao_hd.unit.VideoDownUnit;
import com.telbetro.yinongbao_hd.unit.video.VideoUnit;
import com.telbetro.yinongbao_hd.view.PopShareLandscape;
import com.telbetro.yinongbao_hd.widget.IntentToOther;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.sPreferences;
import com.telbetro.yinongbao_hd.widget.share.TencentSetting;
import com.telbetro.yinongbao_hd.widget.share.WechatSetting;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频播放页面（水平）
 */
public class VideoDesLandscapeActivity extends FragmentActivity implements OnClickListener {
    /**
     * Preferences wrapper holding the playback position under the single key "mPosition", shared
     * by every video rather than kept per id, and the logged-in "memberId".
     */
    private sPreferences iSPreferences;
    /**
     * Filled in onCreate before initBodyer and initShare read heightPixels and widthPixels from
     * it.
     */
    private DisplayMetrics dm;//屏幕分辨率
    /**
     * Favourite state. It is set from the detail response's "status" ("1" means favourited),
     * flipped when the favourite button is tapped, and flipped back by FocusTask when the server's
     * "data" is not "1".
     */
    private boolean IS_COLLECT = false;
    /**
     * Video id taken from the intent extra "id". It is sent as "Id" in both server requests and is
     * the key for the local download lookup.
     */
    private String id = "";

    /**
     * Stays null until GetDataTask parses a successful response, and is set back to null if
     * parsing throws; sharing and downloading read its fields.
     */
    private VideoUnit unit = null;
    private String next_Id = "";//下一视频Id
    /**
     * Empty until the detail loads. onPause, onResume, onDestroy, initVideo and the download
     * button all check it before touching the player or starting a download.
     */
    private String path;//视频播放路径
    /**
     * Kept as a long for preferences and cast to int for seekTo.
     */
    private long mPosition;
    private Uri uri;

    /**
     * The two fragments are created on the first initfragment call and only shown again on later
     * calls.
     */
    private FragmentManager fragmentManager;
    private VideoCommentLandscapeFragment commentFragment;
    private VideoDetailLandscapeFragment detailFragment;

    //视频播放相关
    private SuperVideoPlayer mSuperVideoPlayer;
    private RelativeLayout rl_video;

    //...底部按钮
    private RelativeLayout rl_download;
    private RelativeLayout rl_share;
    private RelativeLayout rl_collect;
    private ImageView iv_collect;

    //...其他控件
    private TextView tv_title;
    private TextView tvback;

    //...线程相关
    private SearchDBTask searchDBTask;
    private GetDataTask getDataTask;
    private FocusTask focusTask;

    //...分享相关
    private PopShareLandscape popShare;
    /**
     * Recreated on every share tap rather than reused.
     */
    private TencentSetting tencentSetting;
    private WechatSetting weiXinSetting;

    @SuppressWarnings("static-access")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: dm must be measured before initBodyer and initShare use it, and
        // getData runs last because its result updates views those init methods look up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_landscape_play);
        iSPreferences = new sPreferences(this);

        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        try {
            id = getIntent().getStringExtra("id");
        } catch (Exception e) {
        }
        // Must be set before GetDataTask finishes, because its onPostExecute calls initfragment.
        fragmentManager = getSupportFragmentManager();
        initHeader();
        initBodyer();
        initBottom();
        initShare();
        getData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        /**
         * 在停止播放前 记录当前的播放位置 以便以后可以续播
         */
        if (mSuperVideoPlayer != null && !comFunction.isNullorSpace(path)) {
            mPosition = mSuperVideoPlayer.getCurrentPosition();
            iSPreferences.updateSp("mPosition", mPosition);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        /**
         * 设置播放加载路径
         */
        if (!comFunction.isNullorSpace(path)) {
            /**
             * 检索播放位置  如果之前没有播放位置记录 则重头播放
             */
            mPosition = iSPreferences.getSp().getLong("mPosition", 0);
            if (mPosition > 0) {
                mSuperVideoPlayer.seekTo((int) mPosition);
            }
            /**
             * 开始播放视频
             */
            mSuperVideoPlayer.goOnPlay();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!comFunction.isNullorSpace(path)) {
            // Clears the shared position so the next video opened starts from zero instead of
            // seeking to this one's offset.
            iSPreferences.updateSp("mPosition", 0L);//重头开始播放
        }
    }

    private void initHeader() {
        tvback = (TextView) findViewById(R.id.tvback);
        tv_title = (TextView) findViewById(R.id.tv_header_title);
        tv_title.setText(getString(R.string.txt_video_play));

        tvback.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    private void initBodyer() {
        /**
         * 视频区域
         */
        rl_video = (RelativeLayout) findViewById(R.id.rl_video);
        // The player area takes half the screen height; for example, an 800-pixel-tall display
        // gives a 400-pixel video area.
        rl_video.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dm.heightPixels / 2));
        mSuperVideoPlayer = (SuperVideoPlayer) findViewById(R.id.video_player_item_1);

        mSuperVideoPlayer.setVideoPlayCallback(mVideoPlayCallback);
    }

    private void initBottom() {
        rl_download = (RelativeLayout) findViewById(R.id.rl_video_down);
        rl_share = (RelativeLayout) findViewById(R.id.rl_video_share);
        rl_collect = (RelativeLayout) findViewById(R.id.rl_video_collect);
        iv_collect = (ImageView) findViewById(R.id.iv_video_collect);
        rl_download.setOnClickListener(this);
        rl_share.setOnClickListener(this);
        rl_collect.setOnClickListener(this);
    }

    private void initVideo() {
        // There are three outcomes: no URL shows a toast, no network does nothing, otherwise
        // playback loads from position 0. A saved position is applied only in onResume.
        if (comFunction.isNullorSpace(path)) {
            comFunction.toastMsg(getString(R.string.toast_video_null), VideoDesLandscapeActivity.this);
        } else if (!comFunction.isWiFi_3G(VideoDesLandscapeActivity.this)) {
        } else {
            mSuperVideoPlayer.setAutoHideController(false);//不自动隐藏控制栏
            mSuperVideoPlayer.loadAndPlay(Uri.parse(path), 0);
        }
    }

    private void initShare() {
        // The popup is anchored to the share button and sized to the full screen; each handler
        // below reads unit, which the share button checks for null before showing the popup.
        popShare = new PopShareLandscape(this, rl_share, dm.widthPixels, dm.heightPixels);
        popShare.setGroupHide();

        popShare.setOnShareClick(R.id.tv_qq_f, new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                System.out.println("qqf");
                tencentSetting = new TencentSetting(VideoDesLandscapeActivity.this);
                tencentSetting.initTencent();
                // The QQ share sends the title, link, the Html-stripped plain-text description and
                // the thumbnail URL.
                tencentSetting.sharedToQQ(
                        unit.getTitle(),
                        unit.getLinkurl(),
                        1,
                        Html.fromHtml(unit.getDescription()).toString(),
                        unit.getThumb());
            }
        });
        popShare.setOnShareClick(R.id.tv_qq_q, new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                tencentSetting = new TencentSetting(VideoDesLandscapeActivity.this);
                tencentSetting.initTencent();
                // The QZone share passes an empty image list instead of the thumbnail.
                tencentSetting.sharedToQZone(
                        unit.getTitle(),
                        unit.getLinkurl(),
                        1,
                        Html.fromHtml(unit.getDescription()).toString(),
                        new ArrayList<String>());
            }
        });
        popShare.setOnShareClick(R.id.tv_wechat_f, new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                weiXinSetting = new WechatSetting(VideoDesLandscapeActivity.this);
                // The thumbnail is fetched from its URL inside the click handler, and the app icon
                // is used when that returns null.
                Bitmap bmp = comFunction.createBitmapByUrl(unit.getThumb());
                if (bmp == null)
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_app);

                String str = Html.fromHtml(unit.getDescription()).toString();
                // Long descriptions are clipped: an 80-character text becomes its first 50
                // characters plus "...", 53 characters in all.
                if (str.length() > 50)
                    str = str.substring(0, 50) + "...";
                weiXinSetting.sendMessageToWXF(weiXinSetting.createWebpage(unit.getLinkurl(), bmp), str, unit.getTitle());
            }
        });
        popShare.setOnShareClick(R.id.tv_wechat_q, new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                weiXinSetting = new WechatSetting(VideoDesLandscapeActivity.this);
                // Unlike the friend share, the moments share always uses the app icon as its
                // image.
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_app);
                String str = Html.fromHtml(unit.getDescription()).toString();
                if (str.length() > 50)
                    str = str.substring(0, 50) + "...";
                weiXinSetting.sendMessageToWXQ(weiXinSetting.createWebpage(unit.getLinkurl(), bmp), str, unit.getTitle());
            }
        });
        popShare.setOnShareClick(R.id.rl_bodyer, new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                popShare.showPopupWindow();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // All three bottom buttons need a network connection; without one, only the network toast
        // is shown.
        if (!comFunction.isWiFi_3G(VideoDesLandscapeActivity.this))
            comFunction.toastMsg(getString(R.string.toast_net_link), VideoDesLandscapeActivity.this);
        else {
            switch (v.getId()) {
                case R.id.rl_video_down:
                    // A download needs a loaded URL and no download already running, checked
                    // through DownloadService's static flag.
                    if (comFunction.isNullorSpace(path))//详情没有取到：没有可下载的视频
                        comFunction.toastMsg(getString(R.string.toast_video_null), VideoDesLandscapeActivity.this);
                    else if (DownloadService.IS_DOWNING)
                        comFunction.toastMsg("已经视频正在下载，请稍后！", VideoDesLandscapeActivity.this);
                    else {
                        // The button stays disabled until SearchDBTask's onPostExecute re-enables
                        // it, so repeated taps cannot queue several lookups.
                        rl_download.setClickable(false);
                        searchDB();
                    }
                    break;
                case R.id.rl_video_share:
                    if (unit != null)//详情没有取到：没有可分享的内容
                        popShare.showPopupWindow();
                    break;
                case R.id.rl_video_collect:
                    // Users who are not logged in are sent to the login screen.
                    if (comFunction.isNullorSpace(iSPreferences.getStringValues("memberId")))
                        new IntentToOther(VideoDesLandscapeActivity.this, LoginActivity.class, null);
                    else {
                        // The state is flipped before the request so focus picks the action from
                        // the new value: false becomes true, which sends "add_attention_video".
                        IS_COLLECT = IS_COLLECT ? false : true;
                        focus();
                    }
                    break;
            }
        }
    }

    /**
     * 下载视频
     */
    private void downloadVideo() {
        // Called only after SearchDBTask finds no local record. It hands DownloadService a
        // serializable VideoDownUnit under "video" carrying the id, thumbnail, title and play URL.
        Intent intent = new Intent(VideoDesLandscapeActivity.this, DownloadService.class);
        Bundle bundle = new Bundle();
        VideoDownUnit videoDown = new VideoDownUnit();
        videoDown.setId(id);
        videoDown.setImageUrl(unit.getThumb());
        videoDown.setTitle(unit.getTitle());
        videoDown.setUrl(path);
        bundle.putSerializable("video", videoDown);
        intent.putExtras(bundle);
        startService(intent);
    }

    /**
     * 初始化fragment
     */
    private void initfragment() {
        // Called after unit is set; the detail fragment receives unit under "video" as its
        // arguments and is added only once, later calls just show it.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (detailFragment == null) {
            detailFragment = new VideoDetailLandscapeFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("video", unit);
            detailFragment.setArguments(bundle);
            transaction.add(R.id.ll_video_landscapeintroduction, detailFragment);
        } else {
            transaction.show(detailFragment);
        }
        if (commentFragment == null) {
            commentFragment = new VideoCommentLandscapeFragment();
            transaction.add(R.id.ll_video_landscapecomment, commentFragment);
        } else {
            transaction.show(commentFragment);
        }
        transaction.commit();
    }

    //视频播放回调
    private SuperVideoPlayer.VideoPlayCallbackImpl mVideoPlayCallback = new SuperVideoPlayer.VideoPlayCallbackImpl() {
        @Override
        public void onCloseVideo() {
            mSuperVideoPlayer.close();
        }

        @Override
        public void onSwitchPageType() {
            Bundle bundle = new Bundle();
            // The full-screen screen receives the play URL under "vid", not the video id.
            bundle.putString("vid", path);
            new IntentToOther(VideoDesLandscapeActivity.this, VideoFillScreanActivity.class, bundle);
        }

        @Override
        public void onPlayFinish() {
            // Clears the saved position so a replay or the next video starts from the beginning.
            iSPreferences.updateSp("mPosition", 0);
            // With a next id, a fresh instance of this screen is opened for that id and this one
            // finishes; otherwise a "playback finished" toast is shown.
            if (!next_Id.trim().equals("")) {
                //跳转下一视频页
                Bundle bundle = new Bundle();
                bundle.putString("id", next_Id);
                new IntentToOther(VideoDesLandscapeActivity.this, VideoDesLandscapeActivity.class, bundle);
                finish();
            } else {
                comFunction.toastMsg("播放结束", VideoDesLandscapeActivity.this);
            }
        }
    };

    private void focus() {
        if (comFunction.isWiFi_3G(VideoDesLandscapeActivity.this)) {
            // A tap while a request is in flight starts no second task.
            if (focusTask == null) {
                focusTask = new FocusTask();
                if (IS_COLLECT)
                    focusTask.execute("add_attention_video");
                else
                    focusTask.execute("cancel_attention_video");
            }
        } else
            comFunction.toastMsg(getString(R.string.toast_net_link), VideoDesLandscapeActivity.this);
    }

    /**
     * Sends the favourite or unfavourite action named in its single parameter, with the video id
     * and member id, and updates the icon from the result.
     */
    private class FocusTask extends AsyncTask<String, Void, Void> {

        private ProgressDialog pd;
        private List<NameValuePair> paramsList;
        private JSONObject jobj;
        private String message = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(VideoDesLandscapeActivity.this);
            pd.setIndeterminate(true);
            pd.setCancelable(true);
            pd.setMessage(getString(R.string.pd_data_upload));
            pd.show();
            paramsList = new ArrayList<NameValuePair>();
            paramsList.add(new BasicNameValuePair("Id", id));
            paramsList.add(new BasicNameValuePair("userId", iSPreferences.getSp().getString("memberId", "")));
        }

        @Override
        protected Void doInBackground(String... parms) {
            // A null reply means no response, which leaves message null and later shows the
            // network toast.
            String requery = comFunction.getDataFromServer(parms[0], paramsList, VideoDesLandscapeActivity.this);
            System.out.println("requery: " + requery);
            if (requery != null) {

                try {
                    jobj = new JSONObject(requery);
                    if (jobj != null) {
                        message = jobj.getString("message");
                        // A "data" other than "1" means the change did not take, so the state is
                        // flipped back; for example, a failed add returns IS_COLLECT to false.
                        if (!jobj.getString("data").equals("1"))
                            IS_COLLECT = IS_COLLECT ? false : true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Cleared first so the next tap can start a new request.
            focusTask = null;
            if (pd.isShowing())
                pd.dismiss();
            // A parsed reply sets the icon from the final state and shows the server's message; on
            // failure the icon is left unchanged.
            if (message != null) {
                //点亮图标
                if (IS_COLLECT)
                    iv_collect.setBackgroundResource(R.drawable.img_video_collect_hover);
                else
                    iv_collect.setBackgroundResource(R.drawable.img_video_collect);
                comFunction.toastMsg(message, VideoDesLandscapeActivity.this);
            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link), VideoDesLandscapeActivity.this);
            }
            super.onPostExecute(result);
        }
    }

    private void getData() {
        if (comFunction.isWiFi_3G(VideoDesLandscapeActivity.this)) {
            if (getDataTask == null) {
                getDataTask = new GetDataTask();
                getDataTask.execute();
            }
        } else
            comFunction.toastMsg(getString(R.string.toast_net_link), VideoDesLandscapeActivity.this);
    }

    /**
     * Loads the video detail and favourite status; any exception while parsing nulls both message
     * and unit, so a response with a missing key or a non-numeric count counts as failure.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pd;
        private List<NameValuePair> paramsList;
        private JSONObject jobj;
        private JSONObject jobj_data;
        private String message = null;
        private String code;
        private String state;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(VideoDesLandscapeActivity.this);
            pd.setMessage(getString(R.string.pd_data_link));
            pd.setIndeterminate(true);
            pd.setCancelable(true);
            pd.show();
            paramsList = new ArrayList<NameValuePair>();
            paramsList.add(new BasicNameValuePair("Id", id));
            paramsList.add(new BasicNameValuePair("userId", iSPreferences.getStringValues("memberId")));
        }

        @Override
        protected Void doInBackground(Void... params) {
            String requery = comFunction.getDataFromServer("get_video_detail", paramsList, VideoDesLandscapeActivity.this);
            System.out.println("==>v+requery: " + requery);
            //1--已收藏;0--未收藏
            if (requery != null) {
                try {
                    jobj = new JSONObject(requery);
                    if (jobj != null) {
                        // code is assigned before message, so a non-null message in onPostExecute
                        // guarantees code is non-null too.
                        code = jobj.getString("code");
                        message = jobj.getString("message");
                        if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                            // "data" is read as a string and parsed again as its own JSON object.
                            jobj_data = new JSONObject(jobj.getString("data"));
                            if (jobj_data != null) {
                                state = jobj_data.getString("status");
                                System.out.println("state:" + state);
                                unit = new VideoUnit();
                                unit.setTitle(jobj_data.getString("title"));
                                unit.setThumb(jobj_data.getString("thumb"));
                                unit.setDescription(jobj_data.getString("description"));
                                unit.setCatname(jobj_data.getString("catname"));
                                unit.setViews(jobj_data.getInt("views"));
                                unit.setAddtime(jobj_data.getString("addtime"));
                                unit.setUsername(jobj_data.getString("username"));
                                unit.setComments(jobj_data.getInt("comments"));
                                unit.setFavtimes(jobj_data.getInt("favtimes"));
                                unit.setVideourl(jobj_data.getString("videourl"));
                                unit.setContent(jobj_data.getString("content"));
                                unit.setLinkurl(jobj_data.getString("linkurl"));
                                unit.setDuration(jobj_data.getString("duration"));
                                // Stored for onPlayFinish to open the following video.
                                next_Id = jobj_data.getString("nextid");
                            }
                        }
                    }

                } catch (Exception e) {
                    message = null;//数据不全：按失败处理
                    unit = null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            getDataTask = null;
            // With a successful code and no exception, state and unit have both been set, so
            // reading them here is covered by this check.
            if (message != null && code.equals(HttpCode.SERVICE_SUCCESS)) {
                if (state.equals("1"))
                    IS_COLLECT = true;
                else
                    IS_COLLECT = false;
                if (IS_COLLECT)
                    iv_collect.setBackgroundResource(R.drawable.img_video_collect_hover);
                else
                    iv_collect.setBackgroundResource(R.drawable.img_video_collect);
                // Playback and the fragments start only after a successful load; a failed load
                // leaves path empty and the screen without video.
                path = unit.getVideourl();//获取视频播放路径
                initVideo();
                initfragment();
            }
            // The dialog is dismissed whether or not the load succeeded.
            if (pd.isShowing())
                pd.dismiss();

            super.onPostExecute(result);
        }
    }

    /**
     * 检查数据库中是否已经下载
     */

    private void searchDB() {
        if (searchDBTask == null) {
            searchDBTask = new SearchDBTask();
            searchDBTask.execute();
        }

    }

    /**
     * Checks the local database for a record with this video id and starts the download only when
     * none exists.
     */
    private class SearchDBTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pd;
        private boolean downloaded;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(VideoDesLandscapeActivity.this);
            pd.setMessage(getString(R.string.pd_data_link));
            pd.setIndeterminate(true);
            pd.setCancelable(true);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            SQLiteDatabase db = comFunction.dbOpen(VideoDesLandscapeActivity.this);
            try {
                // Any matching row counts as already downloaded.
                String sql = "select * from video where id = ?";
                Cursor video;
                video = db.rawQuery(sql, new String[]{id});
                if (video.getCount() > 0)
                    downloaded = true;
                else
                    downloaded = false;
                video.close();
            } catch (Exception e) {
            } finally {
                // The database is closed in finally so it is released even when the query throws.
                db.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            searchDBTask = null;
            // Re-enables the download button that onClick disabled before starting this lookup.
            rl_download.setClickable(true);
            if (downloaded) {
                comFunction.toastMsg(getString(R.string.toast_video_hasdown), VideoDesLandscapeActivity.this);
            } else {
                // The start toast appends the video title, then the service is started through
                // downloadVideo.
                comFunction.toastMsg(getString(R.string.toast_video_download_start) + unit.getTitle(), VideoDesLandscapeActivity.this);
                downloadVideo();
            }
            if (pd.isShowing())
                pd.dismiss();
        }

    }

}
