/*
 * Lists the five push targets the code can tell apart, as bare constants.
 */
package com.pelvelio.zingmsg.target.model;

public enum PushTarget {
    JPUSH,
    XIAOMI,
    HUAWEI,
    OPPO,
    MEIZU;


}
