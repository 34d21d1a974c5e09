// Stand-in for Minecraft's net.minecraft.util.RandomSource: a source of random numbers (java.util.Random underneath).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource m_216327_() { // create: randomly seeded
        return m_216335_(new Random().nextLong());
    }

    static RandomSource m_216335_(long seed) { // create(seed): the same seed gives the same numbers
        Random random = new Random(seed);
        return new RandomSource() {
            @Override public int m_188503_(int bound) { return random.nextInt(bound); }
            @Override public double m_188500_() { return random.nextDouble(); }
        };
    }

    int m_188503_(int bound); // nextInt in [0, bound)

    double m_188500_(); // nextDouble in [0, 1)
}
