/*
 * Wraps the business task table. It looks tasks up by number with the newest first, and inserts
 * new tasks. It also changes the status or the assigned robot of all rows sharing a task number,
 * stamping the current time as the update time each time.
 */
package com.brameto.moiiom.wcs.business.database;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.brameto.moiiom.wcs.business.database.BusinessTask.entity.BusinessTaskEntity;
import com.brameto.moiiom.wcs.business.database.BusinessTask.services.IBusinessTaskService;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class DatabaseManagerByBusinessTask {
    @Resource
    private IBusinessTaskService iBusinessTaskService;

    /**
     * 通过任务编号，查询任务信息（按主键倒序）
     * 如果任务信息存在，则可能存在已有任务
     */
    public List<BusinessTaskEntity> queryTaskInfo(String taskNo) {
        //  查询任务信息
        LambdaQueryWrapper<BusinessTaskEntity> taskWrapper = new LambdaQueryWrapper<>();
        taskWrapper.eq(BusinessTaskEntity::getTaskNo, taskNo);
        // Descending id order puts the row with the highest id first, e.g. ids 3, 7, 5 come back
        // as 7, 5, 3.
        taskWrapper.orderByDesc(BusinessTaskEntity::getId);
        return iBusinessTaskService.list(taskWrapper);
    }

    /**
     * 更新任务状态
     *
     * @param taskCode   任务编号
     * @param taskStatus 任务状态
     * @return 是否更新成功
     */
    public boolean updateTaskStatus(String taskCode,String taskStatus) {
        // Only the task number is checked; taskStatus may be null, and under the default field
        // strategy only the update time is then written.
        if(taskCode == null || taskCode.isEmpty()) {
            return false;
        }
        LambdaUpdateWrapper<BusinessTaskEntity> updateWrapper = new LambdaUpdateWrapper<>();
        // The filter matches by task number, not id, so every row sharing that number is changed;
        // the result is true when at least one row changed.
        updateWrapper.eq(BusinessTaskEntity::getTaskNo, taskCode);
        BusinessTaskEntity taskUpdate = new BusinessTaskEntity();
        taskUpdate.setTaskStatus(taskStatus);
        taskUpdate.setUpdateTime(new Date());
        return iBusinessTaskService.update(taskUpdate,updateWrapper);
    }

    /**
     * 更新任务的执行机器人编号
     *
     * @param taskCode   任务编号
     * @param robotCode  机器人编号
     * @return 是否更新成功
     */
    public boolean updateTaskRobot(String taskCode,String robotCode) {
        if(taskCode == null || taskCode.isEmpty()) {
            return false;
        }
        LambdaUpdateWrapper<BusinessTaskEntity> updateWrapper = new LambdaUpdateWrapper<>();
        updateWrapper.eq(BusinessTaskEntity::getTaskNo, taskCode);
        BusinessTaskEntity taskUpdate = new BusinessTaskEntity();
        taskUpdate.setTaskRobotNo(robotCode);
        // A fresh Date on each call records when the robot assignment last changed, as the status
        // update does.
        taskUpdate.setUpdateTime(new Date());
        return iBusinessTaskService.update(taskUpdate,updateWrapper);
    }

    /**
     * 保存任务
     *
     * @param businessTaskEntity    任务数据
     * @return 是否保存成功
     */
    public boolean saveTaskInfo(BusinessTaskEntity businessTaskEntity) {
        // No fields are checked here; the result is true when the row was inserted.
        return iBusinessTaskService.save(businessTaskEntity);
    }



}
