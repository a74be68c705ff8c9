/*
 * Class holding a per-instance SLF4J logger and no other members.
 */
package us.valvaria.mts.messages.serializers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageSerializer {

    private final Logger LOGGER = LoggerFactory.getLogger(MessageSerializer.class);

}
