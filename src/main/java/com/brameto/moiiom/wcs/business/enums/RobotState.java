/*
 * Robot states, each pairing a name identical to the constant with an integer index. The index
 * bands group basic lifecycle steps (10 to 51), extended modes (101 and 102), errors (401 to 407)
 * and UNDEFINED (999). The static lookups turn a stored index back into a state: getName returns
 * null and getBaseStatus returns UNDEFINED when no constant matches.
 */
package com.brameto.moiiom.wcs.business.enums;

public enum RobotState {
    /* ************************Basic Status******************************** */
    ROBOT_STAND_BY("ROBOT_STAND_BY", 10),
    TASK_INIT_START("TASK_INIT_START", 11),
    TASK_INIT_FINISH("TASK_INIT_FINISH", 12),
    ROUTE_INITIALIZED("ROUTE_INITIALIZED", 20),
    ROUTE_CALCULATED("ROUTE_CALCULATED", 21),
    ROUTE_CHECKED("ROUTE_CHECKED", 22),
    ROUTE_CONFIRMED("ROUTE_CONFIRMED", 23),
    NODE_MOVING("NODE_MOVING", 24),
    NODE_ARRIVED("NODE_ARRIVED", 25),
    ACTION_INITIALIZED("ACTION_INITIALIZED", 30),
    ACTION_CONFIRMED("ACTION_CONFIRMED", 31),
    ACTION_EXECUTING("ACTION_EXECUTING", 32),
    ACTION_EXECUTED("ACTION_EXECUTED", 33),
    TASK_RESET_START("TASK_RESET_START", 41),
    TASK_RESET_FINISH("TASK_RESET_FINISH", 42),
    SEGMENT_SCHEDULE_RESET("SEGMENT_SCHEDULE_RESET", 51),

    /* ***********************Extended Status****************************** */
    ROBOT_MAINTENANCE("ROBOT_MAINTENANCE", 101),
    ROBOT_CHARGE("ROBOT_CHARGE", 102),

    /* ****************************Exception Status************************* */
    ROBOT_ERROR_ROUTE("ROBOT_ERROR_ROUTE", 401),
    ROBOT_ERROR_MOTION("ROBOT_ERROR_MOTION", 402),
    ROBOT_ERROR_ACTION("ROBOT_ERROR_ACTION", 403),
    ROBOT_ERROR_CHARGE("ROBOT_ERROR_CHARGE", 404),
    ROBOT_ERROR_PALLET("ROBOT_ERROR_PALLET", 405),
    ROBOT_ERROR_INIT("ROBOT_ERROR_INIT", 406),
    ROBOT_ERROR_RESET("ROBOT_ERROR_RESET", 407),
    /* *******************************undefined*************************** */
    UNDEFINED("UNDEFINED", 999);
    /**
     * The bounds 400 and 499 enclose the index of every ROBOT_ERROR_ constant, 401 to 407.
     */
    public static final int ERROR_STATUS_START = 400;
    public static final int ERROR_STATUS_END = 499;
    private final int statusIndex;
    private final String statusName;

    RobotState(String name, int index) {
        this.statusName = name;
        this.statusIndex = index;
    }

    /**
     * Scans all constants in declaration order and returns the name of the first one whose index
     * equals the argument; for example, 25 gives "NODE_ARRIVED". An unknown index such as 50 gives
     * null, so callers must check the result.
     */
    public static String getName(int index) {
        for (RobotState c : RobotState.values()) {
            if (c.getStatusIndex() == index) {
                return c.statusName;
            }
        }
        return null;
    }

    /**
     * Same scan but with no early exit, so the last match would win; the indexes are distinct, so
     * at most one matches. Any unknown index falls back to UNDEFINED, which callers cannot tell
     * apart from passing 999.
     */
    public static RobotState getBaseStatus(int index) {
        RobotState res = RobotState.UNDEFINED;
        for (RobotState c : RobotState.values()) {
            if (c.getStatusIndex() == index) {
                res = c;
            }
        }
        return res;
    }

    public int getStatusIndex() {
        return statusIndex;
    }

    public String getStatusName() {
        return statusName;
    }
}
