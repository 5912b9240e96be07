/*
 * Maps a process period onto the pixel height of a vertical time axis, shown in a collapsed form
 * inside a container and in an expanded form on an overlay layer, for one of two sides picked by
 * sideFlag. An init method finds that side's views, derives the usable axis height, clamps the
 * current time into the period as an anchor, and splits the axis into history and future parts
 * using a milliseconds-per-pixel ratio. A second pair of indicator views shows how far a selected
 * time lies from the anchor. All derived values are written into the TimeAxisParameters object
 * taken from the scene, so later refresh, recover and expand calls reuse them. Two controllers can
 * be linked so that a selection on one side is mapped by a scale onto the other side's axis.
 */
package com.torvilio;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvilio.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method here changes Android views, so calls belong on the UI thread.
 */
public class TimeAxisController {
    static final String LOG_TAG = "TimeAxisController";

    /**
     * Root view that initView searches; it must be assigned before initTimeAxis, because every
     * side-specific view field below is found under it.
     */
    View containerView;

    View processTimeShowpWrapView;
    /**
     * The collapsed axis of the side in sideFlag; the other side's collapsed axis is stored only
     * so it can be hidden.
     */
    RelativeLayout timeAxisShrankView;
    RelativeLayout otherTimeAxisShrankView;
    View timeAxisShrankStuffView;
    RelativeLayout tasHistoryWrapView;
    RelativeLayout tasFutureWrapView;
    View tasSelTimeHistoryView;
    View tasSelTimeFutureView;

    /**
     * Overlay layer holding the expanded axes; initTimeAxis makes a tap on the layer itself hide
     * it.
     */
    RelativeLayout layerTimeAxisExpandedView;
    /**
     * Expanded axis of this side; its history, future and indicator heights are copied from the
     * collapsed views by refreshTimeAxisExpandedView.
     */
    RelativeLayout timeAxisExpandedView;
    TextView taeProcBeginView;
    TextView taeProcEndView;
    RelativeLayout taeHistoryWrapView;
    RelativeLayout taeFutureWrapView;
    View taeSelTimeHistoryView;
    View taeSelTimeFutureView;

    /**
     * Records that showPointerRecords scans in list order for the first one starting after a
     * touched time.
     */
    private List<JSONObject> recordList;

    View listItemStuffView;

    //0为我方，1为对方
    int sideFlag;

    /**
     * Set only by initTimeAxis; a linked controller checks it before pushing a mapped selection
     * into this one.
     */
    boolean hadInitTimeAxisView = false;
    /**
     * The same object the scene holds, not a copy, so every height, ratio and anchor computed here
     * is written straight back into the scene.
     */
    TimeAxisParameters timeAxisParameters;

    /**
     * Formats the touched time stored in findDataEndTime and the debug output of
     * showPointerRecords.
     */
    SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Partner controller for the opposite side; selections are pushed to it only while syncMode is
     * non-zero.
     */
    TimeAxisController syncTAController;
    int syncMode;
    int taskId;

    public List<JSONObject> getRecordList() {
        return recordList;
    }

    public void setRecordList(List<JSONObject> recordList) {
        this.recordList = recordList;
    }

