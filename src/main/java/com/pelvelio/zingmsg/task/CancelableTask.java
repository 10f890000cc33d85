/*
 * Contract for tasks that can be cancelled, removed, and handed a collection of other tasks
 * through addListener.
 */
package com.pelvelio.zingmsg.task;

import java.util.Collection;

/**
 * CancelableTask 的抽象定义，做一些额外功能的拓展，比如多个Task之间支持Cancel回调
 */
public interface CancelableTask {

    /**
     * 取消任务
     * @return 返回取消结果，显示取消操作是否执行成功
     */
    boolean cancel(boolean flag);

    void remove();

    void addListener(Collection<CancelableTask> tasks);
}
