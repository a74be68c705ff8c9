/*
 * Jackson deserializer that turns a JSON text value into a Date by trying two UTC patterns in
 * order, with the millisecond form first. The first pattern that parses wins. If neither parses,
 * the value is logged and a JsonParseException is thrown. CMDHeader uses it for its timestamp.
 */
package us.valvaria.mts.messages.deserializers;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiFormatDateDeserializer extends StdDeserializer<Date> {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(MultiFormatDateDeserializer.class);

    private static final String[] DATE_FORMATS = new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",  "yyyy-MM-dd'T'HH:mm:ss'Z'" };

    public MultiFormatDateDeserializer() {
        this(null);
    }

    public MultiFormatDateDeserializer(final Class<?> vc) {
        super(vc);
    }

    @Override
    public Date deserialize(final JsonParser jp, final DeserializationContext context) throws IOException {
        final JsonNode node = jp.getCodec().readTree(jp);
        final String date = node.textValue();

        // The order matters: a value with ".SSS" milliseconds before the Z matches the first
        // pattern, while a value with whole seconds fails it and is parsed by the second. A new
        // SimpleDateFormat is built on each attempt, since that class keeps mutable state between
        // parses.
        for (final String DATE_FORMAT : DATE_FORMATS) {
            try {
                // The literal 'Z' is matched as text, so the formatter is set to UTC for it.
                final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(date);
            } catch (ParseException pe) {
                // ignore
            }
        }
        LOGGER.error("Unparseable date: " + date + " \". Supported formats: " + Arrays.toString(DATE_FORMATS));
        throw new JsonParseException(jp,
                "Unparseable date: " + date + " \". Supported formats: " + Arrays.toString(DATE_FORMATS));
    }
}
