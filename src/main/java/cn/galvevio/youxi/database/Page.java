package cn.galvevio.youxi.database;

/**
 * <p>
 * 文件名称: Page.java
 * </p>
 * <p>
 * 文件描述: 分页查询的对象
 * </p>
 */
public class Page {

	public int pagesize;

	public int currentpagenum;// 当前页

	public int currentloadedrecordnum = 0;// 当前已加载的记录数

	/**
	 * -1 means the total is unknown, so isHasMoreData stays false until a real total is set.
	 */
	private int totalRecordNumber = -1;// 总记录数

	/**
	 * <p>
	 * 方法名称: getTotalRecordNumber|描述: 获取总记录数
	 * </p>
	 * 
	 * @return 总记录数
	 */
	public int getTotalRecordNumber() {
		return totalRecordNumber;
	}

	/**
	 * <p>
	 * 方法名称: increaseCurrentloadedrecordnum|描述: 增加当前已加载的记录数
	 * </p>
	 * 
	 * @param currentloadedrecordnum
	 *            新加载的记录数
	 */
	public void increaseCurrentloadedrecordnum(int currentloadedrecordnum) {
		this.currentloadedrecordnum += currentloadedrecordnum;
	}

	/**
	 * <p>
	 * 方法名称: setTotalRecordNumber|描述: 设置总记录数
	 * </p>
	 * 
	 * @param totalRecordNumber
	 *            总记录数
	 */
	public void setTotalRecordNumber(int totalRecordNumber) {
		this.totalRecordNumber = totalRecordNumber;
	}

	/**
	 * <p>
	 * 方法名称: isHasMoreData|描述: 是否还有数据,如果无法确定总记录数,反回false
	 * </p>
	 * 
	 * @return 是否还有数据
	 */
	public boolean isHasMoreData() {
		if (this.currentloadedrecordnum < this.totalRecordNumber) {
			return true;
		}

		return false;
	}

	public final static String KEY_COUNT = "s";
	public final static String KEY_PAGE = "p";

	/**
	 * <p>
	 * 方法名称: 构造函数
	 * </p>
	 * 
	 * @param pagesize 每页条数
	 * @param currentpagenum 当前页
	 */
	public Page(int pagesize, int currentpagenum) {
		this.pagesize = pagesize;
		this.currentpagenum = currentpagenum;
	}
}
