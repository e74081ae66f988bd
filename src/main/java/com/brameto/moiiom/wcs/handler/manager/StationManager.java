/*
 * Keeps in-memory lookups from station position to standby position and to station group, both
 * built from the station config table. init fills the two maps once at bean start-up, and
 * renewConfig rebuilds them later while logging each added, changed and removed standby entry.
 * renewConfig and the two standby lookups take one Redisson lock by name, so a lookup waits while
 * a renewal holds it. Because a Redisson lock lives in Redis, this also applies across processes
 * that use the same Redis and key.
 */
package com.brameto.moiiom.wcs.handler.manager;

import com.brameto.moiiom.common.utils.StringUtils;
import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.business.database.ConfigStation.entity.ConfigStationEntity;
import com.brameto.moiiom.wcs.business.database.DatabaseManagerByStationConfig;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StationManager {
    private static final Logger log = LoggerFactory.getLogger(StationManager.class);

    /**
     * Redisson locks are identified by this name, so every holder of this key contends for the
     * same lock.
     */
    private static final String STATION_RENEW_LOCK_KEY = "TASK_MANAGER_STATION_RENEW_LOCK";
    @Resource
    private RedissonClient redisson;
    /**
     * Maps station position to standby position; the position, not the station code, is the key.
     */
    private final ConcurrentHashMap<String, String> stationStandbyList =  new ConcurrentHashMap<>();
    /**
     * Maps station position to station group. The local variable in initConfigList shadows this
     * field's name, which is why that method writes through this.stationGroup.
     */
    private final ConcurrentHashMap<String, String> stationGroup =  new ConcurrentHashMap<>();



    /**
     * Runs once after injection, so both maps are filled before other beans use this one. It takes
     * no lock.
     */
    @PostConstruct
    private void init(){
        initConfigList();
    }

    /**
     * A row is skipped, with an error logged, if its code, position, standby position or group is
     * missing. A row without a group therefore lands in neither map. If two rows share a position,
     * the later row wins.
     */
    private void initConfigList(){
        DatabaseManagerByStationConfig databaseManagerByStationConfig = SpringUtils.getBean(DatabaseManagerByStationConfig.class);
        // 查所有机械臂信息
        List<ConfigStationEntity> list = databaseManagerByStationConfig.queryConfigStation(null);

        // 将机械臂位置和待机坐标整理出来
        for (ConfigStationEntity entity : list) {
            String stationCode = entity.getStationCode();
            if (stationCode==null || stationCode.isEmpty()) {
                continue;
            }

            String stationPosition = entity.getStationPosition();
            if (stationPosition==null || stationPosition.isEmpty()) {
                log.error("[initConfigList] can not found Station Position! [stationCode:{}]", stationCode);
                continue;

            }

            String stationStandbyPosition = entity.getStationStandbyPosition();
            if (stationStandbyPosition==null || stationStandbyPosition.isEmpty()) {
                log.error("[initConfigList] can not found Station Standby Position! [stationCode:{}]", stationCode);
                continue;

            }

            String stationGroup = entity.getStationGroup();
            if (stationGroup==null || stationGroup.isEmpty()) {
                log.error("[initConfigList] can not found Station stationGroup! [stationCode:{}]", stationCode);
                continue;

            }

            // 机械臂位置作为键、待机坐标作为值放入机械臂待机位列表中
            stationStandbyList.put(stationPosition,stationStandbyPosition);
            this.stationGroup.put(stationPosition, stationGroup);
        }

        log.info("[initConfigList] init Station Standby List! [list:{}]",stationStandbyList);


    }
    /**
     * 更新机械臂信息列表 （类似更新配表）
     */
    public void renewConfig() {
        // 加锁 更新时不允许读
        RLock lock = redisson.getLock(STATION_RENEW_LOCK_KEY);

        // The whole rebuild runs under the lock, so the locked lookups never see a half-applied
        // update. The finally block releases the lock even if the query or the loop throws.
        try {
            lock.lock();

            // 创建新表存放本次查到的数据  (类似更新配表到局部值 )
            ConcurrentHashMap<String, String> positionList = new ConcurrentHashMap<>();
            ConcurrentHashMap<String, String> groupList = new ConcurrentHashMap<>();

            DatabaseManagerByStationConfig databaseManagerByStationConfig = SpringUtils.getBean(DatabaseManagerByStationConfig.class);
            // 查所有机械臂信息
            List<ConfigStationEntity> list = databaseManagerByStationConfig.queryConfigStation(null);

            // 将机械臂位置和待机坐标整理出来
            for (ConfigStationEntity entity : list) {
                // Unlike initConfigList, renewConfig needs neither a station code nor a group. A
                // row with no group still gets a standby entry here but no group entry.
                String stationPosition = entity.getStationPosition();
                if (stationPosition==null || stationPosition.isEmpty()) {
                    continue;
                }

                String stationStandbyPosition = entity.getStationStandbyPosition();
                if (stationStandbyPosition == null || stationStandbyPosition.isEmpty()) {
                    continue;
                }

                // 局部对比 用日志记录增加删除改的数据
                if (stationStandbyList.containsKey(stationPosition)) {
                    String currentPosition = stationStandbyList.get(stationPosition);
                    if (!currentPosition.equalsIgnoreCase(stationStandbyPosition)) {
                        log.info("[StationManager] update station standby position! [stationPosition:{}],[oldPosition:{}],[newPosition:{}]",
                                stationPosition,
                                currentPosition,
                                stationStandbyPosition
                        );
                    }
                } else {
                    log.info("[StationManager] add station standby position! [stationPosition:{}],[standByPosition:{}]",
                            stationPosition,
                            stationStandbyPosition
                    );

                }
                // 将机械臂位置和待机位置保存到本次数据中  (保存最新的配表)
                positionList.put(stationPosition, stationStandbyPosition);
                if (!StringUtils.isEmpty(entity.getStationGroup())) {
                    groupList.put(stationPosition, entity.getStationGroup());
                }
            }

            // 删除内存中局部值数据表（更新前的配表）中有，而最新的数据中没有的点位，象征着点位在配表中被删除
            for (String stationPosition : stationStandbyList.keySet()) {
                boolean ret = positionList.containsKey(stationPosition);
                if (!ret) {
                    log.info("[StationManager] remove station standby position! [stationPosition:{}]",
                            stationPosition
                    );
                    // 如果不存在就删除，实现局部值更新
                    stationStandbyList.remove(stationPosition);
                }
            }

            // 将最新的数据表更新到目前配表中
            stationStandbyList.putAll(positionList);
            // Group entries are dropped when their position vanished or its group became empty,
            // and the rest are then overwritten. For example, if groupList holds only {P1:G2} and
            // the old map holds {P1:G1, P2:G3}, the result is {P1:G2}.
            stationGroup.keySet().retainAll(groupList.keySet());
            stationGroup.putAll(groupList);

        } catch (Exception e){
            log.error("[renewConfig] catch on Exception {}",e.getMessage());
        } finally {
            lock.unlock();
        }

    }

    /**
     * Returns whether the position has a standby entry. A null argument, an empty map or an
     * exception all give false.
     */
    public boolean checkStationPosition(String stationPosition) {
        // 加锁 更新时不允许读
        RLock lock = redisson.getLock(STATION_RENEW_LOCK_KEY);
        try {
            lock.lock();

            // The null check is required because ConcurrentHashMap.containsKey(null) throws
            // NullPointerException.
            if (stationPosition==null ||  stationStandbyList.isEmpty()) {
                return false;
            }

           // The finally block still releases the lock after this return.
           return stationStandbyList.containsKey(stationPosition);

        } catch (Exception e){
            log.error("[checkStationPosition] catch onException {}",e.getMessage());
        } finally {
            lock.unlock();
        }
        return false;
    }


    /**
     * Returns the standby position for a station position. It gives null when the position is
     * unknown, when the argument is null or the map is empty, or when an exception occurs.
     */
    public String getStationStandbyPosition(String stationPosition) {
        // 加锁 更新时不允许读
        RLock lock = redisson.getLock(STATION_RENEW_LOCK_KEY);
        try {
            lock.lock();

            // As with containsKey, ConcurrentHashMap.get(null) throws, so a null argument is
            // caught here first.
            if (stationPosition==null || stationStandbyList.isEmpty()) {
                return null;
            }

            return stationStandbyList.get(stationPosition);

        } catch (Exception e){
            log.error("[getStationStandbyPosition] catch onException {}",e.getMessage());
        } finally {
            lock.unlock();
        }
        return null;
    }

    /**
     * Unlike the two standby lookups, this read takes no lock. It gives null for a null argument,
     * an empty map, an unknown position, or a position whose row had no group.
     */
    public String getStationGroup(String stationPosition) {
        try {
            if (stationPosition == null || stationGroup.isEmpty()) {
                return null;
            }

            return stationGroup.get(stationPosition);

        } catch (Exception e){
            log.error("[getStationGroup] catch onException {}",e.getMessage());
        }
        return null;
    }
}
