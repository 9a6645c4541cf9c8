/*
 * Binds download records into a two-group expandable list: group 0 lists downloads still in
 * progress, with a progress bar and one command button, and group 1 lists finished items with open
 * or install actions plus a hidden cancel/retry bar. Each child row is a map supplied by the
 * caller. On every bind the adapter looks up the package's live download state through
 * DownloadCommon and picks the labels and click actions from that status code. Button actions go
 * to DownloadCommon or DownloadQueue, and UpdateUI reloads the list by handing a fresh download
 * cursor to the caller's Handler. currIndex is the only state shared between rows.
 */
package cn.galvevio.youxi.app.manager;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.downloader.DownloadCommon;
import cn.galvevio.youxi.downloader.DownloadManager;
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.downloader.DownloadQueueActions;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.Utils;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

public class DownloadAdapter extends BaseExpandableListAdapter  {
	private LayoutInflater inflater;
	private List<String> mGroupList;
	/**
	 * One inner list per group, in the same order as mGroupList; each map must hold package_name,
	 * id, icon and title, and group-1 maps also hold total_size (a Long byte count) and data (the
	 * saved file path).
	 */
	private List<List<Map<String,Object>>> mChildList;
	private Activity mActivity;
	private DownloadManager mDownloadManager;
	private ImageLoader mImageLoader;
	/**
	 * Receives the UPDATE_LIST message carrying a fresh cursor whenever UpdateUI runs.
	 */
	private Handler mHandler;
	private DownloadQueue downloadQueue;
	public DownloadAdapter(Activity activity,List<String> groupList,List<List<Map<String, Object>>> childList,DownloadManager downloadmanager,Handler handler){
		mActivity=activity;
		inflater=LayoutInflater.from(mActivity);
		mGroupList=groupList;
		mChildList=childList;
		mDownloadManager=downloadmanager;
		mImageLoader=new ImageLoader(mActivity);
		mHandler=handler;
		downloadQueue = DownloadQueue.getInstance(mActivity);
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mChildList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are not used to track rows: children and groups all return 0, and hasStableIds
		// reports false.
		return 0;
	}
	/**
	 * Caches the views of one inflated row in its tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	class ItemHolder{
		 public ImageView mIcon;
		 public TextView mName;
		 public TextView mStatus;
		 public Button mCommand;
	}
	/**
	 * Holder for group-0 rows, which add a progress bar.
	 */
	class Item1Holder extends ItemHolder{
		 public ProgressBar mPro;	
	}
	/**
	 * Holder for group-1 rows, which add the cancel and retry buttons.
	 */
	class Item2Holder extends ItemHolder{
		 public TextView mTotal_size;		
		 public LinearLayout mLinear;	
		 public Button mCancel;
		 public Button mReDownload;
	}
	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ItemHolder holder=null;
		// Reuse the row only if its holder matches the group's row type
		if (convertView==null || 
				(groupPosition==0?convertView.getTag().getClass()!=Item1Holder.class:convertView.getTag().getClass()!=Item2Holder.class)) {
			// Only groups 0 and 1 get a layout and a holder.
			switch (groupPosition) {
			case 0:
				holder=new Item1Holder();
				convertView=inflater.inflate(CommonUtils.getLayout(mActivity,"gamehall_manager_download_item1"), null);
				holder.mIcon=(ImageView)convertView.findViewById(CommonUtils.getId(mActivity,"manager_imageview_icon"));
				holder.mName=(TextView)convertView.findViewById(CommonUtils.getId(mActivity,"manager_textview_name"));
				((Item1Holder)holder).mPro=(ProgressBar)convertView.findViewById(CommonUtils.getId(mActivity, "manager_progressbar_pro"));
				holder.mStatus=(TextView)convertView.findViewById(CommonUtils.getId(mActivity,"manager_textview_state"));
				holder.mCommand=(Button)convertView.findViewById(CommonUtils.getId(mActivity,"manager_button_command"));
				convertView.setTag(holder);
				break;
			case 1:
				holder=new Item2Holder();
				convertView=inflater.inflate(CommonUtils.getLayout(mActivity,"gamehall_manager_download_item2"), null);
				holder.mIcon=(ImageView)convertView.findViewById(CommonUtils.getId(mActivity,"manager_item2_imageview_icon"));
				holder.mName=(TextView)convertView.findViewById(CommonUtils.getId(mActivity,"manager_item2_textview_name"));
				holder.mStatus=(TextView)convertView.findViewById(CommonUtils.getId(mActivity,"manager_item2_textview_size"));
				holder.mCommand=(Button)convertView.findViewById(CommonUtils.getId(mActivity,"manager_item2_button_command"));
				((Item2Holder)holder).mCancel=(Button)convertView.findViewById(CommonUtils.getId(mActivity,"gamehall_manager_item2_button_Delete"));
				((Item2Holder)holder).mReDownload=(Button)convertView.findViewById(CommonUtils.getId(mActivity,"gamehall_manager_item2_button_retry"));
				convertView.setTag(holder);
				break;
			default:
				break;
			}
		}else{
			holder=(ItemHolder) convertView.getTag();
		}
		// A new GameModel and DownloadCommon are built on each bind, and the click listeners below
		// capture these exact instances, so a listener acts on the state read at bind time rather
		// than at click time.
		final Map<String,Object> map=mChildList.get(groupPosition).get(childPosition);		
        final GameModel model = new GameModel();
		final DownloadCommon downloadState =  new DownloadCommon();
		model.setKind( "0");
        model.setAppidentity(map.get("package_name").toString());
        // Besides returning the status, this fills downloadState.info when a download record
        // exists; the id and progress below read that field.
        final int status = downloadState.getCurrentDownloadState(mActivity, model);
        // -1 marks a package that has no download record.
        final long downloadId = downloadState.info==null? -1:downloadState.info.mId;
        mImageLoader.displayImage(map.get("id").toString(), (String)map.get("icon"), holder.mIcon);
        holder.mName.setText(map.get("title").toString());
        // Percent computed from total and current bytes by getProgressValue, or 0 when there is no
        // record; it feeds both the status text and the progress bar.
        int progress = downloadState.info==null? 0 : downloadState.getProgressValue(downloadState.info.mTotalBytes, downloadState.info.mCurrentBytes);
		switch (groupPosition) {
		case 0:
			  // Any status not listed here clears the button and status text the recycled view
			  // showed for another row, and its listener.
			  switch (status) {
              // Status 3 shows continue with a paused label, and a click hands the download id to
              // A3Common.
              case 3:
            	  holder.mCommand.setText("继续");		            	  
                  holder.mStatus.setText(progress + "% 已暂停");
                  
                  holder.mCommand.setOnClickListener(new OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          downloadState.A3Common(mActivity, model, downloadId); 		                  
                      }
                  });	
                  break;
                  
