// Stand-in for Minecraft's net.minecraft.world.InteractionResultHolder: an InteractionResult with the object it concerns.
package net.minecraft.world;

public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) {
        this.result = result;
        this.object = object;
    }

    public static <T> InteractionResultHolder<T> m_19090_(T object) { // success
        return new InteractionResultHolder<>(InteractionResult.SUCCESS, object);
    }

    public static <T> InteractionResultHolder<T> m_19100_(T object) { // fail
        return new InteractionResultHolder<>(InteractionResult.FAIL, object);
    }

    public static <T> InteractionResultHolder<T> m_19092_(T object, boolean clientSide) { // sidedSuccess
        return new InteractionResultHolder<>(InteractionResult.m_19078_(clientSide), object);
    }

    // Read by the host after Item.use.
    public InteractionResult getResult() { return result; }
    public T getObject() { return object; }
}
