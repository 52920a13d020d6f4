/*
 * Jackson deserializer that reads a JSON string with the date-only pattern through DateUtil; text
 * that fails to parse becomes a null Date instead of an error.
 */
package lv.tele2.manazz.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

public class JsonDateDeserializer extends JsonDeserializer<Date>
{
    @Override
    public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException
    {
        return DateUtil.deserializeDate(jp.getText(), null);
    }
}
