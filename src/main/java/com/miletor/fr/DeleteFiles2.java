/*
 * Lets the user delete downloaded language-dependent zip files, per language or all at once.
 * onCreate parses the KEY_LANG_INFO intent extra in a background task into allLanguages and a code
 * lookup map, then listFiles keeps only languages with files on disk in the shared languages list.
 * With more than one such language, an "All" row is placed first at index 0, and every delete
 * decision depends on that. In multilingual mode the list is shown and a row tap asks for
 * confirmation. In mono-lingual mode the confirmation opens at once. After deletion the list is
 * rebuilt from disk. An empty list shows an alert that closes the activity.
 */
package com.miletor.fr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miletor.utils.Constants;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.FileUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;
import com.miletor.utils.lang.ArabicHandler;
import com.miletor.utils.lang.BanglaHandler;
import com.miletor.utils.lang.HindiHandler;
import com.miletor.utils.lang.MarathiHandler;
import com.miletor.utils.lang.TeluguHandler;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;

public class DeleteFiles2 extends Activity {
    /**
     * Same value as the id element of the allFiles "All" row.
     */
    public static final String TYPE_ALL = "-100";
    
    /**
     * Row text size in pixels: text_size_5 times the user's font factor, applied to each row in
     * getView.
     */
    private float size;
    private float textSize1;
    private float textSize3;
    private float textSize5;
    
    private TextView titleTextView;
    
    /**
     * Languages currently listed, in display order; index 0 holds allFiles whenever more than one
     * language has files, which is what the position == 0 checks rely on.
     */
    private List<String[]> languages;
    
    /**
     * Every language from KEY_LANG_INFO as a three-string array, in input order; element 1 is the
     * display name and element 2 the language code.
     */
    private List<String[]> allLanguages;
    
    private EfficientAdapter adap;
    
    /**
     * Synthetic "All" row shaped like a language entry; its label is replaced with the localized
     * string in the background task.
     */
    private String[] allFiles = {"-100", "All", "all"};
    
    /**
     * Language code to entry; with duplicate codes the later entry wins.
     */
    private Map<String, String[]> codeToLanguaegMap;
    
    private ListView listView;
    
