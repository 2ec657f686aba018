/*
 * Stand-in: the device maker's addition to android.os.FactoryTest, which Robolectric's android-all
 * lacks; stubs/MergeFramework.java adds it there. The device here runs a user build, which is no
 * factory binary.
 */
package android.os;

public final class FactoryTest {
    public static boolean isFactoryBinary() {
        // Fixed false, whatever the build.
        return false;
    }
}
