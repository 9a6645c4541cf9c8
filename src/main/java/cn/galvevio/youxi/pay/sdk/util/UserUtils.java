/*
 * Keeps a most-recent-first list of account names in the "gamehall_account" shared preferences,
 * stored as one '#'-joined string under the key "users". addUser puts a name at the front and
 * deleteUser drops its first match; each rebuilds the whole string and commits it synchronously.
 * Reads split the stored string back on '#', so a name that itself contains '#' comes back as
 * separate entries.
 */
package cn.galvevio.youxi.pay.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.galvevio.youxi.util.StringUtils;

import java.util.ArrayList;

public class UserUtils {
	
	/**
	 * Reads the stored string again on every call, so it sees whatever the last commit wrote.
	 */
	private static ArrayList<String> getUserList(Context context){
		SharedPreferences gh_sp = context.getSharedPreferences("gamehall_account", Context.MODE_PRIVATE);
		String users = gh_sp.getString("users", null);
		return parse2List(users);
	}
	
	public static String[] getUserArray(Context context){
		SharedPreferences gh_sp = context.getSharedPreferences("gamehall_account", Context.MODE_PRIVATE);
		String users = gh_sp.getString("users", null);
		return parse2Array(users);
	}
	
	public static void addUser(Context context,String user){
		SharedPreferences gh_sp = context.getSharedPreferences("gamehall_account", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=gh_sp.edit();
		String users = gh_sp.getString("users", null);
		// With nothing stored (null or blank), the name is saved on its own with no separator.
		if(!StringUtils.isBlank(users)){
			ArrayList<String> list = getUserList(context);
			// Only the first equal entry is removed, so an existing name moves to the front
			// instead of appearing twice: "b#a#c" plus "a" becomes "a#b#c".
			for(int i=0;i<list.size();i++){
				if(list.get(i).equals(user)){
					list.remove(i);
					break;
				}
			}
			StringBuffer buf = new StringBuffer();
			buf.append(user).append("#");
			for(int i=0;i<list.size();i++){
				buf.append(list.get(i)).append("#");
			}
			// The loop leaves a '#' after every name, including the last, and trimTail with '#' is
			// applied before saving.
			StringUtils.trimTail(buf, '#');
			editor.putString("users", buf.toString());
			editor.commit();
		}else{
			editor.putString("users", user);
			editor.commit();		}
	}
	
	public static void deleteUser(Context context,String user){
		SharedPreferences gh_sp = context.getSharedPreferences("gamehall_account", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=gh_sp.edit();
			// An absent name leaves the list unchanged, and removing the only name stores an empty
			// string.
			ArrayList<String> list = getUserList(context);
			for(int i=0;i<list.size();i++){
				if(list.get(i).equals(user)){
					list.remove(i);
					break;
				}
			}
			StringBuffer buf = new StringBuffer();
			for(int i=0;i<list.size();i++){
				buf.append(list.get(i)).append("#");
			}
			StringUtils.trimTail(buf, '#');
			editor.putString("users", buf.toString());
			editor.commit();
	}
	
	private static ArrayList<String> parse2List(String users){
		ArrayList<String> list = new ArrayList<String>();
		String[] array = StringUtils.split(users, "#");
		// A null or empty split result gives an empty list, never null.
		if(array!=null && array.length>0){
			for(int i=0;i<array.length;i++){
				list.add(array[i]);
			}
			return list;
		}else{
			return list;
		}
	}
	
	private static String[] parse2Array(String users){
		// Blank input returns a zero-length array without calling split.
		if(StringUtils.isBlank(users)) return new String[0];
		return StringUtils.split(users, "#");
	}

}
