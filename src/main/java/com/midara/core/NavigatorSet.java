/*
 * Holds an optional array of navigator strings that Gson reads from and writes to JSON under the
 * short key "a".
 */
package com.midara.core;

import com.google.gson.annotations.SerializedName;

/**
 * PCT 导航代理数据类
 */
public class NavigatorSet {
    /**
     * The field stays null until a setter call or a JSON payload with key "a" fills it; the getter
     * returns that same array reference.
     */
    @SerializedName("a")
    private String[] navigatorArray = null;

    /**
     * 设置导航代理数组
     */
    public void setNavigatorArray(String[] navigators) {
        navigatorArray = navigators;
    }

    /**
     * 获取导航代理数组
     */
    public String[] getNavigatorArray() {
        return navigatorArray;
    }
}
