/*
 * Reads the channel id from the WYX_CHANNEL manifest meta-data and falls back to "0" when it is
 * missing or blank.
 */
package cn.galvevio.youxi.util;

import android.content.Context;

public class ChannelUtils {
	/** 未配置渠道时的默认渠道 */
	public static final String DEFAULT_CHANNEL = "0";

	/**
	 * 渠道号取自meta-data WYX_CHANNEL
	 */
	public static String getChannelID(Context context) {
		String channel = AppMetaUtil.getMetaData(context, "WYX_CHANNEL");
		return StringUtils.isBlank(channel) ? DEFAULT_CHANNEL : channel;
	}
}
