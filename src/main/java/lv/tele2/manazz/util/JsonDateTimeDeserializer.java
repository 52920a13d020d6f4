/*
 * Jackson deserializer that reads a JSON string with the date-time pattern through DateUtil; text
 * that fails to parse becomes a null Date instead of an error.
 */
package lv.tele2.manazz.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

public class JsonDateTimeDeserializer extends JsonDeserializer<Date>
{
    @Override
    public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException
    {
        return DateUtil.deserializeDateTime(jp.getText(), null);
    }
}
