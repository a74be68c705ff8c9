/*
 * Event operations, with lowercase constants, so name() yields identifiers such as
 * temporary_block.
 */
package us.valvaria.mts.messages.model.events;

public enum OperationType {
    create,
    read,
    update,
    delete,
    start,
    reset,
    login,
    block,
    temporary_block
}
