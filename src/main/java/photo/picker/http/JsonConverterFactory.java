package photo.picker.http;

import h.f_2;
import h.s;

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
public final class JsonConverterFactory extends f_2.a_2{
  private static final MediaType TEXT_MEDIA_TYPE = MediaType.parse("text/plain; charset=UTF-8");
  private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");

  private JsonConverterFactory() {
  }

  /** Create an instance. */
  public static JsonConverterFactory create() {
    return new JsonConverterFactory();
  }

  @Override
  public f_2<?, RequestBody> a(Type type, Annotation[] parameterAnnotations,
                               Annotation[] methodAnnotations, s retrofit) {
    if (type == JSONArray.class || type == JSONObject.class) {
      // JSON bodies are sent as their toString text with the JSON media type.
      return value -> RequestBody.create(JSON_MEDIA_TYPE, String.valueOf(value));
    }
    if (type == String.class || type == Boolean.class || type == boolean.class
        || type == Byte.class || type == byte.class || type == Character.class
        || type == char.class || type == Double.class || type == double.class
        || type == Float.class || type == float.class || type == Integer.class
        || type == int.class || type == Long.class || type == long.class
        || type == Short.class || type == short.class) {
      // Strings, primitives and their boxes are sent as text/plain through String.valueOf.
      return value -> RequestBody.create(TEXT_MEDIA_TYPE, String.valueOf(value));
    }
    // Returning null declines this type so another converter factory can handle it.
    return null;
  }

  @Override public f_2<ResponseBody, ?> a(Type type, Annotation[] annotations,
      s retrofit) {
    // Types are matched by exact class identity, so subclasses and generic types fall through to
    // null.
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

  static final class JsonArrayConverter implements f_2<ResponseBody, JSONArray> {
    static final JsonArrayConverter INSTANCE = new JsonArrayConverter();

    @Override public JSONArray a(ResponseBody value) throws IOException {
      try {
        return new JSONArray(value.string());
      } catch (JSONException e) {
        // Wraps a parse failure as an IOException so callers see it the same way as a network
        // error.
        throw new IOException(e);
      }
    }
  }
  static final class JsonObjectConverter implements f_2<ResponseBody, JSONObject> {
    static final JsonObjectConverter INSTANCE = new JsonObjectConverter();

    @Override public JSONObject a(ResponseBody value) throws IOException {
      try {
        return new JSONObject(value.string());
      } catch (JSONException e) {
        throw new IOException(e);
      }
    }
  }

  static final class StringConverter implements f_2<ResponseBody, String> {
    static final StringConverter INSTANCE = new StringConverter();

    @Override public String a(ResponseBody value) throws IOException {
      return value.string();
    }
  }

  static final class BooleanConverter implements f_2<ResponseBody, Boolean> {
    static final BooleanConverter INSTANCE = new BooleanConverter();

    @Override public Boolean a(ResponseBody value) throws IOException {
      // Boolean.valueOf never throws. Any text other than a case-insensitive "true" gives false.
      return Boolean.valueOf(value.string());
    }
  }

  static final class ByteConverter implements f_2<ResponseBody, Byte> {
    static final ByteConverter INSTANCE = new ByteConverter();

    @Override public Byte a(ResponseBody value) throws IOException {
      // The number converters throw NumberFormatException on bad or out-of-range text; it is not
      // wrapped in IOException. For example, "128" fails for Byte.
      return Byte.valueOf(value.string());
    }
  }

  static final class CharacterConverter implements f_2<ResponseBody, Character> {
    static final CharacterConverter INSTANCE = new CharacterConverter();

    @Override public Character a(ResponseBody value) throws IOException {
      String string = value.string();
      // The body must be exactly one character. An empty body is rejected too.
      if (string.length() != 1) {
        throw new IOException("Expected body of length 1 for Character conversion but was "
            + string.length());
      }
      return string.charAt(0);
    }
  }

  static final class DoubleConverter implements f_2<ResponseBody, Double> {
    static final DoubleConverter INSTANCE = new DoubleConverter();

    @Override public Double a(ResponseBody value) throws IOException {
      return Double.valueOf(value.string());
    }
  }

  static final class FloatConverter implements f_2<ResponseBody, Float> {
    static final FloatConverter INSTANCE = new FloatConverter();

    @Override public Float a(ResponseBody value) throws IOException {
      return Float.valueOf(value.string());
    }
  }

  static final class IntegerConverter implements f_2<ResponseBody, Integer> {
    static final IntegerConverter INSTANCE = new IntegerConverter();

    @Override public Integer a(ResponseBody value) throws IOException {
      return Integer.valueOf(value.string());
    }
  }

  static final class LongConverter implements f_2<ResponseBody, Long> {
    static final LongConverter INSTANCE = new LongConverter();

    @Override public Long a(ResponseBody value) throws IOException {
      return Long.valueOf(value.string());
    }
  }

  static final class ShortConverter implements f_2<ResponseBody, Short> {
    static final ShortConverter INSTANCE = new ShortConverter();

    @Override public Short a(ResponseBody value) throws IOException {
      return Short.valueOf(value.string());
    }
  }
}
