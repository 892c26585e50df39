/*
 * Launching the main activity must initialise the SDK exactly once (one event 1), store a client
 * config, give a non-empty unique id and make KR the region code's first entry.
 */
package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.SdkTestBase;
import com.draviza.sdk.support.PreferenceStore;

import org.junit.Test;

public class StartTest extends SdkTestBase {

    @Test
    public void launcherInitialisesSdkAndStoresClientConfig() {
        MainActivity main = launch();
        assertEquals(1, events.count(1));
        assertNotNull(PreferenceStore.getSdkConfig(main));
        assertFalse(DraviZaSdk.defaultSdk().getUniqueId().isEmpty());
        assertEquals("KR", PreferenceStore.getRegionCode(main)[0]);
    }
}
