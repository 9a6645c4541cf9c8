/*
 * Holds one saved account and can be passed between components as a Parcelable.
 */
package cn.galvevio.youxi.pay.sdk.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 保存的帐号：用户名、密码、uid和token
 */
public class UserBean implements Parcelable {
	public String userName;
	public String userPW;
	public String userId;
	public String token;

	public UserBean() {
	}

	/**
	 * TokenUtil保存的格式：uid#token
	 */
	public String getFormattedStr() {
		// A null field prints as "null"; userId 123 and token abc give "123#abc".
		return userId + "#" + token;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in CREATOR, or fields land in the wrong
		// members.
		dest.writeString(userName);
		dest.writeString(userPW);
		dest.writeString(userId);
		dest.writeString(token);
	}

	public static final Parcelable.Creator<UserBean> CREATOR = new Parcelable.Creator<UserBean>() {
		// Rebuilds a bean field by field through the no-argument constructor.
		public UserBean createFromParcel(Parcel source) {
			UserBean bean = new UserBean();
			bean.userName = source.readString();
			bean.userPW = source.readString();
			bean.userId = source.readString();
			bean.token = source.readString();
			return bean;
		}

		public UserBean[] newArray(int size) {
			return new UserBean[size];
		}
	};
}
