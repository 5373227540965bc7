package com.nornezo.widgets;

import android.support.v7.app.AppCompatActivity;

/**
 * The AppCompat activity that every screen extends, for its Toolbar action bar and the support
 * fragment manager that OkDialogFragment shows in.
 */
public class BaseActivity extends AppCompatActivity {
}
