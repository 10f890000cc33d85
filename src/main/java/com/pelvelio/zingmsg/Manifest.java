/*
 * Holds the app's two custom permission name strings used for push messages.
 */
package com.pelvelio.zingmsg;

public final class Manifest {


    public static final class permission {
        /**
         * 小米推送自定义权限
         */
         public static final  String MIPUSH_RECEIVE = "com.pelvelio.zingmsg.permission.MIPUSH_RECEIVE";

        /**
         * 小米推送自定义权限
         */
        public static final  String PROCESS_PUSH_MSG ="com.pelvelio.zingmsg.permission.PROCESS_PUSH_MSG";
    }
}
