package com.renverix.india.romantic.songs;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

@SuppressWarnings("WeakerAccess")
public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21, and it has no effect unless
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }

        // The layout must be set before the findViewById lookups below, or each of them returns
        // null.
        setContentView(R.layout.about_layout);

        // Setup toolbar. If Toolbar is present in layout, then use it.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);

        // A missing toolbar is only logged, so getSupportActionBar may return the theme's own bar
        // or null, and the check below handles either.
        if (toolbar == null) {
            Log.e(AndromoAboutActivity.class.getSimpleName(), "Could not find toolbar in layout.");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title is the about_dialog_title format string with the app name filled in as its
            // argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView textView = (TextView) findViewById(R.id.app_version);
        // The version text goes through Html.fromHtml so the format resource can hold markup, and
        // the version name comes from VersionHelper.
        if (textView != null)
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionHelper.getVersionName(this))));

        textView = (TextView) findViewById(R.id.app_developer);
        if (textView != null) {
            // The developer name is wrapped in bold tags before HTML rendering, and the view is
            // made visible because the layout may start it hidden.
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Studio</b>")));
            textView.setVisibility(View.VISIBLE);
        }

        textView = (TextView) findViewById(R.id.build_version);
        if (textView != null) {
            textView.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        }

        textView = (TextView) findViewById(R.id.copyright);
        if (textView != null) {
            textView.setText(getString(R.string.about_dialog_copyright, "2019"));
        }

        // The analytics notice is shown only while AnalyticsHelper reports it is enabled;
        // otherwise GONE removes it from the layout entirely.
        View view = findViewById(R.id.analytics_notice);
        if (view != null)
            view.setVisibility(AnalyticsHelper.isEnabled() ? View.VISIBLE : View.GONE);


        view = findViewById(R.id.about_separator);
        if (view != null)
            view.setVisibility(View.VISIBLE);

        // These branding views and the custom text are set to GONE, so they take no space.
        view = findViewById(R.id.about_andromo);
        if (view != null)
            view.setVisibility(View.GONE);

        view = findViewById(R.id.andromo_logo);
        if (view != null)
            view.setVisibility(View.GONE);

        view = findViewById(R.id.andromo_banner);
        if (view != null)
            view.setVisibility(View.GONE);

        textView = (TextView) findViewById(R.id.custom_text);
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the up arrow enabled above. Finishing returns to the previous screen, and the
        // item still goes to super, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Screen name is built but not used
        new StringBuilder("About ").append(getString(R.string.app_name));
    }
}
