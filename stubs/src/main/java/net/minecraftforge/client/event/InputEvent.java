// Stand-in for Forge's InputEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.client.event;

public abstract class InputEvent extends net.minecraftforge.eventbus.api.Event {

    public static class MouseScrollingEvent extends InputEvent {
        private final double scrollDelta;

        public MouseScrollingEvent(double scrollDelta) {
            this.scrollDelta = scrollDelta;
        }

        public double getScrollDelta() { return scrollDelta; }
        @Override public boolean isCancelable() { return true; }

    }

    public static class MouseButton extends InputEvent {
        public static class Pre extends MouseButton {
        private final int button;
        private final int action;
        private final int modifiers;

        public Pre(int button, int action, int modifiers) { this.button = button; this.action = action; this.modifiers = modifiers; }

        @Override public boolean isCancelable() { return true; }
        public int getButton() { return button; }
        public int getAction() { return action; }
        public int getModifiers() { return modifiers; }
    }
    }

    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final boolean attack;
        private boolean swingHand;

        /**
         * The useItem and hand arguments are dropped and swingHand is never read back, whereas
         * Forge's event exposes them through isUseItem, getHand and shouldSwingHand.
         */
        public InteractionKeyMappingTriggered(boolean attack, boolean useItem, net.minecraft.class_1268 hand, boolean swingHand) {
            this.attack = attack;
            this.swingHand = swingHand;
        }

        public boolean isAttack() { return attack; }
        public void setSwingHand(boolean swingHand) { this.swingHand = swingHand; }
        @Override public boolean isCancelable() { return true; }

    }
}
