/*
 * Notified when login or a stream request ends; the manager's state holds the outcome.
 */
package com.nornezo.billing;

public interface ResultListener
{
    void onStreamFetched();

    void onLoginChanged();
}
