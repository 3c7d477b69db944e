/*
 * Stand-in for the AMap search SDK's RideRouteResult: only walking routes are searched here.
 */
package com.amap.api.services.route;

public class RideRouteResult {
}
