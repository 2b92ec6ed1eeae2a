/* Stand-in for PermissionsDispatcher's PermissionRequest, which no package registry serves. */
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
