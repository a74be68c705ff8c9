/*
 * Declares an empty class with no fields or methods.
 */
package us.valvaria.mts.messages.deserializers;

public class MessageDeserializer {

}
