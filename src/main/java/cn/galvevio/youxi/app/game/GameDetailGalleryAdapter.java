/*
 * Supplies screenshot images to a Gallery from a JSON array given through setData. Each item's
 * "aid", as text, and "url" go to an ImageLoader that fills a GameImageView, with a default
 * drawable until the image arrives; every image is sized from two dimension resources and
 * stretched to fit. The count is 0 until setData receives a non-null array.
 */
package cn.galvevio.youxi.app.game;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameDetailGalleryAdapter extends BaseAdapter {
    private Activity mInstance = null;
    private ImageLoader mImageLoader = null;
    
    private LayoutInflater mInflater = null;

    private JSONArray jsonArray;
    
    /**
     * Item size in pixels, read once in the constructor; the width also sizes the ImageLoader.
     */
    float width = 0;
    float height = 0;
    
    public GameDetailGalleryAdapter(final Activity instance) {
    	Resources r = instance.getResources();
    	width = r.getDimension(CommonUtils.getDimen(instance, "gamehall_detail_width"));
    	height = r.getDimension(CommonUtils.getDimen(instance, "gamehall_detail_height"));
        mInstance = instance;
        mInflater = instance.getLayoutInflater();
        mImageLoader = new ImageLoader(instance.getApplicationContext(), CommonUtils.getDrawable(mInstance, "gamehall_detail_default"), (int)width, false);
    }
    
    public void setData(JSONArray jsonArray) {
    this.jsonArray = jsonArray;
    }

    @Override
    public int getCount() {
        return jsonArray != null ? jsonArray.length() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the JSON object at it.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder = null;
        // The item layout is inflated only when no view is recycled; the holder is kept as the tag
        // so reuse skips findViewById.
        if (convertView == null) {
        	holder = new ViewHolder();
            convertView = mInflater.inflate(CommonUtils.getLayout(mInstance, "gamehall_game_detail_gallery_item"), null);
            holder.imageView = (GameImageView) convertView.findViewById(CommonUtils.getId(mInstance, "gamehall_game_image"));
            convertView.setTag(holder);
        }
        else {
        	holder = (ViewHolder) convertView.getTag();
        }
        
        JSONObject itemObj = null;
		try {
			// On a parse failure itemObj stays null and is still passed to JSONUtils.
			itemObj = jsonArray.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        // The numeric "aid" becomes the string key, so 42 becomes "42".
        mImageLoader.displayImage(String.valueOf(JSONUtils.getInt(itemObj, "aid")), JSONUtils.getString(itemObj, "url"), holder.imageView);
        holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Gallery.LayoutParams fit the returned view into the Gallery; the float sizes are
        // truncated to int.
        holder.imageView.setLayoutParams(new Gallery.LayoutParams((int)width, (int)height));
        return holder.imageView;
    }
    static class ViewHolder {
    	GameImageView imageView;
    }
}
