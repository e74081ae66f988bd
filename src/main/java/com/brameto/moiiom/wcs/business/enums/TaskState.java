/*
 * Task states, each pairing its own name with an integer index: 10 to 201 for normal progress, 300
 * for cancellation, 500 for error and 599 for UNDEFINED.
 */
package com.brameto.moiiom.wcs.business.enums;

public enum TaskState {
    /* **************************Task status******************************* */
    INITIALIZED("INITIALIZED", 10),
    DISPATCHED("DISPATCHED", 20),
    ACCEPTED("ACCEPTED", 100),
    EXECUTING("EXECUTING", 110),
    FINISHED("FINISHED", 200),
    FINISHED_PARTIAL("FINISHED_PARTIAL", 201),
    CANCELLED("CANCELLED", 300),
    /* ************************ Exception status ***************************** */
    ERROR("ERROR", 500),
    /* ******************************undefined*************************** */
    UNDEFINED("UNDEFINED", 599);

    private final int statusIndex;
    private final String StatusName;

    TaskState(String name, int index) {
        this.StatusName = name;
        this.statusIndex = index;
    }

    /**
     * Returns the name of the first constant with the given index, or null when no constant
     * carries it; for example, 110 gives "EXECUTING" and 111 gives null.
     */
    public static String getName(int index) {
        for (TaskState c : TaskState.values()) {
            if (c.getStatusIndex() == index) {
                return c.StatusName;
            }
        }
        return null;
    }

    /**
     * Falls back to UNDEFINED instead of null for any unmatched index, so getTaskStatus(111) and
     * getTaskStatus(599) return the same constant.
     */
    public static TaskState getTaskStatus(int index) {
        TaskState res = UNDEFINED;
        for (TaskState c : TaskState.values()) {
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
        return StatusName;
    }
}
