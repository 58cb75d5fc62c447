// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.client.event;

import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    public static class Key extends InputEvent {
    }

    public abstract static class MouseButton extends InputEvent {
        private final int button;
        private final int action;

        protected MouseButton(int button, int action) {
            this.button = button;
            this.action = action;
        }

        public int getButton() { return button; }

        public int getAction() { return action; }

        @Cancelable
        public static class Pre extends MouseButton {
            public Pre(int button, int action) { super(button, action); }
        }
    }

    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final InteractionHand hand;
        private final boolean attack;
        private final boolean useItem;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(boolean attack, boolean useItem, InteractionHand hand) {
            this.attack = attack;
            this.useItem = useItem;
            this.hand = hand;
        }

        public boolean isAttack() { return attack; }

        public boolean isUseItem() { return useItem; }

        public InteractionHand getHand() { return hand; }

        /**
         * Forge reads this flag back through shouldSwingHand to decide whether the hand swings; in
         * this stub it is stored but never read.
         */
        public void setSwingHand(boolean value) { swingHand = value; }
    }
}
