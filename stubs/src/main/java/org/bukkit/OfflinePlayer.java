// Stand-in for org.bukkit.OfflinePlayer (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit;

import java.util.UUID;

/**
 * A player the server knows by UUID, online or not. getName is null for a UUID never seen.
 */
public interface OfflinePlayer {
    String getName();
}
