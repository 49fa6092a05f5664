/*
 * Stand-in for the Baidu map search SDK: the result of a forward geocode, which the app never asks
 * for.
 */
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}