    /**
     * Picks the view fields by sideFlag, so sideFlag and containerView must be set first. Side 0
     * takes the ids ending in my and treats the referred axis as the other one; side 1 swaps them.
     * Any other value assigns none of these fields, and the first use of them in initTimeAxis
     * would then throw a NullPointerException.
     */
    public void initView() {
        processTimeShowpWrapView = containerView.findViewById(R.id.process_time_show_wrap);
        layerTimeAxisExpandedView = (RelativeLayout) containerView.findViewById(R.id.layer_time_axis_expanded);

        if (sideFlag == 0) {
            timeAxisShrankView = (RelativeLayout) containerView.findViewById(R.id.time_axis_shrank_my);
            otherTimeAxisShrankView = (RelativeLayout) containerView.findViewById(R.id.time_axis_shrank_referred);
            // Searched inside the collapsed axis, not the whole container.
            timeAxisShrankStuffView = timeAxisShrankView.findViewById(R.id.time_axis_stuff_my);
            tasHistoryWrapView = (RelativeLayout) containerView.findViewById(R.id.tas_history_wrap_my);
            tasFutureWrapView = (RelativeLayout) containerView.findViewById(R.id.tas_future_wrap_my);

            tasSelTimeHistoryView = containerView.findViewById(R.id.tas_selected_time_history_post_my);
            tasSelTimeFutureView = containerView.findViewById(R.id.tas_selected_time_future_post_my);

            timeAxisExpandedView = (RelativeLayout) containerView.findViewById(R.id.time_axis_expanded_my);

            taeProcBeginView = (TextView) timeAxisExpandedView.findViewById(R.id.tae_process_begin_time_my);
            taeProcEndView = (TextView) timeAxisExpandedView.findViewById(R.id.tae_process_end_time_my);

            taeHistoryWrapView = (RelativeLayout) timeAxisExpandedView.findViewById(R.id.tae_history_wrap_my);
            taeFutureWrapView = (RelativeLayout) timeAxisExpandedView.findViewById(R.id.tae_future_wrap_my);

            taeSelTimeHistoryView = timeAxisExpandedView.findViewById(R.id.tae_selected_time_history_post_my);
            taeSelTimeFutureView = timeAxisExpandedView.findViewById(R.id.tae_selected_time_future_post_my);
        } else if (sideFlag == 1) {
            timeAxisShrankView = (RelativeLayout) containerView.findViewById(R.id.time_axis_shrank_referred);
            otherTimeAxisShrankView = (RelativeLayout) containerView.findViewById(R.id.time_axis_shrank_my);
            timeAxisShrankStuffView = timeAxisShrankView.findViewById(R.id.time_axis_stuff_referred);
            tasHistoryWrapView = (RelativeLayout) containerView.findViewById(R.id.tas_history_wrap_referred);
            tasFutureWrapView = (RelativeLayout) containerView.findViewById(R.id.tas_future_wrap_referred);

            tasSelTimeHistoryView = containerView.findViewById(R.id.tas_selected_time_history_post_referred);
            tasSelTimeFutureView = containerView.findViewById(R.id.tas_selected_time_future_post_referred);

            timeAxisExpandedView = (RelativeLayout) containerView.findViewById(R.id.time_axis_expanded_referred);

            taeProcBeginView = (TextView) timeAxisExpandedView.findViewById(R.id.tae_process_begin_time_referred);
            taeProcEndView = (TextView) timeAxisExpandedView.findViewById(R.id.tae_process_end_time_referred);

            taeHistoryWrapView = (RelativeLayout) timeAxisExpandedView.findViewById(R.id.tae_history_wrap_referred);
            taeFutureWrapView = (RelativeLayout) timeAxisExpandedView.findViewById(R.id.tae_future_wrap_referred);

            taeSelTimeHistoryView = timeAxisExpandedView.findViewById(R.id.tae_selected_time_history_post_referred);
            taeSelTimeFutureView = timeAxisExpandedView.findViewById(R.id.tae_selected_time_future_post_referred);
        }
    }

