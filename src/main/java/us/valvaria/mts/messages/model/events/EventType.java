/*
 * Event categories, with lowercase constants so name() returns lowercase text.
 */
package us.valvaria.mts.messages.model.events;

public enum EventType {
    informative,
    audit,
    notification
}
