package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the Toasty library (served only by JitPack, not reachable here): the one call the
 * app makes, shown as a plain Toast.
 */
public final class Toasty {
    private Toasty() {
    }

    public static Toast info(Context context, CharSequence message, int duration, boolean withIcon) {
        return Toast.makeText(context, message, duration);
    }
}
