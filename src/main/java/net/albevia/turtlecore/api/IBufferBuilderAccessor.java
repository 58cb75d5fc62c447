/*
 * Declares a getter and setter for a native ByteBuffer, both nullable.
 */
package net.albevia.turtlecore.api;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

public interface IBufferBuilderAccessor {
    @Nullable
    ByteBuffer getNativeBuffer();
    void setNativeBuffer(@Nullable ByteBuffer nativeBuffer);
}
