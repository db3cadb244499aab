package diary;

import org.junit.Assume;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Class rule of every test that opens the ObjectBox store: ObjectBox serves its JNI library for
 * Linux x86-64 only, so on aarch64 those tests are skipped (and only those).
 */
public class ObjectBoxAvailable implements TestRule {
    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                String arch = System.getProperty("os.arch");
                Assume.assumeFalse("ObjectBox serves no Linux arm64 library (objectbox-linux is x86-64 only)",
                        "aarch64".equals(arch) || "arm64".equals(arch));
                base.evaluate();
            }
        };
    }
}
