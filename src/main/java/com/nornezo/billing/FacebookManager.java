/*
 * Drives Facebook login and the creation of live videos on the user's timeline, a page or a group,
 * reporting progress through the shared state field and a ResultListener. state is 1 while a
 * request runs, 2 after success, cancel or logout, 3 after an error and 0 after resetState. Login
 * runs in two rounds through LoginCallback, read then publish permissions, and ends in
 * ProfileCallback, which stores the user name and the page and group lists in preferences;
 * setPages and setGroups later load those lists back into memory. The fetch methods post to the
 * chosen target's live_videos edge, and StreamCallback or GroupStreamCallback fills streamUrl and
 * videoId. The activity must forward onActivityResult, or no login callback fires.
 */
package com.nornezo.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.login.LoginManager;
import com.nornezo.App;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookManager
{
    /**
     * Package-visible so LoginCallback can request them in the second login round.
     */
    static final Collection<String> publishPermissions = new HashSet<>();
    /**
     * Nothing is added to this set, so the first login round names no permissions.
     */
    private static final Collection<String> readPermissions = new HashSet<>();

    static
    {
        publishPermissions.add( "publish_video" );
    }

    private static FacebookManager instance;
    public int state;
    ResultListener listener;
    String streamUrl;
    String videoId;
    /**
     * Boxed and null until logIn sets it false; LoginCallback unboxes it, so logIn must have run
     * before any login result arrives.
     */
    Boolean publishGranted;
    AccessToken accessToken;
    Activity activity;
    /**
     * Filled only by setPages; fetchPageStream looks entries up here by name.
     */
    private List<ProductInfo> pages = new ArrayList<>();
    private List<GroupItem> groups = new ArrayList<>();
    private String description = "";
    private CallbackManager callbackManager;

    private FacebookManager()
    {
        FacebookSdk.addLoggingBehavior( LoggingBehavior.GRAPH_API_DEBUG_INFO );
        FacebookSdk.addLoggingBehavior( LoggingBehavior.DEVELOPER_ERRORS );
        // Receives the results forwarded by onActivityResult and hands login results to
        // LoginCallback.
        callbackManager = CallbackManager.Factory.create();
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback( callbackManager, new LoginCallback( this ) );
    }

    public static FacebookManager getInstance()
    {
        ensureInstance();
        return instance;
    }

    public static void setPrivacyIndex( int pos )
    {
        // Stored shifted by one so that 0, the default for a missing key, means "never chosen";
        // index 0 is stored as 1.
        App.setIntPref( "fb_privacy_index", pos + 1 );
    }

    private static Bundle buildPrivacyBundle( int index )
    {
        Bundle bundle = new Bundle();
        JSONObject privacy = new JSONObject();
        try
        {
            // Example: 1 gives {"value":"ALL_FRIENDS"}; any index other than 0 or 1 falls through
            // to SELF.
            switch( index )
            {
                case 0:
                    privacy.put( "value", "EVERYONE" );
                    break;
                case 1:
                    privacy.put( "value", "ALL_FRIENDS" );
                    break;
                default:
                    privacy.put( "value", "SELF" );
            }
        }
        catch( JSONException ignored )
        {
        }
        // The privacy setting is sent as one parameter holding a JSON string.
        bundle.putString( "privacy", privacy.toString() );
        return bundle;
    }

    public static void ensureInstance()
    {
        if( instance == null )
        {
            // Created once, so the login callback is registered with LoginManager only once per
            // process.
            instance = new FacebookManager();
        }
    }

    public static void setGroupName( String name )
    {
        App.setStringPref( "group_name_pref", name );
    }

    public static void setPageName( String name )
    {
        App.setStringPref( "page_name_pref", name );
    }

    public static int getPrivacyIndex()
    {
        int n = App.getIntPref( "fb_privacy_index" ) - 1;  // 1 -> 0; 2 -> 1; 3 -> 2
        if( n < 0 ) // 0 (val not set) -> -1
            n = 0;
        // Clamps the top end: a stored 5 gives 4, which is returned as 2.
        return n > 2 ? 2 : n;
    }

    public static void resetState()
    {
        // Writes through the static field, so the instance must already exist.
        instance.state = 0;
    }

    public final void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        callbackManager.onActivityResult( requestCode, resultCode, data );
    }

    public final void logIn( Activity activity )
    {
        // When already logged in it returns without changing state or notifying the listener.
        if( isLoggedIn() )
        {
            return;
        }
        this.activity = activity;
        state = 1;
        // setListener must have been called first, since this call does not check for null.
        listener.onLoginChanged();
        // Reset so that LoginCallback's first success asks for publish permissions instead of
        // fetching the profile.
        publishGranted = false;
        Log.d( "FaboApi", "logInWithReadPermissions 3" );
        LoginManager.getInstance().logInWithReadPermissions( activity, readPermissions );
    }

    public final void setListener( ResultListener listener )
    {
        this.listener = listener;
    }

    public final void setDescription( String text )
    {
        description = text;
    }

    public final boolean isBusy()
    {
        return state == 1;
    }

    public final void setPages( String list )
    {
        pages.clear();
        // Entries are "="-separated; ProfileCallback escapes any "=" inside an entry, so the split
        // never cuts one apart. Parts that parse to null are skipped.
        String[] parts = list.split( "=" );
        for( int i = 0; i < parts.length; i++ )
        {
            ProductInfo pageInfo = ProductInfo.parse( parts[i] );
            if( pageInfo != null )
                pages.add( pageInfo );
        }
    }

    public final void setGroups( String list )
    {
        groups.clear();
        // Same stored format as the page list; malformed parts are dropped.
        String[] parts = list.split( "=" );
        for( int i = 0; i < parts.length; i++ )
        {
            GroupItem group = GroupItem.parse( parts[i] );
            if( group != null )
                groups.add( group );
        }
    }

    public final boolean isLoggedIn()
    {
        // Logged in means a current, unexpired token and a stored user name, so right after login
        // it stays false until ProfileCallback stores the name.
        return !getUserName().isEmpty();
    }

    public final String getUserName()
    {
        // Also refreshes the cached accessToken field as a side effect.
        accessToken = AccessToken.getCurrentAccessToken();
        if( accessToken == null )
        {
            return "";
        }
        if( accessToken.isExpired() )
            return "";
        return App.getStringPref( "fbusna" );
    }

    public final String getStreamUrl()
    {
        return streamUrl;
    }

    public final void logOut()
    {
        // Clearing the stored name is enough to make isLoggedIn false, even while a token remains.
        App.setStringPref( "fbusna", "" );
        LoginManager.getInstance().logOut();
        if( listener != null )
        {
            state = 2;
            listener.onLoginChanged();
        }
    }

    public final void fetchUserStream()
    {
        Log.d( "FaboApi", "fetchUserTube" );
        state = 1;
        // Only timeline videos carry a privacy setting; group and page requests send none.
        Bundle bundle = buildPrivacyBundle( getPrivacyIndex() );
        bundle.putString( "description", description );
        GraphRequest req = new GraphRequest( AccessToken.getCurrentAccessToken(), "/me/live_videos", bundle, HttpMethod.POST,
                new StreamCallback( this ) );
        req.executeAsync();
    }

    public final void fetchGroupStream()
    {
        Log.d( "FaboApi", "fetchGroupTube 11" );
        String groupName = App.getStringPref( "group_name_pref" );
        // No group chosen, or none matching below, returns without changing state or calling the
        // listener, so a caller waiting for onStreamFetched gets nothing.
        if( groupName.isEmpty() )
            return;
        GroupItem group = null;
        for( GroupItem candidate : groups )
        {
            // Matched by name; if two groups share a name the first one in the list wins.
            if( candidate.name.equals( groupName ) )
            {
                group = candidate;
                break;
            }
        }
        if( group == null )
            return;
        Bundle params = new Bundle();
        params.putString( "description", description );
        state = 1;
        GraphRequest req = new GraphRequest( AccessToken.getCurrentAccessToken(), "/" + group.id + "/live_videos", params, HttpMethod.POST,
                new GroupStreamCallback( this ) );
        req.executeAsync();
    }

    public final void fetchPageStream()
    {
        // An empty stored name matches no page unless a page has an empty name, and then it
        // returns quietly as below.
        String pageName = App.getStringPref( "page_name_pref" );
        ProductInfo page = null;
        for( ProductInfo candidate : pages )
        {
            if( candidate.name.equals( pageName ) )
            {
                page = candidate;
                break;
            }
        }
        if( page == null )
            return;
        Bundle params = new Bundle();
        params.putString( "description", description );
        // The page's token from the stored list is sent as a parameter, while the request itself
        // carries the user's current token.
        params.putString( "access_token", page.token );
        state = 1;
        GraphRequest req = new GraphRequest( AccessToken.getCurrentAccessToken(), "/" + page.id + "/live_videos", params, HttpMethod.POST,
                new StreamCallback( this ) );
        req.executeAsync();
    }

    public final int getPageCount()
    {
        return pages.size();
    }

    public final ArrayList<String> getPageNames()
    {
        ArrayList<String> strings = new ArrayList<>();
        // Names come back in the order of the stored list.
        for( ProductInfo r : pages )
            strings.add( r.name );
        return strings;
    }

    public final int getGroupCount()
    {
        return groups.size();
    }

    public final ArrayList<String> getGroupNames()
    {
        ArrayList<String> strings = new ArrayList<>();
        for( GroupItem r : groups )
            strings.add( r.name );
        return strings;
    }
}
