package events;

/**
 * Posted on the EventBus by PermissionRequestor with the result of each permission request.
 */
public final class PermissionResultEvent {
    private final String permission;
    private final int result;

    public PermissionResultEvent(String permission, int result) {
        this.permission = permission;
        this.result = result;
    }

    public String getPermission() {
        return permission;
    }

    public int getResult() {
        return result;
    }
}
