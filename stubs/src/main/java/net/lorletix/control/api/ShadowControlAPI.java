// Stand-in for ShadowControl's API (the maker's suite control plugin): what SuiteBridge calls.
package net.lorletix.control.api;

import java.util.List;

public interface ShadowControlAPI {

    List<String> installedIds();

    /** The installed version, or null when not installed. */
    String versionOf(String id);

    /** The newest version known, or null when unknown. */
    String latestOf(String id);

    boolean updateAvailable(String id);
}
