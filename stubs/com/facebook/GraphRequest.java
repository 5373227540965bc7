// Stand-in for Facebook's Graph API, with no server: it answers from the request's token's
// account. GET /me gives its id and name, /me/accounts its pages, /me/groups its groups.
// POST /{me, one of its page ids or group ids}/live_videos makes a live video with a fresh id and
// stream_url = the ingest base in the system property "rtmp.ingest" + "/" + that id (a page's
// needs the page's access_token parameter); GET /{live video id} gives it back with the
// description and privacy it was made with. No token or an expired one answers error 190, any
// other path error 100. executeAsync answers on a new thread and calls back on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest implements Runnable
{
    public interface Callback
    {
        void onCompleted( GraphResponse response );
    }

    public interface GraphJSONObjectCallback
    {
        void onCompleted( JSONObject object, GraphResponse response );
    }

    private static final Map<String, JSONObject> liveVideos = new ConcurrentHashMap<>();
    private static final AtomicLong lastVideoId = new AtomicLong( System.currentTimeMillis() );

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private GraphJSONObjectCallback objectCallback;
    private GraphResponse response;

    public GraphRequest( AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback )
    {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest( AccessToken accessToken, GraphJSONObjectCallback callback )
    {
        GraphRequest request = new GraphRequest( accessToken, "/me", null, HttpMethod.GET, null );
        request.objectCallback = callback;
        return request;
    }

    public void executeAsync()
    {
        // Returns nothing and starts a plain thread, whereas the SDK's executeAsync returns a
        // GraphRequestAsyncTask.
        new Thread( this ).start();
    }

    // Run first on its own thread, which answers, then on the main looper, which calls back
    @Override
    public void run()
    {
        if( response == null )
        {
            try
            {
                response = answer();
            }
            catch( JSONException e )
            {
                response = error( 100, e.getMessage() );
            }
            if( FacebookSdk.isLoggingEnabled( LoggingBehavior.GRAPH_API_DEBUG_INFO ) )
                Log.d( "GraphRequest", httpMethod + " " + graphPath + ": " + ( response.getError() != null ? response.getError().getErrorMessage() : response.getJSONObject() ) );
            new Handler( Looper.getMainLooper() ).post( this );
        }
        else if( objectCallback != null )
            objectCallback.onCompleted( response.getJSONObject(), response );
        else if( callback != null )
            callback.onCompleted( response );
    }

    private GraphResponse answer() throws JSONException
    {
        if( accessToken == null || accessToken.isExpired() )
            return error( 190, "The access token is missing or has expired" );
        JSONObject account = accessToken.account;
        String path = graphPath.startsWith( "/" ) ? graphPath.substring( 1 ) : graphPath;
        int slash = path.indexOf( '/' );
        String node = slash < 0 ? path : path.substring( 0, slash );
        String edge = slash < 0 ? "" : path.substring( slash + 1 );
        JSONObject page = find( account.getJSONArray( "accounts" ), node );
        boolean own = node.equals( "me" ) || page != null || find( account.getJSONArray( "groups" ), node ) != null;
        boolean get = httpMethod == HttpMethod.GET;
        JSONObject result = new JSONObject();
        if( get && node.equals( "me" ) && edge.isEmpty() )
            result.put( "id", account.getString( "id" ) ).put( "name", account.getString( "name" ) );
        else if( get && node.equals( "me" ) && ( edge.equals( "accounts" ) || edge.equals( "groups" ) ) )
            result.put( "data", account.getJSONArray( edge ) );
        else if( !get && own && edge.equals( "live_videos" ) )
        {
            if( page != null && !page.getString( "access_token" ).equals( parameters.getString( "access_token" ) ) )
                return error( 190, "A page's live video needs the page's access token" );
            String id = String.valueOf( lastVideoId.incrementAndGet() );
            result.put( "id", id ).put( "stream_url", System.getProperty( "rtmp.ingest", "rtmp://localhost:1935/live" ) + "/" + id );
            JSONObject video = new JSONObject( result.toString() );
            video.put( "owner", node.equals( "me" ) ? account.getString( "id" ) : node );
            video.put( "description", parameters.getString( "description" ) );
            video.put( "privacy", parameters.getString( "privacy" ) );
            liveVideos.put( id, video );
        }
        else if( get && edge.isEmpty() && liveVideos.containsKey( node ) )
            result = liveVideos.get( node );
        else
            return error( 100, "No such node or edge: " + graphPath );
        return new GraphResponse( result, null );
    }

    private static JSONObject find( JSONArray items, String id )
    {
        for( int i = 0; i < items.length(); i++ )
        {
            JSONObject item = items.optJSONObject( i );
            if( item != null && id.equals( item.optString( "id" ) ) )
                return item;
        }
        return null;
    }

    private static GraphResponse error( int code, String message )
    {
        return new GraphResponse( null, new FacebookRequestError( code, message ) );
    }
}
