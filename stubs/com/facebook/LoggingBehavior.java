// Stand-in for Facebook's SDK: the kinds of log it can write.
package com.facebook;

public enum LoggingBehavior
{
    GRAPH_API_DEBUG_INFO,
    /**
     * Facebook's enum has more kinds.
     */
    DEVELOPER_ERRORS
}
