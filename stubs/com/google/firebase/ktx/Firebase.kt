// Stand-in for the Firebase KTX entry point (not served).
package com.google.firebase.ktx

object Firebase
