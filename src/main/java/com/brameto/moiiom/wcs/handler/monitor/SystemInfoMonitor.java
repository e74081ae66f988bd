/*
 * Assembles a dashboard summary of the dispatch system: run modes from BasicConfigManger and
 * ShuttleMonitor, queue figures from AutomaticTaskManager, the idle robot count from RobotManager
 * and per-layer task counts from TaskInfoMonitor.getAllTaskByLayer. systemInfo returns these as
 * one JSON object under "result". The private helpers use OSHI to describe the host. getSystemInfo
 * reads CPU and memory figures and calls getDiskInfo, which calls getFileSystemInfo once per file
 * store. It then puts the result under "systemInfo" in a JSON object passed in by its caller.
 */
package com.brameto.moiiom.wcs.handler.monitor;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.brameto.moiiom.common.utils.DateUtils;
import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.common.utils.sql.core.domain.AjaxResult;
import com.brameto.moiiom.wcs.business.config.BasicConfigManger;
import com.brameto.moiiom.wcs.handler.manager.AutomaticTaskManager;
import com.brameto.moiiom.wcs.handler.manager.RobotManager;
import com.brameto.moiiom.wcs.handler.manager.bean.RobotInfo;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OSFileStore;
import oshi.software.os.OperatingSystem;

@Component
public class SystemInfoMonitor {
    private static final Logger log = LoggerFactory.getLogger(SystemInfoMonitor.class);

    /**
     * Config and manager values are read at call time, so each call reflects the current mode and
     * queue. Any exception yields an error result that carries the exception message.
     */
    public AjaxResult systemInfo(){
        try {

            List<RobotInfo> idleRobotList = SpringUtils.getBean(RobotManager.class).getAllIdleRobotInfo();
            long initTaskNumber = SpringUtils.getBean(AutomaticTaskManager.class).getInitTaskNumber();
            long allTaskNumber = SpringUtils.getBean(AutomaticTaskManager.class).getAllTaskNumber();
            // getAllTaskByLayer catches its own errors and returns null; in that case
            // AllTaskByLayer is stored as null and this call does not fail.
            JSONObject allTaskByLayer = SpringUtils.getBean(TaskInfoMonitor.class).getAllTaskByLayer();

            JSONObject itemTask = new JSONObject();
            itemTask.put("RunMode", SpringUtils.getBean(BasicConfigManger.class).getRun_mode());
            itemTask.put("ShuttleRunMode", SpringUtils.getBean(ShuttleMonitor.class).getCurrentShuttleMode());
            itemTask.put("TaskIdleTime", SpringUtils.getBean(AutomaticTaskManager.class).getTaskIdleTime());
            itemTask.put("TaskSize", SpringUtils.getBean(AutomaticTaskManager.class).getTaskSize());
            itemTask.put("SystemTime", DateUtils.dateTime(new Date()));
            itemTask.put("IdleRobot", idleRobotList.size());
            itemTask.put("RobotAllotMode",SpringUtils.getBean(BasicConfigManger.class).getRobot_allot_mode());
            // The two booleans and the two task counts are sent as strings, such as "true" and
            // "12", not as JSON booleans or numbers.
            itemTask.put("RobotAutoCharging", ""+SpringUtils.getBean(BasicConfigManger.class).isRobot_auto_charging());
            itemTask.put("RobotAutoStandby", ""+SpringUtils.getBean(BasicConfigManger.class).isRobot_auto_standby());
            itemTask.put("InitTaskNumber", ""+initTaskNumber);
            itemTask.put("AllTaskNumber", ""+allTaskNumber);
            itemTask.put("AllTaskByLayer", allTaskByLayer);

            AjaxResult ajaxResult = AjaxResult.success();
            ajaxResult.put("result", itemTask);

            return ajaxResult;

        } catch (Exception ex) {
            log.error("getTakenWmsTask error : {}", ex.getMessage());
            return AjaxResult.error("error : " + ex.getMessage());
        }
    }

    /**
     * Failures are logged and swallowed. Because the put into itemTask is the last step, a failure
     * leaves itemTask with no "systemInfo" key.
     */
    private void getSystemInfo(JSONObject itemTask) {
        try {
            JSONObject object = new JSONObject();
            SystemInfo systemInfo = new SystemInfo();
            HardwareAbstractionLayer hardware = systemInfo.getHardware();
            CentralProcessor processor = hardware.getProcessor();

            long[] prevTicks = processor.getSystemCpuLoadTicks(); // CPU使用率
            object.put("CPU" , processor.getProcessorIdentifier().getName());
            // OSHI computes the load as a fraction over the interval since prevTicks was read.
            object.put("CPULoad" , processor.getSystemCpuLoadBetweenTicks(prevTicks));

            GlobalMemory memory = hardware.getMemory(); // 内存使用情况
            // Integer division by 1024*1024 truncates to whole MiB, so 17179869184 bytes gives
            // "16384 MB". MemoryUsage is total minus available, in the same unit.
            object.put("TotalMemory" , memory.getTotal() / (1024 * 1024) + " MB");
            object.put("AvailableMemory" , memory.getAvailable() / (1024 * 1024) + " MB");
            object.put("MemoryUsage" , (memory.getTotal() - memory.getAvailable()) / (1024 * 1024) + " MB");

            JSONArray diskInfo = getDiskInfo(systemInfo);
            object.put("diskInfo" , diskInfo);

            itemTask.put("systemInfo" , object);

        } catch (Exception e) {
            log.error("[getSystemInfo] Catch on exception:{}" , e.getMessage());
        }
    }

    private JSONArray getDiskInfo(SystemInfo systemInfo) {
        try {
            OperatingSystem os = systemInfo.getOperatingSystem();
            // If the file-system query throws, the method returns null and getSystemInfo stores
            // that null as diskInfo.
            OSFileStore[] fileStores = os.getFileSystem().getFileStores().toArray(new OSFileStore[0]);

            JSONArray diskInfo = new JSONArray();
            for (OSFileStore fs : fileStores) {
                JSONObject object = getFileSystemInfo(fs);
                diskInfo.add(object);
            }

            return diskInfo;
        } catch (Exception e) {
            log.error("[getDiskInfo] Catch on exception:{}" , e.getMessage());
        }
        return null;
    }

    /**
     * Sizes are truncated to whole GiB by integer division by 1073741824 (1024^3, which fits in an
     * int), so 500107862016 bytes gives "465 GB". The keys keep their trailing ": " text. An
     * exception returns null, and getDiskInfo adds that null to the array as is.
     */
    private JSONObject getFileSystemInfo(OSFileStore fs) {
        JSONObject object = new JSONObject();
        try {
            object.put("PartitionName: " , fs.getName());
            object.put("MountPoint: " , fs.getMount());
            object.put("Description: " , fs.getDescription());
            object.put("Type: " , fs.getType());
            object.put("TotalSpace: " , fs.getTotalSpace() / (1024 * 1024 * 1024) + " GB");
            object.put("FreeSpace: " , fs.getFreeSpace() / (1024 * 1024 * 1024) + " GB");
            object.put("UsableSpace: " , fs.getUsableSpace() / (1024 * 1024 * 1024) + " GB");
            return object;
        } catch (Exception e) {
            return null;
        }
    }
}
