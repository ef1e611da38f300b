/*
 * Author fields shared by Post and Tucao: identity, tags, location, sex, avatar, money and utype.
 */
package com.obnetia.xiaoquan.common.entity;

import org.json.JSONArray;

public class User {
	public String uid = "";
	public String uname = "";
	public String mark = "";
	public JSONArray tag; // 表示标签

	public String lat = ""; // 纬度
	public String lng = ""; // 经度
	public String addr = ""; // 地址
	public int distance ; // 距离

	public boolean sex = true; // 表示性别
	public String head = ""; // 头像

	public int money;

	public int utype;
	
	@Override
	public boolean equals(Object obj) {
		if(obj != null && obj instanceof User) {
			User g = (User) obj;
			// Equality rests on uid alone; two users with the default empty uid are equal.
			return uid.equals(g.uid);
		}
		else {
			return false;
		}
	}

}
