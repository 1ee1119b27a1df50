// Stand-in for the Flutter embedding's StandardMessageCodec: written here from the documented
// standard binary message format (type byte, then the value; sizes in 1, 1+2 or 1+4 bytes;
// little-endian, which is the native order on every Android ABI). Only the types the app
// exchanges are kept: null, booleans, Integer, Long, Double, String, byte[], List and Map.
// Pigeon codecs extend it through writeValue / readValueOfType.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec implements MessageCodec<Object> {

    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    private static final byte NULL = 0;
    private static final byte TRUE = 1;
    private static final byte FALSE = 2;
    private static final byte INT32 = 3;
    private static final byte INT64 = 4;
    private static final byte FLOAT64 = 6;
    private static final byte STRING = 7;
    private static final byte UINT8_ARRAY = 8;
    private static final byte LIST = 12;
    private static final byte MAP = 13;

    /**
     * Returns a buffer holding the encoded bytes from position 0 to its limit (ready to read or
     * send); null for a null message.
     */
    @Override
    public ByteBuffer encodeMessage(Object message) {
        if (message == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeValue(stream, message);
        return toBuffer(stream);
    }

    /** Decodes one value from the buffer's remaining bytes, which must all be consumed. */
    @Override
    public Object decodeMessage(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        message.order(ByteOrder.LITTLE_ENDIAN);
        Object value = readValue(message);
        if (message.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted: bytes left after the value");
        }
        return value;
    }

    /** Writes the type byte and the value. Subclasses add their own types (tags 128 and up). */
    protected void writeValue(ByteArrayOutputStream stream, Object value) {
        if (value == null) {
            stream.write(NULL);
        } else if (value instanceof Boolean) {
            stream.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer) {
            stream.write(INT32);
            writeInt(stream, (Integer) value);
        } else if (value instanceof Long) {
            stream.write(INT64);
            writeLong(stream, (Long) value);
        } else if (value instanceof Double) {
            stream.write(FLOAT64);
            writeAlignment(stream, 8);
            writeLong(stream, Double.doubleToLongBits((Double) value));
        } else if (value instanceof String) {
            byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            stream.write(STRING);
            writeSize(stream, bytes.length);
            stream.write(bytes, 0, bytes.length);
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            stream.write(UINT8_ARRAY);
            writeSize(stream, bytes.length);
            stream.write(bytes, 0, bytes.length);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            stream.write(LIST);
            writeSize(stream, list.size());
            for (Object item : list) {
                writeValue(stream, item);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            stream.write(MAP);
            writeSize(stream, map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writeValue(stream, entry.getKey());
                writeValue(stream, entry.getValue());
            }
        } else {
            throw new IllegalArgumentException(
                    "Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }

    /** Reads a type byte, then the value of that type. */
    protected final Object readValue(ByteBuffer buffer) {
        if (!buffer.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted: no type byte");
        }
        byte type = buffer.get();
        return readValueOfType(type, buffer);
    }

    /** Reads the value that follows a type byte. Subclasses handle their own types first. */
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return Boolean.TRUE;
            case FALSE:
                return Boolean.FALSE;
            case INT32:
                return buffer.getInt();
            case INT64:
                return buffer.getLong();
            case FLOAT64:
                readAlignment(buffer, 8);
                return buffer.getDouble();
            case STRING: {
                byte[] bytes = readBytes(buffer);
                return new String(bytes, StandardCharsets.UTF_8);
            }
            case UINT8_ARRAY:
                return readBytes(buffer);
            case LIST: {
                int size = readSize(buffer);
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(readValue(buffer));
                }
                return list;
            }
            case MAP: {
                int size = readSize(buffer);
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    Object key = readValue(buffer);
                    map.put(key, readValue(buffer));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted: unsupported type " + type);
        }
    }

    static ByteBuffer toBuffer(ByteArrayOutputStream stream) {
        byte[] bytes = stream.toByteArray();
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        // The buffer is rewound here so that it reads from 0. The Flutter codec leaves the
        // position after the last byte written, which is why DartExecutor's copyOf also accepts a
        // buffer whose position is past 0.
        buffer.rewind();
        return buffer;
    }

    /**
     * This and the other write and read helpers are private here, while the Flutter class gives
     * them to subclasses as protected static methods.
     */
    private static void writeSize(ByteArrayOutputStream stream, int size) {
        if (size < 254) {
            stream.write(size);
        } else if (size <= 0xffff) {
            stream.write(254);
            stream.write(size & 0xff);
            stream.write((size >>> 8) & 0xff);
        } else {
            stream.write(255);
            writeInt(stream, size);
        }
    }

    private static void writeInt(ByteArrayOutputStream stream, int value) {
        for (int i = 0; i < 4; i++) {
            stream.write((value >>> (8 * i)) & 0xff);
        }
    }

    private static void writeLong(ByteArrayOutputStream stream, long value) {
        for (int i = 0; i < 8; i++) {
            stream.write((int) ((value >>> (8 * i)) & 0xff));
        }
    }

    /** Pads with zero bytes until the message length is a multiple of {@code alignment}. */
    private static void writeAlignment(ByteArrayOutputStream stream, int alignment) {
        int mod = stream.size() % alignment;
        if (mod != 0) {
            for (int i = 0; i < alignment - mod; i++) {
                stream.write(0);
            }
        }
    }

    private static int readSize(ByteBuffer buffer) {
        int first = buffer.get() & 0xff;
        if (first < 254) {
            return first;
        } else if (first == 254) {
            return buffer.getChar();
        } else {
            return buffer.getInt();
        }
    }

    private static byte[] readBytes(ByteBuffer buffer) {
        int size = readSize(buffer);
        byte[] bytes = new byte[size];
        buffer.get(bytes);
        return bytes;
    }

    private static void readAlignment(ByteBuffer buffer, int alignment) {
        int mod = buffer.position() % alignment;
        if (mod != 0) {
            buffer.position(buffer.position() + alignment - mod);
        }
    }
}
