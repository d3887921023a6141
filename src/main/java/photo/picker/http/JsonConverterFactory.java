/*
 * Plugs into Retrofit to convert org.json objects, strings and boxed or primitive scalars.
 * Outgoing JSON types are sent as application/json and scalars as text/plain, both via
 * String.valueOf. Incoming bodies are read whole as a string and parsed into the requested type by
 * stateless singleton converters. For any other type the factory returns null, so Retrofit moves
 * on to the next factory.
 */
package photo.picker.http;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Converts JSON and primitive types to and from request and response bodies. */
public final class JsonConverterFactory extends Converter.Factory{
  /**
   * The charset in each media type decides how RequestBody.create encodes the string.
   */
  private static final MediaType TEXT_MEDIA_TYPE = MediaType.parse("text/plain; charset=UTF-8");
  private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");

  /**
   * The constructor is private, so instances come only from create.
   */
  private JsonConverterFactory() {
  }

  /** Create an instance. */
  public static JsonConverterFactory create() {
    return new JsonConverterFactory();
  }

  @Override
  public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                               Annotation[] methodAnnotations, Retrofit retrofit) {
    // The type checks are exact class comparisons, so subclasses and parameterized types such as
    // List<String> fall through to null.
    if (type == JSONArray.class || type == JSONObject.class) {
      // A JSONObject or JSONArray is sent as its toString JSON text; a null value becomes the text
      // "null".
      return value -> RequestBody.create(JSON_MEDIA_TYPE, String.valueOf(value));
    }
    if (type == String.class || type == Boolean.class || type == boolean.class
        || type == Byte.class || type == byte.class || type == Character.class
        || type == char.class || type == Double.class || type == double.class
        || type == Float.class || type == float.class || type == Integer.class
        || type == int.class || type == Long.class || type == long.class
        || type == Short.class || type == short.class) {
      // For example, Integer 42 becomes the body "42" with the text/plain type.
      return value -> RequestBody.create(TEXT_MEDIA_TYPE, String.valueOf(value));
    }
    // Returning null tells Retrofit this factory cannot handle the type.
    return null;
  }

  @Override public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
      Retrofit retrofit) {
    // These use the same exact-type matching as the request side; each branch returns a shared
    // singleton converter.
    if (type == JSONArray.class) return JsonArrayConverter.INSTANCE;
    if (type == JSONObject.class) return JsonObjectConverter.INSTANCE;
    if (type == String.class) return StringConverter.INSTANCE;
    if (type == Boolean.class || type == boolean.class) return BooleanConverter.INSTANCE;
    if (type == Byte.class || type == byte.class) return ByteConverter.INSTANCE;
    if (type == Character.class || type == char.class) return CharacterConverter.INSTANCE;
    if (type == Double.class || type == double.class) return DoubleConverter.INSTANCE;
    if (type == Float.class || type == float.class) return FloatConverter.INSTANCE;
    if (type == Integer.class || type == int.class) return IntegerConverter.INSTANCE;
    if (type == Long.class || type == long.class) return LongConverter.INSTANCE;
    if (type == Short.class || type == short.class) return ShortConverter.INSTANCE;
    return null;
  }

  static final class JsonArrayConverter implements Converter<ResponseBody, JSONArray> {
    static final JsonArrayConverter INSTANCE = new JsonArrayConverter();

    @Override public JSONArray convert(ResponseBody value) throws IOException {
      try {
        // value.string() reads and closes the body; invalid JSON is rethrown as an IOException, so
        // Retrofit treats it as an I/O failure.
        return new JSONArray(value.string());
      } catch (JSONException e) {
        throw new IOException(e);
      }
    }
  }
  static final class JsonObjectConverter implements Converter<ResponseBody, JSONObject> {
    static final JsonObjectConverter INSTANCE = new JsonObjectConverter();

    @Override public JSONObject convert(ResponseBody value) throws IOException {
      try {
        return new JSONObject(value.string());
      } catch (JSONException e) {
        throw new IOException(e);
      }
    }
  }

  static final class StringConverter implements Converter<ResponseBody, String> {
    static final StringConverter INSTANCE = new StringConverter();

    @Override public String convert(ResponseBody value) throws IOException {
      // The body is returned unparsed; an empty body gives "".
      return value.string();
    }
  }

  static final class BooleanConverter implements Converter<ResponseBody, Boolean> {
    static final BooleanConverter INSTANCE = new BooleanConverter();

    @Override public Boolean convert(ResponseBody value) throws IOException {
      // Boolean.valueOf gives true only for "true" in any letter case; "1" or " true" give false.
      return Boolean.valueOf(value.string());
    }
  }

  static final class ByteConverter implements Converter<ResponseBody, Byte> {
    static final ByteConverter INSTANCE = new ByteConverter();

    @Override public Byte convert(ResponseBody value) throws IOException {
      // Byte.valueOf does not trim; text such as "300" or "7\n" throws an unchecked
      // NumberFormatException, which is not wrapped in IOException.
      return Byte.valueOf(value.string());
    }
  }

  static final class CharacterConverter implements Converter<ResponseBody, Character> {
    static final CharacterConverter INSTANCE = new CharacterConverter();

    @Override public Character convert(ResponseBody value) throws IOException {
      String string = value.string();
      // Exactly one character is required; for example, "ab" fails with length 2.
      if (string.length() != 1) {
        throw new IOException("Expected body of length 1 for Character conversion but was "
            + string.length());
      }
      return string.charAt(0);
    }
  }

  static final class DoubleConverter implements Converter<ResponseBody, Double> {
    static final DoubleConverter INSTANCE = new DoubleConverter();

    @Override public Double convert(ResponseBody value) throws IOException {
      // Double.valueOf ignores surrounding whitespace, so " 1.5\n" parses.
      return Double.valueOf(value.string());
    }
  }

  static final class FloatConverter implements Converter<ResponseBody, Float> {
    static final FloatConverter INSTANCE = new FloatConverter();

    @Override public Float convert(ResponseBody value) throws IOException {
      // Float.valueOf also ignores surrounding whitespace; non-numeric text throws
      // NumberFormatException.
      return Float.valueOf(value.string());
    }
  }

  static final class IntegerConverter implements Converter<ResponseBody, Integer> {
    static final IntegerConverter INSTANCE = new IntegerConverter();

    @Override public Integer convert(ResponseBody value) throws IOException {
      // Integer.valueOf does not trim; "42\n" throws NumberFormatException.
      return Integer.valueOf(value.string());
    }
  }

  static final class LongConverter implements Converter<ResponseBody, Long> {
    static final LongConverter INSTANCE = new LongConverter();

    @Override public Long convert(ResponseBody value) throws IOException {
      // Long.valueOf accepts an optional sign and decimal digits only; anything else throws
      // NumberFormatException.
      return Long.valueOf(value.string());
    }
  }

  static final class ShortConverter implements Converter<ResponseBody, Short> {
    static final ShortConverter INSTANCE = new ShortConverter();

    @Override public Short convert(ResponseBody value) throws IOException {
      // The range is -32768..32767; "40000" throws NumberFormatException.
      return Short.valueOf(value.string());
    }
  }
}
