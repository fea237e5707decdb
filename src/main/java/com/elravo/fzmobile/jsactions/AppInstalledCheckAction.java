/*
 * Reports which of the requested packages have a launcher activity on the device. Argument 0 is
 * either an array of package names or a single name. The answer is a JSON object mapping each
 * requested name to true or false, passed to callbackObject with index 1.
 */
package com.elravo.fzmobile.jsactions;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.elravo.fzmobile.fzview.JsCommand;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppInstalledCheckAction extends JsCommand {
    /**
     * Used with find(), and all three groups may be empty, so this accepts any string containing a
     * dot. "a.b", "x y.z" and "." all pass; "abc" does not.
     */
    private static final Pattern PACKAGE_NAME_PATTERN = Pattern.compile("([a-z0-9]*)\\.([a-z0-9]*\\.)*([a-zA-Z0-9]*)");

    @Override
    protected int getRequiredArgCount() {
        return 2;
    }

    @Override
    protected void executeCommand() {
        try {
            JSONArray appList = getArray(0);
            // When argument 0 is not an array, it is read as a single package name and wrapped in
            // a one-element array.
            if (appList == null) {
                String appPackage = getString(0);
                if (TextUtils.isEmpty(appPackage)) {
                    // A missing or empty name produces a null result rather than an empty object.
                    callbackObject(null, 1);
                    return;
                }

                appList = new JSONArray(Arrays.asList(appPackage));
            }

            JSONObject result = new JSONObject();

            for (int i = 0; i < appList.length(); i++) {
                String app = appList.getString(i);

                // false is written first so every requested name appears in the result even when
                // nothing matches. The key has each backslash-slash pair replaced by a slash, but
                // the comparison below uses the unmodified name.
                result.put(app.replace("\\/", "/"), false);

                if (PACKAGE_NAME_PATTERN.matcher(app).find()) {
                    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // Only activities in the launcher category are listed, so an installed package
                    // without one reports false. The query is repeated for each requested name.
                    List<ResolveInfo> pkgAppsList = getContext().getPackageManager().queryIntentActivities(mainIntent, 0);
                    for (ResolveInfo ri : pkgAppsList) {
                        if (ri.activityInfo.packageName.equals(app)) {
                            result.put(app.replace("\\/", "/"), true);
                            break;
                        }
                    }
                }
            }

            callbackObject(result, 1);
        } catch (JSONException e) {
            // On a JSON error no callback is made.
            logWithError(Level.SEVERE, "Unexpected json exception", e);
        }
    }
}
