/*
 * Decides whether a render type counts as glint or emissive, and reads its texture. A type
 * registered through registerType carries an explicit policy that overrides the built-in checks.
 * An unregistered type is compared by reference against render types built by RenderType's own
 * factory methods. The texture-free emissive check first pulls the texture out of the type's
 * composite state.
 */
package net.albevia.turtlecore.client.renderer;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.albevia.turtlecore.api.ICompositeRenderTypeAccessor;
import net.albevia.turtlecore.api.ICompositeStateAccessor;
import net.albevia.turtlecore.api.ITextureStateAccessor;

public final class RenderTypeTextureResolver {
    /**
     * Weak keys let an entry drop out once its render type is no longer referenced elsewhere; the
     * map is not synchronized.
     */
    private static final Map<RenderType, TypePolicy> POLICIES = new WeakHashMap<>();

    /**
     * Registering the same type again replaces its earlier policy, and the type is returned so the
     * call can wrap its creation.
     */
    public static RenderType registerType(RenderType rt, boolean isGlint, boolean isEmissive) {
        POLICIES.put(rt, new TypePolicy(isGlint, isEmissive));
        return rt;
    }

    public static boolean isGlint(RenderType type) {
        TypePolicy policy = POLICIES.get(type);
        if (policy != null) {
            return policy.glint();
        }
        return type == RenderType.m_110490_()
                || type == RenderType.m_110493_()
                || type == RenderType.m_110487_()
                || type == RenderType.m_110496_()
                || type == RenderType.m_110499_()
                || type == RenderType.m_110481_()
                || type == RenderType.m_110484_();
    }

    public static boolean isEmissive(RenderType type, ResourceLocation texture) {
        TypePolicy policy = POLICIES.get(type);
        if (policy != null) {
            return policy.emissive();
        }
        // Matches only when a factory hands back the very instance being tested, since the
        // comparison is by reference.
        return type == RenderType.m_110488_(texture)
                || type == RenderType.m_234338_(texture)
                || type == RenderType.m_234335_(texture, false);
    }

    public static boolean isEmissive(RenderType type) {
        TypePolicy policy = POLICIES.get(type);
        if (policy != null) {
            return policy.emissive();
        }
        // A type with no readable texture is treated as not emissive.
        return getTexture(type)
                .map(texture -> isEmissive(type, texture))
                .orElse(false);
    }

    public static Optional<ResourceLocation> getTexture(RenderType type) {
        // A render type without the composite accessor yields an empty result.
        if (type instanceof ICompositeRenderTypeAccessor compositeAccessor) {
            ICompositeStateAccessor stateAccessor =
                    (ICompositeStateAccessor) (Object) compositeAccessor.getCompositeState();
            ITextureStateAccessor textureState = (ITextureStateAccessor) stateAccessor.getTextureState();
            return textureState.getCutoutTexture();
        }
        return Optional.empty();
    }

    private record TypePolicy(boolean glint, boolean emissive) {
    }
}