              // Statuses 4 and 9 both show pause with a waiting label, but a click on 4 goes to
              // A4Common while 9 calls A7Common, like the downloading status 7.
              case 4:
            	  holder.mCommand.setText("暂停");
                  holder.mStatus.setText(progress + "% 等待中");
                  holder.mCommand.setOnClickListener(new OnClickListener() {
		                  @Override
		                  public void onClick(View v) {
		                	  downloadState.A4Common(mActivity, model, downloadId);

		                  }
		              });
               break;
              
              case 5:		            	
                  holder.mCommand.setText("重试");
                  holder.mStatus.setText(progress + "% 已暂停");
                  holder.mCommand.setOnClickListener(new OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          downloadState.A5Common(mActivity, model, downloadId);

                      }
                  });
              	break;
              
              case 8:
                  // A8Common1 runs on every bind of a status-8 row, not only on a click, and the
                  // activity must be a BaseActivity or this cast fails.
                  downloadState.A8Common1((BaseActivity)mActivity, model, downloadId);

                  holder.mCommand.setText("继续");
                  holder.mStatus.setText(progress + "% 已暂停");
                  holder.mCommand.setOnClickListener(new OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          // The model's update flag is refreshed just before the call; when
                          // A8Common2 returns false, the whole list is reloaded through UpdateUI.
                          model.setUpdate(BaseApplication.getInstance().isUpdate(model.getAppidentity()));
                          if(!downloadState.A8Common2(mActivity, model, downloadId))
                        	  UpdateUI();
                      }
                  });
              	break;
              
              case 7:		            	
                  holder.mCommand.setText("暂停");
                  holder.mStatus.setText(progress +"% 下载中");
                  holder.mCommand.setOnClickListener(new OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          downloadState.A7Common(mActivity, model, downloadId);

                      }
                  });
              	break;
              	
              case 9:
            	  holder.mCommand.setText("暂停");
                  holder.mStatus.setText(progress + "% 等待中");
                  holder.mCommand.setOnClickListener(new OnClickListener() {
		                  @Override
		                  public void onClick(View v) {
		                	  downloadState.A7Common(mActivity, model, downloadId);
		                  }
		              });
                   break;
              default:
                  holder.mCommand.setText("");
                  holder.mStatus.setText("");
                  holder.mCommand.setOnClickListener(null);
                  break;
          }
			  ((Item1Holder)holder).mPro.setProgress(progress);
			break;
		case 1:
			// The command bar is looked up again on each bind rather than read from the holder.
			final View mLinear=convertView.findViewById(CommonUtils.getId(mActivity,"gamehall_manager_item2_linear_command"));
			// Tapping a row toggles its command bar: with currIndex 2, tapping row 2 sets -1 and
			// closes it, while tapping row 4 sets 4, which also closes row 2 since only one index
			// is kept; notifyDataSetChanged redraws so the visibility below is reapplied.
			convertView.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View v) {
					if (getCurrIndex()>-1 && childPosition==getCurrIndex()) {
						setCurrIndex(-1);
					}else {
						setCurrIndex(childPosition);
					}
					notifyDataSetChanged();
				}
			});
			if (getCurrIndex()==childPosition) {
				mLinear.setVisibility(View.VISIBLE);
			}else {
				mLinear.setVisibility(View.GONE);
			}
		
		
			
			((Item2Holder)holder).mCancel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A second tap that comes too soon is dropped, so one press enqueues one
					// cancel.
					if (Utils.isFastDoubleClick()) {
						return;
					}
					// Clears the open row without redrawing; the bar collapses the next time the
					// row binds.
					setCurrIndex(-1);
					downloadQueue.enqueueCmd(model, DownloadQueueActions.CANCELDOWNLOAD, downloadId);	
				}
			});
			((Item2Holder)holder).mReDownload.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (Utils.isFastDoubleClick()) {
						return;
					}
					setCurrIndex(-1);
					downloadState.A5Common(mActivity, model, downloadId);
				}
			});
			
			
			
			
			// Only statuses 1, 10 and 6 set the size text and command here; other statuses clear
			// the recycled row's values.
			switch (status) {
	        case 1:
			case 10:
	            holder.mCommand.setText("打开");
	         
	            // Bytes to megabytes with up to two decimals: 1,572,864 / 1,048,576 = 1.5 shows as
	            // "1.5 M", and 5,242,880 shows as "5 M" because #.## drops trailing zeros.
	            Long total_size = (Long) map.get("total_size");
	            DecimalFormat df = new DecimalFormat("#.##");
	            double size=total_size / (1024.0 * 1024);
	            holder.mStatus.setText(df.format(size)+ " M");
	            holder.mCommand.setOnClickListener(new OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    String savePath = map.get("data").toString();
	                    
	                    // Opening the game is left to A1Common, which is keyed by the model's
	                    // package name.
	                    downloadState.A1Common(mActivity, model);
	                }
	            });	            
				break;
			case 6:
				holder.mCommand.setText("安装");
	            
	            total_size = (Long) map.get("total_size");
	            df = new DecimalFormat("#.##");
	            size=total_size / (1024.0 * 1024);
	            holder.mStatus.setText(df.format(size)+ " M");
	            holder.mCommand.setOnClickListener(new OnClickListener() {
	                @Override
	                public void onClick(View v) {
		                    String filePath =  map.get("data").toString();
		                    // Asks the system to view the saved file with the APK MIME type, which
		                    // hands it to the package installer; request code 0 returns to the
		                    // activity.
		                    Intent intent = new Intent();
		                    intent.setAction(Intent.ACTION_VIEW);
		                    intent.setDataAndType(Uri.parse(filePath), "application/vnd.android.package-archive");
		                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			                mActivity.startActivityForResult(intent,0);

	                	}
	            	});
				break;
			default:
				holder.mCommand.setText("");
				holder.mStatus.setText("");
				holder.mCommand.setOnClickListener(null);
				break;
	        }
			
			break;
			
		default:
			break;
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mChildList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroupList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mGroupList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}
	class GroupHolder{
		public TextView title;;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder groupHolder=null;
		if (convertView==null) {
			groupHolder=new GroupHolder();
			convertView=inflater.inflate(CommonUtils.getLayout(mActivity,"gamehall_manager_download_group"), null);			
			groupHolder.title=(TextView)convertView.findViewById(CommonUtils.getId(mActivity,"manager_group_name"));
			convertView.setTag(groupHolder);
		}else{
			groupHolder=(GroupHolder)convertView.getTag();
		}
		int count=mChildList.get(groupPosition).size();
		switch (groupPosition) {
		case 0:
			// The count is wrapped in a font tag that Html.fromHtml renders in orange, e.g. three
			// in-progress children show the label followed by an orange 3 in brackets.
			groupHolder.title.setText(Html.fromHtml("下载中(<font color=\"#ef7101\">"+mChildList.get(0).size()+"</font>)"));
			break;
		case 1:
			groupHolder.title.setText(Html.fromHtml("未安装(<font color=\"#ef7101\">"+mChildList.get(1).size()+"</font>)"));
			break;
		default:
			break;
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	public void UpdateUI(){
		initListView();
	}
	private void initListView() { 

		// The query runs on a worker thread, and the cursor travels to the Handler's thread inside
		// the message; this adapter never closes it, so the code handling UPDATE_LIST is left to
		// do so.
		new Thread(){
			public void run() {
				super.run();
				// An empty Query matches every download record.
				DownloadManager.Query query = new DownloadManager.Query();
				Cursor cursor = mDownloadManager.query(query);
				Message msg=Message.obtain();
				msg.obj= cursor;
				msg.what=DownLoadFragment.UPDATE_LIST;		
				mHandler.sendMessage(msg);
			};
		}.start();
    }
	/**
	 * Position within group 1 of the row whose command bar is open, or -1 when none is.
	 */
	private int currIndex=-1;
	public int getCurrIndex() {
		return currIndex;
	}
	public void setCurrIndex(int currIndex) {
		this.currIndex = currIndex;
	}
	
	

	
}
