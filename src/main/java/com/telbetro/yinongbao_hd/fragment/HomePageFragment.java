/*
 * Home screen of tiles, each a layout that opens a feature screen when clicked. initBodyer finds
 * the tiles in the inflated layout and registers the fragment as their click listener. onClick
 * switches on the clicked view's id and constructs an IntentToOther from the attached activity, a
 * target activity class and an optional bundle. Only the two solution tiles pass a bundle, which
 * carries a "type" number. The activity reference is held from onAttach to onDetach and used for
 * every navigation.
 */
package com.telbetro.yinongbao_hd.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.SolutionActivity;
import com.telbetro.yinongbao_hd.activity.WebShopActivity;
import com.telbetro.yinongbao_hd.activity.ask.AskActivity;
import com.telbetro.yinongbao_hd.activity.busi.BusinessActivity;
import com.telbetro.yinongbao_hd.activity.counsel.PhoneCallActivity;
import com.telbetro.yinongbao_hd.activity.exhibition.ExhibitionLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.expert.ExpertLandscapeMainActivity;
import com.telbetro.yinongbao_hd.activity.group.GroupMainLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.hosipital.HospitalActivity;
import com.telbetro.yinongbao_hd.activity.knowledge.KnowledgeLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.pest.PestLandscapeActivity;
import com.telbetro.yinongbao_hd.activity.video.VideoLandscapeActivity;
import com.telbetro.yinongbao_hd.widget.IntentToOther;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class HomePageFragment extends Fragment implements View.OnClickListener {

    // Nine tiles are kept in fields; five more are wired in initBodyer without one. Field names
    // don't always match their layout ids, e.g. rl_counsel is R.id.rl_main_phone and
    // rl_main_hospital is R.id.rl_main_hos.
    private RelativeLayout rl_ask,rl_exper,rl_knowledge,rl_main_hospital,rl_pest,rl_video,rl_main_pri_shop,rl_counsel,rl_main_busi;
    // Set in onAttach and set to null in onDetach, so the fragment keeps no activity reference
    // after detaching.
    private Activity context;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context=activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context=null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Does nothing beyond the superclass call.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View homeView=inflater.inflate(R.layout.fragment_homepage, container,false);
        // Tiles are looked up in the freshly inflated view before it is returned, so they are
        // wired before display.
        initBodyer(homeView);

        return homeView;
    }
    private void initBodyer(View homeView) {
        rl_ask=(RelativeLayout) homeView.findViewById(R.id.rl_main_ask);
        rl_exper=(RelativeLayout) homeView.findViewById(R.id.rl_main_exper);
        rl_knowledge=(RelativeLayout) homeView.findViewById(R.id.rl_main_knowledge);
        rl_main_hospital=(RelativeLayout) homeView.findViewById(R.id.rl_main_hos);
        rl_pest=(RelativeLayout) homeView.findViewById(R.id.rl_main_pest);
        rl_video=(RelativeLayout) homeView.findViewById(R.id.rl_main_video);
        rl_main_pri_shop=(RelativeLayout) homeView.findViewById(R.id.rl_main_pri_shop);
        rl_counsel=(RelativeLayout) homeView.findViewById(R.id.rl_main_phone);
        rl_main_busi=(RelativeLayout) homeView.findViewById(R.id.rl_main_busi);
        rl_ask.setOnClickListener(this);
        rl_exper.setOnClickListener(this);
        rl_knowledge.setOnClickListener(this);
        rl_main_hospital.setOnClickListener(this);
        rl_pest.setOnClickListener(this);
        rl_video.setOnClickListener(this);
        rl_main_pri_shop.setOnClickListener(this);
        rl_counsel.setOnClickListener(this);
        rl_main_busi.setOnClickListener(this);
        // These five tiles are needed only for their click listener, so they are not stored.
        homeView.findViewById(R.id.rl_main_solu).setOnClickListener(this);
        homeView.findViewById(R.id.rl_main_even).setOnClickListener(this);
        homeView.findViewById(R.id.rl_main_service).setOnClickListener(this);
        homeView.findViewById(R.id.rl_main_exhibition).setOnClickListener(this);
        homeView.findViewById(R.id.rl_main_group).setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        // Each of the fourteen registered tiles has a case. Any other id is ignored, since the
        // switch has no default.
        switch (v.getId()) {
            case R.id.rl_main_ask:
                // A null bundle means the target screen is opened with no extras.
                new IntentToOther(context, AskActivity.class, null);
                break;
            case R.id.rl_main_exper:
                new IntentToOther(context, ExpertLandscapeMainActivity.class, null);
                break;
            case R.id.rl_main_knowledge:
                new IntentToOther(context, KnowledgeLandscapeActivity.class, null);
                break;
            case R.id.rl_main_exhibition:
                new IntentToOther(context, ExhibitionLandscapeActivity.class, null);
                break;
            case R.id.rl_main_pest:
                new IntentToOther(context, PestLandscapeActivity.class, null);
                break;
            case R.id.rl_main_video:
                new IntentToOther(context, VideoLandscapeActivity.class, null);
                break;
            // The counsel tile, stored as rl_counsel, opens the phone call screen.
            case R.id.rl_main_phone:
                new IntentToOther(context, PhoneCallActivity.class, null);
                break;
            case R.id.rl_main_even:
                // Same target as rl_main_solu; the two tiles differ only by "type", 2 here and 1
                // there.
                Bundle b1=new Bundle();
                b1.putInt("type", 2);
                new IntentToOther(context, SolutionActivity.class, b1);
                break;
            case R.id.rl_main_pri_shop:
                new IntentToOther(context, WebShopActivity.class, null);
                break;
            case R.id.rl_main_hos:
                new IntentToOther(context, HospitalActivity.class, null);
                break;
            case R.id.rl_main_busi:
                new IntentToOther(context, BusinessActivity.class, null);
                break;
            case R.id.rl_main_group:
                new IntentToOther(context, GroupMainLandscapeActivity.class, null);
                break;
            case R.id.rl_main_service:
                // The service tile opens nothing. It shows a short notice that the module is under
                // development.
                Toast.makeText(context, "该模块正在开发中", Toast.LENGTH_SHORT).show();
                break;
            case R.id.rl_main_solu:
                Bundle b2=new Bundle();
                // Type 1 selects the solution view of SolutionActivity; the event tile uses type
                // 2.
                b2.putInt("type", 1);
                new IntentToOther(context, SolutionActivity.class, b2);
                break;
        }
    }

}
