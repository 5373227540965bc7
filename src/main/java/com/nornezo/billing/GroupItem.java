/*
 * Holds one Facebook group's name and id, read from one entry of the stored group list.
 */
package com.nornezo.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupItem
{
    public String name;
    public String id;

    public GroupItem()
    {
    }

    // One entry of the stored group list, a JSON object with id and name; null when it is not one
    public static GroupItem parse( String text )
    {
        try
        {
            JSONObject obj = new JSONObject( text );
            GroupItem group = new GroupItem();
            // getString throws when a key is missing, so an entry lacking id or name also yields
            // null.
            group.id = obj.getString( "id" );
            group.name = obj.getString( "name" );
            return group;
        }
        catch( JSONException e )
        {
            return null;
        }
    }
}
