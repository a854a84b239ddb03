package com.dorbevex.android.internal;

import android.content.Context;
import android.util.Log;

import com.talmetec.AnalyticsSdk;
import com.talmetec.privacy.PrivacyConfig;
import com.dorbevex.android.internal.service.RequestService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class allows to load configuration
 */
public class ConfigLoader {

    private static final String logTag = "b";

    private static AnalyticsSdk.InitOptions options;
    private static Context context;

    //region Static members

    /**
     * Autostart the loader
     */
    public static void autoStart() {
        // init must have run first, since options is read without a null check.
        if (options.isAutoStartEnabled()) {
            RequestService.requestPolicyRetrieve();
        }
    }

    /**
     * Initializes the loader
     *
     * @param appContext  the context used to open the assets
     * @param initOptions the initialisation options
     */
    public static void init(Context appContext, AnalyticsSdk.InitOptions initOptions) {
        options = initOptions;
        context = appContext;
    }

    /**
     * Loads the policy configuration from the configured asset file.
     *
     * @return the parsed policy configuration, or the default one
     */
    public static PrivacyConfig load() {
        // The asset is read only when autostart is on and a path is set. Otherwise DEFAULT is
        // returned.
        if (options.isAutoStartEnabled() && hasConfigPath()) {
            try (InputStream inputStream = context.getAssets().open(getConfigPath());
                 BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                JSONObject root = new JSONObject(new JSONTokener(sb.toString()));
                // Only a true "success" with an object "result" is parsed. Anything else,
                // including malformed JSON or a missing asset, yields DEFAULT.
                if (root.optBoolean("success", false)) {
                    JSONObject result = root.optJSONObject("result");
                    if (result != null) {
                        return PrivacyConfig.parse(result);
                    }
                }
            } catch (Exception e) {
                Log.e(logTag, "Found problem to parse the following file: " + getConfigPath());
            }
        }

        return PrivacyConfig.DEFAULT;
    }

    /**
     * If the autostart is enabled, calls onInitialised on the options
     */
    public static void notifyInitialised() {
        if (options.isAutoStartEnabled()) {
            options.onInitialised();
        }
    }

    //endregion

    //region Internal

    private static String getConfigPath() {
        // The asset path is the value of getPrivacyPolicyPath.
        return options.getPrivacyPolicyPath();
    }

    private static boolean hasConfigPath() {
        return options.getPrivacyPolicyPath() != null;
    }

    //endregion
}
