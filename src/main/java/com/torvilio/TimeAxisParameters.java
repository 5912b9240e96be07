/*
 * Holds the shared state of a scrolling time axis: view heights for its shrunk and expanded
 * header, header item bounds, a pixels-per-time-unit ratio, and the base, anchor, selected and
 * indicated times. It has no methods, so code holding an instance reads and writes its
 * package-private fields directly. Both constructors start three of the times at the moment of
 * construction.
 */
package com.torvilio;

import java.util.Date;

public class TimeAxisParameters {
	/**
	 * Heights of the process time and operation wrap views, set only by the four-argument
	 * constructor.
	 */
	int processTimeShowpWrapViewH;
	int processOperWrapViewH;
	//x1,x2表头条目左右位于水平轴上的位置
	//y1,y2表头条目上下位只在垂直轴上的位置
	float x1, x2, y1, y2;
	int timeAxisShrankShowH=0;   //展示收缩时显示表头条目的高度
	int timeAxisShrankValidH=0;  //收缩时表头条目实际或效果高度
	int timeAxisExpandedShowH=0; //展示展开时显示表头条目的高度
	int timeAxisExpandedValidH=0;//展开时显示表头条目实际或效果高度
	int timeAxisRatio=0;  //表示单位时间长度在时间轴上的像素点长度(像素点个数)
	Date baseTimeOfAxis=null;  //时间轴上的基准时间，作为当前展示表头的经历计算的基准
	//因为baseTimeOfAxis值不停改变，导致timeDistance的值也跟着不停的变化，故而设置该变量(初始设置成baseTimeOfAxis值)，
	// 用来记录当前展示表头条目与时间轴基准所差距的时间间隔，通过setTimeDistance()方法进行相应变化
	Date anchorTimeForTimeDistance=null;
	//用以确定当前表头的动态范围中时间点的位置
	int positionOfCurTimeInProcessPeriod=0;

	//历史过程和未来过程的wrap图表视图高度,对于历史过程来说放在顶部,值为负数,而对与未来过程来说放在底部,值为正数
	//基准线看做处于x轴之上，故而y轴以上部分均是负数，y轴以下均是正数
	int tasHistoryWrapViewH=0, tasFutureWrapViewH=0;

	//显示过程平动时时间距离,这一时间距离的绝对值=指示当前实际系统时间的刻度按钮在当前平动时间轴中的所在位置(正的像素点数/负的像素点数)与(指示平动时间轴中当前所选展示)基准刻度(basicScale)线显示的像素点个数之和,
	//如果是负值,表示选择的时间刻度点要在当前实际系统时间之后
	int timeDistanceInSelAndCur=0;
	Date processPeriodBeginTime=null,  //过程历时开始时间
		 processPeriodEndTime=null,    //过程历时结束时间
		 curSelectedItemBTime=null,   //当前所选成果的开始时间(用于筛选属于哪一个项目成果的判断)
		 indicatedTimeInTimeAxis=null,  //代表当前时间轴位置的时间，也可以说是当前所选刻度线(basicScale)代表的时间
		 lastItemDate;

	//过程历时开始时间拆分
	Date refStartTimePoint;
	long proTimeL;    	//过程历史时间长度
	long proBTime;    	//过程基准时间，即过程时间轴第一个时间刻度
	//当然就过程历时轴而言，要自然拆分开技术支撑周期和项目实施周期
	Date taskBeginTime;
	String processPeriodBeginTimeStr, processPeriodEndTimeStr,findDataEndTime;

	int referredScale;    //参考刻度 ,用以临界范围触发更改时间轴ScrollView的scrollTo(scrollBasicUnit,0)滚动
	//1------------月（30个basicScalePixelUnit）    2-----------半月(15个basicScalePixelUnit)
	//3------------周(7个basicScaleScalePixelUnit)      4------------天(1个basicScalePixelUnit)

	public TimeAxisParameters()
	{
		// Only these three Dates start at the current time; the other Date fields stay null until
		// they are assigned.
		this.anchorTimeForTimeDistance=new Date();
		this.curSelectedItemBTime=new Date();
		this.indicatedTimeInTimeAxis=new Date();
	}

	/**
	 * Sets just the two wrap-view heights and the shrunk and expanded show heights; both valid
	 * heights, the ratio and the history and future heights stay 0.
	 */
	public TimeAxisParameters(int tProcessTimeShowpWrapViewH,int tProcessOperWrapViewH,int tShrankShowH,int tExpandedShowH)
	{
		this.processTimeShowpWrapViewH=tProcessTimeShowpWrapViewH;
		this.processOperWrapViewH=tProcessOperWrapViewH;
		this.timeAxisShrankShowH=tShrankShowH;
		this.timeAxisExpandedShowH=tExpandedShowH;
		this.anchorTimeForTimeDistance=new Date();
		this.curSelectedItemBTime=new Date();
		this.indicatedTimeInTimeAxis=new Date();
	}
}
