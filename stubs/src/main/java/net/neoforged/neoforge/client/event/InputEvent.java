// Stand-in for NeoForge's InputEvent (not the real loader): carries its state; getters return what it was made with.
package net.neoforged.neoforge.client.event;

/**
 * Input events as plain holders of the values they were built with.
 */
public abstract class InputEvent extends net.neoforged.bus.api.Event {

    public static class MouseScrollingEvent extends InputEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final double scrollDeltaX;
        private final double scrollDeltaY;

        public MouseScrollingEvent(double scrollDeltaX, double scrollDeltaY) {
            this.scrollDeltaX = scrollDeltaX;
            this.scrollDeltaY = scrollDeltaY;
        }

        public double getScrollDeltaX() { return scrollDeltaX; }
        public double getScrollDeltaY() { return scrollDeltaY; }
    }

    public static class MouseButton extends InputEvent {
        public static class Pre extends MouseButton implements net.neoforged.bus.api.ICancellableEvent {
        private final int button;
        private final int action;
        private final int modifiers;

        public Pre(int button, int action, int modifiers) { this.button = button; this.action = action; this.modifiers = modifiers; }

        public int getButton() { return button; }
        public int getAction() { return action; }
        public int getModifiers() { return modifiers; }
    }
    }

    public static class InteractionKeyMappingTriggered extends InputEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final boolean attack;
        private boolean swingHand;

        /**
         * The useItem and hand arguments are dropped, and swingHand can be set but not read,
         * unlike NeoForge, whose event keeps and returns all three.
         */
        public InteractionKeyMappingTriggered(boolean attack, boolean useItem, net.minecraft.class_1268 hand, boolean swingHand) {
            this.attack = attack;
            this.swingHand = swingHand;
        }

        public boolean isAttack() { return attack; }
        public void setSwingHand(boolean swingHand) { this.swingHand = swingHand; }
    }
}
