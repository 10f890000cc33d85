/*
 * Three placement values: center, bottom and top.
 */
package com.pelvelio.zingmsg.ui;

public enum Local {
    CENTER,
    BOTTOM,
    TOP,
}
