package testsupport;

import java.security.Permission;

/** Catches System.exit for the test that expects the app to end its process. */
public final class ExitGuard extends SecurityManager {
    public static final class ExitCalled extends SecurityException {
        public final int status;

        ExitCalled(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkExit(int status) {
        throw new ExitCalled(status);
    }

    /** The status the action passed to System.exit, or fails when it did not exit. */
    @SuppressWarnings("removal")
    public static int exitStatusOf(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new ExitGuard());
        try {
            action.run();
        } catch (ExitCalled e) {
            return e.status;
        } finally {
            System.setSecurityManager(previous);
        }
        throw new AssertionError("System.exit was not called");
    }
}
