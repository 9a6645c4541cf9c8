/*
 * Plain bean for one cached row: type, url, param and body strings plus a lastTime timestamp, each
 * with a getter and setter.
 */
package cn.galvevio.youxi.cache;

/**
 * app_cache表中的一条缓存
 */
public class CacheModel {
	private String type;
	private String url;
	private String param;
	private String body;
	/**
	 * Stays 0 until setLastTime is called.
	 */
	private long lastTime;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public long getLastTime() {
		return lastTime;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}
}
