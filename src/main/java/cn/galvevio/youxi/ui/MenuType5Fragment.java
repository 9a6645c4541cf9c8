package cn.galvevio.youxi.ui;

import android.support.v4.app.Fragment;

/**
 * 浮动菜单详情页的本地页面（类型5），由本地页面的issue实现
 */
public class MenuType5Fragment extends Fragment {
}
