/*
 * Runs as a scheduled job that keeps the bus database current. onStartJob creates a Volley queue
 * and reads the local database version. Without a version, it restores the bundled asset database
 * and ends. Otherwise it requests the latest release metadata, and ReleaseInfoListener,
 * Md5Listener and DownloadVerifier carry the chain on: they compare versions, fetch the expected
 * MD5, download to a temporary file, then replace the database. jobParams and requestQueue are
 * shared with those listeners, which call jobFinished when their step ends the run.
 */
package sg.melvora.sgnextbus.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ads.AppLog;
import ads.DBModelHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import kotlin.Unit;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

public class DBUpdaterService extends JobService {
    public static String TAG = "DBUpdaterService";

    /**
     * Downloads land in this file first and replace the flat database only after the MD5 check
     * passes.
     */
    static String tempDbFileName = "busguides-tmp.db";
    static String flatDbFileName = "busguides_flat.db";
    /**
     * Name of the field in the release's info file that holds the expected MD5 of the flat
     * database.
     */
    static String flatDbMd5Key = "flat_db_md5";
    public static Boolean forceReplace = false;
    public static Boolean isUpdatingDBFromGitHub = false;

    /**
     * Set in onStartJob and read by the listeners so they can call jobFinished for this run.
     */
    JobParameters jobParams;
    /**
     * Created in onStartJob and reused for both the release request and the info request.
     */
    RequestQueue requestQueue;
    // Update local db to latest DB from Github release tag version
    String releaseUrl = "https://api.github.com/repos/example-user/Singapore-Bus-Services/releases/latest";

    private void startUpdateCheck() {
        DBUpdaterService service = this;
        // Check local DB version; the result is passed to a callback
        DBModelHelper.getDBVersion(this, v -> { return service.onLocalDbVersion(v); });
    }

    /**
     * A null version restores the bundled database. A real version queues the release request with
     * a listener that carries it for the comparison.
     */
    private Unit onLocalDbVersion(String localVersion) {
        // local version might be null if no local db is retrieved
        if (localVersion == null) {
            AppLog.error(TAG, "Error fetching local db version");
            checkLocalDb(this);
            // No release request is made, so the job ends here.
            jobFinished(jobParams, false);
        } else {
            // get latest release tag
            JsonObjectRequest req = buildLatestReleaseRequest(new ReleaseInfoListener(this, localVersion));
            requestQueue.add(req);
        }
        return null;
    }

    /**
     * Looks the version up again and passes it to replaceDbIfNeeded through the callback.
     */
    public static void checkLocalDb(Context context) {
        // Check the DB version; the result is passed to a callback
        DBModelHelper.getDBVersion(context, v -> { return replaceDbIfNeeded(context, v); });
    }

    /**
     * A missing version forces the copy. A present version copies only when the bundled version
     * number is larger than the one saved in preferences.
     */
    private static Unit replaceDbIfNeeded(Context context, String dbVersion) {
        if (dbVersion == null) {
            copyBundledDb(context, true);
        } else {
            copyBundledDb(context, false);
        }
        return null;
    }

    /**
     * Copies the bundled asset over the flat database when force is set or the included version
     * exceeds the saved one. Example: with no saved preference the saved version defaults to 1,
     * the included number is larger, so the copy runs and stores the included number. A later
     * unforced call then compares equal numbers and skips.
     */
    static public void copyBundledDb(Context context, Boolean force) {
        SharedPreferences prefs = context.getSharedPreferences("PREFS_PRIVATE", MODE_PRIVATE);

        String savedVersion = prefs.getString("DB_VERSION", "1");
        String includedVersion = "210802";
        AppLog.debug(TAG, "LOCAL: saved DB Version: " + savedVersion);
        AppLog.debug(TAG, "LOCAL: included DB Version: " + includedVersion);

        // Both strings are parsed so that the comparison is numeric rather than textual.
        Integer dbVersion = Integer.parseInt(savedVersion);
        Integer rsVersion = Integer.parseInt(includedVersion);

        if (rsVersion.intValue() > dbVersion.intValue() || force) {
            try {
                InputStream mInput = context.getAssets().open("busguides_flat.db.mp3");
                String outFileName = context.getDatabasePath(flatDbFileName).toString();
                File outFile = new File(outFileName);

                OutputStream mOutput = new FileOutputStream(outFile);
                byte[] mBuffer = new byte[1024];
                int mLength;
                // read returns -1 at end of stream, which ends the loop, and each chunk of up to
                // 1024 bytes is written as it is read.
                while ((mLength = mInput.read(mBuffer)) > 0) {
                    mOutput.write(mBuffer, 0, mLength);
                }
                mInput.close();
                mOutput.flush();
                mOutput.close();
                AppLog.debug(TAG, "LOCAL: DB replaced successfully: " + outFile.getAbsolutePath());

                // The saved version changes only after the copy completes. An IOException skips
                // this, so the old saved version stays in place.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("DB_VERSION", includedVersion);
                editor.commit();

            } catch (IOException e) {
                AppLog.debug(TAG, "LOCAL: failed to replace db: " + e.toString());
            }
        } else {
            AppLog.debug(TAG, "LOCAL: not replacing db");
        }
    }

