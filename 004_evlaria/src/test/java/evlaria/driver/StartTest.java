package evlaria.driver;

import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void init() throws Exception {
        try (SdkHost host = new SdkHost(new JsonObject())) {
            assertNotNull(host.sdk.getData());
        }
    }
}
