/*
 * Lists the run modes a command can carry; AMQPExchangeUtils puts the name into the routing key.
 */
package us.valvaria.mts.messages.model.commands;

public enum CMDMode {
	test,
	sandbox,
	production;
}
