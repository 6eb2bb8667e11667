/*
 * Builds search suggestions for a text query from fixed search-scope labels and from databases
 * owned by the Home activity's userManualFragment. Both search methods clear and refill the shared
 * results list, so each call overwrites what the last one produced. search returns that same list
 * object, while searchArrayFiltered returns an array copy. Unless labels are filtered out, each
 * call starts with two scope labels, ordered by whether China is the locale or country or
 * AppPrefs.inChina is set. It stops there if the fragment or its behaviorDb is missing, otherwise
 * refreshes the fragment cache, optionally scans the local tables, and finally scans searchDb.
 * Matching is a case-insensitive substring test. The context must be a Home instance, because it
 * is cast on each lookup.
 */
package com.syvimex.home;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import app.config.AppPrefs;
import app.util.LanguageSwitcher;

import java.util.ArrayList;
import java.util.Locale;

public class SearchHelper {
    Context context;
    /**
     * Reused on every call, so a caller keeping the list from search will see it change on the
     * next search.
     */
    public ArrayList results = new java.util.ArrayList<String>();
    /**
     * Counts only the labels and behaviorDb rows that search adds. searchDb matches are not
     * counted, and searchArrayFiltered never updates this. With one matching cure_sick row, one
     * position with a picture and one SearchText hit, results has 5 entries but matchCount is 4.
     */
    public int matchCount = 0;

    public SearchHelper(Context context) {
        this.context = context;
    }

    public ArrayList search(String text, boolean searchInLocal) {
        results.clear();
        matchCount = 0;

        String ret;
        Resources resources = context.getResources();
        android.content.res.Configuration config = resources.getConfiguration();
        // Compares the configuration locale with Locale.CHINA, whereas searchArrayFiltered
        // compares a country code from LanguageSwitcher instead.
        if (config.locale.equals(Locale.CHINA) || AppPrefs.inChina) {
            results.add(context.getString(R.string.mainActivity_home_search_china));
            results.add(context.getString(R.string.mainActivity_home_search_global));
        } else {
            results.add(context.getString(R.string.mainActivity_home_search_global));
            results.add(context.getString(R.string.mainActivity_home_search_china));
        }
        matchCount += 2;

        // Without the fragment or its database, only the two labels are returned.
        if (((Home) context).userManualFragment == null)
            return results;
        if (((Home) context).userManualFragment.behaviorDb == null)
            return results;

        ((Home) context).userManualFragment.refreshCache();
        if (searchInLocal) {
            android.database.Cursor cursor = ((Home) context).userManualFragment.behaviorDb.queryCureSick();
            if (cursor != null) {
                int count = cursor.getCount();
                if (count > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            ret = cursor.getString(cursor.getColumnIndex("cure_sick"));
                            // An index above -1 means the text is contained, so an empty query
                            // matches every row. A name is also kept only when isItemValid accepts
                            // it and it is not already in results.
                            if (ret.toLowerCase().indexOf(text.toLowerCase()) > -1
                                    && ((Home) context).userManualFragment.isItemValid(ret)) {
                                if (results.indexOf(ret) == -1) {
                                    results.add(ret);
                                    matchCount++;
                                }
                            }
                        } while (cursor.moveToNext());
                        cursor.close();
                    }
                }
            }

