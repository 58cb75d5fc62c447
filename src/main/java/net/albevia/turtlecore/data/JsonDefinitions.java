/*
 * Loads one resource directory of JSON files into a map of decoded values, and records each
 * failing file as diagnostics instead of stopping at the first. A Builder fixes the directory,
 * decoder, namespace filter and validators. Prepare reads and decodes the files; apply validates
 * the whole set and hands it to a publisher. A source with its own publisher runs as a reload
 * listener by itself. A Group instead prepares several publisher-less sources, validates them all,
 * and passes one Sets view of their results to a shared publisher, so nothing is published unless
 * every source passes.
 */
package net.albevia.turtlecore.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.albevia.turtlecore.data.json.JsonCodec;
import net.albevia.turtlecore.data.json.JsonIssue;

/** One JSON authored definition set: owned files, decoding, and reload publication. */
public final class JsonDefinitions<T> extends SimplePreparableReloadListener<JsonDefinitions.Prepared<T>> {
    private final String directory;
    private final BiFunction<ResourceLocation, JsonElement, T> decoder;
    private final Predicate<ResourceLocation> filter;
    private final BiConsumer<ResourceLocation, T> validateEntry;
    private final Consumer<Map<ResourceLocation, T>> validateSet;
    private final Consumer<Map<ResourceLocation, T>> publish;
    private volatile List<Diagnostic> lastDiagnostics = List.of();

    /**
     * Formats as the file location, then the pack after pack= in square brackets, then the issue's
     * own text.
     */
    public record Diagnostic(ResourceLocation file, String pack, JsonIssue issue) {
        @Override
        public String toString() {
            return file + " [pack=" + pack + "] " + issue;
        }
    }

    /**
     * Both collections are copied on construction, so a prepared result cannot change after
     * prepare returns.
     */
    public record Prepared<T>(Map<ResourceLocation, T> definitions, List<Diagnostic> diagnostics) {
        public Prepared {
            definitions = Map.copyOf(definitions);
            diagnostics = List.copyOf(diagnostics);
        }
    }

