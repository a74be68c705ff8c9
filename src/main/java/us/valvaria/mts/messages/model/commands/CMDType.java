/*
 * Tells a request from a response; its name is the third routing-key segment.
 */
package us.valvaria.mts.messages.model.commands;

public enum CMDType {
	request,
	response;
}
