/* Stand-in for the host's JSON library: Maps, Lists and plain values written as JSON, by Jackson. */
package com.ibm.sistdase.json;

import java.io.IOException;
import java.io.Writer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONSerializer {
    static final ObjectMapper MAPPER = new ObjectMapper().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);

    public static void serialize(Writer writer, Object value) throws IOException {
        serialize(writer, value, false);
    }

    public static void serialize(Writer writer, Object value, boolean pretty) throws IOException {
        (pretty ? MAPPER.writerWithDefaultPrettyPrinter() : MAPPER.writer()).writeValue(writer, value);
    }
}
