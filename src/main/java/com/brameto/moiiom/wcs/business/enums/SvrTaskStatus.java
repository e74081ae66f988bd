/*
 * Task statuses, each pairing its own name with an integer index, with static lookups from a
 * stored index back to the name or the constant.
 */
package com.brameto.moiiom.wcs.business.enums;

public enum SvrTaskStatus {
    INITIALIZED("INITIALIZED", 10),
    DISPATCHED("DISPATCHED", 20),
    ACCEPTED("ACCEPTED", 100),
    ACTION_MOVE("ACTION_MOVE", 101),
    ACTION_START("ACTION_START", 102),
    FINISHED("FINISHED", 200),
    FINISHED_PARTIAL("FINISHED_PARTIAL", 201),
    CANCELLED("CANCELLED", 300),
    ERROR("ERROR", 500),
    /**
     * UNDEFINED uses 99, which falls between DISPATCHED (20) and ACCEPTED (100), so sorting by
     * index does not put it last.
     */
    UNDEFINED("UNDEFINED", 99);

    private final int statusIndex;
    private final String StatusName;

    SvrTaskStatus(String name, int index) {
        this.StatusName = name;
        this.statusIndex = index;
    }

    public static String getName(int index) {
        for (SvrTaskStatus c : SvrTaskStatus.values()) {
            if (c.getStatusIndex() == index) {
                return c.StatusName;
            }
        }
        return null;
    }

    /**
     * Returns the constant whose index matches, or UNDEFINED when none does; 99 and 7 both yield
     * UNDEFINED.
     */
    public static SvrTaskStatus getTaskStatus(int index) {
        SvrTaskStatus res = UNDEFINED;
        for (SvrTaskStatus c : SvrTaskStatus.values()) {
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
