/*
 * Robolectric tests of three helpers: named resource lookup in the app's resources, the parameter
 * string built from a Bundle, and reading the floating menu config from shared preferences.
 */
package cn.galvevio.youxi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
	Context context = RuntimeEnvironment.getApplication();

	@Test
	public void looksUpPackedResourcesByName() {
		int layout = CommonUtils.getLayout(context, "gamehall_account_item");
		assertNotEquals(0, layout);
		View row = LayoutInflater.from(context).inflate(layout, null);
		assertNotNull(row.findViewById(CommonUtils.getId(context, "account_name")));
		assertEquals("游戏大厅", CommonUtils.getString(context, "gamehall_app_name"));
		assertNotNull(BitmapFactory.decodeResource(context.getResources(),
				CommonUtils.getDrawable(context, "gamehall_ic_launcher")));
		// An unknown name gives 0 rather than throwing.
		assertEquals(0, CommonUtils.getLayout(context, "no_such_layout"));
	}

	@Test
	public void cacheKeyIgnoresParameterOrder() {
		Bundle a = new Bundle();
		a.putString("cmd", "getlist");
		a.putString("p", "1");
		Bundle b = new Bundle();
		b.putString("p", "1");
		b.putString("cmd", "getlist");
		assertEquals(CommonUtils.encodeUrl(a), CommonUtils.encodeUrl(b));
		// Keys come out sorted by name, so "cmd" precedes "p" whichever was put first.
		assertEquals("cmd=getlist&p=1", CommonUtils.encodeUrl(a));
	}

	@Test
	public void menuConfigItemWithoutPositionIsLeftOut() throws Exception {
		JSONArray items = new JSONArray();
		for (int i = 1; i <= 6; i++) {
			JSONObject item = new JSONObject().put("id", i).put("name", "m" + i).put("picon", "a.png")
					.put("picdown", "b.png").put("type", 1).put("url", "http://game.example/");
			if (i < 6) {
				// Items 1 to 5 get positions 6 down to 2, and item 6 gets none.
				item.put("position", 7 - i);
			}
			items.put(item);
		}
		// getConfig reads this preference, so it must be written before the call; commit saves
		// synchronously.
		context.getSharedPreferences("gamehall_account", 0).edit().putString("menuConfig", items.toString()).commit();
		ArrayList<FloatMenuItemBean> config = FloatMenuItemUtils.getConfig(context);
		assertEquals(5, config.size());
		// m5 holds the lowest position, 2, so it comes first when items are ordered by position.
		assertEquals("m5", config.get(0).title);
	}
}