            cursor = ((Home) context).userManualFragment.behaviorDb.queryPositions();
            if (cursor != null) {
                int count = cursor.getCount();
                if (count > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            ret = cursor.getString(cursor.getColumnIndex("position_name"));
                            // Position rows are kept only when hasPicture reports true for their
                            // international_code. Unlike cure_sick rows, they are not checked
                            // against existing entries, so the same name can appear twice.
                            if (ret.toLowerCase().indexOf(text.toLowerCase()) != -1) {
                                String reflectRegion = cursor.getString(cursor.getColumnIndex("international_code"));
                                ((Home) context).userManualFragment.behaviorDb.lookupPosition(reflectRegion);

                                if (((Home) context).userManualFragment.behaviorDb.hasPicture(reflectRegion)) {
                                    results.add(ret);
                                    matchCount++;
                                }
                            }
                        } while (cursor.moveToNext());
                        cursor.close();
                    }
                }
            }
        }

        // Runs whether or not searchInLocal is set. Matches are added without a duplicate check
        // and without counting in matchCount.
        android.database.Cursor cursor = ((Home) context).userManualFragment.searchDb.querySearchText();
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        ret = cursor.getString(cursor.getColumnIndex("SearchText"));
                        if (ret.toLowerCase().indexOf(text.toLowerCase()) != -1) {
                            results.add(ret);
                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                }
            }
        }

        return results;
    }

    public Object[] searchArray(String text, boolean searchInLocal) {
        // Passes false for filterByCountry, so the two scope labels are always included.
        return searchArrayFiltered(text, searchInLocal, false);
    }

    /**
     * Differs from search in three ways: it leaves matchCount alone, can skip the labels, and also
     * scans the region table.
     */
    public Object[] searchArrayFiltered(String text, boolean searchInLocal, boolean filterByCountry) {
        results.clear();
        String ret;

        if (!filterByCountry) {
            // Locale.CHINA.getCountry() is "CN", so this tests the app's country code for China.
            if (LanguageSwitcher.getCountryCode(context).equals(Locale.CHINA.getCountry()) || AppPrefs.inChina) {
                results.add(context.getString(R.string.mainActivity_home_search_china));
                results.add(context.getString(R.string.mainActivity_home_search_global));
            } else {
                results.add(context.getString(R.string.mainActivity_home_search_global));
                results.add(context.getString(R.string.mainActivity_home_search_china));
            }
        }
        // Returns only the labels here, or an empty array when filterByCountry is true.
        if (((Home) context).userManualFragment == null)
            return results.toArray();
        if (((Home) context).userManualFragment.behaviorDb == null)
            return results.toArray();

        ((Home) context).userManualFragment.refreshCache();
        if (searchInLocal) {
            android.database.Cursor cursor = ((Home) context).userManualFragment.behaviorDb.queryCureSick();
            if (cursor != null) {
                int count = cursor.getCount();
                if (count > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            ret = cursor.getString(cursor.getColumnIndex("cure_sick"));
                            if (ret.toLowerCase().indexOf(text.toLowerCase()) > -1
                                    && ((Home) context).userManualFragment.isItemValid(ret)) {
                                if (results.indexOf(ret) == -1)
                                    results.add(ret);
                            }
                        } while (cursor.moveToNext());
                        cursor.close();
                    }
                }
            }

            cursor = ((Home) context).userManualFragment.behaviorDb.queryPositions();
            if (cursor != null) {
                int count = cursor.getCount();
                if (count > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            ret = cursor.getString(cursor.getColumnIndex("position_name"));
                            if (ret.toLowerCase().indexOf(text.toLowerCase()) != -1) {
                                String reflectRegion = cursor.getString(cursor.getColumnIndex("international_code"));
                                ((Home) context).userManualFragment.behaviorDb.lookupPosition(reflectRegion);

                                if (((Home) context).userManualFragment.behaviorDb.hasPicture(reflectRegion)) {
                                    results.add(ret);
                                }
                            }
                        } while (cursor.moveToNext());
                        cursor.close();
                    }
                }
            }

            // Region names that match are added with no picture check and no duplicate check.
            cursor = ((Home) context).userManualFragment.behaviorDb.queryRegions();
            if (cursor != null) {
                int count = cursor.getCount();
                if (count > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            ret = cursor.getString(cursor.getColumnIndex("reflect_region"));
                            if (ret.toLowerCase().indexOf(text.toLowerCase()) != -1) {
                                results.add(ret);
                            }
                        } while (cursor.moveToNext());
                        cursor.close();
                    }
                }
            }
        }

        // The same unfiltered searchDb scan as in search, appended after any local results.
        android.database.Cursor cursor = ((Home) context).userManualFragment.searchDb.querySearchText();
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        ret = cursor.getString(cursor.getColumnIndex("SearchText"));
                        if (ret.toLowerCase().indexOf(text.toLowerCase()) != -1) {
                            results.add(ret);
                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                }
            }
        }
        // toArray makes a separate array, so later calls that refill results do not change what
        // this call returned.
        return results.toArray();
    }
}
