/*
 * Callbacks through which CacheManager hands over cached or network data, or a failure.
 */
package cn.galvevio.youxi.cache;

import cn.galvevio.youxi.task.TaskResult;

public interface CacheResponse {
    void doResponse(Object obj);

    void doError(TaskResult result);

    void doDataEmpty();
}
