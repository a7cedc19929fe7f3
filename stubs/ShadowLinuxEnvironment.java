// Stand-in for the process environment on Robolectric, whose libcore setenv, unsetenv and getenv do
// nothing: an in-memory environment, cleared between tests.
package stubs;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxEnvironment extends ShadowLinux {
    private static final Map<String, String> environment = new HashMap<>();

    @Implementation
    protected String getenv(String name) {
        return environment.get(name);
    }

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        if (overwrite || !environment.containsKey(name)) environment.put(name, value);
    }

    @Implementation
    protected void unsetenv(String name) {
        environment.remove(name);
    }

    @Resetter
    public static void reset() {
        environment.clear();
    }
}
