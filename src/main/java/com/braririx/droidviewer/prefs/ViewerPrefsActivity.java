/*
 * Shows the app's settings as a header list loaded from an XML resource, plus three preference
 * fragments for GUI, network and debug settings. Each fragment points its preference manager at
 * the same named shared-preferences file before inflating its own XML, so all three screens read
 * and write one store.
 */
package com.braririx.droidviewer.prefs;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.braririx.droidviewer.util.UiResources;

import java.util.List;

public class ViewerPrefsActivity extends PreferenceActivity
{
	public static class GUIPrefsFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // The name is set before addPreferencesFromResource so the inflated preferences read
            // their initial values from this file.
            getPreferenceManager().setSharedPreferencesName("com.braririx.droidviewer.prefs");
            addPreferencesFromResource(UiResources.guiPrefsXml);
        }
    }

    public static class NetworkPrefsFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            getPreferenceManager().setSharedPreferencesName( "com.braririx.droidviewer.prefs" );
            addPreferencesFromResource(UiResources.networkPrefsXml);
        }
    }

    public static class DebugPrefsFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            getPreferenceManager().setSharedPreferencesName( "com.braririx.droidviewer.prefs" );
            getPreferenceManager().getSharedPreferences();

            addPreferencesFromResource(UiResources.debugPrefsXml);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        hasHeaders();
    }
    
    /** {@inheritDoc} */
    @Override
    public void onBuildHeaders(List<Header> target)
    {
    	// Called by PreferenceActivity to fill target with the header entries declared in the XML
    	// resource.
    	loadHeadersFromResource(UiResources.prefHeadersXml, target);
    }
}
