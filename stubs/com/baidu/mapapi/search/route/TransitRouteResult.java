// Stand-in for the Baidu route search's TransitRouteResult (com.baidu.mapapi.search.route.TransitRouteResult): named by the
// callback interface only; the stand-in never searches this kind of route.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class TransitRouteResult extends SearchResult {
}
