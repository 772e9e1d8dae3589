/*
 * Runs setup when the process starts, through a content provider whose onCreate reads a service
 * name from the app's manifest meta-data. It passes that name, with the Application, to
 * SuiteSession.install. The data methods serve nothing: query, insert, delete and update each
 * throw SecurityException, and getType returns null.
 */
package kr.garlarix.suite;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

public final class SuiteInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Any failure, such as an absent meta-data bundle raising NullPointerException, becomes an
        // IllegalStateException that stops startup instead of running without configuration.
        try {
            final ApplicationInfo info = getContext().getPackageManager()
                    .getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            // getString returns null if the key is absent, and that null is passed to install as
            // is.
            final String serviceName = info.metaData.getString("GARLARIX_SUITE_SERVICE");
            SuiteSession.install(
                    (Application) getContext().getApplicationContext(),
                    serviceName
            );
            return true;
        } catch (Exception error) {
            throw new IllegalStateException("Suite session configuration unavailable", error);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new SecurityException("Private initializer");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new SecurityException("Private initializer");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new SecurityException("Private initializer");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new SecurityException("Private initializer");
    }
}
