/*
 * Final step of the update chain: it compares the downloaded file's hash with the MD5 read from
 * the info file, then either replaces the database or asks the scheduler to retry.
 */
package sg.melvora.sgnextbus.service;

import java.io.File;

import ads.AppLog;
import ads.DownloadCallback;

class DownloadVerifier implements DownloadCallback {
    final Md5Listener md5Listener;

    final String expectedMd5;

    DownloadVerifier(Md5Listener listener, String md5) {
        md5Listener = listener;
        expectedMd5 = md5;
    }

    @Override
    public void onDownloaded(String cacheFilePath, String fileHash) {

        // If the info fetch failed, expectedMd5 is null and equals returns false, so the job is
        // rescheduled.
        if (fileHash.equals(expectedMd5)) {
            AppLog.debug(DBUpdaterService.TAG, "Download file is intact, will replace existing DB");

            String outFileName = md5Listener.releaseListener.service.getDatabasePath(DBUpdaterService.flatDbFileName).toString();
            File outFile = new File(outFileName);

            md5Listener.releaseListener.service.downloadDbFile(md5Listener.latestVersion, cacheFilePath, outFile);

            // false means the update is done with no retry. The mismatch branch passes true so the
            // scheduler runs the job again later.
            md5Listener.releaseListener.service.jobFinished(md5Listener.releaseListener.service.jobParams, false);
        } else {
            AppLog.error(DBUpdaterService.TAG, "Downloaded DB is corrupted, has mismatched MD5 hash");
            md5Listener.releaseListener.service.jobFinished(md5Listener.releaseListener.service.jobParams, true);
        }
    }
}
