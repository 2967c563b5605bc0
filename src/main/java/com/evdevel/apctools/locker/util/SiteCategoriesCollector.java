/*
 * Caches web categories for each site in one SharedPreferences file per client. Each value stores
 * the time it was written, followed by the site's categories. addSiteCategory writes an entry and
 * getSiteCategory reads one back. The file is capped at MAX_SIZE sites by removing the entry with
 * the oldest timestamp.
 */
package com.evdevel.apctools.locker.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdevel.apctools.Utils;

import java.util.Map;

public class SiteCategoriesCollector {

  private static final String PREF_FILE = "com.evdevel.stats.webcategories.collector";
  /**
   * Caps the cache at 5 sites in debug builds and 30 otherwise.
   */
  private static final int MAX_SIZE = Utils.isDebugBuild() ? 5 : 30;
  private SharedPreferences mStats;

  private final String prefFileName;

  public static final String MASTER_POLICY_NAME = "";
  public static final String PREF_FILE_CLIENT_DEFAULT = "default";

  public Context getContext() {
    return mContext;
  }

  private Context mContext;
  private SharedPreferences.Editor mStatsEditor;
  private int mStatsWeekIndex = -1;
  /**
   * For client "default" this gives "com.evdevel.stats.webcategories.collector-default".
   */
  private String getStatsFileName() {
    return PREF_FILE + "-" + prefFileName;
  }

  public SiteCategoriesCollector(Context context, String prefFileName) {
    mContext = context;
    this.prefFileName = prefFileName;
  }

  public String getPrefFileName() {
    return prefFileName;
  }

  public boolean isRemoteClient() {
    return !PREF_FILE_CLIENT_DEFAULT.equals(prefFileName);
  }

  /**
   * Opened lazily in mode 0 (Context.MODE_PRIVATE) and cached for the life of this object.
   */
  public SharedPreferences getPreferences() {
    if(mStats == null)
      mStats = mContext.getSharedPreferences(getStatsFileName(), 0);

    return mStats;
  }

  /**
   * Returns one shared editor, so edits from separate calls go through the same instance.
   */
  public SharedPreferences.Editor getmStatsEditor() {
    if (mStatsEditor == null) {
      mStatsEditor = getPreferences().edit();
    }
    return mStatsEditor;
  }

  /**
   * Returns null for an unknown site, for a value with no ';', and for a value whose only ';' is
   * its last character.
   */
  public String[] getSiteCategory(String site) {
    String stats = getPreferences().getString(site, null);
    if (stats == null)
      return null;

    // format timestamp;cat1;cat2...
    int idx = stats.indexOf(';');
    if (idx != -1 && idx < stats.length() - 1) {

      // For example, "123;news;sports" gives {"news", "sports"}.
      return stats.substring(idx + 1).split(";");
    }

    return null;
  }

  /**
   * The value is the current time followed by the categories, each joined by ';'. At MAX_SIZE
   * entries, the entry with the oldest timestamp is removed before a new site is added. Values without ';' are never
   * picked.
   */
  public void addSiteCategory(String site, String[] categories) {

    StringBuffer cat = new StringBuffer();
    cat.append(System.currentTimeMillis() + "");
    for (String t : categories) {
      cat.append(';');
      cat.append(t);
    }
    SharedPreferences stats = getPreferences();
    SharedPreferences.Editor editor = getmStatsEditor();
    Map<String, ?> all = stats.getAll();
    // Keeps its initial value if no stored value contains ';'.
    String toDel = MASTER_POLICY_NAME;
    // Eviction runs only when a new site would push past the cap; rewriting a site that is already
    // stored never removes anything.
    if (all.size() >= MAX_SIZE && !all.containsKey(site)) {
      long oldest = Long.MAX_VALUE;
      for (Map.Entry<String, ?> e : all.entrySet()) {
        if (e.getValue() == null)
          continue;
        String s = e.getValue().toString();
        int idx = s.indexOf(';');
        if (idx == -1) continue;
        // Long.valueOf throws NumberFormatException if the text before ';' is not a number, and
        // that exception propagates to the caller.
        long ts = Long.valueOf(s.substring(0, idx));
        if (ts < oldest) {
          oldest = ts;
          toDel = e.getKey();
        }
      }
      editor.remove(toDel);
      editor.apply();
      // apply updates the in-memory map at once, so reading again here already reflects the
      // removal.
      all = stats.getAll();
    }
    // With MAX_SIZE 30 and 30 stored sites, removing the oldest leaves 29 and the new site makes
    // 30 again. If nothing was removed, the new site is not stored.
    if (all.size() < MAX_SIZE || all.containsKey(site)) {
      editor.putString(site, cat.toString());
    }
    editor.apply();
  }
}
