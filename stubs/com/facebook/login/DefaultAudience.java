// Stand-in for Facebook's SDK: who sees what the app posts by default.
package com.facebook.login;

public enum DefaultAudience
{
    /**
     * Facebook's also has NONE, ONLY_ME and FRIENDS.
     */
    EVERYONE
}