    private SharedPreferences sharedPreference;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);
            setContentView(R.layout.rd_delete_files);
            this.sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
            
            textSize1 = getResources().getDimensionPixelSize(R.dimen.text_size_1);
            textSize3 = getResources().getDimensionPixelSize(R.dimen.text_size_3);
            textSize5 = getResources().getDimensionPixelSize(R.dimen.text_size_5);
            // One factor scales both the title and the row text; the Constants default applies
            // when the preference is unset.
            float factor = sharedPreference.getFloat("KEY_FONT_FACTOR_OTHETRS", Constants.DEFAULT_FONT_FACTOR_OTHETRS);
            size = textSize5 * factor;
            
            listView = (ListView) findViewById(R.id.list_view);
            titleTextView = (TextView) findViewById(R.id.title_text_view);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1 * factor);
            
            // Parsing and the file scan run off the UI thread while a spinner is shown; results
            // are applied in onPostExecute.
            new AsyncTask<String, String, String>(){
                private DialogUtils.SpinnerProgressDialog spinnerProgressDialog;
                
                protected void onPreExecute() {
                    spinnerProgressDialog = DialogUtils.getProgressDialog(DeleteFiles2.this); 
                    spinnerProgressDialog.show();
                };
                
                protected String doInBackground(String... params) {
                    try{
                        // The adapter is created before any data exists; it reads languages on
                        // demand, so it shows rows only once attached to the list.
                        adap = new EfficientAdapter(DeleteFiles2.this);
                        
                        allFiles[1] =  StringUtils.getStringAll();
                        
                        // Created before parsing, so a malformed KEY_LANG_INFO leaves it empty and
                        // onPostExecute shows the no-files alert.
                        languages = new Vector<String[]>();
                        
                        codeToLanguaegMap = new HashMap<String, String[]>();
                        
                        allLanguages = new ArrayList<String[]>();
                        
                        // Each element must be an array of at least three strings; getString
                        // throws otherwise and the whole load stops.
                        JSONArray langInfo = new JSONArray(getIntent().getStringExtra("KEY_LANG_INFO"));
                        int len = langInfo.length();
                        for(int i =0; i< len; i++) {
                            JSONArray jInfo = langInfo.getJSONArray(i);
                            String info[] = new String[3];
                            info[0] = jInfo.getString(0); 
						    info[1] = jInfo.getString(1); 
						    info[2] = jInfo.getString(2);
						    
						    final String languageCode = info[2];
							// Display names in these scripts are reshaped by the language handlers
							// before use; FA and AR both go through the Arabic formatter.
							if ("FA".equals(languageCode)) {
								info[1] =  ArabicHandler.formatArabic(info[1]);
							} else if ("AR".equals(languageCode)) {
								info[1] =  ArabicHandler.formatArabic(info[1]);
							}else if ("HI".equals(languageCode)) {
								info[1] = HindiHandler.formatHindi(info[1]);
							}  else if ("BN".equals(languageCode)) {
								info[1] = BanglaHandler.formatBangla(info[1]);
							} else if ("MR".equals(languageCode)) {
								info[1] = MarathiHandler.formatMarathi(info[1]);
							} else if ("TE".equals(languageCode)) {
								info[1] =  TeluguHandler.format(info[1]);
							} 
							
						    allLanguages.add(info);
                        } 
                        
                        // Built after the loop, so the map holds the already formatted names.
                        for(int i = 0; i<allLanguages.size(); i ++) {
                            codeToLanguaegMap.put(allLanguages.get(i)[2], allLanguages.get(i));
                        }
                        
                        listFiles();
                    } catch(Exception e) {
                        Log.i("DREG", "INFO:" + Utils.getException(e));
                        e.printStackTrace();
                    }
                    return null;
                }
                
                protected void onPostExecute(String result) {
                    try{
                        spinnerProgressDialog.dismiss();
                        // No language has files (or nothing was parsed): the alert closes the
                        // activity.
                        if(languages.size() == 0) {
                            showNoMP3FilesInSDCardAlert();
                        } else if(Constants.IS_MONO_LINGUAL) {
                            List<Integer> positions = new ArrayList<Integer>(); 
                            if(languages.size() >1) {
                                int len = languages.size();
                                for(int i =1; i< len; i++) {
                                    positions.add(i);
                                }
                            } else {
                                positions.add(0);
                            }
                            buildAlertMessageDeleteMonoLangual(positions);
                        } else {    
                            // Attaching the adapter only now keeps the list empty while loading.
                            listView.setAdapter(adap);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                };
            }.execute();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reached from the click listeners that getView attaches to each row.
     */
    protected void onListItemClick(final int position) {
        buildAlertMessageDelete(position);
    }
    
    private void deleteFiles(final int position) {  
        try{
            new AsyncTask<String, String, String>(){
                private DialogUtils.SpinnerProgressDialog spinnerProgressDialog;
                protected void onPreExecute() {
                    try{
                        spinnerProgressDialog = DialogUtils.getProgressDialog(DeleteFiles2.this);
                        spinnerProgressDialog.setTitle(StringUtils.getStringDeleting());
                        spinnerProgressDialog.setMessage(StringUtils.getStringTakeTime());
                        spinnerProgressDialog.show();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                };
                
                protected String doInBackground(String... params) {
                    try{
                        // Position 0 is the All row only when more than one language is listed;
                        // then every language-dependent zip is deleted. Otherwise the position
                        // indexes a real language and only zips matching its code are removed.
                        if(position == 0 && languages.size() >1) { 
                            FileUtils.deleteFiles(new FilenameFilter() { 
                            			public boolean accept(File dir, String fileName) { 
                            				   return Utils.isLanguageDependingZipFile(fileName);
                                        } 
                                    });
                        } else {
                            // The code is read once here and captured by the filter used during
                            // deletion.
                            final String code = languages.get(position)[2];
                            FileUtils.deleteFiles(new FilenameFilter() {
                                    			public boolean accept(File dir, String fileName) {  
                                    				return Utils.isLanguageDependingZipFile(fileName, code);
                                        } 
                                    }); 
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
                
                protected void onPostExecute(String result) {
                    try{
                        // Rescanning shows what remains; for example, deleting DE from [All, FR,
                        // DE] leaves [FR], since the All row needs two languages. When nothing
                        // remains the alert closes the activity.
                        listFiles();
                        adap.notifyDataSetChanged();
                        spinnerProgressDialog.dismiss();
                        if(languages.size() == 0) {
                            showNoMP3FilesInSDCardAlert();
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                };
            }.execute();   
        } catch(Exception e) {
            e.printStackTrace();
        }   
    }
    
    private void buildAlertMessageDelete(final int position) {
        String title;
        // Same All-row rule as deleteFiles, so the title matches what will be deleted.
        if(position == 0 && (languages.size() >1)) {
            title =  StringUtils.getStringDeleteAllConfirmation();
        } else { 
            // Bengali entries get a fixed English name in the title instead of their formatted
            // display name.
            if ("BN".equals(languages.get(position)[2])) {
                title = StringUtils.getStringDeleteConfirmation("Bengali");
            } else {
                title = StringUtils.getStringDeleteConfirmation(languages.get(position)[1]);
            }
        }
        
        DialogUtils.showAlertMessage(this, title, 
                new DialogUtils.OnDialogButtonClickListener() {
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        deleteFiles(position);
                    } 
            }, new DialogUtils.OnDialogButtonClickListener() {
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                }
            }
        );
    } 
    
    /**
     * More than one index only happens when languages holds the All row plus at least two
     * languages.
     */
    private void buildAlertMessageDeleteMonoLangual(final List<Integer> indexes) {
        String title;
        if (indexes.size() > 1) {
            title = StringUtils.getStringDeleteAllConfirmation();
        } else if ("BN".equals(languages.get(indexes.get(0))[2])) {
            title = StringUtils.getStringDeleteConfirmation("Bengali");
        } else {
            title = StringUtils.getStringDeleteConfirmation(languages.get(indexes.get(0))[1]);
        }
        DialogUtils.showAlertMessage(this, title,
                new DialogUtils.OnDialogButtonClickListener() {
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        // Several indexes map to position 0, which deleteFiles treats as
                        // delete-all because the All row is then present; a single index deletes
                        // that language.
                        deleteFiles(indexes.size() > 1 ? 0 : indexes.get(0));
                    } 
            }, new DialogUtils.OnDialogButtonClickListener() {
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    // Cancelling closes the screen, since this mode has no list to return to.
                    finish();
                }
            }
        );
    }
    
    /**
     * Rebuilds languages from the files on disk. A language is listed once if any zip matches its
     * code, in allLanguages order. Example: zips for FR and DE give [All, FR, DE]; only FR gives
     * [FR]; none gives [].
     */
    private void listFiles() {
        try{
            List<String> lan  = new ArrayList<String>();
            
            String[] allZipFiles = FileUtils.getFileList(new FilenameFilter() { 
            			public boolean accept(File dir, String fileName) { 
            				return Utils.isLanguageDependingZipFile(fileName);
                    } 
                });
            
            // A null file list counts as no files, so languages ends up empty.
            if(allZipFiles != null ) {
                int fileLength = allZipFiles.length;
                int len = allLanguages.size();
                for(int i =0; i< len; i++) {
                    String code = allLanguages.get(i)[2];
                    for(int j = 0; j< fileLength; j++) {
                        // The break stops at the first matching file, so a language with several
                        // zips is added only once.
                        if(Utils.isLanguageDependingZipFile(allZipFiles[j], code)) {
                            lan.add(code);
                            break;
                        } 
                    }
                }
            } 
    
            // Cleared in place so the adapter keeps reading the same list object.
            languages.clear();
            if(lan.size() > 1) {
                languages.add(allFiles);
            }
            if(lan.size() > 0) {
                for(int i =0; i < lan.size(); i++) {
                    languages.add(codeToLanguaegMap.get(lan.get(i)));
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    private void showNoMP3FilesInSDCardAlert() {
        DialogUtils.showAlertMessage(this, getString(R.string.no_lesson_files_in_sd_card), 
                new DialogUtils.OnDialogButtonClickListener() {
                    public void onClick(Dialog dialog) { 
                        dialog.dismiss();
                        finish();
                    }
            }
        );
    }
    
    /**
     * Adapter backed directly by the activity's languages list; getFilter returns null.
     */
    public class EfficientAdapter extends BaseAdapter implements Filterable {
        private LayoutInflater mInflater;
        private Context context;

        public EfficientAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
            this.context = context;
        }
        public int getCount() {
            // languages stays null until the background task creates it, so the count is 0 until
            // then.
            return languages != null? languages.size() : 0;
        } 
        public Object getItem(int position) {
            return languages != null? languages.get(position)[1] : null;
        }
        public long getItemId(int position) {
            // Every row reports id 0; clicks are routed by the position captured in getView, not
            // by id.
            return 0;
        }
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
           // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.rect_imaged_list_content, null);
 
                holder = new ViewHolder();
                holder.imageView = (ImageView)convertView.findViewById(R.id.flag_image);
                holder.languageName = (TextView)convertView.findViewById(R.id.language_label); 
                convertView.setClickable(true); 
                // Bind the data efficiently with the holder. 
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder) convertView.getTag();
            }

             // Bind the data efficiently with the holder.
            String filename = languages.get(position)[2].toLowerCase();
            // The flag is a raw resource named after the lowercase language code, e.g. "fr" for FR
            // and "all" for the All row; an id of 0 means no such resource and no image is set.
            int id = context.getResources().getIdentifier(filename, "raw", this.getClass().getPackage().getName());
            if(id != 0 ) {
                holder.imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), id));
            } 
           holder.languageName.setTypeface(Utils.getTypeface(context, languages.get(position)[2]));
            holder.languageName.setText(languages.get(position)[1]);
            // Utils picks the row background from the row's position and the total row count.
            Utils.initListItemBackground(convertView, position, languages.size(), true);

            // A new listener is made at each bind so a recycled view always dispatches the
            // position it now shows.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    onListItemClick(position);
                }
            };
            convertView.setOnClickListener(onClickListener);
            holder.languageName.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            return convertView;
        }

        class ViewHolder {
            ImageView imageView;
            TextView languageName;
        }

        public Filter getFilter() {
            return null;
        }
    }   
}
