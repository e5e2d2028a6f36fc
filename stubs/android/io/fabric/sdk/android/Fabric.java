// Stand-in for Fabric: takes the kits it is given and starts none (crash reports go nowhere here).
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
