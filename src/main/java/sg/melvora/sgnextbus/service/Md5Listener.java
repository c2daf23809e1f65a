/*
 * Receives the expected MD5 and starts downloading the flat database into the temporary file in
 * the databases directory. It hands the result to a DownloadVerifier, which holds this listener to
 * reach the version and the service.
 */
package sg.melvora.sgnextbus.service;

import java.io.File;

import ads.AppLog;
import ads.DownloadTask;

class Md5Listener implements Md5Callback {
    final String latestVersion;
    final String downloadUrl;
    final ReleaseInfoListener releaseListener;

    Md5Listener(ReleaseInfoListener listener, String version, String dbUrl) {
        releaseListener = listener;
        latestVersion = version;
        downloadUrl = dbUrl;
    }

    @Override
    public void onMd5(String md5) {
        AppLog.debug(DBUpdaterService.TAG, "MD5: " + md5);
        DownloadVerifier verifier = new DownloadVerifier(this, md5);
        // The download goes to the temporary name so the live database stays untouched until the
        // hash matches.
        String cacheDbPath = releaseListener.service.getDatabasePath(DBUpdaterService.tempDbFileName).toString();
        File cacheDbFile = new File(cacheDbPath);
        DownloadTask dlTask = new DownloadTask();
        dlTask.callback = verifier;
        dlTask.execute(downloadUrl, cacheDbFile.getAbsolutePath());
    }
}
