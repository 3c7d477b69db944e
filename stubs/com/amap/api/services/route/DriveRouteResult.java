/*
 * Stand-in for the AMap search SDK's DriveRouteResult: only walking routes are searched here.
 */
package com.amap.api.services.route;

public class DriveRouteResult {
}
