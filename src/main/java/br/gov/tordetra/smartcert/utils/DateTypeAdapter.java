/*
 * Gson deserializer that turns strings in the "dd/MM/yyyy HH:mm:ss" pattern into Dates, using the
 * default time zone.
 */
package br.gov.tordetra.smartcert.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTypeAdapter implements JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        Date returnValue;

        String date = json.getAsJsonPrimitive().getAsString();
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        try {
            returnValue = format.parse(date);
        } catch (ParseException e) {
            // Text that does not match the pattern surfaces as Gson's parse exception.
            throw new JsonParseException(e);
        }
        return returnValue;
    }
}
