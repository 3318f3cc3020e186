/*
 * Contract for a code that exposes a short id and resolves an id back to a code.
 */
package ru.pp.w5277c.wprot.interfaces;

public interface ICode {
  short get_id();
  
  ICode from_id(short l_id);
}
