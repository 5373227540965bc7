/*
 * Shows the about screen: a toolbar whose back arrow closes it, a premium label shown only when
 * App reports premium, the installed version name read from the package manager, and a visit
 * button handled by VisitClickListener.
 */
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

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        Toolbar toolbar = findViewById(R.id.about_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new FinishClickListener(this));
        try {
            // Flags 0 asks for no extra package data, since only versionName is used. If the
            // lookup throws, versionName stays null and the label below ends in "null".
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            this.versionName = packageInfo.versionName;
        } catch (Exception e) {
        }
        TextView premiumText = findViewById(R.id.about_premium);
        if (App.isPremium()) {
            premiumText.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the label takes no space for non-premium users.
            premiumText.setVisibility(View.GONE);
        }
        TextView versionText = findViewById(R.id.tv_about_vername);
        versionText.setText(getResources().getText(R.string.version) + ": " + this.versionName);
        this.visitButton = findViewById(R.id.about_btn_visit);
        this.visitButton.setOnClickListener(new VisitClickListener(this));
    }
}
