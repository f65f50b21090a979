/*
 * Parses one group-detail JSON object into public fields in a single constructor pass. Every
 * scalar is read with an opt call, so an absent key yields an empty string, or 0 for status,
 * instead of an exception. The nested member array is reduced to a list of avatar strings.
 */
package com.telbetro.yinongbao_hd.unit;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupDetailUnit {
    /** 状态 */
    public int                status;
    /** 版块 */
    public String             fid;
    /** 群名 */
    public String             name;
    /** 群父级 */
    public String             fup;
    /** 群描述 */
    public String             description;
    /** 群成员数量 */
    public String             membernum;
    /** 群头像 */
    public String             icon;
    /**
     * Raw value of the dateline key, kept as an unparsed string.
     */
    public String             dateline;
    /** 群创建者姓名 */
    public String             foundername;
    /** 群创建者id */
    public String             founderuid;
    /** 群创建者级别 */
    public String             level;
    /** 群创建时间 */
    public String             addtime;
    /** 用户在群中的分组名 */
    public String             groupname;
    /** 群创建者头像 */
    public String             avatar;
    /** 群创建者居住地点 */
    public String             area;
    /**
     * Raw values of the isgroup and checknum keys, kept as strings and not interpreted here.
     */
    public String             isgroup;
    public String             checknum;
    /** 群成员头像 */
    public ArrayList<String>  members;

    public GroupDetailUnit(JSONObject unit) {
        // optInt gives 0 when status is absent or not numeric.
        this.status = unit.optInt("status");
        this.fid = unit.optString("fid");
        this.name = unit.optString("name");
        this.fup = unit.optString("fup");
        this.description = unit.optString("description");
        this.membernum = unit.optString("membernum");
        this.icon = unit.optString("icon");
        this.dateline = unit.optString("dateline");
        this.foundername = unit.optString("foundername");
        this.founderuid = unit.optString("founderuid");
        this.level = unit.optString("level");
        this.addtime = unit.optString("addtime");
        this.groupname = unit.optString("groupname");
        this.avatar = unit.optString("avatar");
        this.area = unit.optString("area");
        this.isgroup = unit.optString("isgroup");
        this.checknum = unit.optString("checknum");
        // The list is created before the array check, so members is never null; with no
        // groupmember key it stays empty.
        this.members = new ArrayList<String>();
        JSONArray array = unit.optJSONArray("groupmember");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Only each member's avatar is kept, in array order, so two members give a list of
                // two avatar strings.
                this.members.add(array.optJSONObject(i).optString("avatar"));
            }
        }
    }

}
