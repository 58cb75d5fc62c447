// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.server.packs.resources;

import net.minecraft.server.packs.PackResources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    private final PackResources source;
    private final IoSupplier<InputStream> streamSupplier;
    private final IoSupplier<ResourceMetadata> metadataSupplier;
    private ResourceMetadata metadata;

    public Resource(PackResources source, IoSupplier<InputStream> streamSupplier, IoSupplier<ResourceMetadata> metadataSupplier) {
        this.source = source;
        this.streamSupplier = streamSupplier;
        this.metadataSupplier = metadataSupplier;
    }

    public PackResources m_247173_() {
        return source;
    }

    public String m_215506_() {
        return source.m_8017_();
    }

    public InputStream m_215507_() throws IOException {
        return streamSupplier.get();
    }

    public ResourceMetadata m_215509_() throws IOException {
        if (metadata == null) metadata = metadataSupplier.get();
        return metadata;
    }
}
