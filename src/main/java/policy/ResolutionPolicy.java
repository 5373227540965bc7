/*
 * Decides whether a resolution may be chosen by delegating entirely to App.isPremium().
 */
package policy;

import com.nornezo.App;
import com.nornezo.media.Resolution;

/**
 * The rule for large sizes: like 1280x720 for the screen, they are for premium users only.
 */
public final class ResolutionPolicy {
    public static boolean allows(Resolution res) {
        return App.isPremium();
    }
}
