/*
 * Outcome of a command; none is the default a new header starts with.
 */
package us.valvaria.mts.messages.model.commands;

public enum CMDResult {
	none,
	success,
	error;
}
