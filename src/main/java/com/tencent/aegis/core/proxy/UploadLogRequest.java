/*
 * Carries one log line (tag, message and numeric level) and picks its upload strategy from a
 * LogConfig by level. getUploadStrategy and isWhiteOnly both read through that choice, so each
 * call resolves it again against the config passed in.
 */
package com.tencent.aegis.core.proxy;

import com.tencent.aegis.core.AegisUploadStrategy;
import com.tencent.aegis.core.LogConfig;

public final class UploadLogRequest {
    private final String tag;
    private final String msg;
    private final int logLevel;

    public  UploadLogRequest(String tag,String msg,int logLevel){
        this.tag = tag;
        this.msg = msg;
        this.logLevel = logLevel;
    }
    
    public int getLogLevel() {
        return logLevel;
    }

    /**
     * Levels 2, 4 and 8 map to the info, error and fatal strategies; every other value, for
     * example 1 or 3, falls to the debug strategy.
     */
    public AegisUploadStrategy  getLogStrategy(LogConfig logConfig){
        switch (logLevel){
            case 2:{ 
                return logConfig.getInfo();
            }
            case  4:{
                return  logConfig.getError();
            }
            case  8:{
                return  logConfig.getFatal();
            }
            default:{
                return logConfig.getDebug();
            }
        }
    }

    public String getMsg() {
        return msg;
    }

    public String getTag() {
        return tag;
    }
    
    public int getUploadStrategy(LogConfig logConfig){
        return getLogStrategy(logConfig).getUploadStrategy();
    }

    public boolean  isWhiteOnly(LogConfig logConfig){
        return getLogStrategy(logConfig).isWhiteOnly();
    }

    @Override
    public String toString() {
        return "UploadLogRequest(tag=" + tag + ", msg=" + msg + ", logLevel=" + logLevel + ')';
    }
}
