// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.util;

import java.util.Random;

/** Seedable random numbers; both the SRG and the official names are called. */
public interface RandomSource {
    static RandomSource m_216335_(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            public float nextFloat() {
                return random.nextFloat();
            }

            public double nextDouble() {
                return random.nextDouble();
            }

            public double nextGaussian() {
                return random.nextGaussian();
            }

            public boolean nextBoolean() {
                return random.nextBoolean();
            }

            public void m_188584_(long seed) {
                random.setSeed(seed);
            }

            public long m_188505_() {
                return random.nextLong();
            }
        };
    }

    static RandomSource m_216327_() {
        // Seeded from the clock and thread id here; the game's create draws its seed from its own
        // unique-seed generator.
        return m_216335_(System.nanoTime() ^ Thread.currentThread().getId());
    }

    int nextInt(int bound);

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    boolean nextBoolean();

    void m_188584_(long seed);

    long m_188505_();

    default int nextIntBetweenInclusive(int min, int max) {
        return min + nextInt(max - min + 1);
    }

    default int m_188503_(int bound) {
        return nextInt(bound);
    }

    default float m_188501_() {
        return nextFloat();
    }

    default double m_188500_() {
        return nextDouble();
    }

    default double m_188583_() {
        return nextGaussian();
    }

    default boolean m_188499_() {
        return nextBoolean();
    }

    default int m_216332_(int min, int max) {
        return nextIntBetweenInclusive(min, max);
    }
}
