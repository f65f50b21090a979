/*
 * Two-column picker: the left list shows the crops passed in and the right list shows five fixed
 * area choices loaded from string resources. A row tap stores its title in crop or area. setCrop
 * and setArea pre-select a row by searching for a matching title map. Cancel dismisses the dialog,
 * while submit runs whatever listener setSumbitClick installs, and that listener then reads
 * getCrop and getArea.
 */
package com.telbetro.yinongbao_hd.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.adapter.TextAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 种植面积、主要作物
 */
public class DialogInfoCrop extends Dialog{
    private ListView pListView;
    private TextAdapter cAdapter;
    private ListView cListView;
    private TextAdapter aAdapter;
    private Button btn_submit;
    private Button btn_cancel;
    private Context context;
    /**
     * type and position are kept for the caller only; this class never reads them.
     */
    private int type = 0;
    private int position = 0;
    /**作物数据*/
    private List<HashMap<String, String>> listCrop;
    /**
     * Built by initArea, so it is non-null before initListView hands it to an adapter.
     */
    private List<HashMap<String, String>> listArea;
    /**
     * 作物
     */
    private String crop;
    /**
     * 面积
     */
    private String area;
    public DialogInfoCrop(Context context, int theme,List<HashMap<String, String>> listCrop) {
        super(context, theme);
        this.context = context;
        setContentView(R.layout.dialog_info_crop);
        this.listCrop = listCrop;
        pListView = (ListView)findViewById(R.id.list_type_parent);
        cListView = (ListView)findViewById(R.id.list_type_children);
        btn_submit = (Button)findViewById(R.id.btn_submit);
        btn_cancel = (Button)findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });
        // initArea must run first because initListView passes listArea to the right-hand adapter.
        initArea();
        initListView();
    }

    /**
     * 初始化面积
     */
    private void initArea(){
        // Each option is a map with the single key title, which is the shape setArea's lookup
        // depends on.
        listArea = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("title", context.getString(R.string.tv_person_info_area_1));
        listArea.add(map);
        HashMap<String, String> map2 = new HashMap<String, String>();
        map2.put("title", context.getString(R.string.tv_person_info_area_2));
        listArea.add(map2);
        HashMap<String, String> map3 = new HashMap<String, String>();
        map3.put("title", context.getString(R.string.tv_person_info_area_3));
        listArea.add(map3);
        HashMap<String, String> map4 = new HashMap<String, String>();
        map4.put("title", context.getString(R.string.tv_person_info_area_4));
        listArea.add(map4);
        HashMap<String, String> map5 = new HashMap<String, String>();
        map5.put("title", context.getString(R.string.tv_person_info_area_5));
        listArea.add(map5);
    }

    private void initListView(){
        cAdapter = new TextAdapter(context,listCrop, R.drawable.bg_exhibition_type_c, R.drawable.bg_exhibition_type_c, 0);
        cAdapter.setTextSize(14);
        cAdapter.setTextColor(getContext().getResources().getColor(R.color.blue));
        cAdapter.setColor(0xffffffff);
        pListView.setAdapter(cAdapter);
        aAdapter = new TextAdapter(context,listArea, R.drawable.bg_exhibition_type_c, R.drawable.bg_exhibition_type_c, 0);
        aAdapter.setTextSize(14);
        aAdapter.setTextColor(getContext().getResources().getColor(R.color.blue));
        aAdapter.setColor(0xffffffff);
        cListView.setAdapter(aAdapter);
        cAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only the title is kept; crop stays null until a row is tapped or setCrop is
                // called.
                crop = listCrop.get(position).get("title");
            }
        });
        aAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                area = listArea.get(position).get("title");
            }
        });
    }

    /**
     * 获得作物
     * @return
     */
    public String getCrop() {
        return crop;
    }

    /**
     * 作物
     * @param crop
     */
    public void setCrop(String crop) {
        // The field is set even when no row matches.
        this.crop = crop;
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("title", crop);
        // HashMap equality compares all entries, so indexOf matches only a crop map whose single
        // key is title with this value. For the list [{title=Rice},{title=Wheat}] and crop Wheat,
        // the index is 1. A map that also carries an id does not match, and indexOf gives -1.
        cAdapter.setSelectedPosition(listCrop.indexOf(map));
    }

    /**
     * 面积
     * @param area
     */
    public void setArea(String area) {
        this.area = area;
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("title", area);
        // Same lookup over listArea, whose maps hold only title, so each of the five resource
        // strings matches its row and any other text gives -1.
        aAdapter.setSelectedPosition(listArea.indexOf(map));
    }

    /**
     * 获得面积
     * @return
     */
    public String getArea() {
        return area;
    }

    /**
     * 类别
     * @return
     */
    public int getType() {
        return type;
    }
    /**
     * 类别
     * @param type
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * 位置
     * @return
     */
    public int getPosition() {
        return position;
    }
    /**
     * 位置
     * @param position
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Submit has no built-in action; the caller's listener must read the values and dismiss the
     * dialog.
     */
    public void setSumbitClick(android.view.View.OnClickListener onClickListener) {
        btn_submit.setOnClickListener(onClickListener);
    }
}
