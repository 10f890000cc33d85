/*
 * A HashMap of result entries whose get always returns null, so lookups go through getReadOnly for
 * the shared stored instance or through clone for a writable copy.
 */
package com.pelvelio.zingmsg.exception;

import java.util.HashMap;

public class ErrMap<K, V> extends HashMap<K, V> {

    @Override
    public V get(Object key) {
        return null;
    }

    /**
     * Returns null for an unknown code.
     */
    public RetInfo clone(Integer code) {
        RetInfo retInfo = null;
        if (super.containsKey(code)) {
            retInfo = new RetInfo(code, ((RetInfo) super.get(code)).getErrMsg());
            retInfo.setReadOnly(false);
        }
        return retInfo;
    }

    public RetInfo getReadOnly(Integer code) {
        RetInfo retInfo = null;
        if (super.containsKey(code)) {
            retInfo = ((RetInfo) super.get(code));
        }
        return retInfo;
    }
}
