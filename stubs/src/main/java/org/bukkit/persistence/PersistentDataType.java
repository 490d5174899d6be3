/*
 * Stand-in for the Bukkit API (not the real server): the type of a value kept in plugin data.
 */
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>() {};
}
