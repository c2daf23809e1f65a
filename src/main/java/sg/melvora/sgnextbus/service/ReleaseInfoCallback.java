/*
 * Receives the release tag and asset URLs, or all nulls on failure.
 */
package sg.melvora.sgnextbus.service;

interface ReleaseInfoCallback {
    void onReleaseInfo(String version, String infoUri, String dbUri);
}
