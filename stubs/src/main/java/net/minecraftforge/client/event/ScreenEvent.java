// Stand-in for Forge's ScreenEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.client.event;

public abstract class ScreenEvent extends net.minecraftforge.eventbus.api.Event {

    public static class Opening extends ScreenEvent {
        private net.minecraft.class_437 newScreen;

        public Opening(net.minecraft.class_437 currentScreen, net.minecraft.class_437 newScreen) {
            this.newScreen = newScreen;
        }

        public net.minecraft.class_437 getNewScreen() { return newScreen; }
        public void setNewScreen(net.minecraft.class_437 newScreen) { this.newScreen = newScreen; }
        @Override public boolean isCancelable() { return true; }

    }
}
