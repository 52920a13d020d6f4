/*
 * Wraps one lazily created Jackson ObjectMapper, configured to skip unknown JSON properties, for
 * converting objects to and from JSON strings, streams and typed collections.
 */
package lv.tele2.manazz.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * Helper class to serialize object into Json string and Vice versa
 */
public class Json
{
    private static final String TAG = Json.class.getSimpleName();

    /**
     * Created lazily under the class lock; factory is set only by getMapper, so toCollection
     * relies on getMapper running first within the same expression.
     */
    private static ObjectMapper mapper;
    private static TypeFactory factory;

    /**
     * Prohibit to create class instance
     */
    private Json()
    {
    }

    /**
     * Synchronized so that concurrent first calls create only one mapper; factory is filled in the
     * same step.
     */
    private static synchronized ObjectMapper getMapper()
    {
        if (Json.mapper == null) {
            Json.mapper = new ObjectMapper();
            Json.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            Json.factory = Json.mapper.getTypeFactory();
        }

        return Json.mapper;
    }

    public static String fromObject(Object data) throws IOException
    {
        return Json.getMapper().writeValueAsString(data);
    }

    public static <T> T toObject(InputStream data, Class<T> c) throws IOException
    {
        return Json.getMapper().readValue(data, c);
    }

    public static <T> T toObject(String data, Class<T> c) throws IOException
    {
        return Json.getMapper().readValue(data, c);
    }

    /**
     * Builds a collection type from both classes, so ArrayList and Foo give ArrayList<Foo>; the
     * cast to T is unchecked, so a mismatched T fails only where the result is used.
     */
    public static <T> T toCollection(String data, Class<? extends Collection> collection, Class type) throws IOException
    {
        return (T)Json.getMapper().readValue(data, Json.factory.constructCollectionType(collection, type));
    }

    /**
     * Uses its own default ObjectMapper, not the shared one, so the unknown-property setting does
     * not apply; any failure is printed and null is returned.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJSON (TypeReference<T> type, String jsonPacket) {
        ObjectMapper objectMapper = new ObjectMapper();
        T data = null;
        try {
            data = objectMapper.readValue(jsonPacket, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

}
