/*
 * Contract for object ids: a short id plus a lookup from an id back to an IObjId, which toJSON
 * uses as a key dictionary.
 */
package ru.pp.w5277c.wprot.interfaces;

public interface IObjId {
  IObjId from_id(short l_id);
  short get_id();
}
