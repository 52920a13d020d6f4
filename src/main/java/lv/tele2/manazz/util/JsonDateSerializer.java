/*
 * Jackson serializer that writes a Date as a string in the date-only JSON pattern via DateUtil, so
 * time of day is dropped; each call also logs a debug line.
 */
package lv.tele2.manazz.util;

import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Date;

public class JsonDateSerializer extends JsonSerializer<Date>
{

  @Override
  public void serialize(Date value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException
  {
    Log.d("serialize","json serializer invoked");
    jgen.writeString(DateUtil.serializeDate(value));
  }
}
