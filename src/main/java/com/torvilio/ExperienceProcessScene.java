/*
 * Holds the state of one paged list of process records and its time axis. This covers the loaded
 * records, a parallel list of each record's cover begin time, the paging flags, and the time span
 * the loaded records cover. updateLoadedDataCoverTimePiece derives that span from the first and
 * last record. scrollProcessDataWithTime uses the span to decide whether a time can be shown, then
 * finds the first record starting at or after that time and scrolls the list there. Whoever fills
 * the two lists must keep them in step.
 */
package com.torvilio;

import android.widget.ListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperienceProcessScene {
	static final String LOG_TAG = "ExperienceProcessScene";

	int taskType;
	String taskTopic;
	int taskId;
	int refTaskIndex = 0;

	int isProcOwner = 0;

	int isAnonymous = 1;

	int sideFlag;
	JSONObject listenInfo;
	
	ThreadUsedToMultiProcess firstLoadProcessDataThread;
	ThreadUsedToMultiProcess loadThread;
	RunTask.RecordListAdapter mAdapter;
	
	private List<JSONObject> recordList = null;// 获取到的数据
	private List<Date> beginTimeOfCoversOfProcessDate = null;// 存放指针数据各条目的覆盖开始时间
	private JSONObject jsonObj = null;// 从客户端获取的服务端数据
	private int lvPageSize = 10;// 一次加载的数量
	private int lastItemPosition = 0;// 最后一个开始加载时的position（用于加载更多）
	private boolean isLoading = false;// 是否已经有一个加载任务
	private boolean notNeedLoadForever = false;// 后台确定已经不需要再加载新的数据
	private int newlyLoadedDataSize = 0;// 新加载的数据个数
	int lvFirstVisiblePosition = 0;
	int lvChildTop = 0;

	/**
	 * Index of the record the list was last scrolled to by scrollProcessDataWithTime.
	 */
	int pointerPosition;

	int curSelectedProcDataPosition;

	String curSelectedItemBTimeStr;

	TimeAxisParameters timeAxisParameters = null;

	private TimePiece loadedDataCoverTimePiece;

	boolean hasSelectedProcData = false;

	Date beginTimeOfProcDataOnTopOfWindow = null;
	String beginTimeOfProcDataOnTopOfWindowStr = null;

	boolean hadFirstLoading = false;

	boolean hadInitTimeAxis = false;
	
	/**
	 * Parses the beginTimeOfCover and endTimeOfCover strings of each record; values that do not
	 * fit this pattern raise ParseException.
	 */
	public SimpleDateFormat tDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * Leaves timeAxisParameters null, so it must be set before updateLoadedDataCoverTimePiece runs
	 * on an empty list or scrollProcessDataWithTime is called.
	 */
	public ExperienceProcessScene() {
		recordList = new ArrayList<JSONObject>();
		beginTimeOfCoversOfProcessDate = new ArrayList<Date>();
		timeAxisParameters = null;
		loadedDataCoverTimePiece = null;
	}

	/**
	 * The four heights are passed straight to TimeAxisParameters.
	 */
	public ExperienceProcessScene(int procTimeShowpWrapViewH,
			int procOperWrapViewH, int timeAxisShrankShowH,
			int timeAxisExpandedShowH) {
		recordList = new ArrayList<JSONObject>();
		beginTimeOfCoversOfProcessDate = new ArrayList<Date>();
		timeAxisParameters = new TimeAxisParameters(procTimeShowpWrapViewH,
				procOperWrapViewH, timeAxisShrankShowH, timeAxisExpandedShowH);
		loadedDataCoverTimePiece = null;
	}

	public List<JSONObject> getRecordList() {
		return recordList;
	}

	public void setRecordList(List<JSONObject> recordList) {
		this.recordList = recordList;
	}

	public List<Date> getBeginTimeOfCoversOfProcessDate() {
		return beginTimeOfCoversOfProcessDate;
	}

	public void setBeginTimeOfCoversOfProcessDate(
			List<Date> beginTimeOfCoversOfProcessDate) {
		this.beginTimeOfCoversOfProcessDate = beginTimeOfCoversOfProcessDate;
	}

	public JSONObject getJsonObj() {
		return jsonObj;
	}

	public void setJsonObj(JSONObject jsonObj) {
		this.jsonObj = jsonObj;
	}

	public int getLvPageSize() {
		return lvPageSize;
	}

	public void setLvPageSize(int lvPageSize) {
		this.lvPageSize = lvPageSize;
	}

	public int getLastItemPosition() {
		return lastItemPosition;
	}

	public void setLastItemPosition(int lastItemPosition) {
		this.lastItemPosition = lastItemPosition;
	}

	public boolean isLoading() {
		return isLoading;
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public boolean isNotNeedLoadForever() {
		return notNeedLoadForever;
	}

	public void setNotNeedLoadForever(boolean notNeedLoadForever) {
		this.notNeedLoadForever = notNeedLoadForever;
	}

	public int getNewlyLoadedDataSize() {
		return newlyLoadedDataSize;
	}

	public void setNewlyLoadedDataSize(int newlyLoadedDataSize) {
		this.newlyLoadedDataSize = newlyLoadedDataSize;
	}

	public TimePiece getLoadedDataCoverTimePiece() {
		return loadedDataCoverTimePiece;
	}

	public void setLoadedDataCoverTimePiece(
			TimePiece loadedDataCoverTimePiece) {
		this.loadedDataCoverTimePiece = loadedDataCoverTimePiece;
	}

	/**
	 * 更新已加载的数据所覆盖到的时间片
	 */
	public void updateLoadedDataCoverTimePiece() {
		// Created lazily; later calls overwrite its begin and end in place.
		if (loadedDataCoverTimePiece == null) {
			loadedDataCoverTimePiece = new TimePiece();
		}

		// Assumes records are in time order, so the first record gives the span's begin and the
		// last gives its end.
		if (recordList != null && recordList.size() != 0) {
			int procDataSize = recordList.size();
			try {
				Calendar uTimeB = Calendar.getInstance();
				uTimeB.setTime(tDateFormat.parse(recordList.get(0).getString(
						"beginTimeOfCover")));
				loadedDataCoverTimePiece.setBeginTime(uTimeB);

				Calendar uTimeE = Calendar.getInstance();
				String tEndTime = recordList.get(procDataSize - 1).getString(
						"endTimeOfCover");
				// A record with an empty end time is still open, so its begin time closes the
				// span; a single open record gives a zero-length span.
				if (tEndTime.equals("") == false) {
					uTimeE.setTime(tDateFormat.parse(tEndTime));
				} else {
					uTimeE.setTime(tDateFormat.parse(recordList.get(
							procDataSize - 1).getString("beginTimeOfCover")));
				}
				loadedDataCoverTimePiece.setEndTime(uTimeE);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (recordList != null && recordList.size() == 0) {
			Calendar uTimeB = Calendar.getInstance();
			uTimeB.setTime(timeAxisParameters.processPeriodBeginTime);// 采用默认的初始化为整个进程的持续时间片
			loadedDataCoverTimePiece.setBeginTime(uTimeB);

			Calendar uTimeE = Calendar.getInstance();
			uTimeE.setTime(timeAxisParameters.processPeriodEndTime);// 采用默认的初始化为整个进程的持续时间片
			loadedDataCoverTimePiece.setEndTime(uTimeE);
		} else {// 出现意外情况
			// Reached only when recordList is null, and callers then see no loaded span.
			loadedDataCoverTimePiece = null;
		}
	}

	/**
	 * 根据指定的时间点浏览对应位置的进程数据
	 */
	public void scrollProcessDataWithTime(Date scrollToTime, ListView lv) {
		// Acts only when the time lies inside both the process period and the loaded span, bounds
		// included; otherwise the list stays where it is. loadedDataCoverTimePiece must already
		// have been computed.
		if (scrollToTime.getTime() >= timeAxisParameters.processPeriodBeginTime
				.getTime()
				&& scrollToTime.getTime() <= timeAxisParameters.processPeriodEndTime
						.getTime()
				&& (scrollToTime.getTime() >= loadedDataCoverTimePiece
						.getBeginTime().getTime().getTime() && scrollToTime
						.getTime() <= loadedDataCoverTimePiece.getEndTime()
						.getTime().getTime())) {// 所指定的时刻是在已加载的进程数据所覆盖的时间段范围之内

			int timePosition = this.getPositionInListForTime(scrollToTime);
			
			boolean haveScrolled = false;

			// -1 means there are no records, so nothing is scrolled.
			if (timePosition == -1) {
				
			} else if (timePosition == -2) {// 移动到最后一条数据上面
				lv.setSelection(recordList.size() - 1);
				
				pointerPosition = recordList.size() - 1;
				
				haveScrolled = true;
			} else if (timePosition >= 0) {
				lv.setSelection(timePosition);
				
				pointerPosition = timePosition;
				
				haveScrolled = true;
			}
			
			// When the user has not picked a record, the axis marker follows the begin time of the
			// record at the top of the window.
			if(haveScrolled && (hasSelectedProcData == false) && beginTimeOfProcDataOnTopOfWindow != null) {
				this.timeAxisParameters.curSelectedItemBTime.setTime(beginTimeOfProcDataOnTopOfWindow.getTime());
			}
		}
		
	}

	/**
	 * 方法功能：--在recordList中找到开始时间不早于指定时间点的第一个条目，返回其位置
	 * --如果指定时间点晚于所有已加载条目的开始时间，则返回-2，表示指向最后一个条目 --没有数据时返回-1
	 */
	public int getPositionInListForTime(Date tTime) {
		int resultIndex = -1;

		if (recordList == null || recordList.size() == 0) {// 没有数据，此时无所谓跳转到对应时间
			return resultIndex;
		}

		int eLength = recordList.size();

		// Linear scan over the parallel begin-time list, which must be at least as long as
		// recordList. With begins at minutes 0, 5 and 10, a target of minute 3 returns 1, minute 5
		// returns 1, and minute 12 returns -2.
		for (int i = 0; i < eLength; i++) {
			JSONObject object = recordList.get(i);

			if (beginTimeOfCoversOfProcessDate.get(i).getTime() >= tTime
					.getTime()) {// 发现指定时间点所处的进程数据条目
				resultIndex = i;
				break;
			}
		}

		if (resultIndex == -1) {// 最后并没有找到，说明指定时间晚于所有已加载条目的开始时间
			resultIndex = -2;
		}

		return resultIndex;
	}
}
