// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: typed reads and writes over a netty ByteBuf (varints, capped UTF-8, UUID, BlockPos, NBT, enums, Components as JSON).
package net.minecraft.network;

import com.google.gson.JsonParser;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;

/**
 * This stub only wraps a netty ByteBuf and exposes a few of its methods, unlike Minecraft's
 * FriendlyByteBuf, which extends ByteBuf itself.
 */
public class FriendlyByteBuf {
    private static final int DEFAULT_MAX_STRING = 32767;
    private static final int MAX_COMPONENT = 262144;
    private static final long MAX_NBT_BYTES = 2097152L;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public FriendlyByteBuf writeBoolean(boolean value) { source.writeBoolean(value); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeFloat(float value) { source.writeFloat(value); return this; }
    public float readFloat() { return source.readFloat(); }

    public FriendlyByteBuf m_130130_(int value) { // writeVarInt: 7 bits a byte, low bits first
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int m_130242_() { // readVarInt
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new DecoderException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf m_130070_(String text) { // writeUtf
        return m_130072_(text, DEFAULT_MAX_STRING);
    }

    public FriendlyByteBuf m_130072_(String text, int maxLength) { // writeUtf with a cap in characters
        if (text.length() > maxLength) throw new EncoderException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String m_130136_(int maxLength) { // readUtf with a cap in characters
        int length = m_130242_();
        if (length > maxLength * 3) throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        if (length < 0) throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        if (length > source.readableBytes()) throw new DecoderException("Not enough bytes for a string of " + length + " bytes");
        String text = source.toString(source.readerIndex(), length, StandardCharsets.UTF_8);
        source.skipBytes(length);
        if (text.length() > maxLength) throw new DecoderException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }

    public FriendlyByteBuf m_130077_(UUID id) { // writeUUID
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID m_130259_() { // readUUID
        return new UUID(source.readLong(), source.readLong());
    }

    public FriendlyByteBuf m_130064_(BlockPos pos) { // writeBlockPos
        source.writeLong(pos.m_121878_());
        return this;
    }

    public BlockPos m_130135_() { // readBlockPos
        return BlockPos.m_122022_(source.readLong());
    }

    public FriendlyByteBuf m_130079_(CompoundTag tag) { // writeNbt: null is a single end byte
        if (tag == null) {
            source.writeByte(0);
            return this;
        }
        try {
            NbtIo.write(tag, new ByteBufOutputStream(source));
        } catch (IOException exception) {
            throw new EncoderException(exception);
        }
        return this;
    }

    public CompoundTag m_130260_() { // readNbt: at most 2 MiB; null for the end byte
        int start = source.readerIndex();
        if (source.readByte() == 0) return null;
        source.readerIndex(start);
        try {
            return NbtIo.read(new ByteBufInputStream(source), MAX_NBT_BYTES);
        } catch (IOException exception) {
            throw new DecoderException(exception);
        }
    }

    public FriendlyByteBuf m_130068_(Enum<?> value) { // writeEnum
        return m_130130_(value.ordinal());
    }

    public <T extends Enum<T>> T m_130066_(Class<T> type) { // readEnum
        int ordinal = m_130242_();
        T[] values = type.getEnumConstants();
        // An ordinal outside the constants gives a DecoderException in this stub, while Minecraft
        // indexes the constants array directly and throws ArrayIndexOutOfBoundsException.
        if (ordinal < 0 || ordinal >= values.length) throw new DecoderException("No " + type.getSimpleName() + " with ordinal " + ordinal);
        return values[ordinal];
    }

    public FriendlyByteBuf m_130083_(Component component) { // writeComponent, as JSON
        return m_130072_(Component.Serializer.toJson(component).toString(), MAX_COMPONENT);
    }

    public Component m_130238_() { // readComponent
        String json = m_130136_(MAX_COMPONENT);
        try {
            return Component.Serializer.fromJson(JsonParser.parseString(json));
        } catch (RuntimeException exception) {
            throw new DecoderException("Invalid component: " + json, exception);
        }
    }
}
