/*
 * Represents one page: it registers itself with the engine under its name, files child elements
 * into separate portrait and landscape lists, and drives onShow and onHide for itself, for the
 * objects of one orientation and for the visible group views of a PageView. checkOrientation must
 * run before the children of each orientation section are attached, because attachChild files each
 * child by the flag it last set. toJoinMap and collectResources walk both lists.
 */
package com.braririx.droidviewer.element;

import com.braririx.droidviewer.util.ParseUtils;
import android.view.View;

import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

import com.braririx.droidviewer.transition.Transition;
import com.braririx.droidviewer.view.GroupView;
import com.braririx.droidviewer.view.PageView;

public class PageElement
extends Element {
    private final String name;
    private final boolean startPage;
    /**
     * Built from the page's own attributes with no base transition.
     */
    private final Transition defaultTransition;
    /**
     * Set by callers for the next page change; nothing in this class clears it.
     */
    private Transition nextTransition;
    private TextStyle portraitTheme;
    private TextStyle landscapeTheme;
    private final ArrayList<Element> portraitObjects;
    private final ArrayList<Element> landscapeObjects;
    /**
     * Orientation of the section being parsed; false until a non-portrait checkOrientation, so
     * children attached before any call go to the portrait list.
     */
    private boolean landscape;

    public PageElement(Attributes atts, GuiEngine engine, boolean attach) {
        super(atts, engine, "d", attach);
        this.portraitObjects = new ArrayList(16);
        this.landscapeObjects = new ArrayList(16);
        this.name = ParseUtils.getString(atts, "name", "");
        this.startPage = ParseUtils.getBoolean(atts, "start", false);
        this.defaultTransition = new Transition(atts, null);
        // The page becomes current when marked as start or when no page is current yet; a later
        // start page takes over from an earlier one.
        engine.getPages().put(this.name, this);
        if (this.startPage || engine.getCurrentPage() == null) {
            engine.setCurrentPage(this.name);
        }
    }
    
    @Override
    public String toString() {
    	return super.toString();
    }

    public final String getName() {
        return this.name;
    }

    @Override
    public final void collectResources(Set<String> images, Set<String> spritesheets, Set<String> fonts) {
        super.collectResources(images, spritesheets, fonts);
        Iterator iterator = this.portraitObjects.iterator();
        while (iterator.hasNext()) {
            Element element = (Element)iterator.next();
            element.collectResources(images, spritesheets, fonts);
        }
        iterator = this.landscapeObjects.iterator();
        while (iterator.hasNext()) {
            Element element = (Element)iterator.next();
            element.collectResources(images, spritesheets, fonts);
        }
    }

    /**
     * Calls onShow on the page, then on each object of the chosen orientation except SubpageRef
     * entries, then on the element and model of each visible GroupView child of pageView.
     */
    public final void notifyShown(PageView pageView, boolean portrait) {
        this.onShow();
        Iterator iterator = (portrait ? this.portraitObjects : this.landscapeObjects).iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if ((object instanceof SubpageRef)) continue;
            ((Element)object).onShow();
        }
        int countView = pageView.getChildCount();
        for (int i = 0; i < countView; ++i) {
            View view = pageView.getChildAt(i);
            // Hidden or gone children are not notified.
            if (view.getVisibility() != View.VISIBLE) continue;

            if (view instanceof GroupView) {
                GroupView groupView = (GroupView)view;
                Element element = groupView.getElement();
                if (element != null) {
                    element.onShow();
                }
                SubpageRef ref = groupView.getModel();
                if (ref != null) {
                    ref.onShow();
                }
            }
        }
    }

    /**
     * Mirrors notifyShown with onHide.
     */
    public final void notifyHidden(PageView pageView) {
        this.onHide();

        // Unlike notifyShown, the orientation comes from pageView.isPrimary(), with the primary
        // view treated as portrait.
        boolean portrait = pageView.isPrimary();

        Iterator iObjects = (portrait ? this.portraitObjects : this.landscapeObjects).iterator();
        Object element;
        while(iObjects.hasNext()) {
            element = iObjects.next();
            if ((element instanceof SubpageRef)) continue;
            ((Element) element).onHide();
        }

        int count = pageView.getChildCount();
        for (int index = 0; index < count; ++index) {
            element = pageView.getChildAt(index);

            if (((View)element).getVisibility() != View.VISIBLE) {
                continue;
            }
            if (element instanceof GroupView) {
                GroupView groupView = (GroupView)element;
                Element groupElement = groupView.getElement();
                if (groupElement != null) {
                    groupElement.onHide();
                }
                SubpageRef frame = groupView.getModel();
                if (frame != null) {
                    frame.onHide();
                }
            }
        }
    }

    public final Transition getDefaultTransition() {
        return this.defaultTransition;
    }

    public final Transition getNextTransition() {
        return this.nextTransition;
    }

    public final void setNextTransition(Transition transition) {
        this.nextTransition = transition;
    }

    public final TextStyle getPortraitTheme() {
        return this.portraitTheme;
    }

    public final ArrayList<Element> getPortraitObjects() {
        return this.portraitObjects;
    }

    public final TextStyle getLandscapeTheme() {
        return this.landscapeTheme;
    }

    public final ArrayList<Element> getLandscapeObjects() {
        return this.landscapeObjects;
    }

    /**
     * Any source name other than portrait, ignoring case, selects landscape; the theme is looked
     * up from the t attribute.
     */
    @Override
    public final void checkOrientation(String sourceName, Attributes atts) throws InvalidClassException {
        if (sourceName.equalsIgnoreCase("portrait")) {
            this.landscape = false;
            this.portraitTheme = this.page.findTheme(ParseUtils.getTrimmedString(atts, "t", null), -1);
        } else {
            this.landscape = true;
            this.landscapeTheme = this.page.findTheme(ParseUtils.getTrimmedString(atts, "t", null), -1);
        }
    }

    @Override
    public final void attachChild(String qName, Object to) {
        // Elements other than the page itself go to the list of the current orientation; anything
        // else goes to the base class.
        if (to != this && (to instanceof Element)) {
            if (this.landscape) {
                this.landscapeObjects.add((Element)to);
            } else {
                this.portraitObjects.add((Element)to);
            }
        } else {
            super.attachChild(qName, to);
        }
    }

    @Override
    public final String getType() {
        return "Page";
    }

    /**
     * Serialises the name and both object lists, passing the same bucket down to each child.
     */
    @Override
    public final Map<String, Object> toJoinMap(Set<String> bucket) {
        Map<String, Object> result = super.toJoinMap(bucket);
        result.put("name", this.name);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(this.portraitObjects.size());
        Iterator<Element> iterator = this.portraitObjects.iterator();
        while(iterator.hasNext()) {
            Element element = iterator.next();
            list.add(element.toJoinMap(bucket));
        }
        result.put("portraitObjects", list);

        list = new ArrayList<Map<String, Object>>(this.landscapeObjects.size());
        iterator = this.landscapeObjects.iterator();
        while(iterator.hasNext()) {
            Element element = iterator.next();
            list.add(element.toJoinMap(bucket));
        }
        result.put("landscapeObjects", list);
        return result;
    }
}
