/*
 * Parses and builds the string identifiers passed around the system: WMS task numbers split on '#'
 * and '&', node numbers like X10Y20Z3-1, RDS coordinates like (10,20,3), device numbers like L-5,
 * and timestamped task numbers. The layer and RDS conversions reuse getCoXYZFromNodeNo.
 */
package com.brameto.moiiom.wcs.util;

import com.brameto.moiiom.common.utils.StringUtils;

public class BusinessTaskUtils {

    public static final String WMS_BIND_TASK_SPLITTER = "#";
    public static final String WMS_ACTION_TASK_SPLITTER ="&";


    /**
     * 当前仓库标识
     */
    public static final String WARE_HOUSE_CODE="AAA";

    /**
     * 获取WMS捆绑主任务号
     */
    public static String getWmsMainTaskNo(String taskNo){
        // Without a '#', even non-empty input yields "UndefinedTask"; otherwise "A#B" returns "A".
        if(StringUtils.isEmpty(taskNo) || !StringUtils.contains(taskNo,WMS_BIND_TASK_SPLITTER)){
            return "UndefinedTask";
        }



        return taskNo.split(WMS_BIND_TASK_SPLITTER)[0];
    }


    /**
     * 获取WMS绑定任务号
     */
    public static String getWmsBindTaskNo(String taskNo){


        // Returns "" when there is no '&'; otherwise "A&B" yields "A", the text before the first
        // '&'.
        if(StringUtils.isEmpty(taskNo) || !StringUtils.contains(taskNo,WMS_ACTION_TASK_SPLITTER)){
            return "";
        }

        return taskNo.split(WMS_ACTION_TASK_SPLITTER)[0];
    }

    /***
     * 从节点中解析需要的坐标
     */
    public static int[] getCoXYZFromNodeNo(String nodeNo){

        // Drops any '-' suffix, then peels Z, Y and X from the right, so "X10Y20Z3-1" gives
        // {10,20,3}; a missing letter or non-digit text throws.
        String nodeS = nodeNo.split("-")[0];

        int[] xyz = {0,0,0};

        String[] nodeCoXYZ = nodeS.split("Z");

        int coz =Integer.parseInt(nodeCoXYZ[1]);

        String nodeSCoXY = nodeCoXYZ[0];

        String[] nodeCoXY = nodeSCoXY.split("Y");

        int coy = Integer.parseInt(nodeCoXY[1]);

        String nodeSCoX = nodeCoXY[0];

        String[] nodeCox = nodeSCoX.split("X");

        int cox = Integer.parseInt(nodeCox[1]);

        xyz[0]=cox;
        xyz[1]=coy;
        xyz[2]=coz;

        return xyz;
    }

    /**
     * 获取层级
     */
    public static int getNodeLayer(String nodeNo){
        return getCoXYZFromNodeNo(nodeNo)[2];
    }

    /**
     * 转换RDS的坐标，转换成系统对应的格式
     */
    public static String getNodeNoFromRdsLocation(String location){

        //(10,10, 3)
        location=location.trim();

        // replaceAll takes a regex, so the parentheses are escaped; "(10,10, 3)" becomes
        // "X10Y10Z3".
        location = location.replaceAll("\\(","");

        location = location.replaceAll("\\)","");

        String[] locArray = location.split(",");

        // Anything other than exactly three comma-separated parts returns null instead of
        // throwing.
        if(locArray.length != 3){
            return null;
        }

        String covX = locArray[0].trim();
        String covY= locArray[1].trim();
        String covZ = locArray[2].trim();

        return String.format("X%sY%sZ%s",covX,covY,covZ);

    }

    /**
     * 转换成RDS的坐标（X,Y,Z)
     */
    public static String getRdsLocationFromNodeNo(String nodeNo){
        int[] covXYZ = getCoXYZFromNodeNo(nodeNo);

        int covX = covXYZ[0];

        int covY=covXYZ[1];

        int covZ=covXYZ[2];

        // Writes the reverse format with no spaces; any '-' suffix on the node is lost.
        return String.format("(%d,%d,%d)",covX,covY,covZ);

    }

    /**
     * 获取输送线对应的编号
     */
    public static int getDevIntValueFromDeviceNo(String devNo){
        String[] devNos = devNo.split("-");
        // Only exactly one '-' is accepted: "L-5" gives 5, while "L" or "L-5-1" gives 0.
        if(devNos.length != 2){
            return 0;
        }
        return Integer.parseInt(devNos[1]);
    }

    /***
     * 根据起点和终点创建一个任务编号
     */
    public static String createTaskNo(String start,String dest){
        // Builds "<millis>-[start|dest]", so the number begins with the current epoch
        // milliseconds.
        return System.currentTimeMillis()+"-"+"["+start+"|"+dest+"]";
    }


}
