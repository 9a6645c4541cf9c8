/*
 * Shows a score as a horizontal row of five images, filled for the scored positions and empty for
 * the rest. Construction first adds five empty images through init, and setRanks later rebuilds
 * the whole row for a given number.
 */
package cn.galvevio.youxi.app.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.galvevio.youxi.util.CommonUtils;

public class GameRankView extends LinearLayout
{

	/**
	 * The row always holds this many images, whatever score is passed.
	 */
	private static final int	RANK_COUNTER = 5;

	private Context				mContext;

	public GameRankView(Context context)
	{
		super(context);
		mContext = context;
		init(context);
	}

	public GameRankView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		init(context);
	}

	public GameRankView(Context context, final int score)
	{
		// this(context) runs init, which adds five empty images, and setRanks then replaces them.
		this(context);
		mContext = context;
		setRanks(score);
	}

	private void init(Context context)
	{
		for (int index = 0; index < RANK_COUNTER; index++)
		{
			ImageView imageView = new ImageView(context);
			imageView.setImageResource(CommonUtils.getDrawable(mContext,
					"gamehall_rank_empty"));
			addView(imageView);
		}
	}

	public void setRanks(final int num)
	{
		// Clearing first keeps repeated calls from growing the row beyond five children.
		removeAllViews();

		for (int index = 0; index < RANK_COUNTER; index++)
		{
			ImageView imageView = new ImageView(mContext);
			// With num 3, indices 0 to 2 are full and 3 to 4 are empty. A num of 0 or less gives
			// all empty, and 5 or more gives all full.
			if (index < num)
			{
				imageView.setImageResource(CommonUtils.getDrawable(mContext,
						"gamehall_rank_full"));
			}
			else
			{
				imageView.setImageResource(CommonUtils.getDrawable(mContext,
						"gamehall_rank_empty"));
			}
			addView(imageView);
		}
	}

}
