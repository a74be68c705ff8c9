/*
 * Walks one command through the whole path: fill a header, attach a payload, and print the routing
 * key. It then prints the AMQP metadata for an empty reply address and writes the message as
 * pretty JSON, parsing that JSON back.
 */
package us.valvaria.mts.example;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.smallrye.reactive.messaging.amqp.OutgoingAmqpMetadata;
import us.valvaria.mts.messages.model.commands.CMDDescription;
import us.valvaria.mts.messages.model.commands.CMDHeader;
import us.valvaria.mts.messages.model.commands.CMDMode;
import us.valvaria.mts.messages.model.commands.CMDType;
import us.valvaria.mts.messages.model.commands.PayloadCommandMessage;
import us.valvaria.mts.messages.model.commands.utils.amqp.AMQPExchangeUtils;
import us.valvaria.mts.messages.model.commands.utils.rabbitmq.MetadataUtils;

/**
 * Example: builds a command header, prints its routing key, AMQP metadata and JSON, and reads the
 * JSON back.
 */
public class CommandExample {

    public static void main(String[] args) throws Exception {
        CMDHeader header = new CMDHeader();
        header.setCmdType(CMDType.request);
        // CMDDescription constants supply the command name used in the routing key.
        header.setCmd(CMDDescription.CREATE_ENTITIES);
        header.setMsFrom("hub");
        header.setMsTo("entities");
        header.setTenantId("acme");
        header.setMode(CMDMode.sandbox);
        header.setCorrelationId("example-1");
        PayloadCommandMessage message = new PayloadCommandMessage();
        message.setHeader(header);
        message.getPayload().put("name", "Acme Ltd");

        System.out.println("routing key: " + MetadataUtils.getCommandRoutingKey(header));
        // An empty address argument puts the routing key into the subject, as MessageLibraryTest
        // checks.
        OutgoingAmqpMetadata metadata = AMQPExchangeUtils.getMetadataForAMQPMessage(header, "");
        System.out.println("AMQP subject: " + metadata.getSubject() + ", address: " + metadata.getAddress());
        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(message);
        System.out.println(json);
        // Parsing the printed JSON shows that it alone, formatted timestamp included, is enough to
        // rebuild header and payload.
        PayloadCommandMessage read = mapper.readValue(json, PayloadCommandMessage.class);
        System.out.println("read back: cmd " + read.getHeader().getCmd() + " at " + read.getHeader().getTimestamp()
                + ", payload " + read.getPayload());
    }
}
