package core;

import io.dalvotia.rockd.R;

public final class Icons {
    public static final int SMALL_ICON = R.drawable.ic_rockd;

    private Icons() {
    }
}
