/*
 * Builds routing keys from command and event headers. Each key is either a bare dot-separated
 * string or a small JSON object with a routingKey entry, which may also carry the exchange name
 * and type. Every key reads the header getters in a fixed order, so anything that matches on
 * segment positions depends on that order. A null header, or a null enum field read through
 * name(), throws NullPointerException, while other null string fields appear as the text null.
 */
package us.valvaria.mts.messages.model.commands.utils.rabbitmq;

import java.util.ArrayList;
import java.util.StringJoiner;

import us.valvaria.mts.messages.model.commands.CMDHeader;
import us.valvaria.mts.messages.model.events.EventHeader;

public class MetadataUtils {

    /**
     * Entries for exchangeName and exchangeType are added only when they are non-null. With both
     * null the result is just {"routingKey":"..."}, and with cmds and topic it is
     * {"exchangeName":"cmds","exchangeType":"topic","routingKey":"..."}.
     */
    public static String getAddress(CMDHeader header, String exchangeName, String exchangeType) {
        String addressStart = "{";
        ArrayList<String> addressMiddle = new ArrayList<>();
        String addressEnd = "}";

        // The key has nine segments: the literals command and messageId, then cmdType, cmd,
        // msFrom, msTo, tenant, mode and correlation id. For example, A, doX, s1, s2, t1, M and c7
        // give command.messageId.A.doX.s1.s2.t1.M.c7.
        String routingKey = "command" + "." + "messageId" + "."
                + header.getCmdType().name() + "." + header.getCmd() + "."
                + header.getMsFrom() + "." + header.getMsTo() + "."
                + header.getTenantId() + "." + header.getMode().name() + "."
                + header.getCorrelationId();

        if(exchangeName != null)
            addressMiddle.add("\"exchangeName\":\"" + exchangeName  + "\"");
        if(exchangeType != null)
            addressMiddle.add("\"exchangeType\":\"" + exchangeType + "\"");
        if(routingKey != null)
            addressMiddle.add("\"routingKey\":\"" + routingKey     + "\"");

        return addressStart + String.join(",", addressMiddle) + addressEnd;
    }


    public static String getAddress(CMDHeader header) {

        String routingKey = "command" + "." + "messageId" + "."
                + header.getCmdType().name() + "." + header.getCmd() + "."
                + header.getMsFrom() + "." + header.getMsTo() + "."
                + header.getTenantId() + "." + header.getMode().name() + "."
                + header.getCorrelationId();

        return "{\"routingKey\":\"" + routingKey     + "\"}";
    }

    /**
     * Produces the same text as the key inside getAddress(CMDHeader), because StringJoiner appends
     * a null value as null just as string concatenation does.
     */
    public static String getCommandRoutingKey(CMDHeader header) {
        StringJoiner joiner = new StringJoiner(".");
        joiner.add("command")
                .add("messageId")
                .add(header.getCmdType().name())
                .add(header.getCmd())
                .add(header.getMsFrom())
                .add(header.getMsTo())
                .add(header.getTenantId())
                .add(header.getMode().name())
                .add(header.getCorrelationId());
        return joiner.toString();

    }

    public static String getRoutingKey(CMDHeader header) {

        // The second segment is this fixed literal rather than the word messageId, so keys from
        // this method differ from getCommandRoutingKey in that position.
        String messageId = "000000000001";

        return "command" + "." + messageId + "."
                + header.getCmdType().name() + "." + header.getCmd() + "."
                + header.getMsFrom() + "." + header.getMsTo() + "."
                + header.getTenantId() + "." + header.getMode().name() + "."
                + header.getCorrelationId();
    }


    public static String getAddress(EventHeader header) {
        StringJoiner joiner = new StringJoiner(".");
        // Dots in the version become underscores, so 1.2.0 becomes 1_2_0. The version then stays a
        // single segment and the key keeps its ten segments.
        String version =  header.getVersion().replaceAll("\\.", "_");
        joiner.add("event")
                .add(header.getResourceType())
                .add(header.getResourceId())
                .add(header.getOperation().name())
                .add(header.getMicroservice())
                .add(version)
                .add(header.getTenantId())
                .add(header.getMode())
                .add(header.getType().name())
                .add(header.getCorrelationId());

        String routingKey =  joiner.toString();
        return "{\"routingKey\":\"" + routingKey + "\"}";
    }

    /**
     * Builds the same ten-segment key as getAddress(EventHeader) but returns it without the JSON
     * wrapper.
     */
    public static String getEventRoutingKey(EventHeader header) {
        StringJoiner joiner = new StringJoiner(".");
        String version =  header.getVersion().replaceAll("\\.", "_");
        joiner.add("event")
                .add(header.getResourceType())
                .add(header.getResourceId())
                .add(header.getOperation().name())
                .add(header.getMicroservice())
                .add(version)
                .add(header.getTenantId())
                .add(header.getMode())
                .add(header.getType().name())
                .add(header.getCorrelationId());

        return  joiner.toString();
    }
}
