// Stand-in for Facebook's SDK: the methods of a Graph request.
package com.facebook;

public enum HttpMethod
{
    GET,
    /**
     * Facebook's enum also has DELETE.
     */
    POST
}
