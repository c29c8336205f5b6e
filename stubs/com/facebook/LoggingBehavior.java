// Stand-in for the Facebook SDK core (com.facebook.android:facebook-core): the logging categories the app enables.
package com.facebook;

public enum LoggingBehavior {
    REQUESTS,
    INCLUDE_RAW_RESPONSES,
    APP_EVENTS,
    DEVELOPER_ERRORS,
    GRAPH_API_DEBUG_INFO
}
