package com.braravia.tv.Settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.a.h;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lets a PreferenceActivity use the support action bar by passing lifecycle and content-view calls
 * on to one delegate object.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity{

    private h delegate;

    private h getDelegate() {
        // Created on first use, so any call, even one made before onCreate, gets the same single
        // delegate.
        if (delegate == null) {
            delegate = h.a(this, null);
        }
        return delegate;
    }
    
    /*
    * Support library action bar
    * 
    * */
    public android.support.v7.a.a getSupportActionBar() {
        return getDelegate().a();
    }


    @Override
    public void addContentView(View v, ViewGroup.LayoutParams params) {
        // Content-view calls go only to the delegate; the PreferenceActivity versions are never
        // called.
        getDelegate().b(v, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().b();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().e();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().a(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both delegate calls come before super.onCreate, while the other lifecycle methods call
        // super first.
        getDelegate().h();
        getDelegate().a(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delegate is released only after the base activity has finished its own teardown.
        getDelegate().f();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().b(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().d();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().c();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().b(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams viewParams) {
        getDelegate().a(view, viewParams);
    }

}
