/*
 * Represents one placement of a named subpage inside a page. The tag's attributes give the subpage
 * name, a topmost flag and two Transition effects, read through two alias maps from the 1-suffixed
 * and 2-suffixed attribute sets. Resource collection and the joined map both work through the
 * subpage name. The current and pending effect slots start empty and are set and read through
 * their accessors.
 */
package com.braririx.droidviewer.element;

import com.braririx.droidviewer.util.ParseUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

import com.braririx.droidviewer.transition.Transition;

public class SubpageRef extends Element {
    /**
     * Pairs each generic transition key with its 1-suffixed attribute name, and is given to the
     * Transition constructor with the tag's attributes to build the primary effect.
     */
    private static final HashMap<String, String> primaryAliases = new HashMap<>(4);
    private static final HashMap<String, String> secondaryAliases;

    private String subpageName;
    private Transition primaryEffect;
    private Transition secondaryEffect;
    private Transition currentEffect;
    private Transition pendingEffect;
    private boolean topmost;

    static {
        primaryAliases.put("transition", "transition1");
        primaryAliases.put("subtype", "subtype1");
        primaryAliases.put("ease", "ease1");
        primaryAliases.put("time", "time1");
        primaryAliases.put("fade", "fade1");
        primaryAliases.put("direction", "direction1");

        secondaryAliases = new HashMap<>(4);
        secondaryAliases.put("transition", "transition2");
        secondaryAliases.put("subtype", "subtype2");
        secondaryAliases.put("ease", "ease2");
        secondaryAliases.put("time", "time2");
        secondaryAliases.put("fade", "fade2");
        secondaryAliases.put("direction", "direction2");
    }

    /**
     * Used by copy(). The copy shares the same Transition objects for both effects, and its
     * current and pending effects start as null.
     */
    private SubpageRef(SubpageRef other) {
        super(other);

        subpageName = other.subpageName;
        primaryEffect = other.primaryEffect;
        secondaryEffect = other.secondaryEffect;
        topmost = other.topmost;
    }

    /**
     * The "d" argument and attach flag go to the Element constructor unchanged. A missing topmost
     * attribute gives false.
     */
    public SubpageRef(Attributes attrs, GuiEngine g, boolean attach) {
        super(attrs, g, "d", attach);

        subpageName = ParseUtils.getString(attrs, "name", "");
        primaryEffect = new Transition(attrs, primaryAliases);
        secondaryEffect = new Transition(attrs, secondaryAliases);
        topmost = ParseUtils.getBoolean(attrs, "topmost", false);
    }

    @Override
    public final void collectResources(Set<String> images, Set<String> spritesheets, Set<String> fonts) {
        // Gathers only the referenced subpage's resources. If the page has no group by that name,
        // nothing is added.
        Subpage subpage = page.getGroup(subpageName);
        if (subpage != null)
            subpage.collectResources(images, spritesheets, fonts);
    }

    @Override
    public final Element copy() {
        return new SubpageRef(this);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public final Map<String, Object> toJoinMap(Set<String> visited) {
        // Adds the subpage name under "subpage" to whatever the base class put in the map.
        Map<String, Object> map = super.toJoinMap(visited);
        map.put("subpage", subpageName);
        return map;
    }

    @Override
    public final String getType() {
        return "SubpageRef";
    }

    public final String getSubpageName() {
        return subpageName;
    }

    public final Transition getPrimaryEffect() {
        return primaryEffect;
    }

    public final Transition getSecondaryEffect() {
        return secondaryEffect;
    }

    public final Transition getCurrentEffect() {
        return currentEffect;
    }

    public final void setCurrentEffect(Transition transition) {
        currentEffect = transition;
    }

    public final Transition getPendingEffect() {
        return pendingEffect;
    }

    public final void setPendingEffect(Transition transition) {
        pendingEffect = transition;
    }

    public final boolean isTopmost() {
        return topmost;
    }
}