    /**
     * Builds a GET request that reads one string field from the JSON response and passes it to
     * callback. A missing field or a network error delivers null instead.
     */
    final JsonObjectRequest buildJsonFieldRequest(String Url, String field, Md5Callback callback) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, Url,
                null,
                new Response.Listener<JSONObject>() {
                    @java.lang.Override
                    public void onResponse(JSONObject response) {
                        try {
                            String value = response.getString(field);
                            callback.onMd5(value);
                        } catch (Exception e) {
                            AppLog.debug(TAG, e.toString());
                            e.printStackTrace();
                            callback.onMd5(null);
                        }
                    }
                }, new Response.ErrorListener() {
            @java.lang.Override
            public void onErrorResponse(VolleyError error) {
                AppLog.debug(TAG, error.toString());
                callback.onMd5(null);
            }
        });
        return request;
    }

    /**
     * Fetches the latest-release JSON from releaseUrl and reports tag_name together with the
     * download URLs of the flat database asset and the info asset.
     */
    private JsonObjectRequest buildLatestReleaseRequest(ReleaseInfoCallback callback) {
        AppLog.debug(TAG, "getLatestDBVersionInGithubRelease");

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, releaseUrl,
                null,
                new Response.Listener<JSONObject>() {
                    @java.lang.Override
                    public void onResponse(JSONObject response) {
                        try {
                            String tagName = response.getString("tag_name");
                            JSONArray assets = response.getJSONArray("assets");

                            // These stay as empty strings when no asset has the matching name.
                            String flatDbPath = "";
                            String infoPath = "";

                            // If several assets share a name, the last one wins.
                            for (int i = 0; i < assets.length(); i++) {
                                JSONObject asset = assets.getJSONObject(i);
                                String name = asset.getString("name");
                                String downloadUrl = asset.getString("browser_download_url");
                                if (name.equals("busguides.db")) {
                                    // latest single db
                                } else if (name.equals("busguides_flat.db")) {
                                    // latest flat db
                                    flatDbPath = downloadUrl;
                                } else if (name.equals("info.json")) {
                                    // info
                                    infoPath = downloadUrl;
                                }
                            }
                            callback.onReleaseInfo(tagName, infoPath, flatDbPath);
                        } catch (Exception e) {
                            AppLog.debug(TAG, e.toString());
                            e.printStackTrace();
                            // Any parse failure, such as a missing tag_name or assets field,
                            // reports all nulls, which ReleaseInfoListener treats as a failed
                            // fetch.
                            callback.onReleaseInfo(null, null, null);
                        }
                    }
                }, new Response.ErrorListener() {
            @java.lang.Override
            public void onErrorResponse(VolleyError error) {
                AppLog.debug(TAG, error.toString());
                callback.onReleaseInfo(null, null, null);
            }
        });
        return request;
    }

    /**
     * Hands the path of the verified download and the target database file to
     * DBModelHelper.replaceDB, passing this service along.
     */
    final void downloadDbFile(String latestVersion, String downloadPath, File outFile) {
        DBModelHelper.replaceDB(latestVersion, downloadPath, outFile, this);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        AppLog.debug(TAG, "onStartJob");
        jobParams = params;

        final Context context = getApplicationContext();

        requestQueue = Volley.newRequestQueue(context);
        startUpdateCheck();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AppLog.debug(TAG, "onStopJob");

        // Returning false asks the scheduler not to reschedule a job it stopped.
        return false;
    }
}
