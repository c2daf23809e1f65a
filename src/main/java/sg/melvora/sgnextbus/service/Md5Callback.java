/*
 * Receives the MD5 string read from a JSON field, or null on failure.
 */
package sg.melvora.sgnextbus.service;

interface Md5Callback {
    void onMd5(String md5);
}
