// Stand-in for Facebook's SDK: what a log-in screen's answer is handed to.
package com.facebook;

public interface FacebookCallback<RESULT>
{
    void onSuccess( RESULT result );

    void onCancel();

    void onError( FacebookException error );
}
