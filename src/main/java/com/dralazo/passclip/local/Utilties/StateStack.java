package com.dralazo.passclip.local.Utilties;

import java.util.ArrayList;

/**
 * A stack of screen states. The top state is the current one: it receives the events, and it is
 * entered when it comes on top and exited when it leaves the stack.
 */
public class StateStack {

    /**
     * One state of a flow; a subclass overrides what it needs.
     */
    public static class State {
        public void onEnter() {
        }

        public void onExit() {
        }

        /**
         * @return true when the event was handled
         */
        public boolean handleEvent(int event, Object args) {
            return false;
        }
    }

    private final ArrayList<State> states = new ArrayList<State>();

    /**
     * Exits and drops every state, then enters the given one at once (again if it was the current
     * one).
     */
    public void setState(State state) {
        clearStates();
        pushState(state);
    }

    /**
     * Enters the given state on top; the states below stay.
     */
    public void pushState(State state) {
        states.add(state);
        state.onEnter();
    }

    /**
     * Exits the top state and enters the state it uncovers again.
     */
    public void pop() {
        if (states.isEmpty()) {
            return;
        }
        states.remove(states.size() - 1).onExit();
        if (!states.isEmpty()) {
            states.get(states.size() - 1).onEnter();
        }
    }

    /**
     * Exits every state, top first, and leaves the stack empty.
     */
    public void clearStates() {
        while (!states.isEmpty()) {
            states.remove(states.size() - 1).onExit();
        }
    }

    /**
     * @return the position from the bottom (0), or -1 when the state is not on the stack
     */
    public int indexOfState(State state) {
        return states.indexOf(state);
    }

    /**
     * Passes the event to the top state.
     *
     * @return false when the stack is empty or the top state did not handle it
     */
    public boolean handleEvent(int event, Object args) {
        if (states.isEmpty()) {
            return false;
        }
        return states.get(states.size() - 1).handleEvent(event, args);
    }

    public void dispatch(int event) {
        handleEvent(event, null);
    }
}
