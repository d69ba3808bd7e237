/*
 * Batches custom events before upload. When the upload strategy is anything other than 1, events
 * pile up in a shared copy-on-write list and an empty list is returned until the cache count is
 * reached. Under strategy 1, or for an empty input, events pass straight through.
 */
package com.tencent.aegis.core.events;

import com.tencent.aegis.core.AegisConfig;
import com.tencent.aegis.core.CustomEventConfig;
import com.tencent.aegis.core.IUploadInterceptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 自定义事件的缓存拦截器
 */
public final class EventCacheInterceptor  implements IUploadInterceptor<AegisEvent>{
    private final CopyOnWriteArrayList<AegisEvent>  cacheList = new CopyOnWriteArrayList<AegisEvent>();
    private final CustomEventConfig  eventConfig;

    public EventCacheInterceptor(AegisConfig config){
        this.eventConfig = config.getCustomEventConfig();
    }
    @Override
    public List<AegisEvent>  process(List<AegisEvent>  events) {
        //非实时上报，只有满足缓存数量之后，一次性上报
        if(!events.isEmpty() && eventConfig.getUploadStrategy().getUploadStrategy() != 1){
            cacheList.addAll(events);
            //超过缓存个数，直接上报
            if(cacheList.size() >= eventConfig.getCacheCount()) {
                List<AegisEvent> list = Arrays.asList(cacheList.toArray(new AegisEvent[0]));
                cacheList.clear();
                return list;
            }
        }else {
            return  events;
        }
        return Collections.emptyList();
    }
}
