/*
 * Exposes BufferBuilder's private buffer field through IBufferBuilderAccessor, both for reading
 * and for replacing the native ByteBuffer; either value may be null.
 */
package net.albevia.turtlecore.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

import net.albevia.turtlecore.api.IBufferBuilderAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BufferBuilder.class)
public abstract class MixinBufferBuilder implements IBufferBuilderAccessor {

    @Override
    @Accessor("buffer")
    @Nullable
    public abstract ByteBuffer getNativeBuffer();

    @Override
    @Accessor("buffer")
    public abstract void setNativeBuffer(@Nullable ByteBuffer buffer);
}
