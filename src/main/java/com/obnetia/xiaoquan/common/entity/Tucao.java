/*
 * Extends User with id, text c, time t, bg, zannum and client-only position and render flag.
 */
package com.obnetia.xiaoquan.common.entity;

public class Tucao extends User {
	
	public long id;
	public String c = ""; // 吐槽内容
	public String t = ""; // 时间
	public int bg;
	
	public int zannum;
	
	// 客户端字段
	public int x = 0;
	public int y = 0;
	public boolean isRenderred = false;
}
