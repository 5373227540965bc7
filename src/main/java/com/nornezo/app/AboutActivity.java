package com.nornezo.app;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nornezo.App;
import com.nornezo.widgets.BaseActivity;

import nornezo.live.screen.stream.social.R;

public class AboutActivity extends BaseActivity {
    private String versionName;
    private Button visitButton;

    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.about_activity);
        Toolbar localToolbar = (Toolbar) findViewById(R.id.about_toolbar);
        setSupportActionBar(localToolbar);
        localToolbar.setNavigationOnClickListener(new FinishClickListener(this));
        try {
            PackageInfo localPackageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            this.versionName = localPackageInfo.versionName;
        } catch (Exception localException) {
        }
        TextView localTextView1 = (TextView) findViewById(R.id.about_premium);
        if (App.isPremium()) {
            localTextView1.setVisibility(View.VISIBLE);
        } else {
            localTextView1.setVisibility(View.GONE);
        }
        TextView localTextView2 = (TextView) findViewById(R.id.tv_about_vername);
        CharSequence localCharSequence = getResources().getText(R.string.version) + ": " + this.versionName;
        localTextView2.setText(localCharSequence);
        this.visitButton = (Button) findViewById(R.id.about_btn_visit);
        this.visitButton.setOnClickListener(new VisitClickListener(this));
    }
}
