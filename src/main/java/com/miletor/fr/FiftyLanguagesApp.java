/*
 * Application that chooses where databases live, based on a persisted flag read lazily from the
 * private APP_MODE preferences, which defaults to true. When the flag is set, getDatabasePath puts
 * databases in a folder on external storage named after the last package segment, falling back to
 * the default location in some cases. When the flag is clear, the framework default is used.
 */
package com.miletor.fr;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.miletor.utils.FileUtils;

import java.io.File;

public class FiftyLanguagesApp extends Application {
	public static final File ROOT = Environment.getExternalStorageDirectory();
	
	private static final String KEY_IS_ON_SDCARD = "KEY_IS_ON_SDCARD"; 
	    
	private boolean isOnSdCard;
	
	private SharedPreferences sharedPreferences;
	
	private void initSharedPreference() {
	    try{
            // The preferences are loaded only once; after that the isOnSdCard field, kept current
            // by setOnSdCard, is the source of truth.
            if(sharedPreferences == null) { 
                sharedPreferences = getSharedPreferences("APP_MODE", Context.MODE_PRIVATE);
                isOnSdCard = sharedPreferences.getBoolean(KEY_IS_ON_SDCARD, true);
            }   
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
	
	public void setOnSdCard(boolean isOnSdCard) {
	    initSharedPreference();
	    this.isOnSdCard = isOnSdCard;
	    // commit writes synchronously, so the new mode holds before the next database path lookup.
	    sharedPreferences.edit().putBoolean(KEY_IS_ON_SDCARD, isOnSdCard).commit();
	}
	
	public boolean isOnSdCard() {
	    initSharedPreference();
	    return isOnSdCard;
	}
	
    public File getDatabasePath(String name) {
            File file = null;
            try{
                initSharedPreference();
                if(isOnSdCard) {
                    String packageName = getPackageName(); 
                    // The folder name is the last segment of the package, e.g. com.miletor.fr
                    // gives fr under the external storage root.
                    File path = new File(ROOT, packageName.substring(packageName.lastIndexOf('.') + 1) + File.separator);
                    file = new File(path, name); 
                    // A database not yet on external storage falls back to the default location
                    // when under 20 MB is free there; an existing file is used regardless of
                    // space.
                    if(!file.exists() && FileUtils.getExternalAvailableSpaceInMB() < 20) {
                        file = super.getDatabasePath(name);
                        return file;
                    }
                    if (!path.exists()) {
                        path.mkdirs();
                    } 
                } else {
                    file = super.getDatabasePath(name);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
    		return file;
    }
}
