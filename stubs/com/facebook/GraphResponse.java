// Stand-in for Facebook's SDK: a Graph answer, either a JSON object or an error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse
{
    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    public GraphResponse( JSONObject jsonObject, FacebookRequestError error )
    {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public final FacebookRequestError getError()
    {
        return error;
    }

    public final JSONObject getJSONObject()
    {
        return jsonObject;
    }
}
