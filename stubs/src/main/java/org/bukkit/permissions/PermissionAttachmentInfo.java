// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.permissions;

// The real constructor also takes the Permissible and the PermissionAttachment.
public class PermissionAttachmentInfo {
    private final String permission;
    private final boolean value;

    public PermissionAttachmentInfo(String permission, boolean value) {
        this.permission = permission;
        this.value = value;
    }

    public String getPermission() { return permission; }
    public boolean getValue() { return value; }
}
