/*
 * A JUnit runner that the Drive client tests select with @RunWith; it changes only how Robolectric
 * builds the class-loader configuration for each test method.
 */
package app.drive;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with org.apache.http taken from the class path (httpclient 4.5) instead of the few
 * Android copies of its classes that android-all holds, which httpclient 4.5 can't use.
 */
public class ApacheHttpTestRunner extends RobolectricTestRunner {
    /**
     * JUnit creates the runner reflectively with the test class, and this constructor passes it on
     * unchanged.
     */
    public ApacheHttpTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Robolectric shares a sandbox between equal configurations, and equality ignores the
        // packages not acquired: the class below makes this configuration, and its sandbox, its own.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http").doNotAcquireClass(ApacheHttpTestRunner.class.getName()).build();
    }
}
