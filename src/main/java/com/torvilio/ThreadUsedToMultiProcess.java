/*
 * Carries the reference task index, side flag and task id of one process scene in a Thread
 * subclass that defines no run of its own.
 */
package com.torvilio;

public class ThreadUsedToMultiProcess extends Thread {
	ExperienceProcessScene experienceProcessScene;
	int expProcSceneIndex;
	int sideFlag;
	int taskId;
	
	public ThreadUsedToMultiProcess(ExperienceProcessScene tExperienceProcessScene)
	{
		this.experienceProcessScene=tExperienceProcessScene;
		this.expProcSceneIndex=tExperienceProcessScene.refTaskIndex;
		this.sideFlag=tExperienceProcessScene.sideFlag;
		this.taskId=tExperienceProcessScene.taskId;
	}
	/**
	 * Takes the three values directly and leaves experienceProcessScene null.
	 */
	public ThreadUsedToMultiProcess(int tExpProcSceneIndex,int tSideFlag,int tTaskId)
	{
		this.expProcSceneIndex=tExpProcSceneIndex;
		this.sideFlag=tSideFlag;
		this.taskId=tTaskId;
	}
}
