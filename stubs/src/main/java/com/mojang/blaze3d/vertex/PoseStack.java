// Stand-in for Minecraft's com.mojang.blaze3d.vertex.PoseStack: a real stack of pose and normal matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        private Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f m_252922_() { // pose
            return pose;
        }

        public Matrix3f m_252943_() { // normal
            return normal;
        }
    }

    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void m_85836_() { // pushPose
        Pose top = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void m_85849_() { // popPose
        // Throws once only the base pose is left; Minecraft's popPose removes it anyway and leaves
        // the stack empty.
        if (poses.size() == 1) {
            throw new IllegalStateException("popPose without a matching pushPose");
        }
        poses.removeLast();
    }

    public void m_85837_(double x, double y, double z) { // translate
        m_252880_((float) x, (float) y, (float) z);
    }

    public void m_252880_(float x, float y, float z) { // translate
        poses.getLast().pose.translate(x, y, z);
    }

    public void m_85841_(float x, float y, float z) { // scale
        Pose top = poses.getLast();
        top.pose.scale(x, y, z);
        // Normals transform by the inverse transpose, which for a scale is the reciprocal scale.
        if (x != 0.0F && y != 0.0F && z != 0.0F) {
            top.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        }
    }

    public void m_252781_(Quaternionf rotation) { // mulPose
        Pose top = poses.getLast();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public Pose m_85850_() { // last
        return poses.getLast();
    }
}
