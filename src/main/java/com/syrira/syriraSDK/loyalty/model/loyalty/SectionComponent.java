package com.syrira.syriraSDK.loyalty.model.loyalty;

import java.util.List;

/**
 * A component of a section: a name (e.g. "TOTAL_POINTS") or the offers it shows (data.ids).
 */
public class SectionComponent {

    private String name;
    /**
     * data and its ids have no default, so both may be null.
     */
    private Data data;

    public String getName() {
        return name;
    }

    public Data getData() {
        return data;
    }

    /**
     * The ids of the offers a component shows.
     */
    public static class Data {
        private List<String> ids;

        public List<String> getIds() {
            return ids;
        }
    }
}
