/*
 * A feed post that extends User with an id, content, time, images, like and Tucao counts, and
 * client-only state.
 */
package com.obnetia.xiaoquan.common.entity;

import java.util.ArrayList;

import org.json.JSONArray;

public class Post extends User implements Cloneable {

	public long tid;           // 帖子ID
	public String content = ""; // 帖子内容
	public String t = ""; 		// 时间
	public String pic = "";    // 图

	public int zan;
	public int zannum;            // 赞的数量
	public int tcnum;		 // 吐槽的数量
	public JSONArray pics;

	// 扩展字段
	public boolean isHied = false;
	public boolean isZaned = false;
	public ArrayList<Tucao> tcs;
	public boolean isRenderred;
	
	@Override
	public Object clone() {
		Post o = null;
		try {
			// Shallow copy: pics and tcs stay shared with the original.
			o = (Post) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null || !(obj instanceof Post))
			return false;
		
		Post g = (Post) obj;
		// Identity is the post id alone; uid is ignored.
		return tid == g.tid;
	}
	
}
