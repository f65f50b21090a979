/*
 * Builds a recommended-crop entry from a JSON object. fid and name are read as strings, blank when
 * missing, and each element of forumlists becomes a CropUnit; a missing array leaves the list
 * empty.
 */
package com.telbetro.yinongbao_hd.activity.group;

import com.telbetro.yinongbao_hd.unit.person.CropUnit;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推荐作物
 */
public class RecommendZuowu {
	public String fid;
	public String name;
	public ArrayList<CropUnit> forumlists = new ArrayList<CropUnit>();

	public RecommendZuowu(JSONObject obj) {
		fid = obj.optString("fid");
		name = obj.optString("name");
		JSONArray zuowus = obj.optJSONArray("forumlists");

		if (zuowus != null) {
			for (int i = 0; i < zuowus.length(); i++) {
				JSONObject object = zuowus.optJSONObject(i);
				CropUnit zuoWu = new CropUnit(object);
				forumlists.add(zuoWu);
			}
		}
	}
}
