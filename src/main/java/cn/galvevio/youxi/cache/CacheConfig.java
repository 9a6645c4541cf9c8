/*
 * Describes one cached request for CacheManager: URL, HTTP method and form parameters, which also
 * form the cache lookup key, plus the loading strategy and the staleness interval. Defaults are an
 * empty URL, "get", no parameters, STRATEGY2 and one day.
 */
package cn.galvevio.youxi.cache;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class CacheConfig {
    private String url = "";
    private String type = "get";
    private ArrayList<BasicNameValuePair> params;

    public CacheConfig() {
        super();
    }

    public CacheConfig(String url) {
        super();
        this.url = url;
    }

    public CacheConfig(String url, BasicNameValuePair... params) {
        this.url = url;
        // The varargs are copied into a fresh list, so later addParams calls never touch the
        // caller's array.
        this.params = new ArrayList<BasicNameValuePair>();
        for (BasicNameValuePair nv : params) {
            this.params.add(nv);
        }
    }


    /**
     * Selectors dispatched by CacheManager.execute: 1 is network first with a cache fallback when
     * offline, 2 is cache first with a silent refresh, 3 chooses by age, and 4 is cache with the
     * network only on a miss.
     */
    public final static int STRATEGY1 = 0;
    public final static int STRATEGY2 = 1;
    public final static int STRATEGY3 = 2;
    public final static int STRATEGY4 = 3;

    private int strategy = STRATEGY2;

    /**
     * 1000*60*60*24 = 86,400,000 ms, one day; STRATEGY3 goes to the network once now minus the
     * cached lastTime reaches this value.
     */
    private int updateTime = 1000 * 60 * 60 * 24; // 更新时间间隔
    private boolean tryCache = false;

    public boolean isTryCache() {
        return tryCache;
    }

    public void setTryCache(boolean tryCache) {
        this.tryCache = tryCache;
    }

    public int getUpdateTime() {
        return updateTime;
    }

    /**
     * 如果缓存时间到最新时间 大于 updateTime， 则更新
     *
     * @param updateTime
     */
    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        // Lowercased, so "GET" still selects the GET branch in CacheTask; any other value is sent
        // as POST.
        return type.toLowerCase();
    }

    public void setType(String type) {
        this.type = type;
    }

    public ArrayList<BasicNameValuePair> getParams() {
        return params;
    }

    public String getParamsStr() throws UnsupportedEncodingException {
        // The result is the param column of the cache key: "" with no params, otherwise UTF-8 form
        // encoding, e.g. [cat=2, q=a b] gives "cat=2&q=a+b".
        return params == null ? "" : URLEncodedUtils.format(getParams(), "UTF-8");
    }

    public void addParams(String key, Object value) {
        if (params == null) {
            params = new ArrayList<BasicNameValuePair>();
        }
        // String.valueOf turns 5 into "5" and null into "null"; a repeated key is appended, not
        // replaced.
        params.add(new BasicNameValuePair(key, String.valueOf(value)));
    }

    public void setParams(ArrayList<BasicNameValuePair> params) {
        // The list is stored as given, so later addParams calls add to the caller's own list.
        this.params = params;
    }

    public int getStrategy() {
        return strategy;
    }

    public void setStrategy(int strategy) {
        this.strategy = strategy;
    }
}
