package com.dalbevik.patrol.utils;

import com.dalbevik.patrol.settings.PatrolSettings;

/**
 * Org-wide patrol distances in metres, read from the org's cached settings.
 */
public class OrgUtils {

    /**
     * How far from a site a location check-in may be.
     */
    public static int getPatrolRadius(long orgId) {
        return PatrolSettings.getPositionTolerance(orgId);
    }

    /**
     * How far away a site may lie to be offered for a GPS patrol; the same org radius.
     */
    public static int getPatrolDistance(long orgId) {
        return PatrolSettings.getPositionTolerance(orgId);
    }
}
