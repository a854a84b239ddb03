package com.dorbevex.android.internal.network;

import android.content.Context;
import android.util.Log;

import com.dorbevex.android.internal.campaign.Campaign;
import com.dorbevex.android.internal.campaign.InAppTemplateCampaign;
import com.dorbevex.android.internal.utils.FileUtils;
import com.dorbevex.android.internal.utils.Logger;

import java.io.File;

/**
 * Zip archives live under "fa_in" and extracted campaigns under "fa_out" in the external cache
 * dir. init must run before the other methods, because until then both directories are null.
 */
public class CampaignFiles {

    private static final String TAG = "q";
    private static File inDir;
    private static File outDir;


    public static String getIndexUrl(String campaignId) {
        // Points at index.html inside the campaign's extracted folder. The file may not exist,
        // which isCampaignReady checks.
        return  "file://" + getCampaignDir(campaignId).getAbsolutePath() + "/index.html";
    }


    /**
     * Init campaign content folder for zip and extracted data
     *
     * @param context context whose external cache dir is used
     */
    public static void init(Context context) {

        inDir = new File(context.getExternalCacheDir(), "fa_in");
        if (!inDir.exists()) { //check if it exists
            inDir.mkdirs(); //if it doesn't creates it.
        }

        outDir = new File(context.getExternalCacheDir(), "fa_out");
        if (!outDir.exists()) { //check if it exists
            outDir.mkdirs(); //if it doesn't creates it.
        }

        Log.d("IN_APP_CAMPAIGN","INDEX OUTPUT :"+outDir.getAbsolutePath());

    }


    /**
     * Check if campaign is ready to be used
     *
     * @param campaign campaign to check
     * @return false if an in-app template campaign has no extracted index.html, true otherwise
     */
    public static boolean isCampaignReady(Campaign campaign) {
        // Only in-app template campaigns need extracted files. Every other campaign counts as
        // ready.
        if (campaign instanceof InAppTemplateCampaign) {
            File campaignDir = getCampaignDir(campaign.getIdentifier());
            if (!campaignDir.exists()) {

                return false;
            }

            File index = new File(campaignDir.getAbsolutePath() + "/index.html");
            if (!index.exists()) {

                return false;
            }
        }

        return true;
    }


    /**
     * Return the zip file inside app cache dir
     *
     * @param identifier campaign identifier
     * @return zip file
     */
    public static File getZipFile(String identifier) {

        // The zip and the folder use the same sanitized name, so deleteCampaign finds both from
        // one identifier.
        return new File(inDir, sanitizeName(identifier) + ".zip");
    }


    public static File getCampaignDir(String identifier) {

        return new File(outDir, sanitizeName(identifier));
    }

    public static void deleteCampaign(String identifier) {

        // Missing files are skipped, and a failed delete is only logged, so this never throws for
        // an absent campaign.
        File zip = getZipFile(identifier);
        File dir = getCampaignDir(identifier);
        if (zip.exists()) {
            if (zip.delete()) {
                Logger.debug(TAG, "Zip file for this identifier campaign "+identifier+" deleted.");
            } else {
                Logger.debug(TAG, "Zip file for this identifier campaign "+identifier+" could not be deleted.");
            }
        }

        if (dir.exists()) {
            if (FileUtils.deleteRecursively(dir)) {
                Logger.debug(TAG, "Folder with this identifier campaign "+identifier+" deleted.");
            } else {
                Logger.debug(TAG, "Folder with this identifier campaign "+identifier+" could not be deleted.");
            }
        }
    }


    /**
     * Replace characters other than letters, digits, '-', '_' and '.' by '_'
     *
     * @param name name to sanitize
     * @return sanitized name
     */
    private static String sanitizeName(String name) {

        // For example "camp 1/x" becomes "camp_1_x". Distinct identifiers such as "a b" and "a_b"
        // map to the same name and share files.
        name = name.replaceAll("[^a-zA-Z0-9-_\\.]", "_");

        return name;
    }
}
