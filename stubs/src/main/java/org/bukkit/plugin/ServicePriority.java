// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
