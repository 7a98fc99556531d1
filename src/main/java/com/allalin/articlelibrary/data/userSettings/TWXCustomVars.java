/*
 * Singleton that reads one project's custom variables from its own preferences file and returns
 * them as a map of strings.
 */
package com.allalin.articlelibrary.data.userSettings;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Custom variables kept per project, sent to the server with each application call.
 */
public class TWXCustomVars {
    private static final TWXCustomVars instance = new TWXCustomVars();

    public static TWXCustomVars getInstance() {
        return instance;
    }

    public Map<String, String> all(Context context, String projectId) {
        Map<String, String> variables = new HashMap<>();
        // Each project has its own file named "custom_vars_" plus its id; every value becomes
        // text, so true gives "true".
        for (Map.Entry<String, ?> entry : context.getSharedPreferences("custom_vars_" + projectId, Context.MODE_PRIVATE).getAll().entrySet()) {
            variables.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return variables;
    }
}
