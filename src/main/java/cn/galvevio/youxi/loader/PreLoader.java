/*
 * Queues JSON cache configs and image URLs, then on start fetches them all and reports progress
 * through a LoadListener. Each JSON fetch goes through its own CacheManager, and each image goes
 * through the LazyImageLoader instance. All callbacks share currentCount and compare it with the
 * combined size of both lists to decide when to fire onComplete. JSON that has been cached can
 * later be read back with getPreLoadJsonStr.
 */
package cn.galvevio.youxi.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.cache.CacheManager;
import cn.galvevio.youxi.cache.CacheModel;
import cn.galvevio.youxi.cache.CacheResponse;
import cn.galvevio.youxi.task.TaskAdapter;
import cn.galvevio.youxi.task.TaskResult;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 游戏中心app预加载器
 * 通过 PreLoader 可以加载指定的广告图片和json对象缓存起来
 * 使用 start 开始加载
 *
 */
public class PreLoader{
	
	private List<CacheConfig> jsonUrls;
	private List<String> imageUrls;
	private LoadListener listener;
	private Context context;
	private LazyImageLoader loader;
	//当前已经加载完成的json和pic的数量
	private int currentCount;
	
 
	/**
	 * Reads only the local cache: builds a config for the URL, asks the CacheManager for the model
	 * matching that config's type and URL, and returns its body, or null when nothing is cached.
	 */
	public String getPreLoadJsonStr(String url){ 
 
		CacheConfig config = new CacheConfig();
		config.setUrl(url);
		CacheManager cacheManager = new CacheManager(context, config, new CacheResponse(){

			@Override
			public void doError(TaskResult res) {
				
			}

			@Override
			public void doDataEmpty() {
				
			}

			@Override
			public void doResponse(Object ret) {
			}});
		CacheModel cache = cacheManager.getCacheModel(config.getType(), url, null);
 
		if(cache ==null) return null; 
 
		return cache.getBody();
	}
	 
	
	TaskAdapter taskAdapter;
	CacheResponse cacheResponse;

	
	
	

	public PreLoader(Context context,LoadListener listener){
		this.context = context;
		this.listener = listener;
		jsonUrls = new ArrayList<CacheConfig>();
		imageUrls = new ArrayList<String>();
		loader = LazyImageLoader.getInstance(context);
	}
 
	
	public void addJson(CacheConfig config ){
		jsonUrls.add(config);
	} 

	/**
	 * Wraps a bare URL in a default CacheConfig, so only the URL is set.
	 */
	public void addJson(String url){
		CacheConfig conf = new CacheConfig();
		conf.setUrl(url);
		this.addJson(conf);
	}
 
	public void addImage(String url){
		imageUrls.add(url);
	}
	
	/**
	 * 加载json和图片，可以通过listener获取加载的进度
	 */
	public void start(){  
		// Resetting first lets start run again; without network onError fires and nothing is
		// requested.
		currentCount = 0;
	if(!NetWorkHelper.isNetAvailable(context)){
		listener.onError();
		return;
	}
		
		Iterator<CacheConfig> itr = jsonUrls.iterator();
		while(itr.hasNext()){
			CacheConfig cacheConfig = itr.next(); 
			
			new CacheManager(context, cacheConfig, new CacheResponse(){

				// Errors count toward progress just like successes, so onComplete still fires when
				// some loads fail.
				@Override
				public void doError(TaskResult res) {
					currentCount++;		
					listener.onProgress(currentCount, getLoadJsonTotalCount() + getLoadPicTotalCount());
					// The total is recomputed from both list sizes at callback time; for example,
					// 2 JSON plus 3 images completes when the fifth callback raises currentCount
					// to 5.
					if(currentCount == getLoadJsonTotalCount() + getLoadPicTotalCount()){
						listener.onComplete();
					}
					
				}

				@Override
				public void doDataEmpty() {
					
				}

				@Override
				public void doResponse(Object ret) {
					currentCount++;			
					listener.onProgress(currentCount, getLoadJsonTotalCount() + getLoadPicTotalCount());
					if(currentCount == getLoadJsonTotalCount() + getLoadPicTotalCount()){
						listener.onComplete();
					}
					
				}}, true);
		}
		
		Iterator<String> itr1 = imageUrls.iterator();
		while(itr1.hasNext()){
			String image = itr1.next();	
			// Images count only when refresh is called; with both lists empty no callback runs and
			// onComplete is never sent.
			loader.load(image, new LazyImageLoader.ImageLoaderCallback() {
				@SuppressWarnings("unused")
				@Override
				public void refresh(String url, Bitmap bmp) {  
					
					currentCount++;				
					listener.onProgress(currentCount, getLoadJsonTotalCount() + getLoadPicTotalCount());
					Log.i("预加载广告图片", "正在加载滴"+currentCount+"个广告图");
					if(currentCount == getLoadJsonTotalCount() + getLoadPicTotalCount()){
						Log.i("预加载广告图片", "加载完毕，共 "+getLoadPicTotalCount()+"张");
						listener.onComplete();
					}
				} 
			});
		}
	
	}
	
	public int  getLoadJsonTotalCount(){
		return jsonUrls.size();
	}
	
	public int  getLoadPicTotalCount(){
		return imageUrls.size();
	}
	
	public void destroy(){
	} 	
	
	 
 	/**
 	 * Only clears the counter; queued URLs stay, so a later start reloads the same lists.
 	 */
 	public void resetCurrentCount(){
		currentCount = 0;
	}
	
}
