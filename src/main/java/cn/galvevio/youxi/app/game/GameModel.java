/*
 * Holds one game's display, download and state fields and passes it between Android components as
 * a Parcelable. writeToParcel and CREATOR.createFromParcel cover the same fixed subset of fields
 * in the same order, with the boolean and int fields carried as text and parsed back on read.
 * Strings start empty and score starts at "0", so getters return non-null values until a setter or
 * a parcel read stores null. istheSame treats two entries as the same game when their aid strings
 * match.
 */
package cn.galvevio.youxi.app.game;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 游戏类
 *
 */
public class GameModel implements Parcelable
{
	private String aid = "";
	private String bizid = "";
	private String extid = "";
	private String category = "";

	private String size = "";
	private String name = "";
	private String logo = "";
	private String appidentity = "";
	private String description = "";
	private String count = "";
	private String downloadUrl = "";
	private String kind = "";
	/**
	 * Unlike the other string fields, score starts as "0" rather than an empty string.
	 */
	private String score = "0";
	private String promoteHelp = "";
	private String progressbartext = "";
	private int progress = 0;// 进度
	private String isgroup = "0";
	private boolean isUpdate = false;
	private int logo_style = 0;

	public int getLogo_style()
	{
		return logo_style;
	}

	public void setLogo_style(int logo_style)
	{
		this.logo_style = logo_style;
	}

	public String getIsgroup()
	{
		return isgroup;
	}

	public void setIsgroup(String isgroup)
	{
		this.isgroup = isgroup;
	}

	private int version = 0;

	/**
	 * createTime has no initializer, so it stays 0 until setCreateTime is called.
	 */
	private long createTime;

	/**
	 * msgSent starts true; in a parcel it travels as the text "true" or "false".
	 */
	private boolean msgSent = true;

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public String getAid()
	{
		return aid;
	}

	public void setAid(String aid)
	{
		this.aid = aid;
	}

	public String getBizid()
	{
		return bizid;
	}

	public void setBizid(String bizid)
	{
		this.bizid = bizid;
	}

	public String getExtid()
	{
		return extid;
	}

	public void setExtid(String extid)
	{
		this.extid = extid;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public String getSize()
	{
		return size;
	}

	public void setSize(String size)
	{
		this.size = size;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLogo()
	{
		return logo;
	}

	public void setLogo(String logo)
	{
		this.logo = logo;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDownloadUrl()
	{
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl)
	{
		this.downloadUrl = downloadUrl;
	}

	public boolean isMsgSent()
	{
		return msgSent;
	}

	public void setMsgSent(boolean msgSent)
	{
		this.msgSent = msgSent;
	}

	public String getKind()
	{
		return kind;
	}

	public void setKind(String kind)
	{
		this.kind = kind;
	}

	public long getCreateTime()
	{
		return createTime;
	}

	public void setCreateTime(long createTime)
	{
		this.createTime = createTime;
	}

	/**
	 * 实现Parcelable接口
	 */
	@Override
	public int describeContents()
	{
		// Returning 0 declares that the parcel holds no special objects such as file descriptors.
		return 0;
	}

	public String getPromoteHelp()
	{
		return promoteHelp;
	}

	public void setPromoteHelp(String promoteHelp)
	{
		this.promoteHelp = promoteHelp;
	}

	public String getScore()
	{
		return score;
	}

	public void setScore(String score)
	{
		this.score = score;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order must match the read order in createFromParcel exactly. Progress,
		// progressbartext, isgroup, isUpdate, version, createTime and count are not written, so a
		// copy made through CREATOR holds their default values.
		dest.writeString(aid);
		dest.writeString(bizid);
		dest.writeString(extid);
		dest.writeString(category);

		dest.writeString(size);
		dest.writeString(name);
		dest.writeString(logo);
		dest.writeString(appidentity);

		dest.writeString(description);
		dest.writeString(downloadUrl);
		dest.writeString(kind);
		dest.writeString(score);

		dest.writeString(promoteHelp);
		// String.valueOf turns the flag into "true" or "false"; createFromParcel turns it back
		// with Boolean.valueOf.
		dest.writeString(String.valueOf(msgSent));
		// logo_style is written as decimal text, so 2 becomes "2", which Integer.parseInt reads
		// back on the other side.
		dest.writeString(String.valueOf(logo_style));

	}

	public String getAppidentity()
	{
		return appidentity;
	}

	public void setAppidentity(String appidentity)
	{
		this.appidentity = appidentity;
	}

	public String getProgressbartext()
	{
		return progressbartext;
	}

	public void setProgressbartext(String progressbartext)
	{
		this.progressbartext = progressbartext;
	}

	public int getProgress()
	{
		return progress;
	}

	public void setProgress(int progress)
	{
		this.progress = progress;
	}

	public static final Parcelable.Creator<GameModel> CREATOR = new Parcelable.Creator<GameModel>()
	{

		@Override
		public GameModel[] newArray(int size)
		{
			return new GameModel[size];
		}

		@Override
		public GameModel createFromParcel(Parcel source)
		{
			// Starting from a new instance gives the fields that are not in the parcel their
			// declared defaults.
			GameModel gameModel = new GameModel();

			// Each readString consumes the next value, so the field order here must match
			// writeToParcel exactly.
			gameModel.aid = source.readString();
			gameModel.bizid = source.readString();
			gameModel.extid = source.readString();
			gameModel.category = source.readString();

			gameModel.size = source.readString();
			gameModel.name = source.readString();
			gameModel.logo = source.readString();
			gameModel.appidentity = source.readString();

			gameModel.description = source.readString();
			gameModel.downloadUrl = source.readString();
			gameModel.kind = source.readString();
			gameModel.score = source.readString();

			gameModel.promoteHelp = source.readString();
			// Boolean.valueOf(String) returns true only for "true", ignoring case, and returns
			// false for any other text or null.
			gameModel.msgSent = Boolean.valueOf(source.readString());
			// Integer.parseInt throws NumberFormatException unless it gets the decimal text
			// written by writeToParcel.
			gameModel.logo_style = Integer.parseInt(source.readString());

			return gameModel;
		}
	};

	/**
	 * 比较两个游戏的aid是否相同
	 */
	public boolean istheSame(GameModel model)
	{
		// Only aid is compared and every other field is ignored. Both this aid and the argument
		// must be non-null, or a NullPointerException is thrown.
		return aid.equals(model.getAid());
	}

	public boolean isUpdate()
	{
		return isUpdate;
	}

	public void setUpdate(boolean isUpdate)
	{
		this.isUpdate = isUpdate;
	}

	public String getCount()
	{
		return count;
	}

	public void setCount(String count)
	{
		this.count = count;
	}

}
