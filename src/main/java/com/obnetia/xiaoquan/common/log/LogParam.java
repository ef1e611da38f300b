package com.obnetia.xiaoquan.common.log;

/**
 * 日志中用到的一些参数
 *
 */
public class LogParam {
	
	/** 程序被启动. 参数： 当前登录账号total数 */
	public static final String LOGIN_USER_COUNT = "login_user_count";
	
	/** 更新操作. 参数：更新动作识别 */
	public static final String UPDATE_STATE = "update_state";
	
	/** 更新操作. 参数：更新版本 */
	public static final String UPDATE_VER = "update_ver";
}
