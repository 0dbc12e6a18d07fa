// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.event;

// The host keeps the registrations (standin.Host); a list only names an event family here.
public class HandlerList {
}
