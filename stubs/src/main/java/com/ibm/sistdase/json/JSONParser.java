/* Stand-in for the host's JSON library: JSON read into Maps, Lists and plain values, by Jackson. */
package com.ibm.sistdase.json;

import java.io.IOException;
import java.io.Reader;

public class JSONParser {

    public static Object parse(Reader reader) throws IOException {
        return JSONSerializer.MAPPER.readValue(reader, Object.class);
    }
}
