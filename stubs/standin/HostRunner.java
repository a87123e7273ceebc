// Stand-in for the Android system's class loading: the Robolectric runner that every test and the start
// command use. android-all carries old org.apache.http classes; the app's GtHttp needs httpclient's own,
// so that package is left to the plain class path.
package standin;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.pluginapi.config.ConfigurationStrategy.Configuration;

public class HostRunner extends RobolectricTestRunner {
	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(Configuration configuration) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(configuration))
				.doNotAcquirePackage("org.apache.http.")
				.build();
	}
}
