/*
 * Holds back log upload requests until a whitelist fetch, started in the constructor, settles,
 * then releases them filtered by the result. The loader's listener and process share
 * cachedRequestList, and the listener empties it on ERROR. While the status is NONE or REQUESTING,
 * requests are cached and nothing is returned. On ERROR the cache and the current batch are both
 * dropped. On IN or OUT, cached and new requests are released together.
 */
package com.tencent.aegis.core.proxy;

import com.tencent.aegis.core.Aegis;
import com.tencent.aegis.core.AegisConfig;
import com.tencent.aegis.core.IUploadInterceptor;
import com.tencent.aegis.core.LogConfig;
import com.tencent.aegis.core.Logcat;
import com.tencent.aegis.core.http.WhitelistListener;
import com.tencent.aegis.core.http.WhitelistLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 日志拦截器
 */

public final class WhiteListInterceptor  implements  IUploadInterceptor<UploadLogRequest>{
    private final LogConfig logConfig;
    private final  WhitelistLoader whiteListLoader;
    /**
     * Level of the interceptor's own status messages; process removes requests at this level
     * first, so none are cached or returned here.
     */
    private final static int  SELF_LOG_LEVEL = 100; //内部日志
    public final String  TAG = "WhiteListInterceptor";
    
    public WhiteListInterceptor(AegisConfig config){
      this.logConfig = config.getLogConfig();
      whiteListLoader = new WhitelistLoader(new WhitelistListener() {
          @Override
          public  void invoke(WhitelistLoader.WhiteListStatus status){
            Logcat.getDebugLogcat().d(TAG, "white list status :" + status);
            if(status == WhitelistLoader.WhiteListStatus.ERROR){
              cachedRequestList.clear();
            }else if(status == WhitelistLoader.WhiteListStatus.IN){
                Aegis.INSTANCE.reEntry("white list change to IN",SELF_LOG_LEVEL);
            }else if(status == WhitelistLoader.WhiteListStatus.OUT){
                Aegis.INSTANCE.reEntry("white list change to OUT",SELF_LOG_LEVEL);
            }
          } 
      });
      whiteListLoader.fetchWhiteList(config);
      
    }
    /**
     * A field initializer, so it exists before the constructor body builds the listener that
     * clears it.
     */
    private final CopyOnWriteArrayList  cachedRequestList = new CopyOnWriteArrayList();
    
    /**
     * 处理上报日志
     */
    @Override
    public List process(List<UploadLogRequest> data) {
        List<UploadLogRequest>  nonSelfLogList = new ArrayList<UploadLogRequest>();
        for (UploadLogRequest  request :data) {
            if(request.getLogLevel() != SELF_LOG_LEVEL){
                nonSelfLogList.add(request);
            }
        }
        WhitelistLoader.WhiteListStatus whiteListStatus = whiteListLoader.getWhiteListStatus();
        if (whiteListStatus == WhitelistLoader.WhiteListStatus.ERROR) {
            cachedRequestList.clear();
        }else  if (whiteListStatus == WhitelistLoader.WhiteListStatus.REQUESTING ||  whiteListStatus == WhitelistLoader.WhiteListStatus.NONE) {
            cachedRequestList.addAll(nonSelfLogList);
        }else {
            List<UploadLogRequest> cachedData = new ArrayList<>(cachedRequestList);
            cachedRequestList.clear();
            // With nothing cached, current requests go out as they are, without the white-only
            // check below.
            if (cachedData.isEmpty()) {
                return nonSelfLogList;
            }else{
                List<UploadLogRequest> validDataList = new ArrayList<>();
                List<UploadLogRequest> logList = new ArrayList<>();
                logList.addAll(nonSelfLogList);
                logList.addAll(cachedData);
                for (UploadLogRequest  request: logList) {
                    // Under IN every request passes; under OUT a request is kept only if its
                    // level's strategy is not white-only, so a level-4 request with a white-only
                    // error strategy is dropped.
                    if(request != null && (whiteListStatus == WhitelistLoader.WhiteListStatus.IN || !request.isWhiteOnly(logConfig))){
                        validDataList.add(request);
                    }
                }
                return validDataList;
            }
        }
        return  Collections.emptyList();
    }
}
