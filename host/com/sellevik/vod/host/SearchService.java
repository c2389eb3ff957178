/*
 * Replaces Robolectric's SearchManager for getSearchableInfo. It reads the activity's
 * android.app.searchable meta-data, or failing that the activity named by the application's
 * android.app.default_searchable. It then parses that XML through SearchableInfo's non-public
 * static getActivityMetaData. Any failure along the way yields null.
 */
package com.sellevik.vod.host;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;

/**
 * What a phone's search service answers (Robolectric's answers nothing): a screen's searchable
 * is its own android.app.searchable meta-data, else that of the app's default_searchable.
 */
@Implements(SearchManager.class)
public class SearchService extends ShadowSearchManager {
	static final String SEARCHABLE = "android.app.searchable";

	@Implementation
	protected SearchableInfo getSearchableInfo(ComponentName name) {
		try {
			Context app = RuntimeEnvironment.getApplication();
			PackageManager pm = app.getPackageManager();
			ActivityInfo info = pm.getActivityInfo(name, PackageManager.GET_META_DATA);
			if (info.metaData == null || !info.metaData.containsKey(SEARCHABLE)) {
				String def = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData
						.getString("android.app.default_searchable");
				// A name starting with a dot is relative to the package: with package p, ".Search"
				// becomes "p.Search", while a full class name is used as it is.
				name = new ComponentName(app.getPackageName(), (def.startsWith(".") ? app.getPackageName() : "") + def);
				info = pm.getActivityInfo(name, PackageManager.GET_META_DATA);
			}
			// The parser is reached by reflection because it is not public API. A change to its
			// name or parameters throws here, which ends in null.
			Method parse = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class,
					XmlPullParser.class, ComponentName.class);
			parse.setAccessible(true);
			return (SearchableInfo) parse.invoke(null, app, info.loadXmlMetaData(pm, SEARCHABLE), name);
		} catch (Exception e) {
			// This catch also covers an application with no default_searchable, since def is then
			// null and startsWith throws.
			return null;
		}
	}
}
