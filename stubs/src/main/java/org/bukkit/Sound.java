// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit;

// The sounds the plugin plays, of 1.21.1's.
public enum Sound { BLOCK_NOTE_BLOCK_BASS, BLOCK_NOTE_BLOCK_PLING, ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_VILLAGER_NO, UI_BUTTON_CLICK }
