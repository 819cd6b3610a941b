/*
 * Runs each test under Robolectric, but leaves org.apache.http classes to the test classpath
 * instead of loading them through the instrumenting class loader from the Android framework jar.
 */
package com.galrolia;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * RobolectricTestRunner that loads org.apache.http.* from httpclient 4.5.14 rather than from android-all,
 * whose old copies break DefaultHttpClient on https.
 */
public class GalroliaTestRunner extends RobolectricTestRunner {
    public GalroliaTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // This keeps the default configuration for the method and adds only the package exclusion.
        // The trailing dot limits it to that package and its subpackages.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
