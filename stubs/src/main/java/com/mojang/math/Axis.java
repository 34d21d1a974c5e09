// Stand-in for Mojang's com.mojang.math.Axis: rotations about a positive axis as joml quaternions.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis f_252436_ = radians -> new Quaternionf().rotationY(radians); // YP
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians); // ZP

    Quaternionf rotation(float radians);

    default Quaternionf m_252977_(float degrees) { // rotationDegrees
        return rotation((float) Math.toRadians(degrees));
    }
}