    /**
     * The wrapper rejects any root that is not a JSON object before the decoder runs, reporting
     * the path as $.
     */
    public static <T> Builder<T> builder(String directory, BiFunction<ResourceLocation, JsonObject, T> decoder) {
        Objects.requireNonNull(decoder);
        return new Builder<>(directory, (id, element) -> {
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException("$: expected one JSON object");
            }
            return decoder.apply(id, element.getAsJsonObject());
        });
    }

    /**
     * The codec receives the whole root element and never sees the definition id.
     */
    public static <T> Builder<T> builder(String directory, JsonCodec<T> codec) {
        Objects.requireNonNull(codec);
        return new Builder<>(directory, (id, element) -> codec.decode(element));
    }

    public static final class Builder<T> {
        private final String directory;
        private final BiFunction<ResourceLocation, JsonElement, T> decoder;
        private Predicate<ResourceLocation> filter = uri -> true;
        private BiConsumer<ResourceLocation, T> validateEntry = (id, value) -> {};
        private Consumer<Map<ResourceLocation, T>> validateSet = values -> {};
        private Consumer<Map<ResourceLocation, T>> publish;

        private Builder(String directory, BiFunction<ResourceLocation, JsonElement, T> decoder) {
            // The directory must consist of lowercase letters, digits, underscores, slashes or
            // hyphens, with no slash at either end. For example, spells and passives/core pass,
            // while /spells and spells/ fail.
            if (directory == null || !directory.matches("[a-z0-9_/-]+")
                    || directory.startsWith("/") || directory.endsWith("/")) {
                throw new IllegalArgumentException("Invalid definition directory: " + directory);
            }
            this.directory = directory;
            this.decoder = Objects.requireNonNull(decoder);
        }

        public Builder<T> namespace(String namespace) {
            if (namespace == null || !namespace.matches("[a-z0-9_.-]+")) {
                throw new IllegalArgumentException("Invalid definition namespace: " + namespace);
            }
            // Replaces any earlier filter, so only the last namespace call counts.
            this.filter = uri -> uri.m_135827_().equals(namespace);
            return this;
        }

        public Builder<T> validate(BiConsumer<ResourceLocation, T> validator) {
            // Validators chain with andThen, so repeated calls all run in the order they were
            // added, and the first one to throw stops the rest.
            this.validateEntry = this.validateEntry.andThen(validator);
            return this;
        }

        public Builder<T> validateSet(Consumer<Map<ResourceLocation, T>> validator) {
            this.validateSet = this.validateSet.andThen(validator);
            return this;
        }

        /** Immediate publication is allowed only for a source installed outside a group. */
        public Builder<T> publish(Consumer<Map<ResourceLocation, T>> publish) {
            this.publish = Objects.requireNonNull(publish);
            return this;
        }

        public JsonDefinitions<T> build() {
            return new JsonDefinitions<>(this);
        }
    }

    /**
     * Takes the builder's current references. Builder calls made after build() reassign the
     * builder's own fields and do not affect this instance.
     */
    private JsonDefinitions(Builder<T> builder) {
        this.directory = builder.directory;
        this.decoder = builder.decoder;
        this.filter = builder.filter;
        this.validateEntry = builder.validateEntry;
        this.validateSet = builder.validateSet;
        this.publish = builder.publish;
    }

    /** Diagnostics from the most recent reload of this source. */
    public List<Diagnostic> getLastDiagnostics() {
        return lastDiagnostics;
    }

    /** Combines several sources into one reload listener with a shared publisher. */
    public static <S> Group<S> group(ResourceLocation id,
                                     Function<Sets, S> createCandidate,
                                     Consumer<S> publisher,
                                     JsonDefinitions<?>... sources) {
        return new Group<>(id, createCandidate, publisher, List.of(sources));
    }

    /** One prepared result per registered source for a single reload generation. */
    public static final class Sets {
        /**
         * Keyed by source instance. JsonDefinitions does not override equals, so lookups go by
         * identity.
         */
        private final Map<JsonDefinitions<?>, Prepared<?>> prepared;

        private Sets(Map<JsonDefinitions<?>, Prepared<?>> prepared) {
            this.prepared = Map.copyOf(prepared);
        }

        public <T> Map<ResourceLocation, T> get(JsonDefinitions<T> source) {
            Prepared<T> result = getPrepared(source);
            // Any diagnostic for that source makes get throw, so a caller never receives a map
            // built from only the files that decoded.
            requireValid(result.diagnostics());
            return result.definitions();
        }

        @SuppressWarnings("unchecked")
        private <T> Prepared<T> getPrepared(JsonDefinitions<T> source) {
            Prepared<?> result = prepared.get(source);
            if (result == null) {
                throw new IllegalArgumentException("Definition source is not in this group");
            }
            // The cast holds because Group's prepare stores each source's own result under that
            // source.
            return (Prepared<T>) result;
        }
    }

    /** Registers independent sources under one prepare and apply sequence. */
    public static final class Group<S> extends SimplePreparableReloadListener<Sets> {
        private final ResourceLocation id;
        private final Function<Sets, S> createCandidate;
        private final Consumer<S> publisher;
        private final List<JsonDefinitions<?>> sources;
        private volatile List<Diagnostic> lastDiagnostics = List.of();

        private Group(ResourceLocation id, Function<Sets, S> createCandidate,
                      Consumer<S> publisher, List<JsonDefinitions<?>> sources) {
            this.id = Objects.requireNonNull(id);
            this.createCandidate = Objects.requireNonNull(createCandidate);
            this.publisher = Objects.requireNonNull(publisher);
            // distinct() relies on equals, which here is identity, so listing the same source
            // object twice is rejected. An empty list is rejected too.
            if (sources.isEmpty() || sources.stream().distinct().count() != sources.size()) {
                throw new IllegalArgumentException("A definition group requires distinct sources");
            }
            for (JsonDefinitions<?> source : sources) {
                // The group never calls a member's own publisher, so sources built with publish()
                // are refused here.
                if (source.publish != null) {
                    throw new IllegalArgumentException(
                            "Grouped sources must use the group's publisher");
                }
            }
            this.sources = sources;
        }

        public List<Diagnostic> getLastDiagnostics() {
            return lastDiagnostics;
        }

        @Override
        public Sets m_5944_(ResourceManager manager, ProfilerFiller profiler) {
            // Each source prepares in registration order. A failing file becomes a diagnostic
            // inside that source's result rather than an exception here.
            Map<JsonDefinitions<?>, Prepared<?>> prepared = new LinkedHashMap<>();
            for (JsonDefinitions<?> source : sources) {
                prepared.put(source, source.m_5944_(manager, profiler));
            }
            return new Sets(prepared);
        }

        @Override
        protected void m_5787_(Sets prepared, ResourceManager manager, ProfilerFiller profiler) {
            List<Diagnostic> diagnostics = new ArrayList<>();
            // Every source is validated before any error is raised, so one reload logs the
            // diagnostics of all sources together.
            for (JsonDefinitions<?> source : sources) {
                diagnostics.addAll(validateSource(source, prepared));
            }
            lastDiagnostics = List.copyOf(diagnostics);
            requireValid(lastDiagnostics);
            final S candidate;
            try {
                candidate = Objects.requireNonNull(createCandidate.apply(prepared),
                        "Snapshot factory returned null");
            } catch (Exception e) {
                // A failure while building the candidate is turned into diagnostics under the
                // group id, and requireValid then logs and throws them. The return is reached only
                // if the exception converts to no issues.
                lastDiagnostics = diagnostics(id, e);
                requireValid(lastDiagnostics);
                return;
            }
            try {
                // Publication happens only after every source validated and the candidate was
                // built. A publisher failure is logged and rethrown with the original exception as
                // its cause.
                publisher.accept(candidate);
            } catch (Exception e) {
                lastDiagnostics = diagnostics(id, e);
                lastDiagnostics.forEach(issue ->
                        LogUtils.getLogger().error("[TurtleCore] {}", issue));
                throw new IllegalArgumentException(
                        "Definition publication failed: " + lastDiagnostics.get(0), e);
            }
            LogUtils.getLogger().info("[TurtleCore] Loaded definition group {} ({} sets)",
                    id, sources.size());
        }

        private static <T> List<Diagnostic> validateSource(JsonDefinitions<T> source, Sets prepared) {
            // Also stores the result on the source, so each member's getLastDiagnostics reflects
            // the latest group reload.
            source.lastDiagnostics = source.validatePrepared(prepared.getPrepared(source));
            return source.lastDiagnostics;
        }
    }

    @Override
    public Prepared<T> m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, T> values = new LinkedHashMap<>();
        List<Diagnostic> diagnostics = new ArrayList<>();
        // Lists only files under the directory that pass the namespace filter and end in .json.
        Map<ResourceLocation, Resource> resources = manager.m_214159_(directory,
                uri -> filter.test(uri) && uri.m_135815_().endsWith(".json"));
        // The TreeMap sorts by location, so files are decoded and diagnostics reported in the same
        // order on every reload.
        for (Map.Entry<ResourceLocation, Resource> entry : new TreeMap<>(resources).entrySet()) {
            try (InputStream stream = entry.getValue().m_215507_()) {
                JsonElement document = StrictJson.readDocument(stream);
                ResourceLocation id = getDefinitionId(entry.getKey());
                // Each file location maps to a distinct id, so put never replaces an earlier value
                // within one prepare.
                T value = Objects.requireNonNull(decoder.apply(id, document), "Decoder returned null");
                validateEntry.accept(id, value);
                values.put(id, value);
            } catch (Exception e) {
                for (JsonIssue issue : JsonIssue.from(e)) {
                    diagnostics.add(new Diagnostic(
                            entry.getKey(), entry.getValue().m_215506_(), issue));
                }
            }
        }
        return new Prepared<>(values, diagnostics);
    }

    @Override
    protected void m_5787_(Prepared<T> prepared, ResourceManager resourceManager, ProfilerFiller profiler) {
        // A source without its own publisher reaches this only if it is registered directly as a
        // listener, and it is refused.
        if (publish == null) {
            throw new IllegalStateException(
                    "Register unpublished definition sources through a group: " + directory);
        }
        lastDiagnostics = validatePrepared(prepared);
        requireValid(lastDiagnostics);
        try {
            // Publication runs only after file-level and set-level validation both left no
            // diagnostics.
            publish.accept(prepared.definitions());
        } catch (Exception e) {
            // Failures are reported under the turtlecore namespace plus the directory, for example
            // turtlecore:spells for a spells source.
            lastDiagnostics = diagnostics(new ResourceLocation("turtlecore", directory), e);
            lastDiagnostics.forEach(issue ->
                    LogUtils.getLogger().error("[TurtleCore] {}", issue));
            throw new IllegalArgumentException(
                    "Definition publication failed: " + lastDiagnostics.get(0), e);
        }
        LogUtils.getLogger().info("[TurtleCore] Loaded {} {} definitions",
                prepared.definitions().size(), directory);
    }

    private List<Diagnostic> validatePrepared(Prepared<T> prepared) {
        // The set validator runs only over a complete set. If any file produced a diagnostic, the
        // validator is skipped and those diagnostics are returned unchanged.
        if (prepared.diagnostics().isEmpty()) {
            try {
                validateSet.accept(prepared.definitions());
            } catch (Exception e) {
                return diagnostics(new ResourceLocation("turtlecore", directory), e);
            }
        }
        return prepared.diagnostics();
    }

    private static List<Diagnostic> diagnostics(ResourceLocation id, Exception error) {
        return JsonIssue.from(error).stream()
                .map(issue -> new Diagnostic(id, "combined definitions", issue)).toList();
    }

    private static void requireValid(List<Diagnostic> diagnostics) {
        // Logs every diagnostic before throwing, but the exception message names only the first.
        diagnostics.forEach(issue -> LogUtils.getLogger().error("[TurtleCore] {}", issue));
        if (!diagnostics.isEmpty()) {
            throw new IllegalArgumentException("Definition reload rejected: " + diagnostics.get(0));
        }
    }

    private ResourceLocation getDefinitionId(ResourceLocation file) {
        String prefix = directory + "/";
        String path = file.m_135815_();
        // Requires a name before the five-character .json suffix. With directory spells, the file
        // ns:spells/fire/bolt.json becomes ns:fire/bolt in the file's own namespace. spells/.json
        // is 12 characters, exactly the 7-character prefix plus 5, so it is rejected.
        if (!path.startsWith(prefix) || path.length() <= prefix.length() + 5) {
            throw new IllegalArgumentException("Invalid definition path: " + file);
        }
        return new ResourceLocation(file.m_135827_(),
                path.substring(prefix.length(), path.length() - 5));
    }
}
