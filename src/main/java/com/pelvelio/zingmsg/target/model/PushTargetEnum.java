/*
 * Same five push targets as PushTarget, each carrying its own name as a public brand string.
 */
package com.pelvelio.zingmsg.target.model;

public enum PushTargetEnum {

    JPUSH("JPUSH"),

    XIAOMI("XIAOMI"),
    HUAWEI("HUAWEI"),
    OPPO("OPPO"),
    MEIZU("MEIZU");

    public String brand;
    private PushTargetEnum(String brand) {
        this.brand = brand;
    }
}
