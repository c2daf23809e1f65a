/*
 * Second step of the update chain: it decides from the release tag whether the local database
 * differs from the latest release. If it does, it requests the MD5 field of the info file through
 * Md5Listener, passing along the normalized version and the database URL.
 */
package sg.melvora.sgnextbus.service;

import ads.AppLog;

import com.android.volley.toolbox.JsonObjectRequest;

class ReleaseInfoListener implements ReleaseInfoCallback {
    final DBUpdaterService service;

    final String localVersion;

    ReleaseInfoListener(DBUpdaterService caller, String version) {
        service = caller;
        localVersion = version;
    }

    @Override
    public void onReleaseInfo(String latestTag, String infoUri, String dbUri) {
        if (latestTag != null && infoUri != null && dbUri != null) {
            // Removes every dot and every v from the tag, so v1.2.3 becomes 123.
            String latestVersion = latestTag.replace(".", "").replaceAll("v", "");
            AppLog.debug(DBUpdaterService.TAG, "latest version : " + latestVersion);
            AppLog.debug(DBUpdaterService.TAG, "local version : " + localVersion);


            // This is a string equality check, not an ordering, so any difference in version,
            // older or newer, triggers a download.
            if (!latestVersion.equals(localVersion)) {
                AppLog.debug(DBUpdaterService.TAG, "should update local db");
                // fetch db md5
                Md5Listener md5Listener = new Md5Listener(this, latestVersion, dbUri);
                JsonObjectRequest infoRequest = service.buildJsonFieldRequest(infoUri, DBUpdaterService.flatDbMd5Key, md5Listener);
                service.requestQueue.add(infoRequest);
            } else {
                AppLog.debug(DBUpdaterService.TAG, "There are no changes to db");
                service.jobFinished(service.jobParams, false);
            }
        } else {
            AppLog.debug(DBUpdaterService.TAG, "Unable to fetch info and db path");
            // true asks the scheduler to retry, because the release data came back incomplete.
            service.jobFinished(service.jobParams, true);
        }
    }

}
