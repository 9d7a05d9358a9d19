package com.miletor.fr;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/**
 * Loads the preferences from a resource and directly opens the volume
 * preference entry of the "pref_key" screen.
 */
public final class VolumePreferencesActivity2 extends PreferenceActivity {
  public static final String VOLUME_PREFERENCE_KEY = "volumePreference";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    try{
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preferences);
      setContentView(R.layout.custom_preferances);
      PreferenceScreen ps = (PreferenceScreen)findPreference("pref_key");
      // The preference's order is used as its row position in the screen, so the XML order must
      // match its place in the list.
      int pos = findPreference(VOLUME_PREFERENCE_KEY).getOrder();
      // Simulates a tap on that row with no parent or view, which opens the volume entry at once.
      ps.onItemClick(null, null, pos, 0);
      
    }catch(Exception e){
      e.printStackTrace();
    }
  }
}
