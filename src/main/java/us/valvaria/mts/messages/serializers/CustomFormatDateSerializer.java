/*
 * Jackson serializer that writes a Date as a JSON string in UTC, with milliseconds and a literal Z
 * suffix.
 */
package us.valvaria.mts.messages.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CustomFormatDateSerializer extends StdSerializer<Date> {

    /**
     * Jackson needs this no-argument constructor to create the serializer reflectively, and it
     * passes a null handled type to StdSerializer.
     */
    public CustomFormatDateSerializer() {
        this(null);
    }

    public CustomFormatDateSerializer(Class<Date> t) {
        super(t);
    }

    @Override
    public void serialize(
            final Date value,
            final JsonGenerator jgen,
            final SerializerProvider provider)
            throws IOException {

        // The 'Z' is a literal, so the formatter is set to UTC to match it.
        String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        // A new SimpleDateFormat is built on every call because that class is not thread-safe,
        // while one serializer instance is shared across threads.
        SimpleDateFormat format = new SimpleDateFormat(FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        jgen.writeString(format.format(value));
    }
}
