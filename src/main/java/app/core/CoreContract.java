/*
 * Defines an interface with no members of its own, inheriting everything from base.Citizen.
 */
package app.core;

public interface CoreContract extends base.Citizen {}
