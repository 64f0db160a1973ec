/*
 * Holds the update flow as a state table. Each constant's nextState() returns the requested state
 * when the move from the current one is allowed; otherwise it prints the refused move to standard
 * output and returns the current state. Callers must store the returned value, because the enum
 * holds no current state of its own. Only UpdateAvailable and FailedUpdate allow DoUpdate, only
 * DoUpdate allows DoDownload, and only DoDownload allows DoInstall; CloseApp accepts nothing.
 */
package drarovex;

public enum State {
    Init() {
        // Grouped cases fall through to one return; any other value reaches the print below. A
        // null argument makes the switch throw NullPointerException.
        public State nextState(State state) {
            switch (state) {
                case CheckUpdate:
                case CloseApp:
                    return state;
            }
            // Enum toString() gives the constant name; Init.nextState(DoUpdate) prints
            // "CurrentState : Init -(x)-> nextState : DoUpdate" and returns Init.
            System.out.println("CurrentState : " + toString() + " -(x)-> nextState : " + state.toString());
            return Init;
        }
    },
    CheckUpdate() {
        public State nextState(State state) {
            switch (state) {
                case FailedCheckUpdate:
                case NoNeedUpdate:
                case UpdateAvailable:
                case CloseApp:
                    return state;
            }
            System.out.println("CurrentState : " + toString() + " -(x)-> nextState : " + state.toString());
            return CheckUpdate;
        }
    },
    FailedCheckUpdate() {
        public State nextState(State state) {
            switch (state) {
                case CheckUpdate:
                case CloseApp:
                    return state;
            }
            System.out.println("CurrentState : " + toString() + " -(x)-> nextState : " + state.toString());
            return FailedCheckUpdate;
        }
    },
    NoNeedUpdate() {
        public State nextState(State state) {
            switch (state) {
                case CheckUpdate:
                case CloseApp:
                    return state;
            }
            System.out.println("CurrentState : " + toString() + " -(x)-> nextState : " + state.toString());
            return NoNeedUpdate;
        }
    },
    UpdateAvailable() {
        public State nextState(State state) {
            switch (state) {
                case CheckUpdate:
                case DoUpdate:
                case CloseApp:
                    return state;
            }
            System.out.println("CurrentState : " + toString() + " -(x)-> nextState : " + state.toString());
            return UpdateAvailable;
        }
    },
    DoUpdate() {
        public State nextState(State state) {
            switch (state) {
                case CheckUpdate:
                case DoDownload:
                case CloseApp:
                    return state;
            }
            System.out.println("CurrentState : " + toString() + " -(x)-> nextState : " + state.toString());
            return DoUpdate;
        }
    },
    /**
     * A running download may go to DoInstall or FailedUpdate, but not straight back to
     * CheckUpdate.
     */
    DoDownload() {
        public State nextState(State state) {
            switch (state) {
                case FailedUpdate:
                case DoInstall:
                case CloseApp:
                    return state;
            }
            System.out.println("CurrentState : " + toString() + " -(x)-> nextState : " + state.toString());
            return DoDownload;
        }
    },
    /**
     * DoInstall is the only state that refuses CloseApp, so a close request during install leaves
     * the state at DoInstall.
     */
    DoInstall() {
        public State nextState(State state) {
            switch (state) {
                case UpdateComplete:
                case FailedUpdate:
                    return state;
            }
            System.out.println("CurrentState : " + toString() + " -(x)-> nextState : " + state.toString());
            return DoInstall;
        }
    },
    UpdateComplete() {
        public State nextState(State state) {
            switch (state) {
                case CheckUpdate:
                case CloseApp:
                    return state;
            }
            System.out.println("CurrentState : " + toString() + " -(x)-> nextState : " + state.toString());
            return UpdateComplete;
        }
    },
    /**
     * From a failure the flow may retry through DoUpdate or start again with CheckUpdate.
     */
    FailedUpdate() {
        public State nextState(State state) {
            switch (state) {
                case CheckUpdate:
                case DoUpdate:
                case CloseApp:
                    return state;
            }
            System.out.println("CurrentState : " + toString() + " -(x)-> nextState : " + state.toString());
            return FailedUpdate;
        }
    },
    /**
     * Terminal: every request, CloseApp included, is refused and logged.
     */
    CloseApp() {
        public State nextState(State state) {
            System.out.println("CurrentState : " + toString() + " -(x)-> nextState : " + state.toString());
            return CloseApp;
        }
    },
    /**
     * The semicolon ends the constant list so the abstract method can follow.
     */
    ;

    /**
     * Being abstract, it forces every constant, including any added later, to define its own
     * allowed moves.
     */
    public abstract State nextState(State state);
}
