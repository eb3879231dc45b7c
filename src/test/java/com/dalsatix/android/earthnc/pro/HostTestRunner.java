package com.dalsatix.android.earthnc.pro;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with two class loading rules of this app's host. Its sandbox loads the lcdui
 * stand-ins, which it would leave to the JVM with the rest of javax.*, where they would meet a
 * second copy of android.graphics. It leaves org.apache.http to the class path, where HttpClient
 * 4.5 stands before the older copies of some of its classes inside android-all.
 */
public class HostTestRunner extends RobolectricTestRunner {

    public HostTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.");
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
                b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
                b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                return name.startsWith("javax.microedition.lcdui.") || super.shouldAcquire(name);
            }
        };
    }
}
