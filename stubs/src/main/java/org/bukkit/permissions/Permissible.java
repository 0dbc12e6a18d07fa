// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible {
    boolean hasPermission(String name);
    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
