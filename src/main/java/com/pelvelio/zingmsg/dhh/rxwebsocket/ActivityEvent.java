package com.pelvelio.zingmsg.dhh.rxwebsocket;

/**
 * describe : 对应 Activity 各个生命周期的枚举
 */
public enum ActivityEvent {

    /**
     * Constants follow the Activity lifecycle order; the misspelled onDestory is used as it stands
     * by anything matching on the name.
     */
    onCreate,
    onStart,
    onResume,
    onPause,
    onStop,
    onDestory,

}
