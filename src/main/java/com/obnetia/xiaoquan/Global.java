package com.obnetia.xiaoquan;

public class Global {

    // -1 未知, 1 wifi, 2 2G, 3 3G, 4 其他
    public static int NETWORK_TYPE = -1;

    public static int maxTextureHeight = 2048;
}
