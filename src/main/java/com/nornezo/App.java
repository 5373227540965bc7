/*
 * Holds the application-wide state and helpers: the static instance set in onCreate, the premium
 * flag, and thin wrappers over the default shared preferences that the other classes read and
 * write by key. onCreate must run before any static helper is used, since every preference and
 * system-service call goes through instance. At start it makes sure the save folder under DCIM
 * exists, records the first launch time once under "firuse", starts BillingManager, which may set
 * premiumUnlocked from stored purchases, and initialises the Facebook SDK. Some settings only take
 * effect for premium users, because isMuteMic and isCameraRecording return false otherwise.
 */
package com.nornezo;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.nornezo.billing.BillingManager;
import com.nornezo.app2.AppHolder;

import java.io.File;

import nornezo.live.screen.stream.social.R;

public class App extends Application
{
    /**
     * Null until onCreate assigns it, so static helpers called before then have no context to work
     * with.
     */
    public static App instance;
    /**
     * Not stored itself; it is rebuilt each start by BillingManager.checkOwnedItems, set by
     * onPurchaseResult and cleared by processPendingOrder.
     */
    public static boolean premiumUnlocked = false;
    public static boolean ready;
    /**
     * Gates Facebook app-event activation in onCreate; nothing shown sets it to false.
     */
    private static boolean analyticsEnabled = true;
    public App()
    {
        new AppHolder( this );
    }

    public static int getIconSize(int px)
    {
        // Converts 96 sp to pixels for the current display; with a scaled density of 2.0 that
        // gives 192.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 96, App.instance.getResources().getDisplayMetrics());
    }

    private static int getTargetSdk( Context context )
    {

        // Value returned when the package lookup fails.
        int sdk = 18;
        try
        {
            PackageInfo
                    packageInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
            sdk = packageInfo.applicationInfo.targetSdkVersion;
        }
        catch( PackageManager.NameNotFoundException e )
        {
            e.printStackTrace();
        }
        return sdk;
    }

    public static String getStringPref( String name )
    {
        // A missing key reads as an empty string, not null, so callers can call isEmpty or indexOf
        // on the result directly.
        return PreferenceManager.getDefaultSharedPreferences( instance ).getString( name, "" );
    }

    public static void showDialog( Context context, String title, String body )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( context );
        builder.setIcon( R.drawable.app_icon_96 );
        builder.setPositiveButton( "Ok", null );
        builder.setMessage( body );
        builder.setTitle( title );
        builder.show();
    }

    public static void setIntPref( String name, int val )
    {
        // commit writes synchronously and returns only after the write, as do the other setters
        // here.
        PreferenceManager.getDefaultSharedPreferences( instance ).edit().putInt( name, val ).commit();
    }

    public static void setLongPref( String name, long val )
    {
        PreferenceManager.getDefaultSharedPreferences( instance ).edit().putLong( name, val ).commit();
    }

    public static void setStringPref( String name, String val )
    {
        PreferenceManager.getDefaultSharedPreferences( instance ).edit().putString( name, val ).commit();
    }

    private static void setBooleanPref( String name, boolean val )
    {
        PreferenceManager.getDefaultSharedPreferences( instance ).edit().putBoolean( name, val ).commit();
    }

    public static void setMuteMic( boolean val )
    {
        setBooleanPref( "mute_mike", val );
    }

    public static boolean isPremium()
    {
        return premiumUnlocked;
    }

    public static boolean hasPermission( Context context, String permission )
    {
        // Below Android 6.0 permissions are granted at install time, so no runtime check is made.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
            return true;
        return ContextCompat.checkSelfPermission( context, permission ) == PackageManager.PERMISSION_GRANTED;
    }

    public static int getIntPref( String name )
    {
        // A missing key reads as 0, which FacebookManager.getPrivacyIndex uses to tell "never set"
        // from a stored index.
        return PreferenceManager.getDefaultSharedPreferences( instance ).getInt( name, 0 );
    }

    public static void setCameraRecording( boolean val )
    {
        setBooleanPref( "is_camering", val );
    }

    // True for premium users, otherwise once a day has passed since the first launch
    public static boolean shouldShowPrompt()
    {
        if( isPremium() )
            return true;
        // Stored in seconds by onCreate. Example: stored 1000 and now 87400 gives delta 86400,
        // minutes 1440, and 1440 >= 1440 is true; one second earlier minutes is 1439 and the
        // result is false.
        long l = getLongPref( "firuse" );
        long n = System.currentTimeMillis() / 1000;
        long delta = n - l;
        long minutes = delta / 60;
        final int hours = 24;
        return minutes >= hours * 60;
    }

    public static long getLongPref( String name )
    {
        return PreferenceManager.getDefaultSharedPreferences( instance ).getLong( name, 0 );
    }

    public static String getSaveDirectory()
    {
        String dir = getBaseDirectory();
        File file = new File( dir );
        // mkdirs returns false both on failure and when the folder already exists, so success is
        // judged by isDirectory instead.
        file.mkdirs();
        if( file.isDirectory() )
            return dir;
        // If the app folder cannot be made, files go straight into the public DCIM folder.
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM ).toString();
    }

    public static boolean isMuteMic()
    {
        // Non-premium users always get the microphone, whatever value is stored.
        if( !isPremium() )
            return false;
        return getBooleanPref( "mute_mike" );
    }

    private static boolean getBooleanPref( String name )
    {
        return PreferenceManager.getDefaultSharedPreferences( instance ).getBoolean( name, false );
    }

    public static int getDeviceRotation()
    {
        WindowManager wm = (WindowManager) instance.getSystemService( Context.WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay();
        // One of the Surface.ROTATION_* constants.
        return display.getRotation();
    }

    public static int getRotationDegrees()
    {
        int rotation = App.getDeviceRotation();
        int degrees = 0;
        // ROTATION_0 and any unknown value leave degrees at 0.
        switch( rotation )
        {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        return degrees;
    }

    public static boolean isCameraRecording()
    {
        // As with the microphone setting, the stored choice is ignored unless premium is unlocked.
        if( !isPremium() )
            return false;
        return getBooleanPref( "is_camering" );
    }

    private static String getBaseDirectory()
    {
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM ).toString() + "/live_screen_social";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Assigned first because the preference helpers and BillingManager.init below all read
        // App.instance.
        App.instance = this;

        String dir = App.getBaseDirectory();
        File dirF = new File( dir );
        if( !dirF.isDirectory() )
        {
            // Called only for its mkdirs side effect; the returned path is not needed here.
            getSaveDirectory();
        }

        // Remember the first launch time in seconds
        if( getLongPref( "firuse" ) <= 0 )
        {
            PreferenceManager.getDefaultSharedPreferences( App.instance );
            // Written only while the stored value is 0 or less, so later launches keep the first
            // time.
            App.setLongPref( "firuse", System.currentTimeMillis() / 1000 );
        }

        // Restores premiumUnlocked from stored purchases here, so isPremium is already correct
        // when the first activity starts.
        BillingManager.init();

        App.getTargetSdk( App.instance );
        new AppHolder( this );
        // The SDK is initialised before the app-event calls below and before FacebookManager
        // builds its CallbackManager.
        FacebookSdk.sdkInitialize( this );
        if( analyticsEnabled )
        {
            AppEventsLogger.activateApp( this );
            AppEventsLogger.newLogger( this );
        }
    }
}
