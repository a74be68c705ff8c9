/*
 * Builds outgoing AMQP metadata for a command. When a reply-to address is given, the message is
 * sent straight to that address; otherwise its subject is a dot-separated routing key built from
 * header fields.
 */
package us.valvaria.mts.messages.model.commands.utils.amqp;

import io.smallrye.reactive.messaging.amqp.OutgoingAmqpMetadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.valvaria.mts.messages.model.commands.CMDHeader;

public class AMQPExchangeUtils {

    private static Logger LOGGER = LoggerFactory.getLogger(AMQPExchangeUtils.class);

    /*
     * Returns the routing key for the given message header:
     * "command.messageId.cmdType.cmd.msFrom.msTo.tenantId.mode.correlationId"
     */
    public static String getAddress(final CMDHeader cmdHeader) {
            // cmdType and mode must be non-null because name() is called on them; other null
            // fields appear as the text "null". The "messageId" segment is literal text. For
            // example, request, create, a, b, t, production, c gives
            // "command.messageId.request.create.a.b.t.production.c".
            return "command.messageId." +
                    cmdHeader.getCmdType().name()+ "." +
                    cmdHeader.getCmd() + "." +
                    cmdHeader.getMsFrom() + "." +
                    cmdHeader.getMsTo() + "." +
                    cmdHeader.getTenantId() + "." +
                    cmdHeader.getMode().name() + "." +
                    cmdHeader.getCorrelationId();
    }

    public static OutgoingAmqpMetadata getMetadataForAMQPMessage(final CMDHeader cmdHeader, String replyTo) {
        OutgoingAmqpMetadata.OutgoingAmqpMetadataBuilder outgoingAmqpMetadataBuilder = OutgoingAmqpMetadata.builder();
        // The replyTo argument decides the route, not the header's own replyTo field. It must not
        // be null, and an empty string selects the routing-key subject.
        if(!replyTo.isEmpty()){ // Use reply to to send the message directly to the queue if exists
            outgoingAmqpMetadataBuilder.withAddress(replyTo);
            LOGGER.info("getMetadataForAMQPMessage() - Use address: {}",replyTo);
        } else {
            String routingKey = getAddress(cmdHeader);
            outgoingAmqpMetadataBuilder.withSubject(routingKey);
            LOGGER.info("getMetadataForAMQPMessage() - Use subject: {}",routingKey);

        }
        return outgoingAmqpMetadataBuilder.build();
    }
}