    public void initTimeAxis(ExperienceProcessScene targetExpProcScene) {
        Log.i(LOG_TAG, "initTimeAxis");
        taskId = targetExpProcScene.taskId;
        // Must be copied before initView runs, because initView picks its view ids by this flag.
        sideFlag = targetExpProcScene.sideFlag;
        setRecordList(targetExpProcScene.getRecordList());

        //=====时间轴关键参数获取===============//
        timeAxisParameters = targetExpProcScene.timeAxisParameters;
        Log.i(LOG_TAG, "initTimeAxis,timeAxisShrankShowH:" + timeAxisParameters.timeAxisShrankShowH);
        Log.i(LOG_TAG, "initTimeAxis,timeAxisExpandedShowH:" + timeAxisParameters.timeAxisExpandedShowH);

        // View fields are null until this call, so it must come before any layout change below.
        initView();

        // Only this side's collapsed axis is shown; the opposite side's one is hidden.
        timeAxisShrankView.setVisibility(View.VISIBLE);
        otherTimeAxisShrankView.setVisibility(View.GONE);

        RelativeLayout.LayoutParams tlViewParams = (RelativeLayout.LayoutParams) timeAxisShrankView.getLayoutParams();
        tlViewParams.height = timeAxisParameters.timeAxisShrankShowH;
        timeAxisShrankView.setLayoutParams(tlViewParams);

        //收缩轴占位设置===与流程时间戳===始终匹配=====
        ViewGroup.LayoutParams tvgParams = timeAxisShrankStuffView.getLayoutParams();
        tvgParams.height = timeAxisParameters.processTimeShowpWrapViewH;
        timeAxisShrankStuffView.setLayoutParams(tvgParams);
        timeAxisShrankStuffView.invalidate();
        //收缩轴占位设置===与流程时间戳===始终匹配=====

        //展开轴时间开始终止戳设置=======================
        tvgParams = taeProcBeginView.getLayoutParams();
        // The begin label takes the same height as the top strip, so it lines up with the
        // collapsed axis's spacer.
        tvgParams.height = timeAxisParameters.processTimeShowpWrapViewH;
        taeProcBeginView.setLayoutParams(tvgParams);
        taeProcBeginView.setText(timeAxisParameters.processPeriodBeginTimeStr);
        taeProcBeginView.invalidate();

        tvgParams = taeProcEndView.getLayoutParams();
        // The end label takes the extra height of the expanded axis; e.g. 900 expanded minus 640
        // collapsed leaves a 260 px label.
        tvgParams.height = timeAxisParameters.timeAxisExpandedShowH - timeAxisParameters.timeAxisShrankShowH;
        taeProcEndView.setLayoutParams(tvgParams);
        taeProcEndView.setText(timeAxisParameters.processPeriodEndTimeStr);
        taeProcEndView.invalidate();
        //展开轴时间开始终止戳设置=======================

        timeAxisParameters.timeAxisShrankValidH = timeAxisParameters.timeAxisShrankShowH - timeAxisParameters.processTimeShowpWrapViewH;
        // The valid height is the collapsed height minus the top strip, e.g. 640 - 40 = 600 px.
        // The expanded axis gets the same value, which is why refreshTimeAxisExpandedView can copy
        // collapsed heights unchanged.
        timeAxisParameters.timeAxisExpandedValidH = timeAxisParameters.timeAxisShrankValidH;
        Log.i(LOG_TAG, "initTimeAxis,timeAxisParameters.processTimeShowpWrapViewH:" + timeAxisParameters.processTimeShowpWrapViewH);
        Log.i(LOG_TAG, "initTimeAxis,timeAxisParameters.timeAxisShrankValidH:" + timeAxisParameters.timeAxisShrankValidH);
        Log.i(LOG_TAG, "initTimeAxis,timeAxisParameters.timeAxisExpandedValidH:" + timeAxisParameters.timeAxisExpandedValidH);

        // Calendar.getInstance gives the current moment, which updateAnchorTime clamps into the
        // process period.
        Calendar curTime = Calendar.getInstance();

        //===========确定锚点时间戳=================================//
        updateAnchorTime(curTime.getTime());

        Log.i(LOG_TAG, "initTimeAxis,anchorTimeForTimeDistance:" + timeAxisParameters.anchorTimeForTimeDistance);
        //==========确定锚点时间戳==================================//

        configTimeAxisShrankView(timeAxisParameters.timeAxisShrankValidH, timeAxisParameters.processPeriodBeginTime, timeAxisParameters.processPeriodEndTime, timeAxisParameters.anchorTimeForTimeDistance);

        // The ratio is only known after configTimeAxisShrankView, so this check has to follow that
        // call.
        if (timeAxisParameters.timeAxisRatio == 0) {
            //比例为零时，收缩状态下选中时间指示区域高度置零
            ViewGroup.LayoutParams tvgParams1 = (RelativeLayout.LayoutParams) tasSelTimeHistoryView.getLayoutParams();
            tvgParams1.height = 0;
            tasSelTimeHistoryView.setLayoutParams(tvgParams1);
            tasSelTimeHistoryView.invalidate();


            //收缩状态对应区域高度设置
            ViewGroup.LayoutParams tvgParams2 = (RelativeLayout.LayoutParams) tasSelTimeFutureView.getLayoutParams();
            tvgParams2.height = 0;
            tasSelTimeFutureView.setLayoutParams(tvgParams2);
            tasSelTimeFutureView.invalidate();
        } else {
            //选中时间取锚点时间
            timeAxisParameters.curSelectedItemBTime.setTime(timeAxisParameters.anchorTimeForTimeDistance.getTime());
            // With the selection equal to the anchor, the call below gets a zero difference: both
            // indicators get height 0 and indicatedTimeInTimeAxis becomes the anchor.
            Log.i(LOG_TAG, "initTimeAxis,curSelectedItemBTime:" + timeAxisParameters.curSelectedItemBTime);
            //对历史现在和将来进行定位
            updateTimeDistanceOfSelTime(timeAxisParameters.curSelectedItemBTime);
        }
        // Only this method sets the flag, so a controller set up only through initTimeAxisOfScene
        // is never seen as ready by its sync partner.
        hadInitTimeAxisView = true;

        targetExpProcScene.hadInitTimeAxis = true;

        // Because the expanded axis below consumes its own taps, only taps on the bare layer reach
        // this listener.
        layerTimeAxisExpandedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layerTimeAxisExpandedView.setVisibility(View.GONE);
            }
        });

        //拦截点击，避免点击展开轴时关闭浮层
        timeAxisExpandedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Rebinds the controller to another scene's parameters and records, but does not call
     * initView, resize the fixed views or add listeners. It depends on an earlier initTimeAxis.
     * sideFlag is copied, yet the view fields stay those found at the last initView.
     */
    public void initTimeAxisOfScene(ExperienceProcessScene targetExpProcScene) {
        taskId = targetExpProcScene.taskId;
        sideFlag = targetExpProcScene.sideFlag;
        setRecordList(targetExpProcScene.getRecordList());

        timeAxisParameters = targetExpProcScene.timeAxisParameters;

        timeAxisShrankView.setVisibility(View.VISIBLE);
        otherTimeAxisShrankView.setVisibility(View.GONE);

        // The chained assignment works from right to left, so both valid heights get the collapsed
        // height minus the top strip.
        timeAxisParameters.timeAxisExpandedValidH = timeAxisParameters.timeAxisShrankValidH = timeAxisParameters.timeAxisShrankShowH - timeAxisParameters.processTimeShowpWrapViewH;

        Calendar curTime = Calendar.getInstance();
        //===========确定锚点时间戳=================================//
        updateAnchorTime(curTime.getTime());

        Log.i(LOG_TAG, "initTimeAxisOfScene,anchorTimeForTimeDistance:" + timeAxisParameters.anchorTimeForTimeDistance);
        Log.i(LOG_TAG, "initTimeAxisOfScene,timeAxisShrankValidH:" + timeAxisParameters.timeAxisShrankValidH);
        // Prints the same value as the line above, because both paths reach the same shared
        // parameters object.
        Log.i(LOG_TAG, "initTimeAxisOfScene,targetExpProcScene.timeAxisShrankValidH:" + targetExpProcScene.timeAxisParameters.timeAxisShrankValidH);

        configTimeAxisShrankView(timeAxisParameters.timeAxisShrankValidH, timeAxisParameters.processPeriodBeginTime, timeAxisParameters.processPeriodEndTime, timeAxisParameters.anchorTimeForTimeDistance);

        if (timeAxisParameters.timeAxisRatio == 0) {
            //比例为零时，收缩状态下选中时间指示区域高度置零
            ViewGroup.LayoutParams tvgParams = (RelativeLayout.LayoutParams) tasSelTimeHistoryView.getLayoutParams();
            tvgParams.height = 0;
            tasSelTimeHistoryView.setLayoutParams(tvgParams);
            tasSelTimeHistoryView.invalidate();

            //收缩状态对应区域高度设置
            ViewGroup.LayoutParams tvgParams1 = (RelativeLayout.LayoutParams) tasSelTimeFutureView.getLayoutParams();
            tvgParams1.height = 0;
            tasSelTimeFutureView.setLayoutParams(tvgParams1);
            tasSelTimeFutureView.invalidate();
        } else {
            //选中时间取锚点时间
            timeAxisParameters.curSelectedItemBTime.setTime(timeAxisParameters.anchorTimeForTimeDistance.getTime());
            Log.i(LOG_TAG, "initTimeAxisOfScene,curSelectedItemBTime:" + timeAxisParameters.curSelectedItemBTime);
            //对历史现在和将来进行定位
            updateTimeDistanceOfSelTime(timeAxisParameters.curSelectedItemBTime);
        }
        // Marks only the scene; hadInitTimeAxisView is left as it was.
        targetExpProcScene.hadInitTimeAxis = true;
    }

    /**
     * Restores a scene whose parameters were already set up. sideFlag is not copied and the valid
     * height is not recomputed; the stored timeAxisShrankValidH is used. The anchor is moved to
     * now, so the history/future split shows the time that has passed since the scene was last
     * shown.
     */
    public void recoverTimeAxis(ExperienceProcessScene targetExpProcScene) {
        taskId = targetExpProcScene.taskId;
        setRecordList(targetExpProcScene.getRecordList());

        timeAxisParameters = targetExpProcScene.timeAxisParameters;

        Calendar curTime = Calendar.getInstance();
        //===========确定锚点时间戳=================================//
        updateAnchorTime(curTime.getTime());
        Log.i(LOG_TAG, "recoverTimeAxis,anchorTimeForTimeDistance:" + timeAxisParameters.anchorTimeForTimeDistance);

        configTimeAxisShrankView(timeAxisParameters.timeAxisShrankValidH, timeAxisParameters.processPeriodBeginTime, timeAxisParameters.processPeriodEndTime, timeAxisParameters.anchorTimeForTimeDistance);

        Log.i(LOG_TAG, "recoverTimeAxis,timeAxisParameters.timeAxisRatio:" + timeAxisParameters.timeAxisRatio);
        // The ratio tested here was just recomputed by configTimeAxisShrankView, not the one saved
        // with the scene.
        if (timeAxisParameters.timeAxisRatio == 0) {
            //比例为零时，收缩状态下选中时间指示区域高度置零
            ViewGroup.LayoutParams tvgParams = (RelativeLayout.LayoutParams) tasSelTimeHistoryView.getLayoutParams();
            tvgParams.height = 0;
            tasSelTimeHistoryView.setLayoutParams(tvgParams);
            tasSelTimeHistoryView.invalidate();

            //收缩状态对应区域高度设置
            ViewGroup.LayoutParams tvgParams1 = (RelativeLayout.LayoutParams) tasSelTimeFutureView.getLayoutParams();
            tvgParams1.height = 0;
            tasSelTimeFutureView.setLayoutParams(tvgParams1);
            tasSelTimeFutureView.invalidate();
        } else {
            // The saved selection is measured again from the new anchor, so its indicator height
            // can differ from when it was saved.
            Log.i(LOG_TAG, "recoverTimeAxis,indicatedTimeInTimeAxis:" + timeAxisParameters.indicatedTimeInTimeAxis);
            //恢复上次指示的时间位置
            updateTimeDistanceOfSelTime(timeAxisParameters.indicatedTimeInTimeAxis);
        }
    }

    /**
     * Updates only the history/future split; the selection indicators keep their heights.
     */
    public void refreshTimeAxisSrankView() {
        Log.i(LOG_TAG, "refreshTimeAxisSrankView");
        Calendar curTime = Calendar.getInstance();
        // The history and future heights are recomputed whenever now lies inside the period or
        // has moved to a different position relative to it.
        int oldPositionOfCurTimeInProcessPeriod = timeAxisParameters.positionOfCurTimeInProcessPeriod;

        updateAnchorTime(curTime.getTime());

        //锚点位置变化时重新计算历史与将来高度
        if (timeAxisParameters.positionOfCurTimeInProcessPeriod == 2 || timeAxisParameters.positionOfCurTimeInProcessPeriod != oldPositionOfCurTimeInProcessPeriod) {
            configTimeAxisShrankView(timeAxisParameters.timeAxisShrankValidH, timeAxisParameters.processPeriodBeginTime, timeAxisParameters.processPeriodEndTime, timeAxisParameters.anchorTimeForTimeDistance);
        }
    }

    /**
     * Computes the milliseconds-per-pixel ratio, then the history and future heights, and applies
     * them to the collapsed axis. The anchor is clamped into the period by updateAnchorTime, so
     * the history height stays between 0 and about the valid height.
     */
    public void configTimeAxisShrankView(int timeAxisValidH, Date processPeriodBeginTime, Date processPeriodEndTime, Date anchorTimeForTimeDistance) {
        Log.i(LOG_TAG, "configTimeAxis");

        //每个像素对应的毫秒数
        timeAxisParameters.timeAxisRatio = Double.valueOf(Math.ceil(Math.abs(processPeriodEndTime.getTime() - processPeriodBeginTime.getTime()) / (double) timeAxisValidH)).intValue();
        // Stores a reference to the same Date, not a copy.
        timeAxisParameters.baseTimeOfAxis = processPeriodBeginTime;

        if (timeAxisParameters.timeAxisRatio != 0) {
            //历史高度：流程开始到锚点的时长
            timeAxisParameters.tasHistoryWrapViewH = Double.valueOf(Math.ceil((anchorTimeForTimeDistance.getTime() - processPeriodBeginTime.getTime()) / timeAxisParameters.timeAxisRatio)).intValue();
        } else {
            //比例为零时，整个轴都作为历史部分
            timeAxisParameters.tasHistoryWrapViewH = timeAxisParameters.timeAxisShrankValidH;
        }
            // The history height is applied whichever branch ran above.
            Log.i(LOG_TAG, "configTimeAxis,tasHistoryWrapViewH:" + timeAxisParameters.tasHistoryWrapViewH);
            RelativeLayout.LayoutParams tvgParams2 = (RelativeLayout.LayoutParams)tasHistoryWrapView.getLayoutParams();
            tvgParams2.height = timeAxisParameters.tasHistoryWrapViewH;
            tasHistoryWrapView.setLayoutParams(tvgParams2);

        if (timeAxisParameters.timeAxisRatio != 0) {
            //将来高度：整个时间轴的高度减去历史的高度
            timeAxisParameters.tasFutureWrapViewH = timeAxisValidH - timeAxisParameters.tasHistoryWrapViewH;
        } else {
            timeAxisParameters.tasFutureWrapViewH = 0;
        }
            Log.i(LOG_TAG, "configTimeAxis,tasFutureWrapViewH:" + timeAxisParameters.tasFutureWrapViewH);
            RelativeLayout.LayoutParams tvgParams1 = (RelativeLayout.LayoutParams)tasFutureWrapView.getLayoutParams();
            tvgParams1.height = timeAxisParameters.tasFutureWrapViewH;
            tasFutureWrapView.setLayoutParams(tvgParams1);
            // Both views are invalidated together after both heights have been set.
            tasHistoryWrapView.invalidate();
            tasFutureWrapView.invalidate();

    }

    /**
     * Clamps curTime into the process period and writes it into the existing anchor Date with
     * setTime, so that Date must already exist. It also records where now lies: 0 at or before the
     * begin time, 1 at or after the end time, 2 strictly between them.
     */
    public void updateAnchorTime(Date curTime) {
        Log.i(LOG_TAG, "updateAnchorTime");
        if (curTime.getTime() <= timeAxisParameters.processPeriodBeginTime.getTime()) {
            //早于流程开始，锚点取流程开始时间
            timeAxisParameters.anchorTimeForTimeDistance.setTime(timeAxisParameters.processPeriodBeginTime.getTime());
            timeAxisParameters.positionOfCurTimeInProcessPeriod = 0;
        } else if (curTime.getTime() >= timeAxisParameters.processPeriodEndTime.getTime()) {
            //晚于流程结束，锚点取流程结束时间
            timeAxisParameters.anchorTimeForTimeDistance.setTime(timeAxisParameters.processPeriodEndTime.getTime());
            timeAxisParameters.positionOfCurTimeInProcessPeriod = 1;
        } else {
            //在中间，锚点取当前时间
            timeAxisParameters.anchorTimeForTimeDistance.setTime(curTime.getTime());
            timeAxisParameters.positionOfCurTimeInProcessPeriod = 2;
        }
    }

    /**
     * Sets one indicator to the selected time's pixel distance from the anchor and the other to 0,
     * so at most one of the two is non-zero. E.g. with 6000 ms per pixel, a selection 12 minutes
     * (720,000 ms) before the anchor gives a 120 px history indicator.
     */
    public void updateTimeDistanceOfSelTime(Date curSelectedItemBTime) {
        Log.i(LOG_TAG, "updateTimeDistanceOfSelTime");
        Log.i(LOG_TAG, "updateTimeDistanceOfSelTime,curSelectedItemBTime:" + curSelectedItemBTime);
        long timeDiff =  curSelectedItemBTime.getTime() - timeAxisParameters.anchorTimeForTimeDistance.getTime();
        Log.i(LOG_TAG, "updateTimeDistanceOfSelTime,timeDiff:" + timeDiff);
        Log.i(LOG_TAG, "updateTimeDistanceOfSelTime,timeAxisRatio:" + timeAxisParameters.timeAxisRatio);

        // A selection exactly at the anchor goes to the future branch and gets a zero height.
        if (timeDiff < 0) {
            //小于锚点的情况，这里是历史
            timeAxisParameters.timeDistanceInSelAndCur = timeAxisParameters.timeAxisRatio == 0 ? 0 : Double.valueOf(Math.ceil(((-1) * timeDiff) / timeAxisParameters.timeAxisRatio)).intValue();
            Log.i(LOG_TAG, "updateTimeDistanceOfSelTime,timeDistanceInSelAndCur:" + timeAxisParameters.timeDistanceInSelAndCur);
            ViewGroup.LayoutParams tvgParams = (RelativeLayout.LayoutParams) tasSelTimeHistoryView.getLayoutParams();
            tvgParams.height = timeAxisParameters.timeDistanceInSelAndCur;
            tasSelTimeHistoryView.setLayoutParams(tvgParams);
            tasSelTimeHistoryView.invalidate();

            ViewGroup.LayoutParams tvgParams1 = (RelativeLayout.LayoutParams) tasSelTimeFutureView.getLayoutParams();
            tvgParams1.height = 0;
            tasSelTimeFutureView.setLayoutParams(tvgParams1);
            tasSelTimeFutureView.invalidate();
        } else {
            //大于或等于锚点的情况，这里是将来
            timeAxisParameters.timeDistanceInSelAndCur = timeAxisParameters.timeAxisRatio == 0 ? 0 : Double.valueOf(Math.ceil((timeDiff) / timeAxisParameters.timeAxisRatio)).intValue();
            ViewGroup.LayoutParams tvgParams = (RelativeLayout.LayoutParams) tasSelTimeFutureView.getLayoutParams();
            tvgParams.height = timeAxisParameters.timeDistanceInSelAndCur;
            tasSelTimeFutureView.setLayoutParams(tvgParams);
            tasSelTimeFutureView.invalidate();

            ViewGroup.LayoutParams tvgParams1 = (RelativeLayout.LayoutParams) tasSelTimeHistoryView.getLayoutParams();
            tvgParams1.height = 0;
            tasSelTimeHistoryView.setLayoutParams(tvgParams1);
            tasSelTimeHistoryView.invalidate();
        }

        // getHeight reports the last layout pass, so these logs can show heights from before the
        // change above.
        Log.i(LOG_TAG, "updateTimeDistanceOfSelTime,tasSelTimeHistoryView.getHeight():" + tasSelTimeHistoryView.getHeight());
        Log.i(LOG_TAG, "updateTimeDistanceOfSelTime,tasSelTimeFutureView.getHeight():" + tasSelTimeFutureView.getHeight());

        // Saved so recoverTimeAxis can place the indicator again later.
        timeAxisParameters.indicatedTimeInTimeAxis.setTime(curSelectedItemBTime.getTime());
    }

    /**
     * Updates this side's indicator and, when syncing is enabled, maps the time onto the partner's
     * axis. In both branches the scale and reference start come from the side-1 controller and the
     * task begin time from the side-0 controller, so the two directions use one shared mapping.
     */
    public void syncUpdateTimeDistanceOfSelTime(Date curSelectedItemBTime) {
        //两边的时间戳映射用基于起始时间的时间差按比例计算
        updateTimeDistanceOfSelTime(curSelectedItemBTime);
        //同步更新对方的时间轴视图
        if (syncMode != 0) {
            // Nothing is pushed until the partner exists and has run initTimeAxis.
            if (syncTAController != null) {
                if (syncTAController.hadInitTimeAxisView) {
                    if (sideFlag == 0) {//我方操作场景
                        //映射到对方的场景时间
                        Date syncMappedCurSelectedTime = mapTimeWithScale(curSelectedItemBTime, timeAxisParameters.taskBeginTime, syncTAController.timeAxisParameters.refStartTimePoint, syncTAController.timeAxisParameters.referredScale, 0);
                        // The partner places the mapped time against its own anchor and ratio, and
                        // stores it as its own indicated time.
                        syncTAController.updateTimeDistanceOfSelTime(syncMappedCurSelectedTime);
                    } else if (sideFlag == 1) {//对方操作场景
                        //映射到我方的场景时间
                        Date syncMappedCurSelectedTime = mapTimeWithScale(curSelectedItemBTime, syncTAController.timeAxisParameters.taskBeginTime, timeAxisParameters.refStartTimePoint, timeAxisParameters.referredScale, 1);
                        syncTAController.updateTimeDistanceOfSelTime(syncMappedCurSelectedTime);
                    }
                }
            }
            return;
        }
        return;
    }

    /**
     * Copies the collapsed axis's current split and indicator heights onto the expanded axis. This
     * works because initTimeAxis gives both axes the same valid height. The period labels are set
     * again in case the parameters changed.
     */
    public void refreshTimeAxisExpandedView() {
        Log.i(LOG_TAG, "refreshTimeAxisExpandedView");

        Log.i(LOG_TAG, "refreshTimeAxisExpandedView,tasHistoryWrapViewH:" + timeAxisParameters.tasHistoryWrapViewH);
        ViewGroup.LayoutParams tvgParams = taeHistoryWrapView.getLayoutParams();
        // Uses the stored value rather than measuring the collapsed view, so no layout pass is
        // needed first.
        tvgParams.height = timeAxisParameters.tasHistoryWrapViewH;
        taeHistoryWrapView.setLayoutParams(tvgParams);

        Log.i(LOG_TAG, "refreshTimeAxisExpandedView,tasFutureWrapViewH:" + timeAxisParameters.tasFutureWrapViewH);
        tvgParams = taeFutureWrapView.getLayoutParams();
        tvgParams.height = timeAxisParameters.tasFutureWrapViewH;
        taeFutureWrapView.setLayoutParams(tvgParams);

        // The logged height comes from the last layout pass and can differ from the height copied
        // below.
        Log.i(LOG_TAG, "refreshTimeAxisExpandedView,taeHistoryWrapViewH:" + tasSelTimeHistoryView.getHeight());
        tvgParams = taeSelTimeHistoryView.getLayoutParams();
        // This copies the height most recently set in the shrank indicator's LayoutParams, so it
        // does not depend on a layout pass having run.
        tvgParams.height = tasSelTimeHistoryView.getLayoutParams().height;
        taeSelTimeHistoryView.setLayoutParams(tvgParams);

        Log.i(LOG_TAG, "refreshTimeAxisExpandedView,taeFutureWrapViewH:" + tasSelTimeFutureView.getHeight());
        tvgParams = taeSelTimeFutureView.getLayoutParams();
        tvgParams.height = tasSelTimeFutureView.getLayoutParams().height;
        taeSelTimeFutureView.setLayoutParams(tvgParams);

        // The period strings can change between scenes, so the labels are set again on every
        // refresh.
        taeProcBeginView.setText(timeAxisParameters.processPeriodBeginTimeStr);
        taeProcEndView.setText(timeAxisParameters.processPeriodEndTimeStr);

        taeHistoryWrapView.invalidate();
        taeFutureWrapView.invalidate();
        taeSelTimeHistoryView.invalidate();
        taeSelTimeFutureView.invalidate();
    }

    public void showTimeAxisExpaned() {
        Log.i(LOG_TAG, "showTimeAxisExpaned");
        // The expanded axis is refreshed even when the call ends up hiding it.
        refreshTimeAxisExpandedView();
        // When the layer is already showing this axis, only the axis is hidden and the layer stays
        // visible. A tap on the layer then hides it. The layer is shared with the other side's axis.
        if (layerTimeAxisExpandedView.getVisibility() == View.VISIBLE && timeAxisExpandedView.getVisibility() == View.VISIBLE) {
            timeAxisExpandedView.setVisibility(View.GONE);
        } else {
            layerTimeAxisExpandedView.setVisibility(View.VISIBLE);
            timeAxisExpandedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides only this side's expanded axis; the shared layer stays as it is.
     */
    public void hideTimeAxisExpaned() {
        Log.i(LOG_TAG, "hideTimeAxisExpaned");
        timeAxisExpandedView.setVisibility(View.GONE);
    }
    
    /**
     * Turns a touch position on the collapsed axis into a time inside the period. When that time
     * is at or after lastItemDate, it stores the first later record's begin time in the scene and
     * notifies the handler.
     */
    private void showPointerRecords(Handler handler, int messageId, ExperienceProcessScene experienceProcessScene) {
        //触摸位置在收缩轴有效高度中的比例
        double touchYratio = timeAxisParameters.y2 / timeAxisParameters.timeAxisShrankValidH;

        // The touch ratio is scaled over proTimeL; e.g. a ratio of 0.5 on 3,600,000 ms gives
        // 1,800,000 ms.
        double timeMs = touchYratio * timeAxisParameters.proTimeL;

        TimeUtil.StringToDate(timeAxisParameters.processPeriodBeginTimeStr);
        // The cast happens before the division by 1000, so the offset is cut to whole seconds;
        // continuing the example, the time is 1800 s after the period begin.
        Date findDataTime = TimeUtil.addSecondsTODate(timeAxisParameters.processPeriodBeginTime, (int) (timeMs) / 1000);

        // Kept as a formatted string in the parameters, alongside the chosen record.
        timeAxisParameters.findDataEndTime = tDateFormat.format(findDataTime);
        System.out.println("---------------findDataEndTime:" + timeAxisParameters.findDataEndTime);
        System.out.println("---------------lastItemDate:" + tDateFormat.format(timeAxisParameters.lastItemDate));

        //查找开始时间晚于定位时间的第一条记录
        if (findDataTime.getTime() >= timeAxisParameters.lastItemDate.getTime()) {
            // Scans in list order and stops at the first hit, so the chosen record depends on the
            // list's order.
            for (int i = 0; i < recordList.size(); i++) {
                JSONObject curRD = recordList.get(i);
                try {
                    String objTime = curRD.getString("beginTimeOfCover");
                    Date objHTime = TimeUtil.StringToDate(objTime);
                    // The test is strictly later, so a record starting exactly at the touched time
                    // is passed over.
                    if (objHTime.getTime() > findDataTime.getTime()) {
                        experienceProcessScene.curSelectedItemBTimeStr = objTime;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            System.out.println("---curSelectedItemBTimeStr:" + experienceProcessScene.curSelectedItemBTimeStr);
            // The message is sent even when no record matched; the scene's curSelectedItemBTimeStr
            // then keeps its previous value.
            Message message = new Message();
            message.what = messageId;
            handler.sendMessage(message);
        }
    }

    /**
     * 按比例把一条时间轴上的时间映射到另一条时间轴上
     */
    public Date mapTimeWithScale(Date inputTime, Date oriTimeOftaskA, Date oriTimeOftaskB, int scale, int direction) {
        // The Calendar only carries the result's milliseconds back out as a Date.
        Calendar mappedTime = Calendar.getInstance();
        long timeLen = 0;

        if (direction == 0) {
            //A->B,输入的是A轴上的时间，映射到B轴上
            timeLen = (inputTime.getTime() - oriTimeOftaskA.getTime());
            // timeLen is the input's offset from axis A's origin and may be negative.
            Log.i(LOG_TAG, "mapTimeWithScale,timeLen:" + timeLen);

            // scale * timeLen is computed in long arithmetic; e.g. an offset of 600,000 ms with
            // scale 3 lands 1,800,000 ms after B's origin.
            mappedTime.setTimeInMillis(oriTimeOftaskB.getTime() + scale * timeLen);
        } else {
            //B->A,输入的是B轴上的时间，映射到A轴上
            timeLen = (inputTime.getTime() - oriTimeOftaskB.getTime());
            // timeLen is the input's offset from axis B's origin.
            Log.i(LOG_TAG, "mapTimeWithScale,timeLen:" + timeLen);

            // timeLen / scale is long integer division, so the result is cut toward zero before
            // ceil sees it, and a scale of 0 throws an ArithmeticException. E.g. 1,800,000 / 3 =
            // 600,000 returns the earlier input exactly.
            long tMappedTime = oriTimeOftaskA.getTime() + Double.valueOf(Math.ceil(timeLen / scale)).longValue();
            mappedTime.setTimeInMillis(tMappedTime);
        }

        return mappedTime.getTime();
    }
}
