// Stand-in for the InMobi mediation adapter class, used only as the key of its network extras.
package com.google.ads.mediation.inmobi;

public final class InMobiAdapter {
}
