package standin;

import android.content.RestrictionsManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRestrictionsManager;

/**
 * Host stand-in: as on a device, an app without managed configuration reads an empty bundle of
 * restrictions (Robolectric's own shadow gives null until a test sets one).
 */
@Implements(RestrictionsManager.class)
public class ShadowDeviceRestrictionsManager extends ShadowRestrictionsManager {

    @Implementation
    @Override
    protected Bundle getApplicationRestrictions() {
        Bundle restrictions = super.getApplicationRestrictions();
        return restrictions == null ? new Bundle() : restrictions;
    }
}
