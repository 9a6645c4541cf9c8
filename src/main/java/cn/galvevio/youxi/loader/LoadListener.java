/*
 * Callbacks reporting preload progress, completion, or failure.
 */
package cn.galvevio.youxi.loader;

public interface LoadListener{
  
	public void onProgress(int current, int total);
	
	
	public void onComplete();
	
	
	public void onError();
 
}
