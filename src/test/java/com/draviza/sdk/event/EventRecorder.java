package com.draviza.sdk.event;

import java.util.ArrayList;
import java.util.List;

/** Records every event published while attached, with its arguments. */
public class EventRecorder extends SDKEventReceiver {
    public final List<Object[]> events = new ArrayList<>();

    @Override
    void handle(int event, Object... args) {
        Object[] entry = new Object[args == null ? 1 : args.length + 1];
        entry[0] = event;
        if (args != null) {
            System.arraycopy(args, 0, entry, 1, args.length);
        }
        events.add(entry);
        super.handle(event, args);
    }

    /** The arguments of the last event with this id (empty array when it had none), or null. */
    public Object[] last(int event) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if ((Integer) events.get(i)[0] == event) {
                Object[] args = new Object[events.get(i).length - 1];
                System.arraycopy(events.get(i), 1, args, 0, args.length);
                return args;
            }
        }
        return null;
    }

    public int count(int event) {
        int n = 0;
        for (Object[] e : events) {
            if ((Integer) e[0] == event) {
                n++;
            }
        }
        return n;
    }
}
