package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** Callers of a changed member. */
public class ImpactHint {
    public String path;
    public String member;
    public List<Caller> callers = new ArrayList<>();
    public List<String> unknowns = new ArrayList<>();

    /** One calling place; basis RESOLVED or NAME_ONLY. */
    public static class Caller {
        public String path;
        public String member;
        public int line;
        /**
         * A plain string; nothing here limits it to the two documented values.
         */
        public String basis;
    }
}
