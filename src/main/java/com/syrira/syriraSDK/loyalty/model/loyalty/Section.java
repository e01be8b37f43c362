package com.syrira.syriraSDK.loyalty.model.loyalty;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of the main menu ("HeaderSection", "CardsCarouselSection", "HowToSection", "ChipsCarouselSection", "FeaturedSection") and its components.
 */
public class Section {

    /**
     * A plain string; values outside the listed names are not rejected here.
     */
    private String type;
    private List<SectionComponent> components = new ArrayList<>();

    public String getType() {
        return type;
    }

    public List<SectionComponent> getComponents() {
        return components;
    }
}
