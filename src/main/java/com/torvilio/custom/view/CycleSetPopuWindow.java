/*
 * Runs a bottom popup for editing a task's repeat rule and its end rule. The rule repeats daily
 * (every N days, on workdays or on weekends), weekly on chosen weekdays, monthly on a day of the
 * month, or yearly on a month and day; it ends never, after a count, or at a date. The constructor
 * only stores the incoming rule, and getPopuSetCycle must be called next to fill in default times,
 * inflate and show the window, preselect the controls and attach the listeners. Confirming runs
 * three validators, then cyclePeriodStr moves the start to the first matching occurrence, keeps
 * the task's duration and writes the rule back into the fields. Every button sends one handler
 * message whose what is SET_CYCLE_SUCCESS, and the receiver reads the outcome through
 * getCycleState and the getters.
 */
package com.torvilio.custom.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.torvilio.R;
import com.torvilio.common.WindowConstant;
import com.torvilio.util.DialogUtil;
import com.torvilio.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CycleSetPopuWindow {
	
	private Activity parentActivity;
	private Handler handler;
	/**
	 * Message code used for every outcome, whether delete, cancel or confirm; the constructor
	 * overwrites this default with the caller's value.
	 */
	private int SET_CYCLE_SUCCESS = 3; 
	/**
	 * Outcome read by the receiver of the handler message: -1 after delete, 0 after cancel, 1
	 * after a validated confirm.
	 */
	private int cycleState;
	/**
	 * cycleType is 1 day, 2 week, 3 month, 4 year, and 0 when no rule is stored, which triggers
	 * the guess in getPopuSetCycle. cyclePeriod is the daily mode (0, 1 or 2), the week or month
	 * count, or the zero-based month in yearly mode. cycleScope is -1 for no end, 0 for a count
	 * and 1 for an end date.
	 */
	private int cyclePeriod,cycleType,cycleScope;
	private String startTimeStr,endTimeStr,cycleEndTimeStr,cyleStr;
	private Date startTime,endTime;
	/**
	 * cycleDay is N for every-N-days, the checked weekday numbers packed as decimal digits for
	 * weekly, and the day of the month for monthly and yearly. Any fatherTaskCycleScope other than
	 * -1 disables the first scope option.
	 */
	private int cycleDay,cycleNum,fatherTaskCycleScope;
	/**
	 * Every time string shown or stored here uses this pattern, and the parsing code splits on its
	 * space and dashes.
	 */
	SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	PopupWindow cycleSetWindow;
	LinearLayout periodDayWrap,periodWeekWrap,periodMonthWrap,periodYearWrap;
	EditText xDayET,xWeekET,xMonthET,xCycleET,cycleBeginTimeET,cycleEndTimeET,endTimeET;
	RadioGroup cyclePeriodTypeRG;
	FlowRadioGroup  cyclePeriodDayRG,cycleScopeRG;
	CheckBox sundayCK,mondayCK,tuesdayCK,wednesdayCK,thursdayCK,fridayCK,saturdayCK;
	Spinner monthDaySp,yearMonthSp,monthDateSp;
	ArrayAdapter<String> monthDaysAD, monthsAD,monthDateAD;
	/**
	 * Positions 0 to 11 are the zero-based month indexes that yearly mode stores in cyclePeriod.
	 */
	String[] monthsArray = {"一月","二月","三月","四月","五月","六月","七月","八月","九月","十月","十一月","十二月"};
	/**
	 * daysList feeds the monthly spinner with 1 to 31; dateList is rebuilt for the yearly spinner
	 * to fit the chosen month.
	 */
	List<String> daysList = new ArrayList<String>();
	List<String> dateList = new ArrayList<String>();
	/**
	 * Only stores the arguments; no view exists until getPopuSetCycle runs, so the view-based
	 * methods must not be called earlier.
	 */
	public CycleSetPopuWindow(Activity parentActivity,String startTimeStr,String endTimeStr,String cycleEndTimeStr,
			int cycleDay,int cycleType,int cyclePeriod,int cycleNum,int cycleScope,int fatherTaskCycleScope,Handler handler,int SET_CYCLE_SUCCESS){
		this.parentActivity = parentActivity;
		this.startTimeStr = startTimeStr;
		this.endTimeStr = endTimeStr;
		this.cycleEndTimeStr = cycleEndTimeStr;
		this.cycleDay = cycleDay;
		this.cycleType = cycleType;
		this.cyclePeriod = cyclePeriod;
		this.cycleNum = cycleNum;
		this.cycleScope = cycleScope;
		this.fatherTaskCycleScope = fatherTaskCycleScope;
		this.handler = handler;
		this.SET_CYCLE_SUCCESS = SET_CYCLE_SUCCESS;
	}
	
	/** 循环设置时段View*/
	public  void getPopuSetCycle(){
		System.out.println("----------popuSetCycle----------");
		// A null or empty start falls back to the current time, and the field is reformatted so
		// the edit box shows the same pattern.
		if(startTimeStr!=null&&!"".equals(startTimeStr))
		 startTime = TimeUtil.StringToDate(startTimeStr);
		else{
			startTime = TimeUtil.getDateTime();
			startTimeStr = tDateFormat.format(startTime);
		}
		if(endTimeStr!=null&&!"".equals(endTimeStr)){
			endTime = TimeUtil.StringToDate(endTimeStr);
		}else{
			// With no end, the task lasts 30 minutes (30*60 seconds) from the start.
			endTime = TimeUtil.addSecondsTODate(startTime, 30*60);
			endTimeStr = tDateFormat.format(endTime);
		}
		
		View popuView = parentActivity.getLayoutInflater().inflate(R.layout.cycle_set,null);
		// The last argument makes the popup focusable, so its edit fields can take input; it spans
		// the full display width and shows at the bottom.
		cycleSetWindow = new PopupWindow(popuView, WindowConstant.displayWidth, LayoutParams.WRAP_CONTENT, true);
		// A transparent oval is set as background together with outside-touch dismissal, so the
		// popup itself shows no backdrop.
		cycleSetWindow.setBackgroundDrawable(getDrawable());
		cycleSetWindow.setOutsideTouchable(true);
		cycleSetWindow.setAnimationStyle(R.style.PopupRefAnimation);
		cycleSetWindow.showAtLocation(parentActivity.getWindow().getDecorView(),Gravity.BOTTOM, 0, 0);
		// update() is called after showAtLocation to apply the settings to the window already on
		// screen.
		cycleSetWindow.update();
		
		Button delCycleBt = (Button)popuView.findViewById(R.id.del_cycle);
		Button cancelCycleBt = (Button)popuView.findViewById(R.id.cancle_cycle);
		Button sureCycleBt = (Button)popuView.findViewById(R.id.sure_cycle);
		
		periodDayWrap = (LinearLayout)popuView.findViewById(R.id.period_day_wrap);
		periodWeekWrap = (LinearLayout)popuView.findViewById(R.id.period_week_wrap);
		periodMonthWrap = (LinearLayout)popuView.findViewById(R.id.period_month_wrap);
		periodYearWrap = (LinearLayout)popuView.findViewById(R.id.period_year_wrap);
		
		cycleBeginTimeET = (EditText)popuView.findViewById(R.id.cycle_begin_time);
		cycleEndTimeET = (EditText)popuView.findViewById(R.id.cycle_end_time);
		xDayET = (EditText)popuView.findViewById(R.id.x_day);
		xWeekET = (EditText)popuView.findViewById(R.id.x_week);
		xMonthET = (EditText)popuView.findViewById(R.id.x_month);
		xCycleET = (EditText)popuView.findViewById(R.id.x_cycle);
		endTimeET = (EditText)popuView.findViewById(R.id.end_time);
		cyclePeriodTypeRG = (RadioGroup)popuView.findViewById(R.id.cycle_period_type);
		cyclePeriodDayRG = (FlowRadioGroup)popuView.findViewById(R.id.cycle_period_day);
		cycleScopeRG = (FlowRadioGroup)popuView.findViewById(R.id.cycle_scope);
		
		sundayCK = (CheckBox)popuView.findViewById(R.id.sunday);
		mondayCK = (CheckBox)popuView.findViewById(R.id.monday);
		tuesdayCK = (CheckBox)popuView.findViewById(R.id.tuesday);
		wednesdayCK = (CheckBox)popuView.findViewById(R.id.wednesday);
		thursdayCK = (CheckBox)popuView.findViewById(R.id.thursday);
		fridayCK = (CheckBox)popuView.findViewById(R.id.friday);
		saturdayCK = (CheckBox)popuView.findViewById(R.id.saturday);
		monthDaySp = (Spinner)popuView.findViewById(R.id.month_day);
		yearMonthSp = (Spinner)popuView.findViewById(R.id.year_month);
		monthDateSp = (Spinner)popuView.findViewById(R.id.month_date);
		
		cycleBeginTimeET.setText(startTimeStr);
		cycleEndTimeET.setText(endTimeStr);
		endTimeET.setText(cycleEndTimeStr);
		
		// Each of the three time fields opens the date and time dialog on touch instead of typing.
		cycleBeginTimeET.setOnTouchListener(touchListener);
		cycleEndTimeET.setOnTouchListener(touchListener);
		endTimeET.setOnTouchListener(touchListener);
		for(int i=1;i<32;i++){
			daysList.add(i+"");
		}
		// With no stored type, the task's length picks a default. A one-hour task has period at
		// most one getDayToMs span and gets daily, a three-day task gets weekly, a ten-day task
		// gets monthly. Yearly is only chosen from a stored type of 4.
		int cycleSelectedType = cycleType;
		if(cycleSelectedType==0){
			long startTimeMS = startTime.getTime();
			long period = endTime.getTime() - startTimeMS;
			long dayMS = TimeUtil.getDayToMs();
			if(period<=dayMS){
				cycleSelectedType = 1;
			}else if(period>dayMS&&period<=7*dayMS){
				cycleSelectedType = 2;
			}else if(period>7*dayMS){
				cycleSelectedType = 3;
			}
		}
		// Starts as the daily button, so an unknown type value still leaves a valid selection.
		int periodCheckeRgId = R.id.period_day;
		if(cycleSelectedType==1) periodCheckeRgId = R.id.period_day;
		else if(cycleSelectedType==2) periodCheckeRgId = R.id.period_week;
		else if(cycleSelectedType==3) periodCheckeRgId = R.id.period_month;
		else if(cycleSelectedType==4) periodCheckeRgId = R.id.period_year;
		// the adapters come first, so the selections made from the stored cycle below are kept
		monthDaysAD = new ArrayAdapter<String>(parentActivity, android.R.layout.simple_spinner_item,daysList);
    	monthDaySp.setAdapter(monthDaysAD);
    	monthsAD = new ArrayAdapter<String>(parentActivity, android.R.layout.simple_spinner_item,monthsArray);
    	yearMonthSp.setAdapter(monthsAD);
		// The group listener is not attached yet, so this check fires nothing and
		// changePatternInfoSelect is called directly to fill the fields and show the matching
		// panel.
		cyclePeriodTypeRG.check(periodCheckeRgId);
		changePatternInfoSelect(periodCheckeRgId);
		// A count of 0 leaves the field empty rather than showing "0".
		if(cycleNum!=0)
			xCycleET.setText(cycleNum+"");
		// Without a parent rule, all three end options map one to one from cycleScope.
		if(fatherTaskCycleScope==-1){
			if(cycleScope==-1)
				cycleScopeRG.check(R.id.no_end_time);
			else if(cycleScope==0)
				cycleScopeRG.check(R.id.cycle_count);
			else if(cycleScope==1)
				cycleScopeRG.check(R.id.cycle_end);
		}else {
			// Under a parent rule, the first scope button is disabled, and a stored no-end scope
			// (-1) is shown as the count option.
			cycleScopeRG.getRadioButton(0).setEnabled(false);
			if(cycleScope==-1||cycleScope==0)
				cycleScopeRG.check(R.id.cycle_count);
			else if(cycleScope==1)
				cycleScopeRG.check(R.id.cycle_end);
		}
    	
		// The listeners are attached only after the preselection above, so setting up the stored
		// rule does not trigger them.
		cyclePeriodTypeRG.setOnCheckedChangeListener(rgOnCheckedChangeListener);
		cyclePeriodDayRG.setOnCheckedChangeListener(frgOnCheckedChangeListener);
		cycleScopeRG.setOnCheckedChangeListener(frgOnCheckedChangeListener);
		delCycleBt.setOnClickListener(onClickListener);
		cancelCycleBt.setOnClickListener(onClickListener);
		sureCycleBt.setOnClickListener(onClickListener);
		yearMonthSp.setOnItemSelectedListener(itemSelectedListener);
	}
	/**
	 * Only the yearly month spinner is handled; other ids fall through.
	 */
	AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() { 
		// The day list is rebuilt for the new month's length. The selected day is kept, clamped to
		// the new month's length.
		public void onItemSelected(AdapterView<?> parent, View view,int position, long id) { 
			switch (parent.getId()) {
				case R.id.year_month:
					System.out.println("-----------yearMonthSp---position:"+yearMonthSp.getSelectedItemPosition());
					// The day currently shown is passed on one-based, since changeMonthSelect
					// rebuilds the day spinner.
					changeMonthSelect(yearMonthSp.getSelectedItemPosition(),monthDateSp.getSelectedItemPosition()+1);
					break;
			default:
				break;
			}
		} 
		 
		public void onNothingSelected(AdapterView<?> parent) { 
		} 
	}; 
	/**
	 * Delete and cancel close the popup at once. Confirm closes it only when saveCycleSetWrap
	 * validates, so an invalid rule leaves the popup open with an error dialog.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Message message = new Message();
			switch (v.getId()) {
				case R.id.del_cycle:
					// The receiver tells delete (-1) from cancel (0) only through cycleState,
					// because both send the same message code.
					cycleState = -1;
					message.what = SET_CYCLE_SUCCESS;
					handler.sendMessage(message);
					cycleSetWindow.dismiss();
					break;
				case R.id.cancle_cycle:
					cycleState = 0;
					message.what = SET_CYCLE_SUCCESS;
					handler.sendMessage(message);
					cycleSetWindow.dismiss();
					break;
				case R.id.sure_cycle:
					saveCycleSetWrap();
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Only ACTION_DOWN opens the dialog, so one tap opens one dialog and not one per move or
	 * release event.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()) {
            case R.id.cycle_begin_time:
            	if(event.getAction()==MotionEvent.ACTION_DOWN)
            	showDateTimeSelector(event,cycleBeginTimeET);
				break;
            case R.id.cycle_end_time:
            	if(event.getAction()==MotionEvent.ACTION_DOWN)
            	showDateTimeSelector(event,cycleEndTimeET);
				break;
            case R.id.end_time:
            	if(event.getAction()==MotionEvent.ACTION_DOWN)
            	showDateTimeSelector(event,endTimeET);
            	break;
            default:
            	break;
            }
        	// Returning false leaves the touch unconsumed, so the edit box still gets its normal
        	// handling.
        	return false;
        }
	 };
	RadioGroup.OnCheckedChangeListener rgOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener(){ 
        @Override 
        public void onCheckedChanged(RadioGroup group, int checkedId) { 
        	switch (group.getId()) {
				case R.id.cycle_period_type:
					// Switching the period type reseeds the fields and shows only that type's
					// panel.
					changePatternInfoSelect(group.getCheckedRadioButtonId());
					break;
				default:
					break;
			}
        }
    };
    
    /**
     * Only the daily-mode group matches a case; changes in the scope group reach default and do
     * nothing.
     */
    FlowRadioGroup.OnCheckedChangeListener frgOnCheckedChangeListener = new FlowRadioGroup.OnCheckedChangeListener(){ 
        @Override 
        public void onCheckedChanged(FlowRadioGroup group, int checkedId) { 
        	switch (group.getId()) {
				case R.id.cycle_period_day:
					String perform_start = cycleBeginTimeET.getText().toString();
					String perform_end = cycleEndTimeET.getText().toString();
					Date peformStart = TimeUtil.StringToDate(perform_start);
					Date performEnd = TimeUtil.StringToDate(perform_end);
					long periodDays = (performEnd.getTime()-peformStart.getTime())/(TimeUtil.getDayToMs());
					if(checkedId==R.id.every_day){
						String day = xDayET.getText().toString();
						if(day!=null&&!day.trim().equals("")){
							int dayInt = Integer.parseInt(day);
						}
					}
					break;
	
				default:
					break;
			}
        }
    };
	/**
	 * The checks run in this order and stop at the first failure, which has already shown its own
	 * dialog. cyclePeriodStr returns null when its end check fails, and then no message is sent.
	 */
	private void saveCycleSetWrap(){
		if (ckPerformEnd()&&ckPeriod()&&ckCycleEnd()) {
			cyleStr = cyclePeriodStr();
			if(cyleStr!=null){
				cycleState = 1;
				Message message = new Message();
				message.what = SET_CYCLE_SUCCESS;
				handler.sendMessage(message);
				cycleSetWindow.dismiss();
			}
		}
	}
	/**
	 * Builds the readable rule text and commits the new rule to the fields. It computes the day,
	 * month and year shifts that move the start onto the first matching occurrence, applies them,
	 * and keeps the original duration for the end.
	 */
	private String cyclePeriodStr(){
		int tempCycleType=0,tempCyclePeriod=0,tempCycleDay=0;
		StringBuilder sb = new StringBuilder();
		String start_Time = cycleBeginTimeET.getText().toString();
		String end_Time = cycleEndTimeET.getText().toString();
		String cycle_end = endTimeET.getText().toString();
		int cycleTypeId = cyclePeriodTypeRG.getCheckedRadioButtonId();
		int cycleScopeId = cycleScopeRG.getCheckedRadioButtonId();
		String cycle_num = xCycleET.getText().toString();
		// setDay and setMonth stay -1 when the type does not pin a day or month, and the date then
		// keeps its own.
		int addDay=0,addMonth=0,addYear=0,setDay=-1,setMonth=-1;
		// The code pairs 1 with Sunday and 7 with Saturday, matching the checkbox numbers below.
		int week = TimeUtil.dateToWeek(TimeUtil.StringToDate(start_Time));
		// The task length is taken before the start moves, so the end is rebuilt from it.
		long periodMS = TimeUtil.StringToDate(end_Time).getTime() - TimeUtil.StringToDate(start_Time).getTime();
		if(cycleTypeId==R.id.period_day){
			tempCycleType = 1;
			int cycle_period = cyclePeriodDayRG.getCheckedRadioButtonId();
			String xDay = xDayET.getText().toString();
			if(!xDay.trim().equals("")) tempCycleDay = Integer.parseInt(xDay);
			if(cycle_period==R.id.every_day){
				tempCyclePeriod = 0;
				sb.append("每隔").append(xDay).append("天发生，");
			}else if(cycle_period==R.id.every_workday){
				tempCyclePeriod = 1;
				// A start on Saturday (7) moves 2 days and one on Sunday (1) moves 1 day, both to
				// Monday; weekday starts stay.
				if(week==7) addDay = 2;
				else if(week==1) addDay = 1;
				sb.append( "每个工作日发生，");
			}else if(cycle_period==R.id.every_weekends){
				tempCyclePeriod = 2;
				// A weekday start moves to Saturday: Wednesday (4) gets 7-4 = 3 days. Saturday and
				// Sunday starts stay.
				if(week!=7&&week!=1) addDay = 7 - week;
				sb.append( "每个双休日发生，");
			}
		}else if(cycleTypeId==R.id.period_week){
			tempCycleType = 2;
			String xWeek = xWeekET.getText().toString();
			// The week count is parsed without an empty check because ckPeriod, run first, already
			// rejected an empty field.
			tempCyclePeriod = Integer.parseInt(xWeek);
			String cycleDayStr = "";
			List<Integer> checkedWeeks = new ArrayList<Integer>();
			sb.append("每").append(xWeek).append("周的");
			StringBuilder tempSb = new StringBuilder();
			if(sundayCK.isChecked()){
				checkedWeeks.add(1);
				tempSb.append("星期日、");
			}
			if(mondayCK.isChecked()){
				checkedWeeks.add(2);
				tempSb.append("星期一、");
			}
			if(tuesdayCK.isChecked()){
				checkedWeeks.add(3);
				tempSb.append("星期二、");
			}
			if(wednesdayCK.isChecked()){
				checkedWeeks.add(4);
				tempSb.append("星期三、");
			}
			if(thursdayCK.isChecked()){
				checkedWeeks.add(5);
				tempSb.append("星期四、");
			}
			if(fridayCK.isChecked()){
				checkedWeeks.add(6);
				tempSb.append("星期五、");
			}
			if(saturdayCK.isChecked()){
				checkedWeeks.add(7);
				tempSb.append("星期六、");
			}
			String tempStr = tempSb.toString();
			// Drops the trailing separator; ckPeriod guarantees at least one checked day, so the
			// string is never empty here.
			sb.append(tempStr.substring(0, tempStr.length()-1)).append("发生，");
			// Finds the days to the next checked weekday from the start's weekday. For checked 2
			// and 5 with a Wednesday (4) start, the 5 branch gives addDay 1, to Thursday. For
			// checked 2 and 3 with a Friday (6) start, the last entry wraps to 7-6+2 = 3 days, to
			// Monday. A checked Sunday sets sunday to 8, so a wrap goes to the next Sunday:
			// checked 1 and 3 from Thursday gives 8-5 = 3.
			int outAdd = 0,sunday=1;
			for(int i=0;i<checkedWeeks.size();i++){
				cycleDayStr += checkedWeeks.get(i);
				if(checkedWeeks.get(i)!=1){
					if(week>checkedWeeks.get(i)){
						if(i==checkedWeeks.size()-1){
							if(sunday==8)
								addDay = 8 - week;
							else
								addDay = 7 - week + checkedWeeks.get(0);
						}
					}else if(week==checkedWeeks.get(i)){
						// A start already on a checked day keeps addDay 0, and outAdd stops later
						// days from overriding it.
						addDay = 0;
						outAdd=1;
					}else if(week<checkedWeeks.get(i)){
						if(outAdd==0){
							addDay = checkedWeeks.get(i) - week;
							outAdd=1;
						}
					}
				}else{
					sunday = 8;
					if(week==1){
						addDay = 0;
						outAdd=1;
					}else if(checkedWeeks.size()==1){
						addDay = 8 - week;
					}
				}
			}
			// The checked numbers are joined as digits, so Monday and Thursday store 25.
			tempCycleDay = Integer.parseInt(cycleDayStr);
		}else if(cycleTypeId==R.id.period_month){
			tempCycleType = 3;
			String xMonth = xMonthET.getText().toString();
			tempCyclePeriod = Integer.parseInt(xMonth);
			tempCycleDay = monthDaySp.getSelectedItemPosition()+1;
			System.out.println("-----------tempCycleDay:"+tempCycleDay);
			sb.append("每").append(xMonth).append("月的第").append(tempCycleDay).append("天发生，");
			// The day of the month is read from the start text's yyyy-MM-dd part.
			int days = Integer.parseInt(start_Time.split(" ")[0].split("-")[2]);
			setDay = tempCycleDay;
			// A chosen day before the start's day moves to the next month. With day 15 and a start
			// on the 20th, the date becomes the 15th of the following month.
			if(setDay<days){
				addMonth = 1;
			}
		}else if(cycleTypeId==R.id.period_year){
			tempCycleType = 4;
			// The month index is zero-based, so 0 is January.
			tempCyclePeriod = yearMonthSp.getSelectedItemPosition();
			tempCycleDay = monthDateSp.getSelectedItemPosition()+1;
			sb.append("每年");
			if(tempCyclePeriod==0) sb.append("一");
			else if(tempCyclePeriod==1) sb.append("二");
			else if(tempCyclePeriod==2) sb.append("三");
			else if(tempCyclePeriod==3) sb.append("四");
			else if(tempCyclePeriod==4) sb.append("五");
			else if(tempCyclePeriod==5) sb.append("六");
			else if(tempCyclePeriod==6) sb.append("七");
			else if(tempCyclePeriod==7) sb.append("八");
			else if(tempCyclePeriod==8) sb.append("九");
			else if(tempCyclePeriod==9) sb.append("十");
			else if(tempCyclePeriod==10) sb.append("十一");
			else if(tempCyclePeriod==11) sb.append("十二");
			
			sb.append("月的第").append(tempCycleDay).append("天发生，");
			setMonth = tempCyclePeriod;
			setDay = tempCycleDay;
			int months = Integer.parseInt(start_Time.split(" ")[0].split("-")[1]);
			// The month text is one-based, hence months-1. With March (index 2) and a May start
			// (5), 2 < 4 and the occurrence moves to next year. The same month with an earlier day
			// also moves a year.
			if(setMonth<months-1 || setMonth==months-1 && setDay<Integer.parseInt(start_Time.split(" ")[0].split("-")[2])) {
				addYear = 1;
			}
		}
		
		System.out.println("--------------start_Time1:"+start_Time);
		Date start_time_date = TimeUtil.StringToDate(start_Time);
		// The order matters: year shift, then month, then day, then month shift, then day shift.
		// The month shift applies after the day is pinned, as the monthly branch needs.
		start_time_date = TimeUtil.addYearTODate(start_time_date, addYear);
		System.out.println("--------------start_Time2:"+tDateFormat.format(start_time_date));
		if(setMonth!=-1){
			start_time_date = TimeUtil.setMonth(start_time_date, setMonth);
		} 
		System.out.println("--------------start_Time3:"+tDateFormat.format(start_time_date));
		
		if(setDay!=-1){
			start_time_date = TimeUtil.setDate(start_time_date, setDay);
		}
		System.out.println("--------------start_Time4:"+tDateFormat.format(start_time_date));
		start_time_date = TimeUtil.addMonthTODate(start_time_date, addMonth);
		System.out.println("--------------start_Time5:"+tDateFormat.format(start_time_date));
		start_time_date = TimeUtil.addDayToDate(start_time_date, addDay);
		System.out.println("--------------start_Time6:"+tDateFormat.format(start_time_date));
		start_Time = tDateFormat.format(start_time_date);
		Date end_time_date ;
		// The end is the moved start plus the original length, cut to whole seconds by the int
		// cast.
		end_time_date = TimeUtil.addSecondsTODate(start_time_date, (int)(periodMS/1000));
		end_Time = tDateFormat.format(end_time_date);
		String result = null;
		
		// The fields change only when the end check passes, so a failed confirm leaves the stored
		// rule as it was.
		if(ckCycleEnd()){
			cycleType = tempCycleType;
			startTimeStr = start_Time;
			endTimeStr = end_Time;
			cycleEndTimeStr = cycle_end;
			cyclePeriod = tempCyclePeriod;
			cycleDay = tempCycleDay;
			// An empty count field stores 0.
			cycleNum = cycle_num.trim().equals("") ? 0 : Integer.parseInt(cycle_num);
			sb.append("开始生效时间:").append(start_Time).append("到").append(end_Time);
			if(cycleScopeId==R.id.no_end_time){
				cycleScope = -1;
				sb.append(",无结束日期。");
			}else if(cycleScopeId==R.id.cycle_count){
				cycleScope = 0;
				sb.append(",循环").append(cycle_num).append("次后结束。");
			}else{
				cycleScope = 1;
				sb.append(",结束日期:").append(cycle_end).append("。");
			}
			result = sb.toString();
		}
		return result;
	}
	/**
	 * Rejects an end at or before the start and shows a dialog; true only when the end is strictly
	 * later.
	 */
	private boolean ckPerformEnd(){
		boolean valid = false;
		String perform_start = cycleBeginTimeET.getText().toString();
		String perform_end = cycleEndTimeET.getText().toString();
		Date peformStart = TimeUtil.StringToDate(perform_start);
		Date performEnd = TimeUtil.StringToDate(perform_end);
		if(peformStart.getTime()>=performEnd.getTime()){
			DialogUtil.showDialog(parentActivity, "任务结束时间应大于任务开始时间！", false);
			System.out.println("任务结束时间应大于任务开始时间!");
		}else {
			valid = true;
		}
		return valid;
	}
	/**
	 * Only the end-date scope is checked: the repeat end must be strictly later than the task end.
	 * The other scopes always pass.
	 */
	private boolean ckCycleEnd(){
		boolean valid = false;
		if(cycleScopeRG.getCheckedRadioButtonId()==R.id.cycle_end){
			String cycle_end = endTimeET.getText().toString();
			String perform_end = cycleEndTimeET.getText().toString();
			Date cycleEnd = TimeUtil.StringToDate(cycle_end);
			Date performEnd = TimeUtil.StringToDate(perform_end);
			if(performEnd.getTime()>=cycleEnd.getTime()){
				DialogUtil.showDialog(parentActivity, "循环结束时间要大于任务结束时间！", false);
				System.out.println("循环结束时间要大于任务结束时间!");
			}else {
				valid = true;
			}
		}else valid = true;
		return valid;
	}
	/**
	 * Checks that the task's length fits inside one repeat interval for the chosen type, and
	 * returns false after showing a dialog at the first problem.
	 */
	private boolean ckPeriod(){
		boolean valid = true;
		String perform_start = cycleBeginTimeET.getText().toString();
		String perform_end = cycleEndTimeET.getText().toString();
		Date peformStart = TimeUtil.StringToDate(perform_start);
		Date performEnd = TimeUtil.StringToDate(perform_end);
		// The length in whole days, truncated, so a 30-hour task counts as 1.
		long period = (performEnd.getTime()-peformStart.getTime())/(TimeUtil.getDayToMs());
		int cycle_type = cyclePeriodTypeRG.getCheckedRadioButtonId();
		if(cycle_type==R.id.period_day){
			int cycle_period = cyclePeriodDayRG.getCheckedRadioButtonId();
			if(cycle_period==R.id.every_day){
				String xDay = xDayET.getText().toString();
				if(xDay!=null&&!xDay.trim().equals("")){
					int dayInt = Integer.parseInt(xDay);
					// Every-N-days needs at most N days: a 2-day task with N = 1 is rejected, and
					// with N = 2 it passes.
					if(period<=dayInt){
						valid = true;
					}else{
						DialogUtil.showDialog(parentActivity, "任务的持续时间应该比任务间隔短！", false);
						System.out.println("任务的持续时间应该比任务间隔短！");
						return false;
					}
				}else{
					DialogUtil.showDialog(parentActivity, "输入的天数不能为空！", false);
					System.out.println("输入的天数不能为空");
					return false;
				}
			}else {
				// Workday and weekend modes allow at most one whole day.
				if(period<=1) {
					valid = true;
				}else{
					DialogUtil.showDialog(parentActivity, "任务的持续时间应该比任务间隔短！", false);
					System.out.println("任务的持续时间应该比任务间隔短！");
					return false;
				}
			}
		}else if(cycle_type==R.id.period_week){
			String xWeek = xWeekET.getText().toString();
			if(xWeek!=null&&!xWeek.trim().equals("")){
				int xWeekInt = Integer.parseInt(xWeek);
				List<Integer> checkedWeeks = new ArrayList<Integer>();
				if(sundayCK.isChecked()) checkedWeeks.add(1);
				if(mondayCK.isChecked()) checkedWeeks.add(2);
				if(tuesdayCK.isChecked()) checkedWeeks.add(3);
				if(wednesdayCK.isChecked()) checkedWeeks.add(4);
				if(thursdayCK.isChecked()) checkedWeeks.add(5);
				if(fridayCK.isChecked()) checkedWeeks.add(6);
				if(saturdayCK.isChecked()) checkedWeeks.add(7);
				if(checkedWeeks.size()>0){
					int firstCycle_day = checkedWeeks.get(0);
					int cur_cycle_day;
					int preCycle_day = firstCycle_day;
					boolean reStr = true;
					// Compares the task length with the gap between each pair of checked weekdays.
					// For checked 2 and 5 and a 3-day task, the forward gap 3 and wrapped gap 4
					// are both at least 3, so it passes.
					for(int i=0;i<checkedWeeks.size();i++){
						cur_cycle_day = checkedWeeks.get(i);
						if(i>0)
						if(cur_cycle_day-preCycle_day<period||(preCycle_day-cur_cycle_day+7)<period){
							reStr = false;
						}
						preCycle_day = cur_cycle_day;
					}
					// The gap from the last checked day back to the first across the N-week cycle
					// must also fit: for 2 and 5 with N = 1 this is 2-5+7 = 4.
					if((firstCycle_day-preCycle_day+7*xWeekInt)<period) reStr = false;
					if(reStr){
						if(period<=xWeekInt*7){
							valid = true;
						}else{
							DialogUtil.showDialog(parentActivity, "任务的持续时间应该比任务间隔短！", false);
							System.out.println("任务的持续时间应该比任务间隔短!");
							return false;
						}
					}else{
						DialogUtil.showDialog(parentActivity, "任务的持续时间应该比任务间隔短！", false);
						System.out.println("任务的持续时间应该比任务间隔短!");
						return false;
					}
				}else {
					DialogUtil.showDialog(parentActivity, "请选择开始星期！", false);
					System.out.println("请选择开始星期!");
					return false;
				}
			}else {
				DialogUtil.showDialog(parentActivity, "输入的周数不能为空！", false);
				System.out.println("输入的周数不能为空!");
				return false;
			}
		}else if(cycle_type==R.id.period_month){
			String xMonth = xMonthET.getText().toString();
			if(xMonth!=null&&!xMonth.trim().equals("")){
				int monthInt = Integer.parseInt(xMonth);
				// A month counts as 30 days, so a 2-month interval allows 60 days.
				if(period<=monthInt*30){
					valid = true;
				}else{
					DialogUtil.showDialog(parentActivity, "任务的持续时间应该比任务间隔短！", false);
					System.out.println("任务的持续时间应该比任务间隔短!");
					return false;
				}
			}else {
				DialogUtil.showDialog(parentActivity, "输的月份数不能为空！", false);
				System.out.println("输的月份数不能为空!");
				return false;
			}
		}else if(cycle_type==R.id.period_year){
			// A year counts as 365 days.
			if(period<=365){
				valid = true;
			}else{
				DialogUtil.showDialog(parentActivity, "任务的持续时间应该比任务间隔短！", false);
				System.out.println("任务的持续时间应该比任务间隔短!");
				return false;
			}
		}
		return valid;
	}
	/**
	 * Reseeds the panel for the chosen type and shows only that panel. Stored values are used when
	 * the stored type matches; otherwise defaults come from the start text, in yyyy-MM-dd HH:mm:ss
	 * form.
	 */
	public void changePatternInfoSelect(int radioBtnId){
		String start_time = cycleBeginTimeET.getText().toString();
		String end_time = cycleEndTimeET.getText().toString();
		Date start_time_date = TimeUtil.StringToDate(start_time);
		Date end_time_date = TimeUtil.StringToDate(end_time);
		String date = start_time.split(" ")[0];
		int cd = cycleDay;
		// A stored 0 becomes 1, so a missing day or count seeds the fields as 1.
		if(cd==0) cd=1;
		int cp = cyclePeriod;
		if(cp==0) cp=1;
		int day = cd;
		switch (radioBtnId) {
			case R.id.period_day:
				// The interval field is seeded from the task duration in whole days, raised to at
				// least 1, while a stored every-N-days setting keeps its stored interval.
				cd = (int)((end_time_date.getTime()-start_time_date.getTime())/(TimeUtil.getDayToMs()));
				if(cycleType==1){
					if(cyclePeriod==0){
						cyclePeriodDayRG.check(R.id.every_day);
						cd = cycleDay;
					}else if(cyclePeriod==1){
						cyclePeriodDayRG.check(R.id.every_workday);
						if(cd<1) cd=1;
					}else if(cyclePeriod==2){
						cyclePeriodDayRG.check(R.id.every_weekends);
						if(cd<1) cd=1;
					}
				}else{
					cyclePeriodDayRG.check(R.id.every_day);
					if(cd<1) cd=1;
				}
				xDayET.setText(cd+"");
				periodDayWrap.setVisibility(View.VISIBLE);
				periodWeekWrap.setVisibility(View.GONE);
				periodMonthWrap.setVisibility(View.GONE);
				periodYearWrap.setVisibility(View.GONE);
				break;
			case R.id.period_week:
				// The week count shows the stored period, or 1 when none is stored.
				xWeekET.setText(cp+"");
				if(cycleType==2){
					List<Integer> cycleDays = new ArrayList<Integer>();
					// cycleDay holds the checked weekdays as decimal digits
					int temp_cycleDay = cycleDay;
					// Splits the packed digits from the highest place down: 257 gives 2, 5 and 7,
					// checking Monday, Thursday and Saturday.
					int len = (temp_cycleDay+"").length();
					for(int i=len-1;i>=0;i--){
						int y = (int)Math.pow(10, i);
						int c = (int)(temp_cycleDay/y);
						cycleDays.add(c);
						temp_cycleDay -= c*y;
					}
					if(cycleDays.contains(1)){
						sundayCK.setChecked(true);
					}
					if(cycleDays.contains(2)){
						mondayCK.setChecked(true);
					}
					if(cycleDays.contains(3)){
						tuesdayCK.setChecked(true);
					}
					if(cycleDays.contains(4)){
						wednesdayCK.setChecked(true);
					}
					if(cycleDays.contains(5)){
						thursdayCK.setChecked(true);
					}
					if(cycleDays.contains(6)){
						fridayCK.setChecked(true);
					}
					if(cycleDays.contains(7)){
						saturdayCK.setChecked(true);
					}
				}else{
					// Without a stored weekly rule, only the start's own weekday is checked.
					int wd = TimeUtil.dateToWeek(start_time_date);
					if(wd==1) sundayCK.setChecked(true);
					else if(wd==2) mondayCK.setChecked(true);
					else if(wd==3) tuesdayCK.setChecked(true);
					else if(wd==4) wednesdayCK.setChecked(true);
					else if(wd==5) thursdayCK.setChecked(true);
					else if(wd==6) fridayCK.setChecked(true);
					else if(wd==7) saturdayCK.setChecked(true);
				}
				periodDayWrap.setVisibility(View.GONE);
				periodWeekWrap.setVisibility(View.VISIBLE);
				periodMonthWrap.setVisibility(View.GONE);
				periodYearWrap.setVisibility(View.GONE);
				break;
			case R.id.period_month:
				xMonthET.setText(cp+"");
				// Without a stored monthly rule, the day comes from the start; spinner position is
				// day-1, so the 20th selects index 19.
				if(cycleType!=3) day = Integer.parseInt(date.split("-")[2]);
				monthDaySp.setSelection(day-1);
				periodDayWrap.setVisibility(View.GONE);
				periodWeekWrap.setVisibility(View.GONE);
				periodMonthWrap.setVisibility(View.VISIBLE);
				periodYearWrap.setVisibility(View.GONE);
				break;
			case R.id.period_year:
				// The start month text is one-based while the spinner and stored period are
				// zero-based, hence the minus one below.
				int month = Integer.parseInt(date.split("-")[1]);
				if(cycleType==4){
					month = cyclePeriod;
					day = cycleDay;
					yearMonthSp.setSelection(month);
				}else{
					month = month-1;
					yearMonthSp.setSelection(month);
					day = Integer.parseInt(date.split("-")[2]);
				}
				// Rebuilds the day list for the chosen month so the day can be selected within its
				// real length.
				changeMonthSelect(month,day);
				periodDayWrap.setVisibility(View.GONE);
				periodWeekWrap.setVisibility(View.GONE);
				periodMonthWrap.setVisibility(View.GONE);
				periodYearWrap.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}
	/**
	 * selectedMonth is zero-based. The month's length is found from a date with the start's year
	 * and time, the chosen month and day 1. A day past the month's end is clamped, so 31 becomes 30
	 * for a 30-day month. A selectedDay of 0 means no day is selected.
	 */
	public void changeMonthSelect(int selectedMonth,int selectedDay){
		// The begin field must hold a date and a time separated by one space, with the date split
		// by dashes.
		String[] ymd_hms = cycleBeginTimeET.getText().toString().split(" ");
		String[] ymd = ymd_hms[0].split("-");
		String selectedDMStr = ymd[0]+"-"+(selectedMonth+1)+"-1 "+ymd_hms[1];
		Date selectedDM = TimeUtil.StringToDate(selectedDMStr);
		int days = TimeUtil.getTheDaysOfMonth(selectedDM);
		// The clamp applies only to a real day; 0 skips both the clamp and the selection below.
		if(selectedDay>0&&selectedDay>days) selectedDay=days;
		dateList.clear();
		for(int i=1;i<=days;i++){
			dateList.add(i+"");
		}
		// A new adapter is set each time the list is rebuilt, so the spinner shows the new day
		// count.
		monthDateAD = new ArrayAdapter<String>(parentActivity, android.R.layout.simple_spinner_item,dateList);
		monthDateSp.setAdapter(monthDateAD);
		if(selectedDay>0)
		monthDateSp.setSelection(selectedDay-1);
	}
	/**获取窗口的背景图*/
	private Drawable getDrawable(){
		ShapeDrawable bgdrawable=    
			    new ShapeDrawable(new OvalShape());  
        //获得当前控件的画笔，使用颜色填充，也可以使用shader位图填充  
		bgdrawable.getPaint().setColor(parentActivity.getResources().getColor(android.R.color.transparent));  
		return bgdrawable;
	}
	
	/**
	 * Opens a date and time dialog seeded from the field's text and writes the picked value back
	 * in tDateFormat form. The dialog title depends on which field was touched.
	 */
	private void showDateTimeSelector(MotionEvent event,final EditText et) {  
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);  
        View view = View.inflate(parentActivity, R.layout.date_time_selector, null);  
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);  
        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);  
        timePicker.setIs24HourView(true);  
        builder.setView(view);  
        
        int inType = et.getInputType();// 备份已有的输入类型
        et.setInputType(InputType.TYPE_NULL); // 强制设置为不可录入
        et.onTouchEvent(event); // 调用事件处理
        et.setInputType(inType); // 恢复之前备份的输入类型 
        // Puts the cursor after the current text.
        et.setSelection(et.getText().length());
		if(et.getId()==R.id.cycle_begin_time){
			builder.setTitle("循环开始时间");
		}else if(et.getId()==R.id.cycle_end_time){
			builder.setTitle("循环结束时间");
		}else{
			builder.setTitle("结束时间");
		}
		String etText = et.getText().toString();
		// The pickers start from the field's current value.
		DialogUtil.initDateTimePickers(datePicker, timePicker, etText);
        
        builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {  
                   
            public void onClick(DialogInterface dialog, int which) {  
                  StringBuffer sb = new StringBuffer();   
                  // The picker month is zero-based, hence +1. A pick of 9:05 on the 3rd of month 7
                  // gives the date part with -07-03 and the time 09:05:00; seconds are always 00.
                  sb.append(String.format("%d-%02d-%02d",   
                          datePicker.getYear(),   
                          datePicker.getMonth() + 1,   
                          datePicker.getDayOfMonth()));   
                  sb.append(" ");   
                  int hour = timePicker.getCurrentHour();
                  if(hour<10){
                	  sb.append("0"+hour);
                  }else{
                	  sb.append(hour);
                  }  
                  int minute = timePicker.getCurrentMinute();
                  if(minute<10){
                	  sb.append(":").append("0"+minute);
                  }else{
                	  sb.append(":").append(minute);
                  }
                  sb.append(":00");
                  boolean isOk = true;
                  // Only a field with id R.id.cycle_end is compared with cycleEndTimeStr; the
                  // Toast names that limit when the pick is later.
                  if(et.getId()==R.id.cycle_end){
                	  Date endD = TimeUtil.StringToDate(sb.toString());
                	  if(endD.getTime()>TimeUtil.StringToDate(cycleEndTimeStr).getTime()){
                		  isOk = false;
                		  Toast.makeText(parentActivity, "结束时间不能大于父任务的结束时间"+cycleEndTimeStr+"！", Toast.LENGTH_SHORT).show();
                	  }
                  }
                  // The field changes only when the pick passes, and the dialog is then closed by
                  // cancel.
                  if(isOk){
	                  et.setText(sb);
	                  et.requestFocus();
	                  dialog.cancel();
                  }
            }  
        });  
        
        
        Dialog dialog = builder.create();  
        dialog.show();  
	}
	
	/**
	 * Read by the receiver after the handler message; the other getters return the rule that
	 * cyclePeriodStr committed.
	 */
	public int getCycleState() {
		return cycleState;
	}

	public void setCycleState(int cycleState) {
		this.cycleState = cycleState;
	}
	
	public int getCycleDay() {
		return cycleDay;
	}

	public void setCycleDay(int cycleDay) {
		this.cycleDay = cycleDay;
	}

	public int getCycleType() {
		return cycleType;
	}

	public void setCycleType(int cycleType) {
		this.cycleType = cycleType;
	}

	public int getCyclePeriod() {
		return cyclePeriod;
	}

	public void setCyclePeriod(int cyclePeriod) {
		this.cyclePeriod = cyclePeriod;
	}

	public String getStartTimeStr() {
		return startTimeStr;
	}

	public void setStartTimeStr(String startTimeStr) {
		this.startTimeStr = startTimeStr;
	}

	public String getEndTimeStr() {
		return endTimeStr;
	}

	public void setEndTimeStr(String endTimeStr) {
		this.endTimeStr = endTimeStr;
	}
	

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public String getCycleEndTimeStr() {
		return cycleEndTimeStr;
	}

	public void setCycleEndTimeStr(String cycleEndTimeStr) {
		this.cycleEndTimeStr = cycleEndTimeStr;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public int getCycleScope() {
		return cycleScope;
	}

	public void setCycleScope(int cycleScope) {
		this.cycleScope = cycleScope;
	}

	public int getCycleNum() {
		return cycleNum;
	}

	public void setCycleNum(int cycleNum) {
		this.cycleNum = cycleNum;
	}

	/**
	 * The readable rule text, set only after a successful confirm.
	 */
	public String getCyleStr() {
		return cyleStr;
	}

	public void setCyleStr(String cyleStr) {
		this.cyleStr = cyleStr;
	}

	
	
}
