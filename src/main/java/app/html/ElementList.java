/*
 * An ArrayList of jsoup elements with helpers to deep copy the list, get the last entry and render
 * every entry as HTML. toString returns the same text as toHtml.
 */
package app.html;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class ElementList extends ArrayList<Element>  {

    public ElementList() {
        super();
    }

    public ElementList(List<Element> elements) {
        super(elements);
    }
    public ElementList(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Creates a deep copy of these elements.
     * @return a deep copy
     */
    @Override
    public ElementList clone() {
        // The new list is sized to the current count, so adding the copies never grows its backing
        // array. Each element is cloned, so edits to the copy do not reach the original elements.
        ElementList clone = new ElementList(size());
        Iterator<Element> iterator = iterator();
        while (iterator.hasNext()) {
            clone.add(iterator.next().clone());
        }
        return clone;
    }

    /**
     * Get the <b>last</b> element in this list.
     * @return the last element in the list, or <b>null</b>.
     */
    public Element last() {
        // Returns null on an empty list instead of throwing from get(-1).
        return (isEmpty() ? null : get(size() - 1));
    }

    /**
     * Get the HTML of all elements in this list, one per line.
     * @return the joined HTML of the elements in the list.
     */
    public String toHtml() {
        StringBuilder sb = new StringBuilder();
        for (Node element: this) {
            // A newline goes only between entries. Three elements give two newlines and no
            // trailing one, and an empty list gives an empty string.
            if (sb.length() != 0)
                sb.append("\n");
            sb.append(element.outerHtml());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toHtml();
    }
}
