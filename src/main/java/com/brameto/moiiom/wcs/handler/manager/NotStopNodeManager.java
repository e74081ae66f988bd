/*
 * Loads a comma-separated set of axis values from the shuttle.not_stop_list property once the bean
 * is built, then answers whether a robot position lies on one of those axes. checkNotStopNode
 * parses the node number through BusinessTaskUtils, takes the X coordinate, and looks its string
 * form up in the shared concurrent map; any exception yields false.
 */
package com.brameto.moiiom.wcs.handler.manager;

import com.brameto.moiiom.wcs.util.BusinessTaskUtils;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class NotStopNodeManager {
    private final static Logger log = LoggerFactory.getLogger(NotStopNodeManager.class);
    @Value("${shuttle.not_stop_list}")
    private String notStopList;

    /**
     * Used as a set: each key maps to itself and only key presence is checked.
     */
    private final ConcurrentHashMap<String, String> notStopDict = new ConcurrentHashMap<>();

    @PostConstruct
    private void init() {
        log.info("NotStopNodeManager init");
        initNotStopDict();
    }

    private boolean isNotStopAxis(String axis) {
        if (axis == null || axis.isEmpty()) {
            return false;
        }
        return notStopDict.containsKey(axis);
    }

    private void initNotStopDict(){
        notStopDict.clear();

        // Entries are not trimmed, so "3, 7" stores " 7", which never matches X=7.
        String[] passList=notStopList.split(",");
        for(String axis:passList){
            notStopDict.put(axis,axis);
        }
        log.info("[initNotStopDict] notStopDict:{}",notStopDict);
    }

    /**
     * With the list "3,7", a node parsing to X=7 returns true and X=4 returns false.
     */
    public boolean checkNotStopNode(String robotPosition) {
        boolean ret = false;
        try {
            //第一步,根据节点编号解析出坐标
            int[] covXYZ = BusinessTaskUtils.getCoXYZFromNodeNo(robotPosition);
            int axisByX = covXYZ[0];
            //第二步,根据X坐标,确定是否为固定的轴id
            boolean notStopAxis = this.isNotStopAxis(String.valueOf(axisByX));
            if (notStopAxis) {
                ret = true;
            }
            return ret;
        }catch (Exception e) {
            return false;
        }
    }
}
